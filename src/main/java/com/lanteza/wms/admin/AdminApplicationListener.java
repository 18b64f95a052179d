/*
 * Registers each application created on one virtual host with the Apache Commons Modeler registry
 * and hooks an AdminApplicationInstanceListener into it, which handles the instances of that
 * application in the same way. On create, it registers the application, its properties, its
 * unindexed and indexed connection counters and its IO performance counters under names prefixed
 * by the vhost and the encoded application name. It then stores a new instance listener in a map
 * keyed by application and adds it to the application. On destroy, it unregisters fourteen names,
 * removes the stored listener under synchronized(this) and detaches it.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * The map links each IApplication to the instance listener attached to it; it is a HashMap,
	 * read and written only inside synchronized(this).
	 */
	private Map instanceListeners = new HashMap();
	private boolean registrationEnabled = true;
	
	public AdminApplicationListener(AdminAgent adminAgent,IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		
		// Evaluated once here; when the admin interface object list lacks the lowercased key,
		// create and destroy skip all Registry calls but still add and remove the instance
		// listener.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.substring("",520/81).toLowerCase());
	}
	
	private final String buildObjectName(IApplication application) 
	{
		// The prefix holds the vhost name and the application name passed through
		// URLUtils.encodeValue; a component suffix is appended to it for each registration and
		// unregistration.
		return  Base64.substring("",322/60) + vhost.getName() + "" + FileChunk.toString(42 - -22,"")+ URLUtils.encodeValue(application.getName());
	}

	public void onApplicationCreate(IApplication application)
	{
		try
		{
			if (registrationEnabled)
			{
				// Arguments are the bean, its full object name and its class name as the type;
				// each getter is called once for the bean and once for the class.
				Registry.getRegistry(null,null).registerComponent(application, buildObjectName(application) + Base64.substring("",334/74),application.getClass().getName());
				Registry.getRegistry(null,null).registerComponent(application.getProperties(), buildObjectName(application) + FileChunk.toString(804/169,""),application.getProperties().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(application.getConnectionCounter(), buildObjectName(application) + FileChunk.toString(49 * 31,""),application.getConnectionCounter().getClass().getName());
				// The indexed connection counters are registered in the order 0, 1, 2, 4, 3, after
				// the unindexed one; the IO counters below repeat this order through
				// getIoPerformanceCounter.
				Registry.getRegistry(null,null).registerComponent(application.getConnectionCounter(0), buildObjectName(application) + FileChunk.toString(-16 - 4,""),application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(application.getConnectionCounter(1), buildObjectName(application) + Base64.substring("",44 + 56),application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(application.getConnectionCounter(2), buildObjectName(application) + FileChunk.toString(70 + 32,""),application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(application.getConnectionCounter(4), buildObjectName(application) + Base64.substring("",31 * 57),application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(application.getConnectionCounter(3), buildObjectName(application) + Base64.substring("",-66 - -10),application.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application) + FileChunk.toString(728/124,""),application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application) + Base64.substring("",59 + 12),application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application) + Base64.substring("",608/194),application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application) + FileChunk.toString(-60 - 42,""),application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application) + Base64.substring("",-13 + 18),application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application) + FileChunk.toString(150/35,""),application.getIoPerformanceCounter(3).getClass().getName());
			}

			synchronized(this)
			{
				// Each application gets its own instance listener, constructed with this vhost and
				// that application, so the names built for its instances include both; a repeated
				// create for the same application replaces the stored listener.
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(adminAgent,vhost,application);
				this.instanceListeners.put(application, instanceListener);
				application.addApplicationInstanceListener(instanceListener);
			}
		}
		catch (Exception e)
		{
			// Any exception from registration or wiring is logged with e.toString() and swallowed;
			// a failure during registration means no instance listener is attached.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.toString(-26 - 39,"") + e.toString());
		}
	}

	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (registrationEnabled)
			{
				// These are fourteen name-only unregistrations, the same count as the
				// registrations in create; if one throws, the instance listener remains in the map
				// and on the application.
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + Base64.substring("",13 * 49));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + FileChunk.toString(104 + 43,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + FileChunk.toString(3 * 45,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + Base64.substring("",156/40));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + Base64.substring("",653/150));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + FileChunk.toString(771/243,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + FileChunk.toString(41 * 39,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + Base64.substring("",99 + 87));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + Base64.substring("",930/146));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + Base64.substring("",14 - 15));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + FileChunk.toString(33 - 22,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + FileChunk.toString(37 - -64,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + FileChunk.toString(651/126,""));
				Registry.getRegistry(null,null).unregisterComponent( buildObjectName(application) + Base64.substring("",25 * 27));
			}
			
			AdminApplicationInstanceListener instanceListener = null;
			synchronized(this)
			{
				// The entry is removed under the lock and detached after it is released; the
				// result is null when create never stored a listener, so the detach is skipped.
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);
		}
		catch (Exception e)
		{
			// The failure is logged and swallowed, mirroring create.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.substring("",115 - 99) + e.toString());
		}
	}
}
