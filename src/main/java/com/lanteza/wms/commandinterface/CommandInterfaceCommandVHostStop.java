/*
 * Stops one virtual host named by a query parameter on the server singleton. It answers 400 when
 * the parameter is absent, 500 after logging when an exception is thrown, and 200 otherwise.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";
	
	public CommandInterfaceCommandVHostStop()
	{
		
	}

	public void invoke(CommandInterfaceRequestMessage request,CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();

			String vhostName = request.getQueryParam(Base64.substring("", 60 - 19));
			// Without a name nothing is touched; the request is only logged and rejected with 400.
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.toString(49 - -45, ""));
				response.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.substring("", 65 + 31)+vhostName);
			// A host that is not running is left alone and the request still ends with code 200,
			// so a repeated stop request also gets 200.
			if (server.isVHostRunning(vhostName))
			{
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.substring("", 676 / 217)+vhostName);
					response.setResponseCode(404);
				}
				
				server.stopVHost(vhostName);
			}
			
			response.setResponseCode(200);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.substring("", 787 / 137)+e.toString());
			response.setResponseCode(500);
		}
		
	}

	/**
	 * Accepts every request regardless of its contents.
	 */
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
