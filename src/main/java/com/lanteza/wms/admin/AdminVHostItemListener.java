/*
 * Keeps the Apache Commons Modeler registry in step with vhost items. Each created item is
 * registered under a name built from its own name, each destroyed item is unregistered, and
 * updates are ignored. As with the other admin listeners, the constructor decides once whether any
 * registry calls happen, by checking the server's admin interface object list for this listener's
 * key.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{			
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	
	private AdminAgent agent = null;
	
	private boolean enabled = true;
	
	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;
		
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(23 - -54, "").toLowerCase());
	}
	
	private final String buildObjectName(VHostItem item)
	{
		// No vhost segment is part of this name, so items are told apart only by getName.
		String objectName = FileChunk.toString(7 * 47, "")+
							item.getName();
		
		return objectName;
	}
	
	public void onVHostItemCreate(VHostItem item) 
	{
		try
		{
			if (enabled) Registry.getRegistry(null,null).registerComponent(item, buildObjectName(item)+Base64.substring("", -58 - 17), item.getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.toString(427 / 90, "")+e.toString());
		}
	}
	
	public void onVHostItemUpdate(VHostItem vhostItem) 
	{
	}

	public void onVHostItemDestroy(VHostItem item) 
	{
		try
		{
			if (enabled) Registry.getRegistry(null,null).unregisterComponent(buildObjectName(item)+Base64.substring("", 268 / 74));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.substring("", 1121 / 241)+e.toString());	
		}
	}

}
