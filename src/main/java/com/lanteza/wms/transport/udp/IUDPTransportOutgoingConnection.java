/*
 * The one contract for outgoing connections: send len bytes of buffer starting at offset.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] buffer, int offset, int len);
}
