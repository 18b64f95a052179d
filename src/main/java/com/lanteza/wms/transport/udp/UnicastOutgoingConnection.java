/*
 * Holds one outgoing UDP connection's connector, pool index, RTPUDPHandler and pending
 * ConnectFuture, and sends datagrams through the future's session once it is connected.
 * UnicastOutgoing.disconnect reads the connector index to lower its pool count, then clears isOpen
 * and closes the session.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector=null;
	public RTPUDPHandler handlerAdapter=null;
	public ConnectFuture connectFuture=null;
	/**
	 * Index into the parent's connector pool; it stays -1 until the constructor or the setter sets
	 * it.
	 */
	public int connectorIndex=-1;
	
	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int idx, RTPUDPHandler handlerAdapter,ConnectFuture connectFuture)
	{
		this.parent=parent;
		this.connector=connector;
		this.connectorIndex=idx;
		this.handlerAdapter=handlerAdapter;
		this.connectFuture=connectFuture;
		this.isMulticast=false;
	}


	public DatagramConnector getConnector()
	{
		return connector;
	}
	public void setConnector(DatagramConnector connector)
	{
		this.connector=connector;
	}
	public RTPUDPHandler getHandlerAdapter()
	{
		return handlerAdapter;
	}
	public void setHandlerAdapter(RTPUDPHandler handlerAdapter)
	{
		this.handlerAdapter=handlerAdapter;
	}
	public ConnectFuture getConnectFuture()
	{
		return connectFuture;
	}
	public void setConnectFuture(ConnectFuture connectFuture)
	{
		this.connectFuture=connectFuture;
	}


	public int getConnectorIndex()
	{
		return connectorIndex;
	}
	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex=connectorIndex;
	}
	
	/**
	 * Synchronized on this, which matches the monitor disconnect holds while clearing isOpen. Data
	 * is dropped without error while closed, before the connect completes, or after the session
	 * disconnects, and exceptions are logged rather than thrown.
	 */
	@Override
	public synchronized void sendMessage(byte[] b, int off, int len)
	{
		try
		{
			if(this.isOpen && connectFuture!=null)
			{
				IoSession session=connectFuture.getSession();
				// only write to a session that is still connected
				if(session!=null && session.isConnected())
					session.write(ByteBuffer.wrap(b,off,len));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(Base64.substring("", 19 - 59)+e.toString());
			e.printStackTrace();
		}
	}
}
