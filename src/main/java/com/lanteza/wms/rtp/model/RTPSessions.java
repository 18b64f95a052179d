/*
 * Keeps one virtual host's RTP sessions in a map keyed by session id, and tells registered
 * listeners and application modules when sessions are created or destroyed. Session ids are
 * numbers from the server-wide client id generator, and removing a session hands its id back to
 * that generator. The session map and the listener list each use their own lock, so lookups, adds
 * and removals are safe across threads and notifications run outside any lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vhost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();
	
	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Returns the next client id as a decimal string, so ids share one number space with other
	 * client connections on the server.
	 */
	public String getNextSessionId()
	{
		return "" + Server.getInstance().getClientIdGenerator().getNextId();
	}

	/**
	 * Returns a snapshot copy, so callers can iterate while sessions are added or removed.
	 */
	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();

		synchronized (sessions)
		{
			sessionIds.addAll(sessions.keySet());
		}

		return sessionIds;
	}
	
	/**
	 * Only ids that parse as non-negative integers are released: "42" frees client id 42, while a
	 * non-numeric string or "-1" is ignored without error.
	 */
	public void releaseSessionId(String sessionId)
	{
		int clientId = -1;
		try
		{
			clientId = Integer.parseInt(sessionId);
		}
		catch(Exception e)
		{}
		
		if (clientId >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(clientId);
	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized (sessions)
		{
			session = sessions.get(sessionId);
		}

		return session;
	}


	/**
	 * The id is released even if no session was stored under it, and the removed session, or null,
	 * is returned.
	 */
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized (sessions)
		{
			session = sessions.remove(sessionId);
		}

		releaseSessionId(sessionId);
		
		return session;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession removedsession = null;

		synchronized (sessions)
		{
			removedsession = sessions.remove(session.getSessionId());
		}

		releaseSessionId(session.getSessionId());
		
		return removedsession;
	}

	/**
	 * Binds the session to this virtual host; a session with an id already present replaces the
	 * earlier entry.
	 */
	public RTPSession addSession(RTPSession session)
	{
		synchronized (sessions)
		{
			session.setVHost(vhost);
			sessions.put(session.getSessionId(), session);
		}

		return session;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized (sessionListeners)
		{
			sessionListeners.add(listener);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(listener);
		}
	}
	
	/**
	 * Each stage has its own try block, so a listener that throws is logged and the application
	 * module is still told.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.substring("",21-7) + e.toString());				
		}

		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.substring("",34-56) + e.toString());				
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try	 
		{
			notifySessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.substring("",-62-28) + e.toString());				
		}

		try	 
		{
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.substring("",-12-35) + e.toString());				
		}
	}

	/**
	 * Listeners are called on a copy of the list, so a listener may add or remove listeners while
	 * being notified; an exception from one listener stops the rest and reaches the caller.
	 */
	public void notifySessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized (sessionListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for(IRTPSessionNotify listener : listeners)
		{
			listener.onRTPSessionCreate(rtpSession);
		}
	}
	
	public void notifySessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized (sessionListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for(IRTPSessionNotify listener : listeners)
		{
			listener.onRTPSessionDestroy(rtpSession);
		}

	}

}
