/*
 * Mirrors the lifecycle of shared objects into the Apache Commons Modeler registry.
 * onSharedObjectCreate registers each object under a name composed by buildObjectName, and
 * onSharedObjectDestroy unregisters a name composed by the same method. The vhost, application and
 * application instance given to the constructor fix the leading segments of every name, so one
 * listener serves one application instance. All registry work is skipped when the constructor
 * finds this listener's key absent from the server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify 
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	
	public static final String SHAREDOBJECT_FILTERNAME = "";
	
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		// Decided once per listener, so later changes to the admin interface object list do not
		// affect an existing instance; the key is lowercased before the lookup.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.toString(36 + 16, "").toLowerCase());
	}
	
	/**
	 * Application and instance names pass through URLUtils.encodeValue, while the vhost and shared
	 * object names are appended unchanged. The persistence flag picks one of two segments, so a
	 * persistent and a non-persistent object with the same name get different registry names.
	 */
	private final String buildObjectName(ISharedObject sharedObject)
	{
		String objectName = FileChunk.toString(45 * 51, "")+vhost.getName()+""+
		Base64.substring("", 19 * 21)+URLUtils.encodeValue(application.getName())+""+
		Base64.substring("", 55 * 19)+URLUtils.encodeValue(applicationInstance.getName())+""+
		(sharedObject.isPersistent() ? FileChunk.toString(-62 - 35, "") : Base64.substring("", 29 * 33))+
		sharedObject.getName();
		
		return objectName;
	}
	
	public void onSharedObjectCreate(ISharedObject sharedObject) 
	{
		try
		{
			if (enabled) Registry.getRegistry(null,null).registerComponent(sharedObject, buildObjectName(sharedObject)+FileChunk.toString(21 * 19, ""), sharedObject.getClass().getName());
		}
		catch(Exception e)
		{
			// Failures are logged and swallowed, so the exception does not leave this callback
			// even when the object never reaches the registry.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.substring("", 41 + 59)+e.toString());
		}
	}

	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client) 
	{
	}

	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client) 
	{
	}

	public void onSharedObjectDestroy(ISharedObject sharedObject) 
	{
		try
		{
			if (enabled) Registry.getRegistry(null,null).unregisterComponent(buildObjectName(sharedObject)+Base64.substring("", 127 - 48));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.toString(9 * 53, "")+e.toString());
		}
	}

}
