/*
 * Collects one message's payload chunk by chunk. setSize() gives the expected length, addData()
 * appends, and isPartial() reports whether bytes are still missing. getMessage() parses the full
 * payload into an AMFDataList once and keeps it until more data arrives.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/**
 * One RTMP message received from a client: header values and the payload collected from its chunks.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private long timecode = 0;
	private byte[] data = new byte[0];
	private int dataLen = 0;
	private AMFDataList message = null;

	public void addData(byte[] buffer, int offset, int len)
	{
		// The first growth allocates at least the declared size, so later chunks fit without
		// copying. For example, a size of 300 with a 128-byte first chunk allocates 300 bytes,
		// which needs setSize() to be called first.
		if (dataLen + len > data.length)
		{
			byte[] newData = new byte[Math.max(dataLen + len, size)];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, dataLen, len);
		dataLen += len;
		// New bytes make any parsed message stale.
		message = null;
	}

	public byte[] getData()
	{
		// Trims the array to dataLen and keeps the trimmed copy, so the returned array holds
		// exactly the payload.
		if (data.length != dataLen)
		{
			byte[] newData = new byte[dataLen];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		return data;
	}

	public boolean isPartial()
	{
		return dataLen < size;
	}

	// AMF3 messages (types 15 and 17) start with one format byte before the AMF values
	public AMFDataList getMessage()
	{
		// Returns null until every byte of size has arrived.
		if (message == null && !isPartial())
		{
			// For an empty payload skip stays 0, so the length passed never goes below zero.
			int skip = (type == 15 || type == 17) && dataLen > 0 ? 1 : 0;
			message = new AMFDataList(getData(), skip, dataLen - skip);
		}
		return message;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
