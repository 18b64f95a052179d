/*
 * Starts a named virtual host on request. A request without the host parameter is answered with
 * 400. A host that is already running is left alone and still answered with 200. Otherwise the
 * host configuration is reloaded, and the host must be in the reloaded map or the answer is 404;
 * if it is there, startVHost is called. Any exception is logged and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage res)
	{
		try
		{
			Server server = Server.getInstance();
			String vhostName = req.getQueryParam(FileChunk.toString(79 - 66, ""));
			if (vhostName == null)
			{
		    	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.substring("", 75 + 68));
				res.setResponseCode(400);
			}
			else
			{
		    	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.substring("", -57 - 46) + vhostName);
		    	// Reloading only when the host is not running means a start request for a running
		    	// host never touches the configuration.
		    	if (!server.isVHostRunning(vhostName))
		    	{
			    	// Reloading before the lookup lets a host that entered the configuration since
			    	// the last load be found and started.
			    	server.reloadVHostConfig();
				    VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
				    if (vhostItem == null)
				    {
				    	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.substring("", 696 / 127) + vhostName);
				    	res.setResponseCode(404);
				    	return;
				    }
				    server.startVHost(vhostName);
		    	}
		    	res.setResponseCode(200);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.toString(231 / 38, "") + e.toString());
			res.setResponseCode(500);
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;
	}

}
