/*
 * Base for outgoing connections; each starts open, unicast and without a parent, and subclasses
 * supply sendMessage.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	protected IUDPTransportOutgoing parent = null;
	protected boolean isOpen = true;
	protected boolean isMulticast = false;

	public abstract void sendMessage(byte[] buffer, int offset, int len);
}
