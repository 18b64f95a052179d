/*
 * Holds the server's virtual host items by name and tells registered listeners when items are
 * created, updated or destroyed. reloadConfig clears every item's visited flag, reloads the vhosts
 * config through VHostListUtils, then destroys and drops each item still unvisited, so the load
 * must mark the items it keeps. The code locks on the map itself for map access and on the
 * listener list for listener access. Notifications copy the listeners first and call them outside
 * that lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{

	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public VHostList()
	{
	}

	public void loadConfig()
	{
		// When the bootstrap gives no config location, a fixed message goes to standard output and
		// the map is left as it was.
		String configPath = Bootstrap.getVHostsXMLURL();
		if (configPath != null)
		{
			VHostListUtils.loadConfigFile(this, configPath);
		}
		else
		{
			System.out.println(Base64.substring("", -23 - 35));
		}
	}

	public void reloadConfig()
	{
		clearVisited();
		loadConfig();
		removeUnvisited();
	}

	private final void clearVisited()
	{
		synchronized(vhostMap)
		{
			for (VHostItem vhostItem : vhostMap.values())
			{
				vhostItem.setVisited(false);
			}
		}
	}

	private final void removeUnvisited()
	{
		synchronized(vhostMap)
		{
			// Keys are copied first because entries are removed inside the loop, which would break
			// iteration over the live key set.
			List<String> keyList = new ArrayList<String>(vhostMap.keySet());

			for (String vhostName : keyList)
			{
				VHostItem vhostItem = vhostMap.get(vhostName);
				if (!vhostItem.isVisited())
				{
					// Listeners hear of the destroy while the map lock is held and before the
					// entry leaves the map.
					notifyVHostItemDestroy(vhostItem);
					vhostMap.remove(vhostName);
				}
			}
		}
	}

	/**
	 * Returns the live map, not a copy; this class's own code locks on it whenever it reads or
	 * changes it.
	 */
	public Map<String, VHostItem> getVHostMap()
	{
		return vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify vhostItemNotify)
	{
		synchronized (listeners)
		{
			listeners.add(vhostItemNotify);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify vhostItemNotify)
	{
		synchronized (listeners)
		{
			listeners.remove(vhostItemNotify);
		}
	}

	public void notifyVHostItemCreate(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> listenersCopy = null;

		synchronized (listeners)
		{
			// The snapshot lets a listener add or remove listeners from inside its callback
			// without breaking the loop, and no listener runs while the list lock is held.
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}

		for (IVHostItemNotify listener : listenersCopy)
			listener.onVHostItemCreate(vhostItem);
	}

	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> listenersCopy = null;

		synchronized (listeners)
		{
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}

		for (IVHostItemNotify listener : listenersCopy)
			listener.onVHostItemUpdate(vhostItem);
	}

	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> listenersCopy = null;

		synchronized (listeners)
		{
			listenersCopy = new ArrayList<IVHostItemNotify>(listeners);
		}

		for (IVHostItemNotify listener : listenersCopy)
			listener.onVHostItemDestroy(vhostItem);
	}

	public List<String> getVHostNames()
	{
		List<String> vhostNames = null;
		synchronized(vhostMap)
		{
			vhostNames = new ArrayList<String>(vhostMap.keySet());
		}
		return vhostNames;
	}
	
	public List<VHostItem> getVHostItems()
	{
		List<VHostItem> list = null;
		synchronized(vhostMap)
		{
			list = new ArrayList<VHostItem>(vhostMap.values());
		}
		return list;
	}
}
