package com.lanteza.util;

// the table read chunk by chunk from its file through the random access reader
public class FastIntBuffer extends FastTypeBuffer implements IFastIntBuffer
{
	public int get(int pos)
	{
		return getInt(pos, 0);
	}

	public int get(int pos, int field)
	{
		return getInt(pos, field);
	}

	/**
	 * Returns the table index on a hit, otherwise a negative value from binarySearchInt.
	 */
	public int binarySearch(int value, int field)
	{
		return binarySearchInt(value, field);
	}

}
