/*
 * Keeps the state of each chunk stream: header fields from the last message, an absolute timecode,
 * and the chunks of the message being assembled. addChunk stores a copy but leaves the level
 * alone, so the level must be raised separately with incByteContainerLevel. Once the level reaches
 * size, the container counts as full. clearByteContainer then starts the next message.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// the state of one RTMP chunk stream: last header values and the message being gathered
public class AMFObj
{
	public static boolean AMFDEBUGHEADERSIZE = false;

	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	/**
	 * Bytes gathered so far for the current message; this is compared with size to decide
	 * fullness.
	 */
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public void addChunk(byte[] buffer, int offset, int len)
	{
		// The copy lets the caller reuse its buffer at once.
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	// a new list: the chunks handed out stay with their reader
	public void clearByteContainer()
	{
		chunks = new ArrayList<AMFObjChunk>();
		// The reset makes isByteContainerEmpty true again.
		byteContainerLevel = 0;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int amount)
	{
		byteContainerLevel += amount;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// Full as soon as the level reaches size, so a size of zero counts as full.
		return byteContainerLevel >= size;
	}

	public void setAbsTimecodeLong(long timecode)
	{
		absTimecode = timecode;
	}

	// a 24-bit timestamp: replaces the low 24 bits, counting a rollover forward
	public void setAbsTimecodeShort(long timecode)
	{
		long hi = absTimecode & 0xFFFFFFFFFF000000L;
		long low = absTimecode & 0xFFFFFFL;
		// A backward jump of more than half the 24-bit range counts as a wrap. With low bits
		// 0xFFFFF0 and a new value of 0x10, the high part gains 0x1000000, so 0x01FFFFF0 becomes
		// 0x02000010. A smaller step back, such as 0x500 to 0x400, just moves the timecode back.
		if (timecode < low && (low - timecode) > 0x800000L)
			hi += 0x1000000L;
		// Only the low 24 bits of the new value are used.
		absTimecode = hi | (timecode & 0xFFFFFFL);
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}
}
