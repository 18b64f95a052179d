/*
 * A slice of a byte array, len bytes from offset, as stored in RtmpSessionInfo's leftover list.
 */
package com.lanteza.wms.server;

public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
