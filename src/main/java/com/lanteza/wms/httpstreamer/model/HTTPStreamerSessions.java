/*
 * Keeps the HTTP streaming sessions of one virtual host, keyed by session id, together with
 * listeners for session creation and destruction. Session ids are integers taken from the
 * server-wide client id generator and handed back to it when a session is removed. checkTimeout is
 * the sweep: it shuts down each timed-out session under that session's own lock, notifies
 * listeners and the application's module hooks, and then removes the session. The session map and
 * the listener list each have their own monitor. Notifications loop over a copy of the listener
 * list, so a listener can add or remove listeners while being called.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private IVHost vHost = null;
	private List<IHTTPStreamerSessionNotify> listeners = new ArrayList<IHTTPStreamerSessionNotify>();

	public HTTPStreamerSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public void checkTimeout(long timeoutTime)
	{
		// The sweep works on a snapshot of the ids, so sessions added or removed during the sweep
		// do not disturb the loop.
		List<String> sessionIds = getSessionIds();
		for (String sessionId : sessionIds)
		{
			IHTTPStreamerSession httpStreamerSession = getSession(sessionId);
			// A null here means the session was removed after the snapshot was taken.
			if (httpStreamerSession == null)
				continue;
			boolean isTimedOutSession = false;
			synchronized(httpStreamerSession.getLock())
			{
				if (httpStreamerSession.isTimeout(timeoutTime))
				{
					httpStreamerSession.shutdown();
					isTimedOutSession = true;
				}
			}
			
			// Notifications and hooks run outside the session lock, so callbacks never run while
			// this thread holds it.
			if (isTimedOutSession)
			{
				// Each notification and hook has its own try block, so one failure does not skip
				// the remaining hooks or the removal below.
				try
				{
					notifySessionDestroy(httpStreamerSession);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.substring("",5) + e.toString());
				}
				
				IApplicationInstance appInstance = httpStreamerSession.getAppInstance();
				if (appInstance != null)
				{	
					try
					{
						appInstance.getModFunctions().onHTTPSessionDestroy(httpStreamerSession);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.substring("",64) + e.toString());
					}
					if (httpStreamerSession instanceof HTTPStreamerSessionCupertino)
					{
						try
						{
							appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpStreamerSession);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.toString(3233,"")+e.toString());
						}
					}
					if (httpStreamerSession instanceof HTTPStreamerSessionSmoothStreamer)
					{
						try
						{
							appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpStreamerSession);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.toString(3,"")+e.toString());
						}
					}
					if (httpStreamerSession.getSessionProtocol() == 2)
					{
						try
						{
							appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpStreamerSession);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.substring("",3) + e.toString());
						}
					}
				}
				
				// Removing the session also returns its id to the generator.
				removeSession(sessionId);
			}			
		}
	}
	
	public List<String> getSessionIds()
	{
		List<String> sessionIds = new ArrayList<String>();
		synchronized (sessions)
		{
			sessionIds.addAll(sessions.keySet());
		}
		return sessionIds;
	}

	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}
	
	public String getNextSessionId(String forceId)
	{
		int reqId = -1;
		// A non-numeric forceId leaves reqId at -1, which the check below treats the same as no
		// request.
		if (forceId != null)
		{
			try
			{
				reqId = Integer.parseInt(forceId);
			}
			catch (Exception e) {}
		}
		
		RandomIdGenerator idGenerator = Server.getInstance().getClientIdGenerator();
		
		int newId = -1;
				
		if (reqId > 0)
			newId = idGenerator.tryToGetId(reqId);

		// If the requested id is not positive, or tryToGetId gives a result of 0 or less, the next
		// free id is used. For example, "42" tries 42 first and falls back to getNextId if that
		// result is 0 or less.
		if (newId <= 0)
			newId = idGenerator.getNextId();
		
		return newId + "";
	}

	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch (Exception e) {}
		// A non-numeric id is ignored and nothing is released.
		if (id >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(id);		
	}
	
	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession httpSession = null;
		synchronized (sessions)
		{
			httpSession = sessions.get(sessionId);
		}
		return httpSession;
	}

	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession httpSession = null;
		synchronized (sessions)
		{
			httpSession = sessions.remove(sessionId);
		}
		
		// The id is handed back whether or not a session was mapped to it.
		releaseSessionId(sessionId);
		
		return httpSession;
	}
	
	public IHTTPStreamerSession removeSession(IHTTPStreamerSession httpSession)
	{
		IHTTPStreamerSession removedSession = null;
		synchronized (sessions)
		{
			removedSession = sessions.remove(httpSession.getSessionId());
		}
		
		releaseSessionId(httpSession.getSessionId());

		return removedSession;
	}

	public IHTTPStreamerSession addSession(IHTTPStreamerSession httpSession)
	{
		synchronized (sessions)
		{
			// The session is given this registry's virtual host before it is stored. An existing
			// session with the same id is replaced without notice.
			httpSession.setVHost(vHost);
			sessions.put(httpSession.getSessionId(), httpSession);
		}
		return httpSession;
	}

	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSessionListener(IHTTPStreamerSessionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listenersClone = null;
		
		synchronized(listeners)
		{
			listenersClone = new ArrayList<IHTTPStreamerSessionNotify>(listeners);
		}

		Iterator<IHTTPStreamerSessionNotify> it = listenersClone.iterator();
		while(it.hasNext())
		{
			IHTTPStreamerSessionNotify listener = it.next();
			// Unlike in checkTimeout, a listener exception is not caught here, so it propagates
			// and the remaining listeners are not called.
			listener.onHTTPStreamerSessionCreate(session);
		}
	}

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listenersClone = null;
		
		synchronized(listeners)
		{
			listenersClone = new ArrayList<IHTTPStreamerSessionNotify>(listeners);
		}

		Iterator<IHTTPStreamerSessionNotify> it = listenersClone.iterator();
		while(it.hasNext())
		{
			IHTTPStreamerSessionNotify listener = it.next();
			listener.onHTTPStreamerSessionDestroy(session);
		}
	}
}
