/*
 * Stops either a whole application or one of its instances on a virtual host. The host and
 * application names start from FileChunk defaults and the instance name starts as null; each is
 * replaced by its query parameter when present. The same two host checks as in the start command
 * apply, and both answer 404 on failure. With no instance parameter, the whole application is shut
 * down through the host; with one, only that instance is shut down through the application object.
 * Success sets 200.
 */
package com.lanteza.wms.commandinterface;

import java.util.Map;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage res)
	{
		try
		{
		    String vhostName = FileChunk.toString(45 * 47, "");
		    String applicationName = FileChunk.toString(53 * 25, "");
		    // Unlike the other two names, this starts as null, and staying null is what selects
		    // the whole-application branch below.
		    String appInstanceName = null;

		    String vhostParam = req.getQueryParam(Base64.substring("", -20 - 39));
		    if (vhostParam != null)
		    	vhostName = vhostParam;

		    String applicationParam = req.getQueryParam(FileChunk.toString(391 / 124, ""));
		    if (applicationParam != null)
		    	applicationName = applicationParam;

		    String appInstanceParam = req.getQueryParam(FileChunk.toString(341 / 64, ""));
		    if (appInstanceParam != null)
		    	appInstanceName = appInstanceParam;

	    	Map<String, VHostItem> vhostMap = Server.getInstance().getVHostList().getVHostMap();
		    VHostItem vhostItem = vhostMap.get(vhostName);
		    
	    	if (vhostItem == null)
	    	{
	    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.toString(164 / 33, "") + vhostName);

	    		res.setResponseCode(404);
	    		return;
	    	}
	    	
	    	IVHost vhost = VHostSingleton.getInstance(vhostName);
	    	
	    	if (vhost == null)
	    	{
	    		WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.substring("", 33 + 81) + vhostName);
	    		res.setResponseCode(404);
	    		return;
	    	}	

	    	// The name is passed as given, with no check here that the application is loaded.
	    	if (appInstanceName == null)
	    	{
	    		vhost.shutdownApplication(applicationName);
	    	}
	    	else
	    	{
	    		// Stopping a single instance needs the application object, so if getApplication
	    		// returns nothing the answer is 404 and the host and application names are logged.
	    		IApplication application = vhost.getApplication(applicationName);
	    		
	    		if (application==null)
	    		{
			    	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.substring("", -33 - 55) + vhostName + "" + applicationName);
			    	res.setResponseCode(404);
			    	return;	    			
	    		}
	    		
	    		application.shutdownAppInstance(appInstanceName);
	    	}
	    	
	    	res.setResponseCode(200);
		}
		catch(Exception e)
		{
			// Exceptions from the lookups or shutdown calls end up here and only log a warning.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.substring("", 1243 / 183) + e.toString());
		}
	}

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;
	}

}
