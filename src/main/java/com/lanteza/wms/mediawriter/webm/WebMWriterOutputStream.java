package com.lanteza.wms.mediawriter.webm;

import java.io.OutputStream;

/**
 * Growing byte buffer that EBML elements are written into. The write position can be moved, so
 * room can be left at the front or a reserved size field filled in later.
 */
public class WebMWriterOutputStream extends OutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int size)
	{
		// At least 16 bytes, so the doubling in ensure never starts from zero.
		buffer = new byte[Math.max(size, 16)];
	}

	public void write(int b)
	{
		ensure(position + 1);
		buffer[position++] = (byte)b;
		length = Math.max(length, position);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	private void ensure(int size)
	{
		if (size > buffer.length)
		{
			// Growing to at least double the size keeps a run of single byte writes from copying
			// the whole buffer each time.
			byte[] newBuffer = new byte[Math.max(size, buffer.length * 2)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		ensure(position);
		this.position = position;
		// Moving past the end counts the gap as written. Those bytes were never written, so they
		// hold zeros.
		length = Math.max(length, position);
	}

	/**
	 * With copy the written bytes are returned in an array of their own length; without it the
	 * internal buffer itself is returned.
	 */
	public byte[] getBuffer(boolean copy)
	{
		if (!copy)
			return buffer;
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
