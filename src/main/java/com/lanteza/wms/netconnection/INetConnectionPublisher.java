/*
 * Single play callback given a connection, an output stream and an array of timecodes.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	public void play(INetConnection netConnection, OutputStream outputStream, long[] timecodes);
}
