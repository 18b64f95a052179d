/*
 * Takes its bytes either whole through setData or from a reader starting at a set position, with
 * entry, data, buffer and total sizes set separately; get returns one field of entry pos and
 * binarySearch seeks a value in one field.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of fixed-size entries of int fields (MP4 sample tables)
public interface IFastIntBuffer
{
	public int get(int pos);

	public int get(int pos, int field);

	public int length();

	public int binarySearch(int value, int field);

	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setTotalSize(int totalSize);

	public void setData(byte[] data);

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader);

	public void setRandomAccessReaderStartPos(long pos);

	public void allocateBuffer();

}
