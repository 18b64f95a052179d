/*
 * Keeps small round-robin pools of MINA unicast acceptors and connectors, created lazily from the
 * virtual host passed to init, and a queue of sessions waiting to be closed. getNextAcceptor and
 * getNextConnector share one lock and grow their pool only until the index wraps at the configured
 * processor count. killSession queues sessions from any thread, and doIdle closes them later as a
 * batch.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	/**
	 * Must be set by init before the first getNext call, since new pool entries are built from it.
	 */
	private IVHost vhost = null;
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	/**
	 * The multicast counts are only stored, returned and printed by toString in this class.
	 */
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;
	/**
	 * Guarded by its own monitor rather than by lock, so queuing a session never waits on pool
	 * growth.
	 */
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();

	public UDPTransportManager()
	{
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized(this.sessionsToKill)
		{
			this.sessionsToKill.add(session);					
		}

	}
	
	/**
	 * Swaps the queue out under its lock and closes the sessions outside it, so a slow close does
	 * not block killSession. A failed close is ignored and not retried.
	 */
	public void doIdle()
	{
		List<IoSession> temp = new ArrayList<IoSession>();
		synchronized(this.sessionsToKill)
		{
			temp.addAll(this.sessionsToKill);
			this.sessionsToKill.clear();					
		}
		
		for(IoSession session:temp)
		{
			try{
				session.close();
			}catch (Exception e) {}
		}
		temp.clear();
		temp = null;
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		synchronized(lock)
		{
			// The index is never more than the pool size, so at most one acceptor is appended per
			// call. With the default count of 2, call one creates and returns entry 0, call two
			// creates entry 1, and call three returns entry 0 again.
			if(this.acceptorIndex >=unicastAcceptors.size())
				this.unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			acceptor = this.unicastAcceptors.get(this.acceptorIndex);
			// A count of zero makes this modulo throw ArithmeticException. Lowering the count
			// later leaves the extra entries in the list, and they stop being handed out once the
			// index wraps.
			this.acceptorIndex = (this.acceptorIndex + 1) % this.unicastIncomingProcessorCount;
		}
		return acceptor;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		synchronized(lock)
		{
			if(this.connectorIndex >= unicastConnectors.size())
				this.unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			connector = this.unicastConnectors.get(this.connectorIndex);
			// Same scheme for connectors, wrapping at the outgoing count, which is 4 by default.
			this.connectorIndex = (this.connectorIndex +1) % this.unicastOutgoingProcessorCount;
		}
		return connector;
	}

	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
	
	public String toString()
	{
		StringBuffer strBuff = new StringBuffer(); 			
		strBuff.append(FileChunk.toString(-44 - 61, ""));
		strBuff.append(FileChunk.toString(51 * 5, "") + unicastIncomingProcessorCount + "");		
		strBuff.append(FileChunk.toString(537 / 94, "") + unicastOutgoingProcessorCount + "");		
		strBuff.append(Base64.substring("", 25 * 57) + multicastIncomingProcessorCount + "");
		strBuff.append(Base64.substring("", 52 - 46) + multicastOutgoingProcessorCount + "");		
		strBuff.append("");		
		return strBuff.toString();				
	}
}
