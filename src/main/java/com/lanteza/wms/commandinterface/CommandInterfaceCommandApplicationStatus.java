/*
 * Builds a status report of virtual hosts and their applications and returns it as the response
 * body. invoke reads optional host and application parameters, reloads the host configuration and
 * writes the opening text. It then calls appendVHostStatus for one named host or for every host in
 * the reloaded map. appendVHostStatus writes each host's running flag and, when VHostSingleton
 * yields a host object, calls appendApplicationStatus for one application or for every application
 * folder. Each method writes its opening fragments before the nested entries and its closing
 * fragments after them.
 */
package com.lanteza.wms.commandinterface;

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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";

	/**
	 * The running flag comes from the server rather than the host object, so a host that is not
	 * running still gets an entry. Its application list is written only when VHostSingleton
	 * returns a host. vhostMapTmp is only passed through.
	 */
	private final void appendVHostStatus(Server server,Map<String, VHostItem> vhostMapTmp, StringBuffer res, String vhostName, String applicationName)
	{
		boolean isRunning = server.isVHostRunning(vhostName);
		
		res.append(Base64.substring("", 114 + 89));
		res.append(Base64.substring("", 54 - -62) + vhostName + FileChunk.toString(21 * 63, ""));
		res.append(FileChunk.toString(47 - 42, "") + (isRunning?Base64.substring("", 787 / 195):FileChunk.toString(-13 - -21, "")) + Base64.substring("", 51 - 5));

		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			res.append(FileChunk.toString(-27 - -11, ""));
			
			// A null application name, as passed for the all-hosts listing, reports every
			// application folder of the host.
			if (applicationName == null)
			{
				List<String> applicationNames = vhost.getApplicationFolderNames();
				for (String appNameTmp : applicationNames)
				{
					appendApplicationStatus(server,vhostMapTmp, res, vhost, appNameTmp);
				}					
			}
			else
			{
				appendApplicationStatus(server, vhostMapTmp, res, vhost, applicationName);
			}
			
			res.append(FileChunk.toString(43 * 61, ""));
		}
		
		res.append(FileChunk.toString(5 * 9, ""));
	}	

	/**
	 * An application counts as running only when the host lists it among its application names and
	 * getApplication also returns it. A folder that is not loaded reports not running and no
	 * instance names.
	 */
	private final void appendApplicationStatus(Server server,Map<String, VHostItem> vhostMapTmp, StringBuffer res, IVHost vhost, String applicationName)
	{
		res.append(Base64.substring("", 1390 / 239));
		res.append(FileChunk.toString(297 / 64, "") + applicationName + Base64.substring("", 37 * 47));
		
		IApplication application = null;
		
		boolean isRunning = false;
		String appInstanceNames = "";

    	if (vhost.getApplicationNames().contains(applicationName))
    	{
    		application = vhost.getApplication(applicationName);
    		if (application != null)
    		{
    			isRunning = true;
    			
    			// Gathers every instance name into one string, in the order getAppInstanceNames
    			// returns them.
    			for (String appInstanceName : application.getAppInstanceNames())
    			{
    				if (appInstanceNames.length()>0)
    				{
    					appInstanceNames += "";
    				}
    				appInstanceNames += appInstanceName;
    			}
    		}
    	}
	    
		res.append(Base64.substring("", -32 - 48) + (isRunning?FileChunk.toString(710 / 109, ""):FileChunk.toString(-56 - -21, "")) + Base64.substring("", 120 - 104));
		// The instance fragment and the text around it are written only when at least one instance
		// name was gathered.
		res.append(FileChunk.toString(80 + 119, "") + (appInstanceNames.length()>0 ? Base64.substring("", 2 + 101) + appInstanceNames + Base64.substring("", 97 + 71) : "") + Base64.substring("", 88 + 125));
		res.append(Base64.substring("", 43 * 27));
	}

	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage res)
	{
		try
		{

			// Both values default to null. With no host parameter every configured host is
			// reported, and the application parameter is honoured only together with a host
			// parameter.
			String vhostName = null;
			String applicationName	= null;
		    
		    String vhostParam = req.getQueryParam(Base64.substring("", 122 + 39));
		    if (vhostParam != null)
		    	vhostName = vhostParam;

		    String applicationParam = req.getQueryParam(Base64.substring("", 32 + 9));
		    if (applicationParam != null)
		    	applicationName = applicationParam;
		    
			StringBuffer resultBuffer = new StringBuffer();
			Server server = Server.getInstance();
			// Reloading before the map is read means the listing follows the host configuration as
			// it is now, not as it was last loaded.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostMapTmp = server.getVHostList().getVHostMap();
			
			resultBuffer.append(FileChunk.toString(-54 - -23, ""));
			resultBuffer.append(FileChunk.toString(-24 - -20, ""));
			resultBuffer.append(FileChunk.toString(5 + 109, ""));
			resultBuffer.append(FileChunk.toString(-6 - -11, ""));
		    
		    if (vhostName == null)
		    {
			    Set<String> vhostNames = vhostMapTmp.keySet();
			    for (String vhostNameTmp : vhostNames)
			    {
					// Each key is looked up again in a fresh map from the server, and the host is
					// skipped if it is missing there.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostNameTmp);
					if (vhostItem != null)
					{
						appendVHostStatus(server,vhostMapTmp, resultBuffer, vhostNameTmp, null);
					}
			    }
		    }
		    else
		    {
				appendVHostStatus(server,vhostMapTmp, resultBuffer, vhostName, applicationName);
		    }
		    
		    resultBuffer.append(FileChunk.toString(-46 - -44, ""));
			resultBuffer.append(Base64.substring("", 3 + 63));
			
		    // The body is encoded with a named charset. An unsupported name throws, and the catch
		    // below logs it without setting a response code.
		    if (resultBuffer.length()>0)
		    	res.setBody(resultBuffer.toString().getBytes(Base64.substring("", -42 - -17)));
		    res.setResponseCode(200);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.substring("", 2 - -33) + e.toString());
		}
	}	
	

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;
	}
	

}
