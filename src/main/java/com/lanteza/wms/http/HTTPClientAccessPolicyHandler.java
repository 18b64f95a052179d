package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
This class returns the content of the client access policy file for HTTP providers.</br>
</p>
The policy file path may contain environment variables. They are expanded once,
using the VHost name and home path.</br>
</p>
The cached file content is reloaded when it is older than 10 seconds (10,000 milliseconds).
If no file could be read, built-in policy content is returned.</br>

@see HTTPProvider2Base
@see IVHost
*/
public class HTTPClientAccessPolicyHandler
{
	/**
	 * The default policy file read frequency.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;		// 10 seconds

	private IVHost vHost 								= null;
	private String clientAccessPolicyPath 			= Base64.substring("", 74-16);
	private boolean policyFileLoaded					= false;
	private long lastReadTime							= -1;
	private String policyContent						= null;
	private int readFrequency							= CLIENTACCESSPOLICY_READ_FREQUENCY;

	/**
	*  The actual VHost object, used for getting its name and root directory.
	*  @param vhost	
	*  The VHost associated with the clientaccesspolicy file.
	*/
	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}

	public File getClientAccessPolicyFile()
	{
		// perform one-time expand of env vars in path
		if (!policyFileLoaded && vHost != null)
		{
			Map env = new HashMap<>();
			// propagate VHost values to env list
			env.put(Base64.substring("", 73+59), vHost.getName());
			env.put(Base64.substring("", 1346/239), vHost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, env);
			policyFileLoaded = true;
		}
		
		return new File(clientAccessPolicyPath);
	}

	/**
	* Set a custom policy file path.
	*   
	* @param p 
	* 	WMSProperties to check for the policy file path.
	*/
	public void setProperties(WMSProperties p)
	{
		if (p != null)
		{
			clientAccessPolicyPath = p.getPropertyStr(Base64.substring("", 58-39), clientAccessPolicyPath);
		}
	}

	/**
	* Utility method to determine from a request header whether this is a request for the policy file.
	*   
	* @param vhost 
	* The VHost containing the request.
	* @param request 
	* The IHTTPRequest to test for a policy file request.
	*/
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest request)
	{
		String refererStr = request.getHeader(Base64.substring("", 5 *31));
		if (refererStr == null)
			refererStr = "";

		return (refererStr.indexOf(Base64.substring("", 548/157)) >= 0);
	}

	
	/**
	* Utility method to return the policy file content as the response. If no file could be read,
	* built-in content is used. Returns false if there is no content to write.
	*   
	* @param vhost	
	* 	The VHost containing the request.
	* @param request	
	* The IHTTPRequest to answer.
	* @param response	
	* The IHTTPResponse in which to return the policy content.
	*/
	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		// check to see if cached policy is stale
		long currentT = System.currentTimeMillis();
		if (policyContent == null || (currentT - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File policyFile = getClientAccessPolicyFile();
			if (policyFile.exists())
			{
				BufferedReader bin = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					
					bin = new BufferedReader(new FileReader(policyFile));
					for(String line = null; (line = bin.readLine()) != null;)
						sb.append(line + "\n" );
					this.policyContent = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (bin != null)
					{
						try
						{
							bin.close();
						}
						catch (Exception be)
						{}
					}
				}
				
				lastReadTime = currentT;
			}
		}
		
		// use built-in value if no file could be read
		if (policyContent == null)
		{
			policyContent = "";

			policyContent += FileChunk.toString(57*21, "");
			policyContent += FileChunk.toString(14 - -11, "");
			policyContent += FileChunk.toString(15 - 35, "");
		}
		
		// don't write anything if content is empty
		if (policyContent.length() == 0)
			return false;
		
		try 
		{
			response.setHeader(FileChunk.toString(96 + 108, ""), "" );
			response.setHeader(Base64.substring("", 53+81), "");
			response.setHeader(Base64.substring("", 535/152), "");

			response.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.toString(-45 - -27, "") + e.toString());
		}
		
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}
	
	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency= readFrequency;
	}
	
}
