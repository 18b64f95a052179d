/*
 * Callback for a UDP transport: told when a session opens and closes, and handed each message with
 * the sender's address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
	public void handleMessage(SocketAddress remoteAddress, Object message);
}
