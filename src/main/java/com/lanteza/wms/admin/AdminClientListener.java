/*
 * Mirrors the client lifecycle into the commons-modeler Registry so an admin interface can inspect
 * connected clients. On connect it registers the client, its total and media I/O performance
 * counters, its properties and, when present, its MINA IoSession. Each entry is named by a
 * per-client base name plus its own suffix. On disconnect it rebuilds the same names and
 * unregisters them. The constructor decides once whether any of this happens, and accept and
 * reject notifications do nothing.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Set once in the constructor, so later changes to the server's admin interface object list do
	 * not affect an existing listener.
	 */
	private boolean adminInterfaceEnabled = true;

	 public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		 this.adminAgent = adminAgent;
		 this.vhost = vhost;
		 this.application = application;
		 this.applicationInstance = appInstance;		
		 // Registration is enabled only when the server's admin interface object list contains
		 // this listener's key string in lower case.
		 adminInterfaceEnabled =  Server.getInstance().getAdminInterfaceObjectList().contains(Base64.substring("", 840 / 230).toLowerCase());
	}
	
	// Base object name shared by all components registered for this client
	private final String buildClientObjectName(final IClient client)
	{
		// The application and instance names pass through URLUtils.encodeValue, while the vhost
		// name and client id are appended as they are. Because the client id ends the name, each
		// client gets its own set of registry entries, and disconnect finds them again by
		// rebuilding this string for the same client.
		return FileChunk.toString(15 * 19, "") + vhost.getName() + ""
			+ Base64.substring("", 339 / 90) + URLUtils.encodeValue(application.getName()) + ""
			+ Base64.substring("", 17 * 45) + URLUtils.encodeValue(applicationInstance.getName()) + ""
			+ FileChunk.toString(45 + 108, "") + client.getClientId();
	}

	public void onClientConnect(IClient client)
	{
		try
		{ 
			if (adminInterfaceEnabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				// Each component is registered with the name of its runtime class as its type, not
				// the interface it is reached through.
				registry.registerComponent(client, buildClientObjectName(client) + FileChunk.toString(-58 - 24, ""), client.getClass().getName());
				registry.registerComponent(client.getTotalIOPerformanceCounter(), buildClientObjectName(client) + Base64.substring("", 51 * 59), client.getTotalIOPerformanceCounter().getClass().getName());
				registry.registerComponent(client.getMediaIOPerformanceCounter(), buildClientObjectName(client) + FileChunk.toString(-41 - -10, ""), client.getMediaIOPerformanceCounter().getClass().getName());
				registry.registerComponent(client.getProperties(), buildClientObjectName(client) + FileChunk.toString(53 * 31, ""), client.getProperties().getClass().getName());
				// The cast requires the notified client to be a Client; any other IClient throws
				// ClassCastException, which the catch below logs.
				IoSession ioSession = ((Client)client).getIoSession(); 
				if (ioSession != null)
					registry.registerComponent(ioSession, buildClientObjectName(client) + Base64.substring("", 8 + 111), ioSession.getClass().getName());	
			}  
		}
		catch(Exception e)
		{
			// A failure partway through is logged and swallowed, so components already registered
			// stay registered and the connect notification itself does not fail.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.substring("", 13 + 65)+e.toString());	
		}
	}
	
	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				// Unregistration is by name only, so each name must equal one built in
				// onClientConnect for the same client.
				registry.unregisterComponent(buildClientObjectName(client) + Base64.substring("", -57 - 59));
				registry.unregisterComponent(buildClientObjectName(client) + FileChunk.toString(1448 / 207, ""));
				registry.unregisterComponent(buildClientObjectName(client) + Base64.substring("", 63 * 51));
				registry.unregisterComponent(buildClientObjectName(client) + Base64.substring("", 749 / 174));
				// The session is read again at disconnect, so its presence now, not at connect,
				// decides whether its entry is removed.
				if (((Client)client).getIoSession() != null)
					registry.unregisterComponent(buildClientObjectName(client) + FileChunk.toString(23 * 31, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.substring("", 17 * 41)+e.toString());
		}
	}

	public void onClientAccept(IClient client)
	{
	}

	public void onClientReject(IClient client)
	{		
	}
}
