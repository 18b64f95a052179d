package com.lanteza.wms.mediareader.h264;

/**
 * One sample of a read-ahead block: where it lies in the file and, once read, in the buffer.
 */
public class H264ReadAheadPacket implements Cloneable
{
	public long foffset = 0;
	public long size = 0;
	public long sampleDesc = 0;
	public byte[] buffer = null;
	public int boffset = 0;
	/**
	 * When a packet with this flag is served, getReadAheadPacket starts the next read-ahead
	 * request in the background.
	 */
	public boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	/**
	 * The copy refers to the same buffer array. Writes through either object are seen by both.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, sampleDesc);
		packet.buffer = buffer;
		packet.boffset = boffset;
		packet.isAfterTrigger = isAfterTrigger;
		return packet;
	}
}
