package com.lanteza.util;

// the table read chunk by chunk from its file through the random access reader
public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer
{
	public long get(int pos)
	{
		return getLong(pos, 0);
	}

	public long get(int pos, int field)
	{
		return getLong(pos, field);
	}

	public int binarySearch(long value, int field)
	{
		return binarySearchLong(value, field);
	}

	/**
	 * Builds the chunk index with Long keys, which binarySearchLong expects.
	 */
	public void generateIndex()
	{
		generateLongIndex();
	}
}
