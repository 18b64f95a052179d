/*
 * Callback for a ping outcome: its id, the time in milliseconds and a timeout flag.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long pingId, int pingTimeMs, boolean isTimeout);
}
