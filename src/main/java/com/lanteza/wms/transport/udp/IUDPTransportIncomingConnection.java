/*
 * Declares no methods; UnicastIncomingConnection implements it as its connection type.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncomingConnection
{
}
