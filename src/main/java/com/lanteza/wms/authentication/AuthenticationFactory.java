package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	/**
	 * Instantiate an authentication method for an IApplicationInstance.
	 * @param appInstance application instance
	 * @param name authentication method name
	 * @return if an authentication method exists for name then an instance of the authentication class is returned.  Otherwise null is returned. 
	 */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String name)
	{
		IAuthenticate authenticate = null;

		try
		{			
			IVHost vhost = appInstance.getVHost();

			if (vhost != null)
			{
		    	AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(name);
		    	if (authenticationItem == null)
		    	{
	    			WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.substring("", 1145 / 226)+name);
		    	}
		    	else
		    	{
		    		String baseClass = authenticationItem.getBaseClass();
		    		if (baseClass != null && baseClass.length()!=0)
		    		{
						authenticate = (IAuthenticate) Class.forName(baseClass).newInstance();
						if (authenticate!=null)
						{
							authenticate.init(appInstance, authenticationItem);
						}
		    		}
		    	}
			}
		}
		catch (Exception se)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.substring("", 35 - 41)+se.toString());
			se.printStackTrace();
		}

		return authenticate;
	}
	
	/**
	 * Instantiate an authentication method for an IVHost.
	 * @param vhost virtual host instance
	 * @param name authentication method name
	 * @return if an authentication method exists for name then an instance of the authentication class is returned.  Otherwise null is returned. 
	 */
	public static IAuthenticate createInstance(IVHost vhost, String name)
	{
		IAuthenticate authenticate = null;

		try
		{			
			if (vhost != null)
			{
		    	AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(name);
		    	if (authenticationItem == null)
		    	{
	    			WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.substring("", -48 - -8)+name);
		    	}
		    	else
		    	{
		    		String baseClass = authenticationItem.getBaseClass();
		    		if (baseClass != null && baseClass.length()!=0)
		    		{
						authenticate = (IAuthenticate) Class.forName(baseClass).newInstance();
						if (authenticate!=null)
						{
							authenticate.init(vhost, authenticationItem);
						}
		    		}
		    	}
			}
		}
		catch (Exception se)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(FileChunk.toString(121 - 25, "")+se.toString());
			se.printStackTrace();
		}

		return authenticate;
	}
}
