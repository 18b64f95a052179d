package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.util.Arrays;

// a growing byte buffer written front to back, whose box sizes are filled in once the box is written
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int size)
	{
		buffer = new byte[Math.max(size, 16)];
	}

	private void ensure(int extra)
	{
		// Capacity doubles, or grows straight to pos + extra when doubling is still too small, so
		// one large write never overruns the array.
		if (pos + extra > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, pos + extra));
	}

	public void write(int b)
	{
		ensure(1);
		buffer[pos++] = (byte)b;
		length = Math.max(length, pos);
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(len);
		System.arraycopy(data, offset, buffer, pos, len);
		pos += len;
		length = Math.max(length, pos);
	}

	public long getFilePointer()
	{
		return pos;
	}

	// writes the size of the box that starts at boxPos and ends at the current position into its first 4 bytes
	public void writeAtomSize(long boxPos)
	{
		// The size is written big-endian into the 4 bytes at boxPos, so those bytes must already
		// have been written.
		int size = pos - (int)boxPos;
		for (int i = 0; i < 4; i++)
			buffer[(int)boxPos + i] = (byte)(size >> (8 * (3 - i)));
	}

	public byte[] toArray()
	{
		return Arrays.copyOf(buffer, length);
	}

	public void close()
	{
	}
}
