/*
 * Declares no methods; incoming UDP connections hold one as their parent.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncoming
{
}
