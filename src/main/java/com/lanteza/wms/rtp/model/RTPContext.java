/*
 * Holds the RTP state of one virtual host: its session registry, RTPStream objects cached by
 * stream id, the depacketizer list, per-codec default packetizers and RTSP tunneling sessions
 * keyed by stream id. Packetizer lookups let an application's RTP properties override the defaults
 * set in the constructor. UDP port and socket-address work goes to the port manager taken from the
 * server at construction. The two session maps are guarded by locking on the maps themselves.
 * doWatchdog shuts down tunneling sessions whose close time is more than ten seconds old.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vHost = null;

	/**
	 * Guarded by synchronizing on the map itself in cacheRTPStream and uncacheRTPStream.
	 */
	private Map<String, RTPStream> rtpStreams = new HashMap<String, RTPStream>();

	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();

	private UDPPortManager udpPortManager = null;

	/**
	 * Defaults keyed by numeric codec id, or by stream id for the third map; an application
	 * property naming the codec takes precedence in the getters.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	/**
	 * Guarded by synchronizing on this map. getRTSPTunnelingLock hands out the same map, so a
	 * caller can hold that lock across several of these calls, because Java locks are reentrant.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	public RTPContext(IVHost vHost)
	{
		this.vHost = vHost;
		this.sessions = new RTPSessions(this.vHost);
		
		// Taken once at construction; the port and socket-address methods below delegate to it.
		this.udpPortManager = Server.getInstance().getUDPPortManager();
		
		// Registers default packetizer items for fixed audio, video and stream ids. Audio and
		// video both use id 2, but they sit in separate maps, so neither replaces the other.
		putAudioPacketizerItem(10, new RTPPacketizerItem(Base64.substring("",	-24 - -50)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(Base64.substring("", 279 / 41)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(FileChunk.toString((56 + 77), "")));
		putVideoPacketizerItem(7, new RTPPacketizerItem(FileChunk.toString((7 * 45), "")));		
		putVideoPacketizerItem(2, new RTPPacketizerItem(FileChunk.toString((-(23) - (53)), "")));
		putStreamPacketizerItem(0, new RTPPacketizerItem(FileChunk.toString((17 * 19), "")));
	}

	
	/**
	 * Copies the tunneling sessions under the lock and then works on the copy, so each session
	 * shutdown runs without holding the map lock.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> rtspList = null;

		synchronized (rtspTunnelingSessions)
		{
			if(rtspTunnelingSessions.size() > 0)
			{
				rtspList = new ArrayList<RTSPTunnelingSession>(); 
				rtspList.addAll(rtspTunnelingSessions.values());
			}			
		}
		
		if(rtspList != null)
		{
			long ct = System.currentTimeMillis();
			Iterator<RTSPTunnelingSession> rtspListIterator = rtspList.iterator();
			while (rtspListIterator.hasNext())
			{
				RTSPTunnelingSession session = rtspListIterator.next();
				long st = session.getCloseTime();
				// Sessions with a negative close time are skipped. Otherwise shutdown needs more
				// than 10000 ms since that time: closed at t and checked at t + 10001 ms
				// qualifies, while t + 10000 ms does not.
				if (st >= 0 && (ct - st) > 10000L)
				{
					String streamId = session.getRTSPTunnelingSessionId();
					session.shutdown();
					// The lock is taken again only for the removal, which is keyed by the
					// session's own tunneling id.
					synchronized (rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(streamId);
					}
				}
			}
		}

	}
	
	public void init()
	{
	}

	public void shutdown()
	{
	}

	/**
	 * Reads an application RTP property made of a fixed prefix plus the codec's name. A value
	 * there yields a new item on each call; otherwise the constructor's default is returned, or
	 * null for an unregistered id.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String packetizer = appInstance.getRTPProperties().getPropertyStr(FileChunk.toString((181/36), "") + FLVUtils.audioCodecToString(codecId), null);
		if (packetizer != null)
			return new RTPPacketizerItem(packetizer);
		return audioPacketizerItems.get(new Integer(codecId));
	}

	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(codecId), packetizerItem);
	}

	/**
	 * Same precedence as the audio lookup, using its own property prefix and the video defaults.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String packetizer = appInstance.getRTPProperties().getPropertyStr(FileChunk.toString((53 - (-(63))), "") + FLVUtils.videoCodecToString(codecId), null);
		if (packetizer != null)
			return new RTPPacketizerItem(packetizer);
		return videoPacketizerItems.get(new Integer(codecId));
	}

	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(codecId), packetizerItem);
	}

	/**
	 * Same precedence again, keyed by stream id against the stream defaults.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int streamId)
	{
		String packetizer = appInstance.getRTPProperties().getPropertyStr(Base64.substring("", (23 * 13)) + FLVUtils.streamCodecToString(streamId), null);
		if (packetizer != null)
			return new RTPPacketizerItem(packetizer);
		return streamPacketizerItems.get(new Integer(streamId));
	}

	public void putStreamPacketizerItem(int streamId, RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(streamId), packetizerItem);
	}

	public RTPSessions getSessions()
	{
		return this.sessions;
	}

	public IVHost getVHost()
	{
		return this.vHost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vHost.getUDPTransportManager();
	}

	/**
	 * Returns the port manager's lock object, not a lock held by this context.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress addr)
	{
		return udpPortManager.acquireSocketAddress(addr);
	}
	
	public boolean releaseSocketAddress(SocketAddress addr)
	{
		return udpPortManager.releaseSocketAddress(addr);
	}
	
	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquireUDPPortPair(port);
	}
	
	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}
	
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);
	}

	/**
	 * A second stream with the same id replaces the first.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized (rtpStreams)
		{
			rtpStreams.put(rtpStream.getStreamId(), rtpStream);
		}
	}

	/**
	 * Returns null when nothing is cached under the id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized (rtpStreams)
		{
			rtpStream = rtpStreams.remove(streamId);
		}
		return rtpStream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Tries depacketizers in the order getDePacketizerItemNames yields them and returns the first
	 * name whose instance accepts the track. Items without an instance are skipped, and null means
	 * none matched.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String res = null;

    	Iterator<String> dePacketizerInstanceIterator = dePacketizerList.getDePacketizerItemNames().iterator();
		while(dePacketizerInstanceIterator.hasNext())
		{
			String dePacketizerName = dePacketizerInstanceIterator.next();
			RTPDePacketizerItem dePacketizerItem = dePacketizerList.getDePacketizerItem(dePacketizerName);
			IRTPDePacketizer dePacketizer = dePacketizerItem.getInstance();
			if(dePacketizer != null)
			{
				if(dePacketizer.canHandle(track))
				{
					res = dePacketizerName;
					break;
				}
			}
		}

		return res;
	}
	
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String streamId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(streamId);
		}
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String streamId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(streamId);
		}
	}
	
	public boolean existsRTSPTunnelingSession(String streamId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(streamId);
		}
	}
	
	public void putRTSPTunnelingSession(String streamId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized (rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(streamId, rtspTunnelingSession);
		}
	}

	/**
	 * The destroy notice goes out before shutdown and removal, and the disconnect is logged only
	 * after shutdown. Any exception stops the remaining steps and is logged with the session id,
	 * so the caller never sees a failure.
	 */
	public void shutdownRTPSession(RTPSession session)
	{
		String sessionId = session.getSessionId();

		try
		{
			RTPSessions sessions = this.getSessions();
			sessions.notifySessionDestroy(session.getAppInstance(), session);
			session.shutdown();
			sessions.removeSession(session);
			
			// Writes an info entry with status 200 and the session id, then clears the flag so the
			// same connect is not logged twice from here.
			if (session.isLoggedConnect())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.substring("", (7 * 39)), "", 200, sessionId);
				session.clearLoggingValues();
				session.setLoggedConnect(false);
			}

		}
		catch (Exception ioe)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString((5 * 7), "") + sessionId + FileChunk.toString((924/173), "") + ioe.toString());
		}
		
	}

}
