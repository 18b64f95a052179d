/*
 * Subclasses reach the executor, the socket lock and socket-address bookkeeping by delegating to
 * the RTP context, so setRTPContext or copyContext must run before those methods. The packet-count
 * getters here always return 0.
 */
package com.lanteza.wms.rtp.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

import com.lanteza.wms.rtp.model.RTPContext;

/**
 * Context that every UDP transport shares: the RTP context (port bookkeeping, threads), the multicast settings and
 * the logging context.
 */
public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	/**
	 * Multicast time-to-live used until setTimeToLive changes it.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;

	public void copyContext(UDPTransportBase transport)
	{
		// The copy shares the other transport's context and interface address objects rather than
		// duplicating them.
		this.rtpContext = transport.rtpContext;
		this.loggingContextStr = transport.loggingContextStr;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public Executor getExecutor()
	{
		// The executor is the vhost's handler thread pool, reached through the RTP context; with
		// no context set this throws a NullPointerException.
		return rtpContext.getVHost().getHandlerThreadPool().getExecutor();
	}

	public Object getSocketLock()
	{
		return rtpContext.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress address)
	{
		// Returns whatever the RTP context reports for this address.
		return rtpContext.acquireSocketAddress(address);
	}

	public boolean releaseSocketAddress(SocketAddress address)
	{
		return rtpContext.releaseSocketAddress(address);
	}

	public long getReceivedPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress address)
	{
		return 0;
	}
}
