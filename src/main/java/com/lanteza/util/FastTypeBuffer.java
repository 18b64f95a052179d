/*
 * Holds a table of fixed-size binary entries, each entrySize bytes split into fields of dataSize
 * bytes, and decodes one field as int or long through BufferUtils. Either data holds the whole
 * table, or, once a random access reader is set, data is a window of entriesPerBuffer entries that
 * resolveEntryIndex refills from the reader starting at randomAccessReaderStartPos. Reader mode
 * needs totalSize and bufferSize set before allocateBuffer, and allocateBuffer before any read,
 * since entriesPerBuffer stays 0 until then. The binary searches assume entries are sorted by the
 * searched field.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;

import java.util.SortedMap;
import java.util.TreeMap;

public class FastTypeBuffer {
	
	public final static int DEFAULT_BUFFER_SIZE = 16384;
	
	protected byte[] data = null;
	/**
	 * Field k of entry i starts at byte i*entrySize + k*dataSize of the loaded bytes.
	 */
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int totalSize = -1;
	protected long randomAccessReaderStartPos = -1L;
	protected IRandomAccessReader randomAccessReader = null;
	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	protected int entriesPerBuffer = 0;
	/**
	 * Chunk now held in data; -1 forces the next resolveEntryIndex to read from the reader.
	 */
	protected int currChunk = -1;
	/**
	 * Maps the key of each chunk's last entry to that chunk's first entry index.
	 */
	protected SortedMap searchIndex = null;
	protected Object lock = new Object();
	protected String name = FileChunk.toString(171, "~bf``g\u007f");

	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
		// Whole-table mode: the entry count follows the array length.
		totalSize = data.length;
	}		
	public int getEntrySize() {
		return entrySize;
	}
	public void setEntrySize(int entrySize) {
		this.entrySize = entrySize;
	}
	public int getDataSize() {
		return dataSize;
	}
	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}
	public long getLong(int pos)
	{
		return getLong(pos, 0);
	}
	/**
	 * In reader mode the window may be replaced, so offset lookup and decode stay inside the lock.
	 * Example: entrySize 8, dataSize 4, field 1 of window entry 3 starts at byte 28.
	 */
	public long getLong(int pos, int field)
	{
		if (data == null)
			return 0;
		
		if (randomAccessReader != null)
		{
			synchronized (lock)
			{
				int bufferPos = resolveEntryIndex(pos);
				
				return BufferUtils.byteArrayToLong(this.data, bufferPos * entrySize + field * dataSize, dataSize);	
			}
		}
		return BufferUtils.byteArrayToLong(this.data, pos * entrySize + field * dataSize, dataSize);
	}
	
	public int getInt(int pos)
	{
		return getInt(pos, 0);
	}
	
	public int getInt(int pos, int field)
	{
		if (data == null)
			return 0;
		if (randomAccessReader != null)
		{
			synchronized (lock)
			{
				int bufferPos = resolveEntryIndex(pos);

				return BufferUtils.byteArrayToInt(this.data, bufferPos * entrySize + field * dataSize, dataSize);
			}
		}
		return BufferUtils.byteArrayToInt(this.data, pos * entrySize + field * dataSize, dataSize);
	}
	public long getRandomAccessReaderStartPos() {
		return randomAccessReaderStartPos;
	}
	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos) {
		this.randomAccessReaderStartPos = randomAccessReaderStartPos;
	}
	public int length()
	{
		return totalSize/entrySize;
	}
	public int binarySearchInt(int value) {
		return binarySearchInt(value, 0);
	}
	/**
	 * Returns the entry index on a match, otherwise -(insertionPoint+1). With searchIndex, tailMap
	 * picks the first chunk whose last key is at least value, loads it and searches it with
	 * chunk-local indices, adding sp back. Example: keys 10,20,30, value 25 ends at m 2 and
	 * returns -3.
	 */
	public int binarySearchInt(int value, int field) {
		int l = 0;
		int h = length() - 1;
		int sp = 0;
		synchronized (lock)
		{
			if (searchIndex != null)
			{
				SortedMap smi = searchIndex.tailMap(Integer.valueOf(value));
				if (smi.isEmpty())
				{
					// Value is above every chunk's last key, so the insertion point is length().
					return -(length() + 1);  // not found
				}
				
				sp = ((Integer)smi.get((Integer)smi.firstKey())).intValue();
				resolveEntryIndex(sp);
				
				// Limits the search to entries the chunk holds; with 10 entries, 4 per chunk and
				// sp 8, h becomes 1.
				h = entriesPerBuffer - 1;
				if ((sp + h) >= length())
					h = length() - sp - 1;
			}
			while (l <= h)
			{
				 int m = (l + h) / 2;
				 int m1 = BufferUtils.byteArrayToInt(this.data, m * entrySize + field * dataSize, dataSize);
				 if (value < m1)
				 {
					 h = m - 1;
					 if (h < l)
					 {
						 return -(sp + m + 1);
					 }
				 }
				 else if (value > m1)
				 {
					 l = m + 1;
					 if (l > h)
					 {
						 return -(sp + m + 2);
					 }
				 }
				 else
				 {
					 return sp + m;
				 }
			}
			return -1; // not found
		}
	}
	
	public int binarySearchLong(long value) {
		return binarySearchLong(value, 0);
	}
	
	public int binarySearchLong(long value, int field) {
		int l = 0;
		int h = length() - 1;
		int sp = 0;
		synchronized (lock)
		{
			if (searchIndex != null)
			{
				SortedMap sml = searchIndex.tailMap(Long.valueOf(value));
				if (sml.isEmpty())
				{
					return -(length() + 1);  // not found
				}
				
				// Keys here must be Long, so the index must come from generateLongIndex; a TreeMap
				// holding Integer keys throws ClassCastException on this lookup.
				sp = ((Integer)sml.get((Long)sml.firstKey())).intValue();
				resolveEntryIndex(sp);
				
				h = entriesPerBuffer - 1;
				if ((sp + h) >= length())
					h = length() - sp - 1;
				
			}
			while (l <= h)
			{
				 int m = (l + h) / 2;
				 long m1 = BufferUtils.byteArrayToLong(this.data, m * entrySize + field * dataSize, dataSize);
				 if (value < m1)
				 {
					 h = m - 1;
					 
					 if (h < l)
					 {
						 return -(sp + m + 1);
					 }					 
				 }
				 else if (value > m1)  
				 {
					 l = m + 1;
					 if (l > h)
					 {
						 return -(sp + m + 2);
					 }					 
				 }
				 else
					 return sp + m;
	
			}
			return -1;
		}
	}
	public IRandomAccessReader getRandomAccessReader() {
		return randomAccessReader;
	}
	public void setRandomAccessReader(IRandomAccessReader randomAccessReader) {
		this.randomAccessReader = randomAccessReader;
		if (this.randomAccessReader != null)
		{
			// Locking on the reader keeps each seek and read pair together with any other code
			// that locks that reader.
			this.lock = this.randomAccessReader;
		}
	}
	
	public int getBufferSize() {
		return bufferSize;
	}	
	
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	
	public void generateIntIndex()
	{
		generateIntIndex(0);
	}
	
	/**
	 * Reads only the last entry of each chunk into the start of data to build searchIndex.
	 * Example: totalSize 100, entrySize 10, 4 entries per chunk gives chunks at bytes 0, 40 and
	 * 80, the last clamped to local entry 1.
	 */
	@SuppressWarnings("unchecked")
	public void generateIntIndex(int field)
	{
		searchIndex = new TreeMap();
		int rapos = 0;
		int index = 0;
		int len = length();
		
		synchronized (lock)
		{
			do
			{
				int idx = entriesPerBuffer - 1;
				if ((index + idx) >= len)
					idx = len - index - 1;
				
				randomAccessReader.seek(randomAccessReaderStartPos + rapos + idx * entrySize);
				randomAccessReader.read(this.data, 0, entrySize);
				
				int value = BufferUtils.byteArrayToInt(this.data, field * dataSize, dataSize);
				searchIndex.put(Integer.valueOf(value), Integer.valueOf(index));
				// data was overwritten, so the window is marked empty.
				currChunk = -1;
				
				index += entriesPerBuffer;
				// Advances one chunk of bytes; the loop stops once totalSize bytes are covered.
				rapos += data.length;
			}
			while(rapos < totalSize);		
		}
	}
	
	public void generateLongIndex()
	{
		generateLongIndex(0);
	}
	
	@SuppressWarnings("unchecked")
	public void generateLongIndex(int field)
	{
		searchIndex = new TreeMap();
		int rapos = 0;
		int index = 0;
		int len = length();
		
		synchronized (lock)
		{
			do
			{
				int idx = entriesPerBuffer - 1;
				if ((index + idx) >= len)
					idx = len - index - 1;
				
				randomAccessReader.seek(randomAccessReaderStartPos + rapos + idx * entrySize);
				randomAccessReader.read(this.data, 0, entrySize);
				
				long value = BufferUtils.byteArrayToLong(this.data, field * dataSize, dataSize);
				searchIndex.put(Long.valueOf(value), Integer.valueOf(index));
				currChunk = -1;
				index += entriesPerBuffer;
				rapos += data.length;
			}
			while(rapos < totalSize);		
		}
	}	
	
	public int getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}	

	
	// This method could return 0 before the buffer has been filled
	public int itemsPerChunk()
	{
		int ipc = totalSize/entrySize;
		if (data != null)
			ipc = data.length/entrySize;
		
		return ipc;
		
	}
	
	/**
	 * Rounds up, for example 10 entries with 4 per chunk gives 3.
	 */
	public int chunkCount()
	{
		int cc = (totalSize/entrySize)/entriesPerBuffer;
		if (((totalSize/entrySize)%entriesPerBuffer) > 0)
			cc++;
		
		return cc;
	}
	
	/**
	 * Maps a table entry index to an index within the window, loading its chunk first when another
	 * is held. The last chunk's read is cut to the bytes left: pos 9, 4 entries of 10 bytes per
	 * chunk, totalSize 100 reads 20 bytes at offset 80 and returns 1.
	 */
	private final int resolveEntryIndex(int pos)
	{
		int result = 0;
		result = pos;
		if (randomAccessReader != null)
		{		
			int chunk = pos/entriesPerBuffer;
			result = pos%entriesPerBuffer;
			if (currChunk != chunk)
			{
				int readSize = data.length;
				if (((chunk * data.length) + readSize) > totalSize)
				{
					readSize = totalSize - (chunk*data.length);
				}
				randomAccessReader.seek(this.randomAccessReaderStartPos + (chunk * data.length));
				randomAccessReader.read(this.data, 0, readSize);	
				currChunk = chunk;
			}
		}
		return result;
	}	
	
	public void allocateBuffer()
	{
		// Rounds bufferSize down to whole entries, capped at totalSize: 16384 with entrySize 12
		// gives 16380 bytes and 1365 entries per buffer.
		int ds = (bufferSize/entrySize)*entrySize;
		if (ds > totalSize)
			ds = totalSize;
		data = new byte[ds];
		entriesPerBuffer = ds/entrySize;		
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

}
