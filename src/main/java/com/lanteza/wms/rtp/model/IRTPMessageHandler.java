/*
 * Receives one message as a buffer slice with the address it came from.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress fromAddress, byte[] buffer, int offset, int length);
}
