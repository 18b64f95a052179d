/*
 * Session whose writes go straight to the multicast listener given to init, so init must run
 * before write.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		listener.write(buffer, offset, len, destination);
	}
}
