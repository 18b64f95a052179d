/*
 * Binds one RTP track's UDP endpoint on the track stream's UDP transport, hands each received
 * datagram to the registered RTP message handler, and sends outgoing packets through the transport
 * session the transport later opens. setTrack must come before bind, because bind, unbind and
 * sendResponse all reach the stream through the track. The transport drives sessionOpened and
 * sessionClosed, which set and clear the session that sendResponse writes to. Sending is decided
 * once per port: on the first send with an open session, the port either switches to interleaved
 * delivery and stops writing UDP, or keeps writing UDP.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress=Base64.substring("",115-104),outIpAddress=Base64.substring("",67+37);
	private int inPort=-1,outPort=-1;
	private IRTPMessageHandler handler = null;
	/**
	 * Derived in the constructor from the given in and out addresses, separately from the
	 * multicast flag, which chooses which UDP transport the stream hands out.
	 */
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	private int ttl = 63;
	private int addressCount = 1;
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * 0 means not yet decided, 1 means interleaved (UDP writes dropped) and -1 means plain UDP;
	 * sendResponse sets it on its first call with an open session and never resets it.
	 */
	private int interleaveMode = 0;
	/**
	 * Copied from the stream on each bind, so a value set here earlier is overwritten when the
	 * stream is present.
	 */
	private boolean blockUDPOut = false;

	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;

		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		// Throws NullPointerException if no track has been set yet; the multicast flag picks
		// between the stream's multicast and unicast transports.
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}

	/**
	 * Rebinding first releases any earlier binding, so one port holds at most one bound address.
	 * Any failure is logged and leaves boundAddress null, because unbind always clears it and the
	 * assignment at the end is the last step.
	 */
	public void bind(int connectionType)
	{
		try
		{
			if (boundAddress != null)
				unbind();

			IUDPTransport udpTransport = getUDPTransport();
			
			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(this.ttl);
			
			InetAddress multicastNetworkInterfaceAddress = null;
			// If the interface property is absent or does not resolve, the problem is logged as a
			// warning and bind goes on with a null interface address.
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String address = appInstance.getRTPProperties().getPropertyStr(FileChunk.toString(60 - -54, ""), null);
					if (address != null)
						multicastNetworkInterfaceAddress = InetAddress.getByName(address);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.substring("",2-4) + e.toString());
			}
			udpTransport.setMulticastInterfaceAddress(multicastNetworkInterfaceAddress);
			
			RTPUDPDatagramConfig datagramConfig = null;
			// connection type 1 is incoming
			if (connectionType == 1)
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();

			RTPStream stream = track.getRTPStream();
			if (stream != null)
				blockUDPOut = stream.isBlockUDPOut();

			// The returned address is what unbind later hands back to the transport, so it must be
			// kept for the life of the binding.
			boundAddress = udpTransport.bind(datagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, connectionType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.substring("",-40-17) + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind()
	{
		try
		{
			if (boundAddress != null)
			{
				IUDPTransport udpTransport = getUDPTransport();
				udpTransport.unbind(boundAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.substring("",866/158) + e.toString());
		}
		finally
		{
			// Cleared even when the transport's unbind throws, so a later bind never tries to
			// release a stale address.
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	synchronized public IRTPMessageHandler getHandler()
	{
		return handler;
	}

	synchronized public void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Quietly does nothing while no outgoing connection exists, and any exception from the send is
	 * swallowed.
	 */
	public void sendMessage(byte[] data, int offset, int len)
	{
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(data, offset, len);
		}
		catch (Exception e)
		{
		}
	}

	public void sendResponse(byte[] data)
	{
		sendResponse(data, 0, data.length, null);
	}

	public void sendResponse(byte[] data, int offset, int len)
	{
		sendResponse(data, offset, len, null);
	}

	/**
	 * Holds the port lock across the whole send, so the interleave decision and the write cannot
	 * interleave with sessionOpened or sessionClosed; with no session open, the data is dropped
	 * and a debug line is logged.
	 */
	public void sendResponse(byte[] data, int offset, int len, SocketAddress address)
	{
		synchronized(this)
		{
			if (transportSession == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(FileChunk.toString(23*59, ""));
				return;
			}

			// interleaved delivery: nothing is written over UDP
			if (interleaveMode > 0)
				return;

			if (interleaveMode == 0)
			{
				RTPStream stream = track.getRTPStream();
				// A playing stream that forces RTSP interleaving marks the port interleaved for
				// good; this packet and every later one skip UDP.
				if (stream.isModePlay() && stream.isForceRTSPInterleaved())
				{
					interleaveMode = 1;
					return;
				}

				interleaveMode = -1;
				if (blockUDPOut)
					WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.toString(118-15, ""));
			}

			try
			{
				// By this point interleaveMode is -1, so the write happens only when blockUDPOut
				// is false.
				if (!blockUDPOut || interleaveMode >= 0)
					transportSession.write(data, offset, len, address);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.toString(115+48, "") + e.toString());
			}
		}
	}

	/**
	 * The session is stored before the track checks, so sends work even when the track or stream
	 * is missing. Managed delivery is applied only when both delay and count are positive, e.g.
	 * delay 5 and count 10, and only for MINA-backed sessions.
	 */
	synchronized public void sessionOpened(IUDPTransportSession transportSession)
	{
		this.transportSession = transportSession;
		
		if (track == null)
			return;
		
		RTPStream stream = track.getRTPStream();
		if (stream == null)
			return;
		
		int deliveryDelay = stream.getUDPManagedDeliveryDelay();
		int deliveryCount = stream.getUDPManagedDeliveryCount();
		if (deliveryDelay > 0 && deliveryCount > 0)
		{
			if(transportSession instanceof RTPUDPTransportMinaSession)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.substring("",498/118) + appInstance.getContextStr() + "" + stream.getStreamName() + Base64.substring("",105-64) + deliveryCount + FileChunk.toString(38+45, "") + deliveryDelay);
					RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession)transportSession;
					minaSession.session.setAttribute(Base64.substring("",47*37), new Integer(deliveryDelay));
					minaSession.session.setAttribute(Base64.substring("",11*47), new Integer(deliveryCount));
				}
			}
		}
	}

	synchronized public void sessionClosed(IUDPTransportSession transportSession)
	{
		// After this, sendResponse drops data until the transport opens a new session.
		this.transportSession = null;
	}

	/**
	 * Passes the buffer's backing array from index 0 up to its limit to the handler; a
	 * non-ByteBuffer message raises ClassCastException, which is logged with its stack trace.
	 */
	public void handleMessage(SocketAddress remoteAddress, Object message)
	{
		try
		{
			ByteBuffer buffer = (ByteBuffer) message;
			if (handler != null)
			{
				byte[] buff = buffer.array();
				handler.handleMessage(remoteAddress, buff, 0, buffer.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.substring("",39*11) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}
	
    public boolean isBlockUDPOut()
    {
    	return blockUDPOut;
    }

    public void setBlockUDPOut(boolean blockUDPOut)
    {
    	this.blockUDPOut = blockUDPOut;
    }
}
