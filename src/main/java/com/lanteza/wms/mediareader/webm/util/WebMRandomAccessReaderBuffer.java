/*
 * Offsets are relative to the start offset: getFilePointer, seek and length all count from it, so
 * a parse sees start as 0. The end is capped at the array length. read and readBytes throw
 * IOException rather than pass the end, so a seek beyond the end shows up on the next read.
 */
package com.lanteza.wms.mediareader.webm.util;

import java.io.IOException;

/**
 * Reads EBML data from a byte array between a start offset and an end position.
 */
public class WebMRandomAccessReaderBuffer
{
	private byte[] data = null;
	private int start = 0;
	private int end = 0;
	private int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] data, int offset, int end)
	{
		this.data = data;
		this.start = offset;
		this.end = Math.min(end, data.length);
		this.position = offset;
	}

	public long getFilePointer()
	{
		return position - start;
	}

	public void seek(long pos)
	{
		position = start + (int)pos;
	}

	public long length()
	{
		return end - start;
	}

	public int read() throws IOException
	{
		if (position >= end)
			throw new IOException("EBML data ends at " + (end - start));
		return data[position++] & 0xFF;
	}

	public byte[] readBytes(int len) throws IOException
	{
		if (len < 0 || position + len > end)
			throw new IOException("EBML element of " + len + " bytes runs past the end");
		byte[] ret = new byte[len];
		System.arraycopy(data, position, ret, 0, len);
		position += len;
		return ret;
	}
}
