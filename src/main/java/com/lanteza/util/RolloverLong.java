package com.lanteza.util;

// unwraps a counter of a given bit width (RTP/MPEG-TS timestamps) into a continuous long
public class RolloverLong
{
	private long range;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
	}

	public void set(long raw)
	{
		raw &= (range - 1);
		if (!isSet)
		{
			value = raw;
			isSet = true;
			return;
		}
		// Takes the nearest step. With 32 bits, going from 0xFFFFFFF0 to 0x10 adds 32, not
		// -4294967264.
		long diff = raw - (value & (range - 1));
		if (diff > range / 2)
			diff -= range;
		else if (diff < -(range / 2))
			diff += range;
		value += diff;
	}

	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public long get()
	{
		return value;
	}
}
