/*
 * Exposes every application instance of one application on one virtual host to the admin side. On
 * create, it registers the instance itself with the Apache Commons Modeler registry, along with
 * its properties, connection counters, IO performance counters and media caster stream manager,
 * under names built from the vhost, application and instance names. It then creates five admin
 * listeners and attaches them to the instance. On destroy, it unregisters by name, takes the
 * listeners out of the per-instance maps and detaches them. The maps are shared state and are
 * touched only inside synchronized(this), and Registry work depends on a flag the constructor
 * fixes once.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map is keyed by the IApplicationInstance and holds the listener of its kind that was
	 * attached to that instance, so destroy can detach the exact object created earlier; these are
	 * plain HashMaps, so every access is wrapped in synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * The constructor overwrites this unconditionally, so the value is decided once per listener
	 * object, and later changes to the server's admin object list do not affect it.
	 */
	private boolean registrationEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost,IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		
		// Registration is on only when the server's admin interface object list contains the
		// lowercased key built here; when it is off, create and destroy skip every Registry call
		// but still wire or unwire the listeners.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(1639/246,"").toLowerCase());
	}
	
	/**
	 * The prefix is rebuilt on every call from the vhost name, the application name and the
	 * instance name passed through URLUtils.encodeValue; each full object name is this prefix plus
	 * a per-component suffix, so create and destroy must produce the same pair for unregistration
	 * to find a registered component.
	 */
	private final String buildObjectName(IApplicationInstance instance) {
		return Base64.substring("",-45 - -25) + vhost.getName() + "" + Base64.substring("",544/115) + application.getName() + "" + FileChunk.toString(-47 - 52,"") + URLUtils.encodeValue(instance.getName());
	}

	public void onApplicationInstanceCreate(IApplicationInstance instance)
	{
		try
		{	
			if (registrationEnabled)
			{
				// registerComponent takes the bean, its object name and the bean's class name as
				// the type; the instance getter is called twice per line, once for the bean and
				// once for its class.
				Registry.getRegistry(null,null).registerComponent(instance, buildObjectName(instance) + Base64.substring("",14 - 29),instance.getClass().getName());
				Registry.getRegistry(null,null).registerComponent(instance.getProperties(), buildObjectName(instance) + FileChunk.toString(11 * 5,""),instance.getProperties().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(instance.getConnectionCounter(), buildObjectName(instance) + Base64.substring("",1347/218),instance.getConnectionCounter().getClass().getName());
				// The indexed connection counters are fetched in the order 0, 1, 2, 4, 3, each
				// under its own suffix and separate from the one returned by
				// getConnectionCounter() with no argument.
				Registry.getRegistry(null,null).registerComponent(instance.getConnectionCounter(0), buildObjectName(instance) + FileChunk.toString(75 + 117,""),instance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(instance.getConnectionCounter(1), buildObjectName(instance) + Base64.substring("",-1 - 13),instance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(instance.getConnectionCounter(2), buildObjectName(instance) + Base64.substring("",73 + 56),instance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(instance.getConnectionCounter(4), buildObjectName(instance) + Base64.substring("",23 * 63),instance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(instance.getConnectionCounter(3), buildObjectName(instance) + FileChunk.toString(972/176,""),instance.getConnectionCounter(3).getClass().getName());
				// IO performance counters follow the same pattern as the connection counters:
				// first the no-argument one, then indexes 0, 1, 2, 4, 3.
				Registry.getRegistry(null,null).registerComponent(instance.getIOPerformanceCounter(), buildObjectName(instance) + Base64.substring("",549/102),instance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(instance.getIOPerformanceCounter(0), buildObjectName(instance) + Base64.substring("",25 + 71),instance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(instance.getIOPerformanceCounter(1), buildObjectName(instance) + FileChunk.toString(63 * 35,""),instance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(instance.getIOPerformanceCounter(2), buildObjectName(instance) + FileChunk.toString(-20 - -11,""),instance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(instance.getIOPerformanceCounter(4), buildObjectName(instance) + Base64.substring("",105 + 9),instance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(instance.getIOPerformanceCounter(3), buildObjectName(instance) + Base64.substring("",41 * 63),instance.getIOPerformanceCounter(3).getClass().getName());
				// If getMediaCasterStreams() returns null, the NullPointerException ends the try
				// block here, after the other fourteen components are registered but before any
				// listener is attached.
				Registry.getRegistry(null,null).registerComponent(instance.getMediaCasterStreams().getStreamManager(), buildObjectName(instance) + Base64.substring("",556/82),instance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}

			// Both create and destroy change the maps while holding this object's monitor, so a
			// concurrent destroy of the same instance finds either none or all five entries.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(adminAgent,vhost,application,instance);
				// A second create for the same instance replaces this map entry, and afterwards
				// only the newer listener can be found and removed by destroy.
				this.clientListeners.put(instance, clientListener);
				instance.addClientListener(clientListener);
				
				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent,vhost,application,instance);
				this.mediaStreamListeners.put(instance, mediaStreamListener);
				instance.addMediaStreamListener(mediaStreamListener);
				
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent,vhost,application,instance);
				this.sharedObjectListeners.put(instance, sharedObjectListener);
				// The same shared-object listener is added once with false and once with true, and
				// destroy removes it with both flags.
				instance.addSharedObjectListener(sharedObjectListener,false);
				instance.addSharedObjectListener(sharedObjectListener,true);
				
				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent,vhost,application,instance);
				this.moduleListeners.put(instance, moduleListener);
				instance.addModuleListener(moduleListener);
				
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent,vhost,application,instance);
				this.mediaCasterListeners.put(instance, mediaCasterListener);
				instance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch (Exception e)
		{
			// The exception is logged with e.toString() and not rethrown, so the caller returns
			// normally and any steps after the failing one are skipped.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.toString(1144/164,"") + e.toString());
		}
	}


	public void onApplicationInstanceDestroy(IApplicationInstance instance)
	{
		try
		{
			if (registrationEnabled)
			{
				// These are fifteen name-only unregistrations, the same count as the registrations
				// in create; if one throws, the catch is reached and the listeners stay both in
				// the maps and on the instance.
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + Base64.substring("",1259/210));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + FileChunk.toString(800/196,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + FileChunk.toString(49 - 18,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + FileChunk.toString(93 + 16,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + Base64.substring("",47 + 92));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + FileChunk.toString(27 * 33,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + Base64.substring("",66 + 75));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + Base64.substring("",2 - -46));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + Base64.substring("",37 * 31));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + FileChunk.toString(55 * 15,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + FileChunk.toString(33 * 51,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + Base64.substring("",-26 - -30));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + FileChunk.toString(1681/252,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + Base64.substring("",14 - -51));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(instance) + Base64.substring("",-40 - -17));
			}
			
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
			// Entries leave the maps under the lock, but the detaching calls run after it is
			// released, so no call into the instance is made while holding this monitor.
			synchronized(this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(instance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(instance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(instance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(instance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(instance);
			}

			// remove returns null when create never stored a listener for this instance, for
			// example when a registration threw before wiring, so each detach is guarded.
			if (clientListener != null)
				instance.removeClientListener(clientListener);
			if (mediaStreamListener != null)
				instance.removeMediaStreamListener(mediaStreamListener);
			if (moduleListener != null)
				instance.removeModuleListener(moduleListener);
			if (mediaCasterListener != null)
				instance.removeMediaCasterListener(mediaCasterListener);

			if (sharedObjectListener != null)
			{
				instance.removeSharedObjectListener(sharedObjectListener,false);
				instance.removeSharedObjectListener(sharedObjectListener,true);
			}
		}
		catch (Exception e)
		{
			// The failure is logged and swallowed, just as in create.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.substring("",18 - 29) + e.toString());
		}
	}
}
