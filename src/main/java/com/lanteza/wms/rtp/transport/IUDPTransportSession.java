/*
 * A session through which a transport writes bytes to a destination address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] buffer, int offset, int len, SocketAddress destination);
}
