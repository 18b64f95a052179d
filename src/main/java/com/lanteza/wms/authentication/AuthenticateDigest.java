/*
 * Checks digest-style credentials for RTSP and HTTP provider requests, comparing the client's
 * response field with an MD5 digest computed from the stored password. The RTSP path keeps a
 * single `nonce` field, which is replaced each time `buildChallenge` sends a 401, so only the
 * latest challenge can be answered. The HTTP path registers each issued nonce in
 * `sessionsByNonce`. On each HTTP call, `scheduleTrim` may hand this object, as a `Runnable`, to
 * the vhost handler pool, and `run` then drops nonces idle longer than `HTTPPROVIDERTIMEOUT`. All
 * map access is synchronized on the map itself.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Idle time in milliseconds after which `run` discards an HTTP nonce entry.
	 */
	public static final int HTTPPROVIDERTIMEOUT			= 600000;	// 10 minutes
	/**
	 * Minimum gap in milliseconds between two trim submissions from `scheduleTrim`.
	 */
	public static final int TRIMTIME					= 5000;		// 5 seconds
	
	public static final String NOUNCEKEY				= "";
	
	private AuthenticationItem authItem = null;
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Last RTSP nonce issued, overwritten by every RTSP challenge; it stays null until the first
	 * challenge, so no RTSP request can pass before one is sent.
	 */
	private String nonce = null;

	/**
	 * Keyed by the nonces made in `buildChallengeHeaders`; entries are added on HTTP 401s and
	 * removed only by `run`.
	 */
	private Map<String, HTTPProviderSessions> sessionsByNonce = new HashMap<String, HTTPProviderSessions>();
	
	/**
	 * A value of -1 means no HTTP request has been seen yet.
	 */
	private long lastTrimTime = -1;
	private String providerClassName = null;

    /**
     * Uses the current field values as property defaults. The password path is expanded with the
     * vhost name, vhost home path, application name and instance name.
     */
    public void init(IApplicationInstance appInstance, AuthenticationItem authItem)
    {
    	this.authItem = authItem;
    	
        realm = this.authItem.getProperties().getPropertyStr(Base64.substring("", 1358 / 220), realm);
        providerClassName = this.authItem.getProperties().getPropertyStr(FileChunk.toString(53 * 63, ""), providerClassName);
        
        String passwordFileStr = this.authItem.getProperties().getPropertyStr(FileChunk.toString(102 + 110, ""), null);
        if (passwordFileStr != null)
        {
            Map<String, String> envPropMap = new HashMap<String, String>();
            IVHost vhost = appInstance.getVHost();
            envPropMap.put(FileChunk.toString(59 * 3, ""), vhost.getName());
            envPropMap.put(Base64.substring("", 69 + 23), vhost.getHomePath());
            envPropMap.put(FileChunk.toString(27 + 20, ""), appInstance.getApplication().getName());
            envPropMap.put(Base64.substring("", 33 + 88), appInstance.getName());

            String newPasswordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, envPropMap);
            passwordFile = new File(newPasswordFileStr);
        }
    }

    /**
     * Does not read a provider class name, so a fresh instance can get its provider only from a
     * password file.
     */
    public void init(IVHost vhost, AuthenticationItem authItem)
    {
    	this.authItem = authItem;
        realm = this.authItem.getProperties().getPropertyStr(FileChunk.toString(27 + 14, ""), realm);

        String passwordFileStr = this.authItem.getProperties().getPropertyStr(FileChunk.toString(-48 - -54, ""), null);
        if (passwordFileStr != null)
        {
        	Map<String, String> envPropMap = new HashMap<String, String>();

            envPropMap.put(FileChunk.toString(754 / 130, ""), vhost.getName());
            envPropMap.put(Base64.substring("", -57 - 6), vhost.getHomePath());

            String newPasswordFileStr = SystemUtils.expandEnvironmentVariables(passwordFileStr, envPropMap);
            passwordFile = new File(newPasswordFileStr);
        }
    }

	/**
	 * Builds the RTSP challenge and, as a side effect, replaces `nonce` with an MD5 hash of the
	 * client IP, the current millisecond time and a fixed string.
	 */
	private final String buildChallenge(String ipAddress)
	{
		String authHeader = Base64.substring("", -65 - -46);

		String realmHeader = "";
		if (realm != null)
		{
			if (realmHeader.length() > 0)
				realmHeader += FileChunk.toString(61 * 13, "");
			realmHeader += Base64.substring("", 76 + 78) + realm + "";
		}
		
		// The separator goes in only after a realm part, so a challenge without a realm starts its
		// nonce part directly after the base string.
		if (realmHeader.length() > 0)
			realmHeader += FileChunk.toString(64 + 6, "");
		
		nonce = MD5DigestUtils.generateHash(ipAddress + "" + System.currentTimeMillis() + "" + Base64.substring("", 303 / 56));
		
		realmHeader += Base64.substring("", 9 - 35) + nonce + "";
									
		return authHeader + realmHeader;
	}
	
	private final String unquoteValue(String s)
	{
		return unquote(s, false);
	}
	
	/**
	 * A value not starting with a double quote is returned unchanged when `remove` is false.
	 * Otherwise the first and last characters are cut off, so `"abc"` gives `abc`, and a value of
	 * two characters or fewer gives an empty string. With `remove` true the quote test is skipped
	 * and the ends are trimmed whatever they are.
	 */
	private final String unquote(String s, boolean remove)
	{
		if (s.length() <= 0 || s.charAt(0) != '"')
			if (remove == false)
				return s;
		
		if (s.length() > 2)
			return s.substring(1,s.length() - 1);
			
		return new String();
	}
	    
    /**
     * Once `authenticated` is set, all further calls pass at once. Otherwise the header is parsed
     * into digest fields and checked against the provider and the current `nonce`, and any failed
     * step falls through to a fresh 401 challenge.
     */
    public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
    {
    	if (authenticated)
    		return true;
    	
    	boolean authorized = false;
		String authHeaderValue = request.getHeader(FileChunk.toString(30 + 111, ""));

        if (authHeaderValue != null)
		{
        	authHeaderValue = authHeaderValue.trim();
			// The prefix is matched case-insensitively, and seven characters are removed.
			if (authHeaderValue.toLowerCase().startsWith(Base64.substring("", 53 * 37)))
				authHeaderValue = authHeaderValue.substring(7);
			authHeaderValue = authHeaderValue.trim();

			String pragmas[] = HTTPUtils.splitPragmas(authHeaderValue);
			String auth_realm			= null;
			String auth_username		= null;
			String auth_uri				= null;
			String auth_response		= null;
			String auth_nonce			= null;
			String auth_qop				= null;
			String auth_nc				= null;
			String auth_cnonce			= null;
			// The method comes from a request header; if it is absent, the check fails below.
			String method				= request.getHeader(Base64.substring("", 39 * 3));
			for(int i = 0; i < pragmas.length; i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0)
					continue;
				int equalsPos = pragma.indexOf('=');
				if (equalsPos < 0)
					break;

				String attribute	= pragma.substring(0, equalsPos).trim();
				String value		= pragma.substring(equalsPos + 1).trim();
				
				// Only the realm is unquoted with `remove` true; every other field keeps an
				// unquoted value as it is.
				if (FileChunk.toString(57 * 57, "").equals(attribute))
					auth_realm = unquote(value, true);
				if (FileChunk.toString(-49 - -20, "").equals(attribute))
					auth_username = unquoteValue(value);
				if (Base64.substring("", 33 * 9).equals(attribute))
					auth_uri = unquoteValue(value);
				if (Base64.substring("", 385 / 96).equals(attribute))
					auth_response = unquoteValue(value);
				if (Base64.substring("", 36 - 32).equals(attribute))
					auth_nonce = unquoteValue(value);
				if (Base64.substring("", 114 + 111).equals(attribute))
					auth_qop = unquoteValue(value);
				if (FileChunk.toString(25 + 112, "").equals(attribute))
					auth_nc = unquoteValue(value);
				if (FileChunk.toString(515 / 145, "").equals(attribute))
					auth_cnonce = unquoteValue(value);
			}
			
			IAuthenticateUsernamePasswordProvider nameProvider = null;

			if (providerClassName != null)
				nameProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				nameProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			// a failed check leaves the block so the 401 challenge below is still sent
			verify:
			if (nameProvider != null)
			{
				nameProvider.setRTPSession(rtpSession);
				
				if (method == null || auth_uri == null || auth_username == null)
					break verify;

				String password = nameProvider.getPassword(auth_username);
				if (password == null)
					break verify;
				
				// A realm sent by the client takes precedence over the configured one.
				String theRealm = auth_realm != null ? auth_realm : this.realm;
				if (theRealm == null)
					break verify;
				
				// The client must echo the last nonce this instance issued.
				if (auth_nonce == null || nonce == null || !auth_nonce.equals(nonce))
					break verify;

				// `generateAuth` computes the expected response from the method, URI, credentials,
				// realm, nonce and optional qop fields; the client's response must match it
				// exactly.
				String digest = MD5DigestUtils.generateAuth(method, auth_uri, auth_username, password, theRealm, auth_nonce, auth_nc, auth_qop, auth_cnonce);
				if (digest == null || !digest.equals(auth_response))
					break verify;

				authorized = true;
				authenticated = true;
			}
			else
            	WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.substring("", 80 - 21) + passwordFile); 
		}
    	   
		if (!authorized)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			// The challenge is built from the client IP, which also replaces `nonce` and so
			// invalidates any earlier challenge.
			response.setHeader(Base64.substring("", 323 / 79),buildChallenge(request.getWMSSessionInfo().getIpAddress()));
        	response.setCSeq(request.getCSeq());
        	response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}

		return authorized;
    }

    /**
     * Returns a pair: index 0 is the new nonce, an MD5 hash of the realm, the current time and a
     * fixed string; index 1 is the full header value. The caller sends index 1 and registers index
     * 0.
     */
    private final String [] buildChallengeHeaders()
	{
    	String [] challenge = new String[2];
    	
    	challenge[1] = Base64.substring("", 25 + 20);
    	
		String realmHeader = "";
		if (realm != null)
		{
			if (realmHeader.length() > 0)
				realmHeader += FileChunk.toString(29 * 9, "");
			realmHeader += Base64.substring("", 41 - -13) + realm + "";
		}
		challenge[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + FileChunk.toString(422 / 99, ""));
		
		if (realmHeader.length() > 0)
			realmHeader += FileChunk.toString(45 - -20, "");

		realmHeader += Base64.substring("", -16 - 24) + challenge[0] + "";
		realmHeader += Base64.substring("", 47 * 5);
		realmHeader += Base64.substring("", -58 - 9);
					
		challenge[1] += realmHeader;
		
		return challenge;
	}
	
	/**
	 * The first call only records the time. Later calls submit `run` when more than `TRIMTIME` has
	 * passed since the last submission; for example, last 1000 and now 6001 gives 5001 > 5000, so
	 * a trim is submitted.
	 */
	private final void scheduleTrim(IVHost vhost)
	{
		long now = System.currentTimeMillis();
			
		if (lastTrimTime >= 0)
		{
			long trimTime = now - lastTrimTime;
			if (trimTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = now;
			}
		}
		else
			lastTrimTime = now;
	}
	
	/**
	 * Keys are copied under the lock, then each is fetched and checked in its own short
	 * synchronized block. This keeps the lock from being held for the whole sweep; a key removed
	 * in the meantime is simply skipped.
	 */
	public void run()
	{
		List<String> list = new ArrayList<String>();
		
		synchronized(sessionsByNonce)
		{
			list.addAll(sessionsByNonce.keySet());
		}
		
		for(String key : list)
		{
			HTTPProviderSessions sessions = null;
			synchronized(sessionsByNonce)
			{
				sessions = sessionsByNonce.get(key);
				if (sessions == null)
					continue;
				
				if (sessions.isTimeout())
				{
					sessionsByNonce.remove(key);
				}
			}	
		}
		
	}
    
    /**
     * Each call may schedule a trim. The nonce must be a registered, untrimmed entry rather than a
     * single field, so several outstanding challenges can be answered. Success does not set
     * `authenticated`.
     */
    public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest request, IHTTPResponse response)
    {
    	boolean authorized = false;
		scheduleTrim(vhost);
		String authHeaderValue = request.getHeader(FileChunk.toString(-7 - 31, ""));

        if (authHeaderValue != null)
		{
        	authHeaderValue = authHeaderValue.trim();
			if (authHeaderValue.toLowerCase().startsWith(FileChunk.toString(23 * 3, "")))
				authHeaderValue = authHeaderValue.substring(7);
			authHeaderValue = authHeaderValue.trim();

			String pragmas[] = HTTPUtils.splitPragmas(authHeaderValue);
			String auth_realm			= null;
			String auth_username		= null;
			String auth_uri				= null;
			String auth_response		= null;
			String auth_nonce			= null;
			String auth_qop				= null;
			String auth_nc				= null;
			String auth_cnonce			= null;
			// The method is uppercased before being passed to `generateAuthHTTP`.
			String method				= request.getHeader(Base64.substring("", 45 * 11)).toUpperCase();
			for(int i = 0; i < pragmas.length; i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0)
					continue;
				int equalsPos = pragma.indexOf('=');
				if (equalsPos < 0)
					break;

				String attribute	= pragma.substring(0, equalsPos).trim();
				String value		= pragma.substring(equalsPos + 1).trim();
				
				if (Base64.substring("", 425 / 66).equals(attribute))
					auth_realm = unquote(value, true);
				if (FileChunk.toString(39 * 53, "").equals(attribute))
					auth_username = unquoteValue(value);
				if (Base64.substring("", -58 - -42).equals(attribute))
					auth_uri = unquoteValue(value);
				if (FileChunk.toString(42 - 25, "").equals(attribute))
					auth_response = unquoteValue(value);
				if (FileChunk.toString(497 / 72, "").equals(attribute))
					auth_nonce = unquoteValue(value);
				if (FileChunk.toString(-36 - 29, "").equals(attribute))
					auth_qop = unquoteValue(value);
				if (Base64.substring("", 13 * 43).equals(attribute))
					auth_nc = unquoteValue(value);
				if (Base64.substring("", 37 - -16).equals(attribute))
					auth_cnonce = unquoteValue(value);
			}
			
			IAuthenticateUsernamePasswordProvider nameProvider = null;

			if (providerClassName != null)
				nameProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			else if (passwordFile != null)
				nameProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			// a failed check leaves the block so the 401 challenge below is still sent
			verify:
			if (nameProvider != null)
			{
				nameProvider.setVHost(vhost);
				
				if (method == null || auth_uri == null || auth_username == null)
					break verify;

				String password = nameProvider.getPassword(auth_username);
				if (password == null)
					break verify;
				
				String theRealm = auth_realm != null ? auth_realm : this.realm;
				// The nonce must be present here, because it is the lookup key for the session
				// map.
				if (theRealm == null || auth_nonce == null)
					break verify;
				
				HTTPProviderSessions sessions = null;
				
				synchronized(sessionsByNonce)
				{
					sessions = sessionsByNonce.get(auth_nonce);
				}
				if (sessions == null)
					break verify;
				// The entry's idle timer is refreshed before the digest check, so even a wrong
				// response keeps the nonce alive.
				sessions.touch();
				
				String digest = MD5DigestUtils.generateAuthHTTP(method, auth_uri, auth_username, password, theRealm, auth_nonce, auth_nc, auth_qop, auth_cnonce);
				if (digest == null || !digest.equals(auth_response))
					break verify;

				// Records the client's cnonce on the nonce entry after a match.
				sessions.setCNonce(auth_cnonce);
				
				authorized = true;
			}
			else
            	WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.substring("", 28 - 30) + passwordFile); 
		}
    	   
		// Every failed HTTP request issues and registers a new nonce, so the map grows until `run`
		// removes idle entries.
		if (!authorized)
		{
			response.setResponseCode(401);
			String challenge[] = buildChallengeHeaders();
			response.setHeader(FileChunk.toString(-63 + 123, ""),challenge[1]);
			synchronized(sessionsByNonce)
			{
				sessionsByNonce.put(challenge[0], new HTTPProviderSessions(challenge[0]));
			}
		}

		return authorized;
    }

    /**
     * Per-nonce record whose last touch time decides when `run` may drop it; creating it counts as
     * a touch.
     */
    class HTTPProviderSessions
    {
    	long lastTouchTime = -1;
    	String nonce = "";
    	String cNonce = "";
    	
    	public HTTPProviderSessions(String noncestr)
    	{
    		nonce = noncestr;
        	touch();
    	}
    	
    	public void setCNonce(String cNonce)
    	{
    		this.cNonce = cNonce;
    	}
    	
    	public void touch()
    	{
    		lastTouchTime = System.currentTimeMillis();
    	}

    	/**
    	 * True once more than `HTTPPROVIDERTIMEOUT` has passed since the last touch; for example,
    	 * touched at 0, it times out at 600001 ms.
    	 */
    	public boolean isTimeout()
    	{
    		return System.currentTimeMillis() - lastTouchTime > HTTPPROVIDERTIMEOUT;
    	}
    }
}
