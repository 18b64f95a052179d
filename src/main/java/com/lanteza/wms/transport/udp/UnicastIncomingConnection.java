/*
 * Groups what one unicast incoming UDP connection is made of: its parent transport, a MINA
 * DatagramAcceptor, a connector index and an RTP UDP handler.
 */
package com.lanteza.wms.transport.udp;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public IUDPTransportIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(IUDPTransportIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	/**
	 * The address is the handler's bind address, so handlerAdapter must be non-null when this is
	 * called.
	 */
	public InetSocketAddress getAddress()
	{
		return handlerAdapter.getBindAddress();
	}
}
