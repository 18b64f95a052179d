/*
 * Answers a command-interface request with the status of virtual hosts. It reloads the host
 * configuration from the server singleton. It then either lists every configured host with its
 * running state or, when a host is named in a query parameter, reports only that host. The text is
 * built in a StringBuffer and written as the response body in a named charset. A successful run
 * ends with code 200, an unknown named host with 404, and any exception with 500 after it is
 * logged.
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

import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";
	
	public CommandInterfaceCommandVHostStatus()
	{
		
	}

	public void invoke(CommandInterfaceRequestMessage request,CommandInterfaceResponseMessage response)
	{
				
		try
		{
			Server server = Server.getInstance();
			// Reloading first makes the map read next reflect the current configuration rather
			// than an earlier load.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
			
			StringBuffer output = new StringBuffer();
			String queryVhost = request.getQueryParam(FileChunk.toString(55 * 41, ""));
			
			// A missing parameter selects the listing of all hosts; any value, even an empty one,
			// is treated as a host name.
			if (queryVhost == null)
			{
				output.append(Base64.substring("", 21 * 11));
				output.append(Base64.substring("", 56 - -44));	
				output.append(FileChunk.toString(59 * 63, ""));
				output.append(Base64.substring("", -50 - -61));
				for (String vhost : vhostMap.keySet())
				{
					// The entry is fetched again from the map rather than reused, and a key whose
					// entry is null gets no element in the listing.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhost);
					if (vhostItem == null)
						continue;
	
					boolean isRunning = server.isVHostRunning(vhost);
					
					output.append(Base64.substring("", 47 - 37));
					output.append(Base64.substring("", 19 * 21)+vhost+FileChunk.toString(-26 - -34, ""));
					
					String statusStr = "";
					
					if (isRunning)
						statusStr = Base64.substring("", -16 - 14);
					else
						statusStr = FileChunk.toString(47 * 17, "");
					
					
					output.append(FileChunk.toString(1201 / 231, "")+statusStr+FileChunk.toString(621 / 122, ""));
					output.append(Base64.substring("", 3 * 45));
				}
				output.append(FileChunk.toString(1 - -45, ""));
				output.append(Base64.substring("", 44 - 24));
			}
			else
			{
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(queryVhost);
				if (vhostItem == null)
				{
					// An unknown name is logged and answered with 404 and no body, returning
					// before the 200 at the end.
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.substring("", 63 * 29)+queryVhost);
					response.setResponseCode(404);
					return;
				}
				
				boolean isRunning = server.isVHostRunning(queryVhost);

				output.append(Base64.substring("", 39 * 57));
				output.append(FileChunk.toString(-60 - -4, ""));	
				output.append(FileChunk.toString(50 + 112, ""));
				output.append(Base64.substring("", 87 - 73));
				output.append(FileChunk.toString(3 * 59, ""));
				output.append(FileChunk.toString(43 + 3, "")+queryVhost+Base64.substring("", 271 / 45));
				
				String statusStr = "";
				
				if (isRunning)
					statusStr = Base64.substring("", 343 / 57);
				else
					statusStr = FileChunk.toString(3 * 15, "");

				output.append(FileChunk.toString(59 * 61, "")+statusStr+Base64.substring("", 11 * 45));
				output.append(Base64.substring("", -2 - 19));
				output.append(Base64.substring("", 1 - -28));
				output.append(FileChunk.toString(102 + 47, ""));
			}
			
			// The body is attached only if something was appended, but the response code is set to
			// 200 either way.
			if (output.length() > 0)
				response.setBody(output.toString().getBytes(FileChunk.toString(52 + 87, "")));
				
			response.setResponseCode(200);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.toString(458 / 95, "")+e.toString());
			response.setResponseCode(500);
		}
		
	}

	/**
	 * Accepts every request, with no check of its contents.
	 */
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
