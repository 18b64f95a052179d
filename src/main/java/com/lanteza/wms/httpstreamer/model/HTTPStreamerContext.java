/*
 * Holds the HTTP sessions of one virtual host and the stream encryption keys. init must run before
 * getSessions returns a non-null value. shutdown removes each session, then shuts it down.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerContext
{
	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = null;
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void init()
	{
		sessions = new HTTPStreamerSessions(vhost);
	}

	public void shutdown()
	{
		if (sessions == null)
			return;
		// Sessions are removed before shutdown, so none stays listed while closing.
		for (String sessionId : sessions.getSessionIds())
		{
			IHTTPStreamerSession httpSession = sessions.removeSession(sessionId);
			if (httpSession != null)
				httpSession.shutdown();
		}
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	// one AES-128 key per stream of an application instance, made on first use and served to the players
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// Keys are built as application, instance and stream joined by slashes, and none is ever
		// removed here.
		String key = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamName;
		// Locking makes concurrent first requests for a stream get the same key.
		synchronized (encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[16];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			return encKey;
		}
	}
}
