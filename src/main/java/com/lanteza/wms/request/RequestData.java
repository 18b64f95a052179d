package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * One block of received RTMP bytes waiting for the client's worker.
 */
public class RequestData
{
	/**
	 * The block is the bytes of buffer from start for length bytes; ref is kept exactly as passed
	 * in.
	 */
	public ByteBuffer buffer = null;
	public int start = 0;
	public int length = 0;
	public List ref = null;

	public RequestData(ByteBuffer buffer, int start, int length, List ref)
	{
		this.buffer = buffer;
		this.start = start;
		this.length = length;
		this.ref = ref;
	}
}
