/*
 * Keeps a process-wide registry of virtual hosts keyed by name and tells registered listeners
 * about each host's lifecycle. getInstance with create set builds and registers a VHost, hands it
 * to the server when one has been set, and fires the create event. init then initializes a
 * registered host, sets up its context logging and fires the init event. shutdown fires the start
 * event, shuts the host down, drops it from the map and fires the complete event. All state is
 * static, and the listener list is guarded by its own lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Maps a vhost name to its IVHost; entries are added only by getInstance with create, and
	 * removed by shutdown or remove.
	 */
	private static Map vhostsByName = new HashMap();

	private static List vhostListeners = new ArrayList();
	/**
	 * Set through setServer; while it is null, newly created hosts are not passed to a server.
	 */
	private static IServer server = null;

	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName, false);
	}

	/**
	 * Returns the registered host, or null when none exists and create is false. A new host is put
	 * in the map before the server and listeners hear of it, so a listener that calls getInstance
	 * finds it.
	 */
	public static IVHost getInstance(String vhostName, boolean create)
	{
		if (vhostsByName.get(vhostName) == null && create)
		{
			VHost vhost = new VHost(vhostName);
			vhostsByName.put(vhostName, vhost);

			if (server != null)
				((Server) server).onNewVHost(vhost);
		
			notifyVHostCreate(vhost);
		}
		// Reads the map again so that both a new and an existing host are returned through the
		// same lookup.
		return (IVHost) VHostSingleton.vhostsByName.get(vhostName);
	}

	/**
	 * Does nothing for an unregistered name, so getInstance with create must come first; context
	 * logging is set up before this host's logger is fetched for the start entry.
	 */
	public static void init(String vhostName, String instanceName)
	{
		IVHost instance = (IVHost) vhostsByName.get(vhostName);
		if (instance != null)
		{
			instance.init(instanceName);
			WMSLoggerFactory.initContextLogging(instance);
			WMSLoggerFactory.getLoggerObj(instance).info(null, null, FileChunk.toString(32 + 16, ""), "vhost-start", 200, vhostName);
			notifyVHostInit(instance);
		}
	}
	
	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	/**
	 * Listeners are notified even for an unknown name, receiving null in both events. The map
	 * entry is removed only after vhost.shutdown returns, so the host can still be looked up while
	 * it shuts down.
	 */
	public static void shutdown(String vhostName)
	{
		IVHost vhost = (IVHost) vhostsByName.get(vhostName);
		if (vhost != null)
		{
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.substring("rmit|", -47 - 45), "vhost-stop", 200, vhostName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.substring("", -22 + 56), "vhost-stop", 200, vhostName);
		}
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		vhostsByName.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
	}

	/**
	 * Returns a copy, so changing the returned list leaves the registry untouched.
	 */
	public static List getVHostNames()
	{
		return new ArrayList(vhostsByName.keySet());
	}
	
	/**
	 * Drops the entry only: unlike shutdown, no host shutdown and no listener events.
	 */
	public static void remove(String vhostName)
	{
		vhostsByName.remove(vhostName);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}

	/**
	 * ArrayList.remove drops only the first match, and add accepts duplicates, so a listener added
	 * twice is called twice per event and needs two removals.
	 */
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.remove(listener);
		}
	}

	@SuppressWarnings("unused")
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		IVHostNotify listener = null;
		ArrayList tmpList;
		synchronized (vhostListeners)
		{
			// The copy is taken under the lock and listeners are called outside it, so a callback
			// may add or remove listeners; such changes apply from the next event. A listener that
			// throws stops delivery to the listeners after it.
			tmpList = new ArrayList(vhostListeners);
		}
		for (Iterator it = tmpList.iterator(); it.hasNext();)
		{
			listener = (IVHostNotify) it.next();
			listener.onVHostClientConnect(vhost, client, function, params);
		}
	}

	/**
	 * Same copy-then-call pattern; fired by getInstance right after a host is created.
	 */
	@SuppressWarnings("unused")
	public static void notifyVHostCreate(IVHost vhost)
	{
		IVHostNotify listener = null;
		ArrayList tmpList;
		synchronized (vhostListeners)
		{
			tmpList = new ArrayList(vhostListeners);
		}
		for (Iterator it = tmpList.iterator(); it.hasNext();)
		{
			listener = (IVHostNotify) it.next();
			listener.onVHostCreate(vhost);
		}
	}

	@SuppressWarnings("unused")
	public static void notifyVHostInit(IVHost vhost)
	{
		IVHostNotify listener = null;
		ArrayList tmpList;
		synchronized (vhostListeners)
		{
			tmpList = new ArrayList(vhostListeners);
		}
		for (Iterator it = tmpList.iterator(); it.hasNext();)
		{
			listener = (IVHostNotify) it.next();
			listener.onVHostInit(vhost);
		}
	}

	/**
	 * Fired by shutdown before the host is shut down and while it is still in the map.
	 */
	@SuppressWarnings("unused")
	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		IVHostNotify listener = null;
		ArrayList tmpList;
		synchronized (vhostListeners)
		{
			tmpList = new ArrayList(vhostListeners);
		}
		for (Iterator it = tmpList.iterator(); it.hasNext();)
		{
			listener = (IVHostNotify) it.next();
			listener.onVHostShutdownStart(vhost);
		}
	}

	/**
	 * Fired by shutdown after the map entry is gone.
	 */
	@SuppressWarnings("unused")
	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		IVHostNotify listener = null;
		ArrayList tmpList;
		synchronized (vhostListeners)
		{
			tmpList = new ArrayList(vhostListeners);
		}
		for (Iterator it = tmpList.iterator(); it.hasNext();)
		{
			listener = (IVHostNotify) it.next();
			listener.onVHostShutdownComplete(vhost);
		}
	}
}
