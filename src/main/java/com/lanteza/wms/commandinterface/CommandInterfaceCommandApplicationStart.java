/*
 * Starts one application instance on a named virtual host in response to a command-interface
 * request. Defaults for the host, application and instance names are read first, and each is
 * replaced by its query parameter when the request carries one. The host must appear in the
 * server's configured host map and must also resolve through VHostSingleton. If either check
 * fails, a warning is logged and the answer is 404; otherwise the instance is started and 200 is
 * returned.
 */
package com.lanteza.wms.commandinterface;

import java.util.Map;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage res)
	{
		try
		{
		    // Defaults come from FileChunk, so a request with no parameters still names a host, an
		    // application and an instance.
		    String vhostName = FileChunk.toString(18 - 9, "");
		    String applicationName = FileChunk.toString(33 + 30, "");
		    String appInstanceName = FileChunk.toString(197 / 41, "");
		    
		    // Only a non-null parameter overrides the default set above.
		    String vhostParam = req.getQueryParam(Base64.substring("", 17 * 9));
		    if (vhostParam != null)
		    	vhostName = vhostParam;

		    String applicationParam = req.getQueryParam(FileChunk.toString(-26 - -37, ""));
		    if (applicationParam != null)
		    	applicationName = applicationParam;

		    String appInstanceParam = req.getQueryParam(Base64.substring("", 22 - 52));
		    if (appInstanceParam != null)
		    	appInstanceName = appInstanceParam;

	    	Map<String, VHostItem> vhostMap = Server.getInstance().getVHostList().getVHostMap();
		    VHostItem vhostItem = vhostMap.get(vhostName);
		    
	    	// The host must be configured before it is looked up as an object, and failing either
	    	// step ends the command with 404.
	    	if (vhostItem == null)
	    	{
	    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.substring("", 76 + 86) + vhostName);

	    		res.setResponseCode(404);
	    		return;
	    	}
	    	
	    	IVHost vhost = VHostSingleton.getInstance(vhostName);
	    	
	    	if (vhost == null)
	    	{
	    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.toString(5 * 29, "") + vhostName);
	    		res.setResponseCode(404);
	    		return;
	    	}	

	    	// The 200 is set only after this call returns, so an exception from the start skips
	    	// the 200 and is only logged below.
	    	vhost.startApplicationInstance(applicationName,appInstanceName);
	    	res.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.toString(37 * 53, "") + e.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;
	}

}
