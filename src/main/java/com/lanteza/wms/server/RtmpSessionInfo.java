/*
 * Per-connection state for the server: the connection's identity (server, vhost, host and port,
 * protocol, client id and addresses), its open, closed and idle flags, and the parsed header of
 * the current request. It also holds a message queue, leftover byte slices, a pending request,
 * HTTP streamer sessions and RTP interleave handlers. Methods on the counter, queues and
 * collections are synchronized on this object; the plain flag and header getters and setters take
 * no lock. setHeaderLength marks a header as received and resetHeader clears it for the next
 * request.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RtmpSessionInfo
{
	private boolean isEdge = false;
	private String vhostName = null;
	private IServer server = null;
	private VHost vhost = null;
	private HostPort hostPort = null;
	private int protocol = 0;
	private String protocolStr = null;
	/**
	 * -1 until setClientId assigns an id.
	 */
	private int clientId = -1;
	private String ipAddress = null;
	private String localIpAddress = null;
	private boolean open = false;
	private boolean closed = false;
	private boolean closeOnIdle = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;
	private boolean gotHeader = false;
	/**
	 * getReqSize adds headerLength and contentLength: a 200-byte header with 1000 bytes of content
	 * gives 1200.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = null;
	private String method = null;
	private String userAgent = null;
	private String contentType = null;
	private String accept = null;
	/**
	 * Count of handler calls in progress, changed only through incInHandler and decInHandler under
	 * this object's lock.
	 */
	private int inHandler = 0;
	/**
	 * First in, first out: addMessageQueue appends at the tail and getFirstMessageQueue takes the
	 * head.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private RtmpRequestMessage pendingRequest = null;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	/**
	 * Keyed by interleave channel; adding a handler for a channel that already has one replaces
	 * it.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	/**
	 * Default of 12000 until setRTSPRequestTimeout changes it.
	 */
	private int rtspRequestTimeout = 12000;
	/**
	 * Both last bytes-to-write values stay -1 until set.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	public RtmpSessionInfo(boolean isEdge, String vhostName)
	{
		this.isEdge = isEdge;
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		// False when no host port is set or its SSL config is null.
		return hostPort != null && hostPort.getSSLConfig() != null;
	}

	public boolean gotHeader()
	{
		return gotHeader;
	}

	public int getReqSize()
	{
		return headerLength + contentLength;
	}

	/**
	 * Clears gotHeader and every parsed header field, leaving the queues, leftovers and pending
	 * request as they are.
	 */
	public void resetHeader()
	{
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
		path = null;
		method = null;
		userAgent = null;
		contentType = null;
		accept = null;
	}

	public synchronized int getInHandler()
	{
		return inHandler;
	}

	public synchronized void incInHandler()
	{
		inHandler++;
	}

	public synchronized void decInHandler()
	{
		inHandler--;
	}

	public synchronized void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public synchronized Object getFirstMessageQueue()
	{
		// Returns null when the queue is empty.
		return messageQueue.poll();
	}

	public synchronized boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	public synchronized void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public synchronized List<RtmpLeftover> getLeftovers()
	{
		// Returns the list itself rather than a copy, so changes made through it reach this
		// object.
		return leftovers;
	}

	public synchronized boolean isLeftover()
	{
		// True when at least one leftover is stored.
		return leftovers.size() > 0;
	}

	public synchronized void clearLeftover()
	{
		leftovers.clear();
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	/**
	 * Hands the request over once: a second call returns null until setPendingRequest runs again.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		httpSessions.add(httpSession);
	}

	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		// Returns a copy, so the caller can iterate it while other threads add sessions.
		return new HashSet<IHTTPStreamerSession>(httpSessions);
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		rtpInterleaveHandlers.put(channel, handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		// Null for a channel with no handler.
		return rtpInterleaveHandlers.get(channel);
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public VHost getVHost()
	{
		return vhost;
	}

	public void setVHost(VHost vhost)
	{
		this.vhost = vhost;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		// Only this setter sets gotHeader; setContentLength leaves it as it is.
		this.gotHeader = true;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}
}
