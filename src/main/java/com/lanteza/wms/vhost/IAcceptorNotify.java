/*
 * Notified with the HostPort and acceptor map when an acceptor is created or destroyed.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map acceptorMap);

	public void onAcceptorDestroy(HostPort hostPort, Map acceptorMap);
}
