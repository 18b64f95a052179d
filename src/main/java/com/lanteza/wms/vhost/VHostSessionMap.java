/*
 * Keeps a per-vhost registry of network sessions, each wrapped in a VHostSessionHolder that
 * carries the vhost, client, protocol code and idle checker. addSession must come before
 * notifySessionOpen, which picks an idle checker class from the protocol code and registers it
 * with the vhost's idle workers. removeSession drops the holder and unregisters its checker. The
 * statistics methods snapshot the session keys under this object's lock, then query each MINA
 * session outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself; every change goes through this object's monitor.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The cast means anything other than a BaseIoSession throws ClassCastException before the put;
	 * adding the same session again replaces its holder.
	 */
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession) session;
		sessionHolder.vhost = this.vhost;
		sessionHolders.put(session, sessionHolder);
	}
	
	/**
	 * Removing an unknown session does nothing.
	 */
	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		if(sessionHolder != null && sessionHolder.idleNotify != null)
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
	}
	
	/**
	 * Ignored when the session was never added or already has an idle checker; an unlisted
	 * protocol leaves idleNotify null, so a later call may still assign one.
	 */
	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		if(sessionHolder != null && sessionHolder.idleNotify == null)
		{
			IIdleNotify idleNotify = null;
			
			// Codes 3, 32 and 33 share the HTTP checker, and 34 and 38 share the RTSP one; any
			// other code gets no checker but still has its client and protocol stored.
			switch(protocol)
			{
				case 1:
					idleNotify = new VHostSessionIdleRTMP(sessionHolder);
					break;
				case 40:
					idleNotify = new VHostSessionIdleSIP(sessionHolder);
					break;
				case 17:
					idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
					break;
				case 16:
					idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
					break;
				case 3:
				case 32:
				case 33:
					idleNotify = new VHostSessionIdleHTTP(sessionHolder);
					break;
				case 37:
					idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
					break;
				case 34:
				case 38:
					idleNotify = new VHostSessionIdleRTSP(sessionHolder);
					break;
				default:
					break;
			}
			
			synchronized(sessionHolder)
			{
				sessionHolder.client = (Client) client;
				sessionHolder.protocol = protocol;
				sessionHolder.idleNotify = idleNotify;
			}
			// Registration comes after the holder's fields are filled because the RTMP checker
			// reads holder.client on each tick.
			if(idleNotify != null)
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
	}
	
	public synchronized List getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	/**
	 * Returns the largest queued write byte count of any single session, or 0 when there are no
	 * sessions.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long maxScheduledWriteBytes = 0;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession) sessionObj;
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				if (scheduledWriteBytes > maxScheduledWriteBytes)
					maxScheduledWriteBytes = scheduledWriteBytes;
			}
		}

		return maxScheduledWriteBytes;
	}

	/**
	 * Returns the client id of the session with the most queued write bytes, taking the first on
	 * ties. It returns 0 when no session has queued bytes or the winner lacks a session-info
	 * attribute. E.g. sessions with 500 bytes (id 7) and 900 bytes (id 12) give 12.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int maxClientId = 0;
		long maxScheduledWriteBytes = 0;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession) sessionObj;
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				if (scheduledWriteBytes > maxScheduledWriteBytes)
				{
					RtmpSessionInfo ri = (RtmpSessionInfo) session.getAttribute(FileChunk.toString(45 * 5, ""));
					if (ri != null)
						maxClientId = ri.getClientId();
					else
						maxClientId = 0;
					maxScheduledWriteBytes = scheduledWriteBytes;
				}
			}
		}

		return maxClientId;
	}

	/**
	 * Runs the same scan as the write maximum, but over bytes received and still waiting to be
	 * read.
	 */
	public long getScheduledReadMaxSessionBytes()
	{
		long maxScheduledReadBytes = 0;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession) sessionObj;
				long scheduledReadBytes = session.getMessageBytesWaiting();
				if (scheduledReadBytes > maxScheduledReadBytes)
					maxScheduledReadBytes = scheduledReadBytes;
			}
		}

		return maxScheduledReadBytes;
	}

	/**
	 * Counts sessions with at least one queued write request, not the requests themselves.
	 */
	public long getScheduledWriteSessions()
	{
		long sessionCount = 0;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession) sessionObj;
				if (session.getScheduledWriteRequests() > 0)
					sessionCount++;
			}
		}

		return sessionCount;
	}

	/**
	 * The total is kept in a long so summing many per-session counts does not overflow an int.
	 */
	public long getScheduledWriteRequests()
	{
		long requestCount = 0;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession) sessionObj;
				requestCount += session.getScheduledWriteRequests();
			}
		}

		return requestCount;
	}

	public long getScheduledWriteBytes()
	{
		long writeBytes = 0;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession) sessionObj;
				writeBytes += session.getScheduledWriteBytes();
			}
		}

		return writeBytes;
	}
	
	/**
	 * Sums the bytes waiting to be read across the sessions in the snapshot.
	 */
	public long getWaitingReadBytes()
	{
		long waitingBytes = 0;
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}

		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession) sessionObj;
				waitingBytes += session.getMessageBytesWaiting();
			}
		}

		return waitingBytes;
	}
}
