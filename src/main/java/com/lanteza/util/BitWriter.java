/*
 * Writes the low bits of each value into the buffer it was given, setting or clearing each bit so
 * earlier contents are overwritten; the buffer never grows.
 */
package com.lanteza.util;

// writes bits most significant first into a byte array
public class BitWriter
{
	private byte[] buffer;
	private int bitPos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = bitPos >> 3;
			int shift = 7 - (bitPos & 7);
			if (((value >> i) & 1) != 0)
				buffer[index] |= (byte)(1 << shift);
			else
				buffer[index] &= (byte)~(1 << shift);
			bitPos++;
		}
	}

	public int count()
	{
		return bitPos;
	}
}
