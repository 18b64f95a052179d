/*
 * Assembles a message's payload into a byte array of the declared size and carries its type,
 * source, timecodes and sequence number. addData and addDataEx both report the bytes still
 * missing, so a caller can tell when the message is complete. If no array exists yet, one is
 * allocated on the first write.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

// one whole media or data message (RTMP/FLV type 8 audio, 9 video, 18/15 data ...)
public class AMFPacket implements Cloneable
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private byte[] data = null;
	/**
	 * The highest offset written so far; getMissing reports size minus this.
	 */
	private int dataLevel = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	// appends; returns the bytes still missing
	public int addData(byte[] buffer, int offset, int len)
	{
		if (data == null)
			data = new byte[size];
		// Throws if the bytes run past the array. With size 100, adding 60 and then 40 returns 40
		// and then 0.
		System.arraycopy(buffer, offset, data, dataLevel, len);
		dataLevel += len;
		return getMissing();
	}

	// copies len bytes to position pos of the data
	public int addDataEx(byte[] buffer, int offset, int pos, int len)
	{
		if (data == null)
			data = new byte[size];
		System.arraycopy(buffer, offset, data, pos, len);
		// The level tracks the highest end written, not a byte count: writing 50 bytes at pos 50
		// of a 100-byte packet leaves 0 missing.
		if (pos + len > dataLevel)
			dataLevel = pos + len;
		return getMissing();
	}

	public int getMissing()
	{
		return size - dataLevel;
	}

	public void truncatePacket(int newSize)
	{
		// Only shrinking copies the array. A larger size keeps the old array, and getDataBuffer
		// limits its view to the smaller of the two.
		if (data != null && newSize < data.length)
		{
			byte[] newData = new byte[newSize];
			System.arraycopy(data, 0, newData, 0, newSize);
			data = newData;
		}
		size = newSize;
		if (dataLevel > newSize)
			dataLevel = newSize;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		return data == null ? null : ByteBuffer.wrap(data, 0, Math.min(size, data.length));
	}

	public void setDataBuffer(byte[] buffer)
	{
		// Uses the given array without copying it and marks it as fully filled.
		data = buffer;
		size = buffer == null ? 0 : buffer.length;
		dataLevel = size;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		// Reads through a duplicate so the source buffer's position does not move.
		buffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public int getFirstByte()
	{
		return data == null || data.length < 1 ? 0 : data[0] & 0xff;
	}

	public int getSecondByte()
	{
		return data == null || data.length < 2 ? 0 : data[1] & 0xff;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setType(byte type)
	{
		// Masks to unsigned, so (byte)0x88 becomes 136.
		this.type = type & 0xff;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		// The data array is copied, so the clone can be changed independently of the original.
		packet.data = data == null ? null : data.clone();
		packet.dataLevel = dataLevel;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}
}
