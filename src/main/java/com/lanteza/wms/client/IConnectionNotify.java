/*
 * Listener that a ConnectionCounter informs when it accepts, rejects or disconnects a connection,
 * passing the connection's holder, a start date and a count or a duration.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date startDate, long accepted);
	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int rejectReason, Date startDate, long rejected);
	public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean isAccepted, Date startDate, long ms);
}
