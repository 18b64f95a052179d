/*
 * Contract for a UDP transport: bind opens a local address for a handler, given a remote host,
 * port and direction, and returns the bound address. copyContext and the setters carry the shared
 * context that UDPTransportBase holds.
 */
package com.lanteza.wms.rtp.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.lanteza.wms.rtp.model.RTPContext;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler udpHandler, String localHost, int localPort, String remoteHost, int remotePort, int direction);
	public void unbind(InetSocketAddress address);
	public void unbindAll();
	public void copyContext(UDPTransportBase transport);
	public void setRTPContext(RTPContext rtpContext);
	public void setLoggingContextStr(String loggingContextStr);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
}
