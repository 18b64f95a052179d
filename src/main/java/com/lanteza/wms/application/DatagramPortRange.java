/*
 * An inclusive range of allowed ports. isValid accepts a port only between both bounds, so a start
 * above the end accepts none.
 */
package com.lanteza.wms.application;

public class DatagramPortRange
{
	private int startPort = 0;
	private int endPort = 65535;

	public DatagramPortRange(int startPort, int endPort)
	{
		this.startPort = startPort;
		this.endPort = endPort;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= startPort && port <= endPort;
	}
}
