package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Stand-in (stubs/): a message made of several MINA buffers sent as one, from the MINA build the
 * program was written against; mina-core 1.0.10 does not hold it. Written from its callers.
 */
public class FastMinaMessage
{
	private List<ByteBuffer> buffers;
	private int size;

	@SuppressWarnings("unchecked")
	public FastMinaMessage(List buffers, int size)
	{
		this.buffers = buffers;
		this.size = size;
	}

	public List<ByteBuffer> getBuffers()
	{
		return buffers;
	}

	public int getSize()
	{
		return size;
	}
}
