/*
 * Wraps a MINA IoSession so transport code can send raw packet bytes, with each send counted on
 * the owning RTPUDPHandler. init must supply the session before write does anything.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.DefaultWriteFuture;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
    public RTPUDPTransportMinaSession()
    {
    }

    public void init(IoSession session,RTPUDPHandler udpHandler)
    {
    	this.session = session;
    	this.udpHandler = udpHandler;
    }

    public void write(byte[] packetBytes, int offset, int length, SocketAddress destSocketAddress)
    {
        try
        {
        	// Without a session, write drops the packet and counts nothing.
        	if(session!=null)
        	{
        		// With an explicit destination, the write request goes straight into the session's
        		// filter chain carrying that address, so one session can send to peers other than
        		// its own remote end.
        		if(destSocketAddress != null)
        			session.getFilterChain().fireFilterWrite(session, new IoFilter.WriteRequest(ByteBuffer.wrap(packetBytes, offset, length), new DefaultWriteFuture(session), destSocketAddress));
        		else
        			session.write(ByteBuffer.wrap(packetBytes, offset, length));
        		
        		// The count rises once the write is handed to MINA, not when the packet reaches
        		// the wire. An exception thrown before this point skips the count.
        		if(udpHandler != null)
        		{
        			udpHandler.incSentPacketCount();
        		}
        	}
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.substring("", 135 / 35) + e.toString());
        }
    }
    
}
