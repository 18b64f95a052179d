/*
 * Tracks positions in bits: start and end are byte bounds times eight, and bitPos moves one per
 * bit read. getInt, getIntSigned and readExpGolomb all build on getBit, so they share its end
 * check.
 */
package com.lanteza.util;

// reads bits most significant first from a byte array
public class BitReader
{
	private byte[] buffer;
	private int start;
	private int end;
	private int bitPos;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int len)
	{
		this(buffer, 0, len);
	}

	public BitReader(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.start = offset << 3;
		this.end = (offset + len) << 3;
		this.bitPos = this.start;
	}

	public int getBit()
	{
		if (bitPos >= end)
			throw new IndexOutOfBoundsException("no bits left");
		// Bit 0 of a byte is its top bit: bitPos 10 reads byte 1 shifted right by 5.
		int bit = (buffer[bitPos >> 3] >> (7 - (bitPos & 7))) & 1;
		bitPos++;
		return bit;
	}

	public int getInt(int bits)
	{
		int value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Sign extends: 3 bits 101 read as 5, then 5 - 8 = -3.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= (1 << bits);
		return value;
	}

	// unsigned Exp-Golomb code (H.264 ue(v))
	public int readExpGolomb()
	{
		int zeros = 0;
		while (getBit() == 0)
			zeros++;
		// Code 1 gives 0, 010 gives 1 and 011 gives 2; for 00111, zeros is 2, the 1 ends the
		// prefix and 11 is read, so 3 + 3 = 6.
		return (int)((1L << zeros) - 1 + (zeros > 0 ? getInt(zeros) & 0xffffffffL : 0));
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int count()
	{
		return bitPos - start;
	}

	public int remaining()
	{
		return end - bitPos;
	}
}
