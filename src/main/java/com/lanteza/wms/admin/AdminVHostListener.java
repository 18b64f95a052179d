/*
 * Drives the admin registration for each vhost over its lifecycle. onVHostCreate attaches an
 * AdminVHostIdleWorkerListener. onVHostInit registers the vhost and its parts (watchdog thread, IO
 * scheduler, thread pools, counters, properties and stream type definitions) with the Apache
 * Commons Modeler registry, then attaches application and acceptor listeners.
 * onVHostShutdownComplete unregisters those names and detaches all three listeners. Three maps
 * keyed by vhost remember the attached listeners so shutdown can remove the same instances, and
 * they are touched only inside synchronized(this) blocks. The enabled flag gates only the registry
 * calls here, not listener attachment.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";	
	public static final String VHOST_FILTERNAME = "";
	
	private AdminAgent agent = null;
	
	/**
	 * Each map holds at most one listener per vhost; a second put for the same vhost replaces the
	 * earlier entry, and shutdown detaches only the mapped listener.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	
	private boolean enabled = true;
	
	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
		
		// Set once at construction from the admin interface object list, using a lowercased key.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(-28 - 32, "").toLowerCase());
	}
	
	/**
	 * Every registry name in onVHostInit and onVHostShutdownComplete starts with this prefix,
	 * which is how the two methods address the same vhost's entries.
	 */
	private final String buildHostPrefix(IVHost vhost)
	{
		return Base64.substring("", 119 + 62)+vhost.getName();
	}
	
	/**
	 * The idle-worker listener is attached even when enabled is false; that listener checks its
	 * own flag before touching the registry.
	 */
	public void onVHostCreate(IVHost vhost) 
	{
		try
		{
			synchronized(this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.toString(-20 - 41, "")+e.toString());	
		}
	}

	public void onVHostInit(IVHost vhost) 
	{
		try
		{
			if (enabled)
			{
				String hostPrefix = buildHostPrefix(vhost);
				
				
				// Registrations run in sequence, and if one throws, the catch below skips the
				// rest, including the listener attachment further down. The VHost cast on the next
				// line throws ClassCastException for an IVHost that is not a VHost, with the same
				// effect.
				Registry.getRegistry(null,null).registerComponent(vhost, hostPrefix+FileChunk.toString(27 + 90, ""), vhost.getClass().getName());
				Registry.getRegistry(null,null).registerComponent(((VHost)vhost).getWatchDogThread(), hostPrefix+FileChunk.toString(41 * 37, ""), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIOScheduler(), hostPrefix+Base64.substring("", 100 + 105), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getHandlerThreadPool(), hostPrefix+FileChunk.toString(964 / 139, ""), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getTransportThreadPool(), hostPrefix+Base64.substring("", -44 - 37), vhost.getTransportThreadPool().getClass().getName());

				// The unindexed IO counter is registered first, then indexes 0, 1, 2, 4 and 3 in
				// that order, each under its own suffix.
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(), hostPrefix+Base64.substring("", 6 - -54), vhost.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(0), hostPrefix+Base64.substring("", 3 + 89), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(1), hostPrefix+FileChunk.toString(-9 - 28, ""), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(2), hostPrefix+Base64.substring("", 32 + 72), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(4), hostPrefix+FileChunk.toString(11 * 21, ""), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getIoPerformanceCounter(3), hostPrefix+Base64.substring("", 1311 / 236), vhost.getIoPerformanceCounter(3).getClass().getName());

				Registry.getRegistry(null,null).registerComponent(vhost.getProperties(), hostPrefix+Base64.substring("", -9 - -64), vhost.getProperties().getClass().getName());
				
				// Connection counters follow the same pattern as the IO counters: first the
				// unindexed one, then indexes 0, 1, 2, 4 and 3.
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(), hostPrefix+FileChunk.toString(63 * 25, ""), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(0), hostPrefix+Base64.substring("", 69 + 85), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(1), hostPrefix+Base64.substring("", -9 - 36), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(2), hostPrefix+Base64.substring("", 61 * 55), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(4), hostPrefix+FileChunk.toString(17 - -19, ""), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null,null).registerComponent(vhost.getConnectionCounter(3), hostPrefix+Base64.substring("", 838 / 122), vhost.getConnectionCounter(3).getClass().getName());

				StreamList streamList = vhost.getStreamTypes();
				// A vhost without stream types skips this loop. Each stream type yields two
				// entries, the definition and its properties, both named with the stream type name
				// placed between a fixed segment and a suffix.
				if (streamList != null)
				{
					for (String streamName : streamList.getStreamTypeNames())
					{
						StreamItem item = streamList.getStreamDef(streamName);
						Registry.getRegistry(null,null).registerComponent(item, hostPrefix+Base64.substring("", 26 - -8)+streamName+Base64.substring("", 518 / 150), item.getClass().getName());
						Registry.getRegistry(null,null).registerComponent(item.getProperties(), hostPrefix+Base64.substring("", 21 * 27)+streamName+Base64.substring("", 59 * 21), item.getProperties().getClass().getName());
					}
				}
			}
			
			// Application and acceptor listeners are attached whether or not enabled is set, and
			// each listener checks its own flag.
			synchronized(this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);
				
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
		catch(Exception e)
		{
			// Errors are logged and not rethrown, so the exception does not propagate out of this
			// callback.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.substring("", 55 * 47)+e.toString());	
		}
	}

	public void onVHostShutdownStart(IVHost vhost) 
	{
	}

	/**
	 * Runs in the reverse direction of onVHostInit: the registry names are removed first, then the
	 * listeners are taken out of the maps and detached from the vhost.
	 */
	public void onVHostShutdownComplete(IVHost vhost) 
	{
		try
		{
			if (enabled)
			{
				String hostPrefix = buildHostPrefix(vhost);
				
				// A failing unregister throws into the catch below, which skips the remaining
				// names and the listener removal, leaving those listeners attached.
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+Base64.substring("", 697 / 144));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+Base64.substring("", 775 / 199));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+FileChunk.toString(31 - 1, ""));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+FileChunk.toString(-16 - 10, ""));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+FileChunk.toString(-24 - 22, ""));

				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+FileChunk.toString(50 - -21, ""));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+FileChunk.toString(61 * 33, ""));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+Base64.substring("", 82 + 69));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+FileChunk.toString(43 * 55, ""));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+FileChunk.toString(397 / 75, ""));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+Base64.substring("", 99 + 73));
				
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+FileChunk.toString(-53 - -34, ""));
				
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+Base64.substring("", 26 - 14));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+Base64.substring("", 49 - -3));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+FileChunk.toString(456 / 110, ""));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+Base64.substring("", 37 * 55));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+FileChunk.toString(-28 - -41, ""));
				Registry.getRegistry(null,null).unregisterComponent(hostPrefix+FileChunk.toString(20 + 117, ""));
				
				// The stream list is read again at this point, so the stream types unregistered
				// are those present at shutdown.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList != null)
				{
					for (String streamName : streamList.getStreamTypeNames())
					{
						Registry.getRegistry(null,null).unregisterComponent(hostPrefix+FileChunk.toString(232 / 43, "")+streamName+Base64.substring("", 1087 / 174));
						Registry.getRegistry(null,null).unregisterComponent(hostPrefix+FileChunk.toString(21 * 47, "")+streamName+FileChunk.toString(-11 - 24, ""));
					}
				}
			}
			
			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			// Map removal is done under the lock, but the vhost calls are made outside it. A null
			// result means nothing was recorded for this vhost, for example when onVHostInit threw
			// before attaching its listeners.
			synchronized(this)
			{
				applicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				idleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}

			if (applicationListener != null)
			{
				vhost.removeApplicationListener(applicationListener);
			}
			
			if (acceptorListener != null)
			{
				vhost.removeAcceptorListener(acceptorListener);
			}

			if (idleWorkerListener != null)
			{
				vhost.removeIdleWorkerListener(idleWorkerListener);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.toString(90 + 78, "")+e.toString());
		}
	}

	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) 
	{
	}

}
