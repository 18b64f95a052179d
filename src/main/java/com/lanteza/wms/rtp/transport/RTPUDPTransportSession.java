/*
 * Session whose writes go straight to the UDP listener given to init, so init must run before
 * write.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		listener.write(buffer, offset, len, destination);
	}
}
