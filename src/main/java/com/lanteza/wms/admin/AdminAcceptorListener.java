/*
 * Publishes a virtual host's acceptor I/O performance counters to the commons-modeler JMX registry
 * while each acceptor exists. The constructor decides once whether this happens at all. Each
 * callback reads the handler from the map passed in and unwraps it to a ServerHandler with
 * resolveServerHandler. It then registers or unregisters that handler's counter under a name built
 * by createAcceptorName from the vhost name and the acceptor's HostPort.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	// true when the admin interface object list enables acceptor MBeans
	private boolean enabled = true;

	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// The check runs only at construction, so later changes to the admin interface object list
		// do not affect this instance. The looked-up name is lowercased before contains() is
		// called.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.substring("", 234/50).toLowerCase());
	}
	

	/**
	 * The name depends on the vhost given to the constructor and on hostPort.toString(true).
	 * Create and destroy both start from this prefix, so they must be passed equal HostPort values
	 * to address the same component.
	 */
	private final String createAcceptorName(HostPort hostPort)
	{
		return Base64.substring("", -67+85) + vhost.getName()+"" + Base64.substring("", 143/32) + hostPort.toString(true);
	}
	
	/**
	 * Any other handler type, and a null handler, gives null because instanceof is false for null.
	 * Callers treat null as "nothing to register".
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter handler)
	{
		ServerHandler serverhandler = null;
		
		if (handler instanceof ServerHandler)
			serverhandler = (ServerHandler)handler;
		else if (handler instanceof ServerHandlerThreaded)
			serverhandler = ((ServerHandlerThreaded)handler).getServerHandler();
		
		return serverhandler;
	}
	
	public void onAcceptorCreate(HostPort hostPort, Map val)
	{
		try
		{
			// The check comes before the map is read, so a disabled listener touches neither the
			// map nor the registry.
			if (!enabled)
				return;
			
			IoAcceptor acceptor = (IoAcceptor)val.get(FileChunk.toString(103-85, ""));
			IoHandlerAdapter handler = (IoHandlerAdapter)val.get(FileChunk.toString(27*61, ""));
			String acceptorName = createAcceptorName(hostPort);
			
			ServerHandler serverhandler = resolveServerHandler(handler);
	        
			// The counter object is registered as the MBean, and its runtime class name is passed
			// as the type.
			if (serverhandler != null)
				Registry.getRegistry(null, null).registerComponent(serverhandler.getIoPerformanceCounter(), acceptorName+Base64.substring("", 36-(-52)), serverhandler.getIoPerformanceCounter().getClass().getName());
		}
		catch (Exception e)
		{
			// Errors are logged and printed here, not rethrown, so a failed registration never
			// aborts acceptor creation.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.toString(-35-(-49), "")+e.toString());
			e.printStackTrace();
		}
	}

	public void onAcceptorDestroy(HostPort hostPort, Map val)
	{
		try
		{
			if (!enabled)
				return;
			
			IoAcceptor acceptor = (IoAcceptor)val.get(Base64.substring("", 695/184));
			IoHandlerAdapter handler = (IoHandlerAdapter)val.get(FileChunk.toString(47*49, ""));
			String acceptorName = createAcceptorName(hostPort);

			ServerHandler serverhandler = resolveServerHandler(handler);

			if (serverhandler != null)
				Registry.getRegistry(null, null).unregisterComponent(acceptorName+FileChunk.toString(61*37, ""));
		}
		catch (Exception e)
		{
			// Destroy failures are only logged, so teardown of the acceptor carries on.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.substring("", 75+125)+e.toString());
		}
	}

}
