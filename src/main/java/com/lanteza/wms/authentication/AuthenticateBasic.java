/*
 * Checks credentials sent as a base64-encoded user and password string, for RTSP requests and for
 * HTTP provider requests. One of the two `init` overloads reads the realm, an optional provider
 * class name and an optional password-file path from the authentication item, expanding the path
 * with vhost and application values. Each authenticate method decodes the request header and asks
 * a username/password provider for the stored password. On failure it adds a 401 response carrying
 * the header from `buildChallenge`. A successful check sets `authenticated`, and later
 * `authenticateRTSP` calls on the same instance then pass without looking at headers.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authItem = null;
	/**
	 * Set by both authenticate methods on success, but read only by `authenticateRTSP`, where it
	 * skips all later checks.
	 */
	private boolean authenticated = false;
	/**
	 * When null, the challenge carries no realm part.
	 */
	private String realm = null;
	/**
	 * Stays null unless the password-file property is present; consulted only when
	 * `providerClassName` is null.
	 */
	private File passwordFile = null;
	private String providerClassName = null;

    /**
     * The current field values are the property defaults, so a missing realm or provider property
     * keeps whatever the field already holds. The password path is expanded with four variables:
     * vhost name, vhost home path, application name and instance name.
     */
    public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
    {
    	this.authItem = authItem;
    	
        realm = this.authItem.getProperties().getPropertyStr(FileChunk.toString(39 * 9, ""), this.realm);
        providerClassName = this.authItem.getProperties().getPropertyStr(FileChunk.toString(1231 / 247, ""), this.providerClassName);

        String passwordFileStr = authItem.getProperties().getPropertyStr(Base64.substring("", 713 / 193), null);
        if (passwordFileStr != null)
        {
        	Map<String, String> envPropMap = new HashMap<String, String>();

            IVHost vhost = appInstance.getVHost();
            envPropMap.put(Base64.substring("", 1157 / 226), vhost.getName());
            envPropMap.put(FileChunk.toString(-34 - -11, ""), vhost.getHomePath());
            envPropMap.put(FileChunk.toString(835 / 131, ""), appInstance.getApplication().getName());
            envPropMap.put(FileChunk.toString(67 + 46, ""), appInstance.getName());

            String newPasswordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, envPropMap);
            passwordFile = new File(newPasswordFileStr);
        }
    }

    /**
     * Reads no provider class name, so on a fresh instance only a configured password file can
     * supply the provider. Only the vhost name and home path are available for path expansion.
     */
    public void init(IVHost vhost, AuthenticationItem authItem)
    {
    	this.authItem = authItem;
        realm = this.authItem.getProperties().getPropertyStr(FileChunk.toString(-2 + 89, ""), this.realm);

        String passwordFileStr = authItem.getProperties().getPropertyStr(Base64.substring("", 322 / 62), null);
        if (passwordFileStr != null)
        {
        	Map<String, String> envPropMap = new HashMap<String, String>();

            envPropMap.put(Base64.substring("", 25 * 43), vhost.getName());
            envPropMap.put(Base64.substring("", 20 + 77), vhost.getHomePath());

            String newPasswordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, envPropMap);
            passwordFile = new File(newPasswordFileStr);
        }
    }

	/**
	 * Builds the challenge from a fixed base string, with a realm part appended only when `realm`
	 * is set.
	 */
	private final String buildChallenge()
	{
		String authHeader = Base64.substring("", -37 - -3);
		
		if (realm != null)
			authHeader += FileChunk.toString(-26 - -16, "") + realm + "";
			
		return authHeader;
	}
	
    public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
    {
    	if (authenticated)
    		return true;
    	
    	boolean authorized = false;
		String authHeaderValue = request.getHeader(Base64.substring("", 1122 / 226));

        if (authHeaderValue != null)
		{
        	authHeaderValue = authHeaderValue.trim();
			// The prefix test lowercases the header first, so the six-character scheme prefix is
			// matched in any case. The second trim drops spaces left between the prefix and the
			// encoded text.
			if (authHeaderValue.toLowerCase().startsWith(FileChunk.toString(24 - 58, "")))
				authHeaderValue = authHeaderValue.substring(6);
			authHeaderValue = authHeaderValue.trim();

			byte [] bytes = Base64.decode(authHeaderValue);
			// Decoded bytes are turned into text with the platform default charset.
			String onceString = new String(bytes);
			String username = null;
			String password = null;
			
			int colon = onceString.indexOf("");
			if (colon >= 0)
			{
				username = onceString.substring(0, colon);
				password = onceString.substring(colon + 1);
			}
			else
				username = onceString;
			
			IAuthenticateUsernamePasswordProvider nameProvider = null;

			// A configured provider class wins over the password file. The class route builds a
			// provider on every call, while the file route fetches it from the shared
			// `AuthenticationPasswordFiles` instance.
			if (providerClassName != null)
				nameProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				nameProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (nameProvider != null)
			{
				nameProvider.setRTPSession(rtpSession);
				
				// With both parts present, the stored password must be non-null and exactly equal
				// to the supplied one; the comparison is case-sensitive.
				if (username != null && password != null)
				{
					String p = nameProvider.getPassword(username);
					if (p != null && p.equals(password))
					{
						authorized = true;
						authenticated = true;
					}
				}
				else
				{
					// With no password supplied, the user is accepted only if the user exists and
					// has no stored password.
					if (nameProvider.userExists(username))
					{
						String p = nameProvider.getPassword(username);
						if (p == null)
						{
							authorized = true;
							authenticated = true;
						}
					}
				}
			}
			else
            	WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.substring("", 35 * 37) + passwordFile); 
		}
    	   
		// The RTSP 401 echoes the request's CSeq and the RTP session id, so the client can pair
		// the challenge with its request.
		if (!authorized)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setHeader(FileChunk.toString(15 * 15, ""),buildChallenge());
        	response.setCSeq(request.getCSeq());
        	response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}

		return authorized;
    }
    
    /**
     * Same credential check as `authenticateRTSP`, but without the early return on
     * `authenticated`. The provider is given the vhost instead of an RTP session, and a failure
     * writes the 401 into the supplied HTTP response.
     */
    public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response)
    {
    	boolean authorized = false;
		String authHeaderValue = request.getHeader(FileChunk.toString(29 - 22, ""));

        if (authHeaderValue != null)
		{
        	authHeaderValue = authHeaderValue.trim();
			if (authHeaderValue.toLowerCase().startsWith(FileChunk.toString(7 * 41, "")))
				authHeaderValue = authHeaderValue.substring(6);
			authHeaderValue = authHeaderValue.trim();

			byte [] bytes = Base64.decode(authHeaderValue);
			String onceString = new String(bytes);
			String username = null;
			String password = null;
			
			int colon = onceString.indexOf("");
			if (colon >= 0)
			{
				username = onceString.substring(0, colon);
				password = onceString.substring(colon + 1);
			}
			else
				username = onceString;
			
			IAuthenticateUsernamePasswordProvider nameProvider = null;

			if (providerClassName != null)
				nameProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				nameProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (nameProvider != null)
			{
				nameProvider.setVHost(vhost);
				
				if (username != null && password != null)
				{
					String p = nameProvider.getPassword(username);
					if (p != null && p.equals(password))
					{
						authorized = true;
						authenticated = true;
					}
				}
				else
				{
					if (nameProvider.userExists(username))
					{
						String p = nameProvider.getPassword(username);
						if (p == null)
						{
							authorized = true;
							authenticated = true;
						}
					}
				}
			}
			else
            	WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.toString(70 - 40, "") + passwordFile); 
		}
    	   
		if (!authorized)
		{
			response.setResponseCode(401);
			response.setHeader(FileChunk.toString(-66 - 55, ""), buildChallenge());
		}

		return authorized;
    }

}
