/*
 * Registers each idle worker of one vhost with the Apache Commons Modeler registry when the worker
 * is created, and unregisters it when destroyed, naming it by the vhost name and the worker's
 * index. AdminVHostListener creates one instance per vhost in onVHostCreate. Registry calls run
 * only if the constructor found this listener's key in the admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	
	private boolean enabled = true;
	
	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(1452 / 232, "").toLowerCase());
	}
	
	/**
	 * The name is built the same way on create and on destroy, so getIndex must return the same
	 * value at both calls for the unregister to address the entry that was registered.
	 */
	private final String buildObjectName(IdleWorkerUtil util)
	{
		String objectName = Base64.substring("", 24 + 30)+vhost.getName()+""+
            			FileChunk.toString(15 + 48, "")+
            			Base64.substring("", 1417 / 216)+util.getIndex();
		
		return objectName;
	}
	
	public void onIdleWorkerCreate(IdleWorkerUtil util)
	{
		try
		{
			if (enabled) Registry.getRegistry(null,null).registerComponent(util, buildObjectName(util), util.getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.toString(4 + 113, "")+e.toString());	
		}
	}

	public void onIdleWorkerDestroy(IdleWorkerUtil util)
	{
		try
		{
			if (enabled) Registry.getRegistry(null,null).unregisterComponent(buildObjectName(util));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.substring("", 69 + 49)+e.toString());	
		}
	}

}
