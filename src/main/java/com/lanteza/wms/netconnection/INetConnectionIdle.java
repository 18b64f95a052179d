/*
 * Listener for a connection's Apache MINA session events (opened, idle and closed), each given
 * both the connection and the session.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onSessionOpened(INetConnection netConnection, IoSession session);
	public void onIdle(INetConnection netConnection, IoSession session);
	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
