/*
 * Counter whose synchronized incNetConnectionID returns the current id and then adds one, starting
 * from the constructor value.
 */
package com.lanteza.wms.netconnection;

public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int start)
	{
		this.netConnectionId = start;
	}

	public synchronized int incNetConnectionID()
	{
		return netConnectionId++;
	}
}
