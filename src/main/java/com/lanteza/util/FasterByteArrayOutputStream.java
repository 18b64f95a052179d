/*
 * Collects written bytes in one growable array and hands them out as a copy or a MINA buffer.
 * currPos is the write position and count the size, and each write sets them equal; the chunked
 * write adds a header byte whenever pos crosses a chunk boundary.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// a ByteArrayOutputStream without synchronization that hands its bytes on as a MINA buffer
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	protected byte[] buf;
	protected int count = 0;
	protected int currPos = 0;

	public FasterByteArrayOutputStream()
	{
		this(4096);
	}

	public FasterByteArrayOutputStream(int size)
	{
		// A size of zero or less becomes 1, so a negative size never reaches new byte[].
		buf = new byte[size > 0 ? size : 1];
	}

	public void write(int b)
	{
		write(new byte[] {(byte)b}, 0, 1);
	}

	public void write(byte[] src)
	{
		write(src, 0, src.length);
	}

	public void write(byte[] src, int offset, int len)
	{
		if (currPos + len > buf.length)
		{
			// Grows to double or to exactly what is needed, whichever is larger: with 4096 bytes,
			// 4000 used and a 200-byte write, the new array holds 8192.
			byte[] newBuf = new byte[Math.max(buf.length * 2, currPos + len)];
			System.arraycopy(buf, 0, newBuf, 0, currPos);
			buf = newBuf;
		}
		System.arraycopy(src, offset, buf, currPos, len);
		currPos += len;
		count = currPos;
	}

	public void write(byte[] src, int offset, int len, boolean isReference)
	{
		// isReference changes nothing here; the bytes are always copied.
		write(src, offset, len);
	}

	public int write(byte[] src, int offset, int len, int pos, int headerByte, int chunkSize)
	{
		return write(src, offset, len, pos, (byte)headerByte, chunkSize);
	}

	public int write(byte[] src, int offset, int len, int pos, byte headerByte, int chunkSize)
	{
		int writeTotal = 0;
		int writePos = 0;
		int writeLeft = len;
		while (writeLeft > 0)
		{
			// Room left in the current chunk: with chunkSize 128 and pos 300, 300 % 128 is 44, so
			// 84 bytes fit.
			int writeAmt = chunkSize - (pos % chunkSize);
			// No header before position 0: len 200 from pos 0 with chunkSize 128 writes 128 bytes,
			// one header byte, then 72, returning 201.
			if (writeAmt == chunkSize && pos > 0)
			{
				write(new byte[] {headerByte}, 0, 1);
				writeTotal++;
			}
			if (writeAmt > writeLeft)
				writeAmt = writeLeft;
			write(src, offset + writePos, writeAmt);
			writePos += writeAmt;
			pos += writeAmt;
			writeLeft -= writeAmt;
			writeTotal += writeAmt;
		}
		return writeTotal;
	}

	public int size()
	{
		return count;
	}

	public void reset()
	{
		// Keeps the array, so its capacity is reused by later writes.
		count = 0;
		currPos = 0;
	}

	public byte[] toByteArray()
	{
		byte[] bytes = new byte[count];
		System.arraycopy(buf, 0, bytes, 0, count);
		return bytes;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(buf, 0, count);
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
		if (count > 0)
			buffers.add(toByteBuffer());
		return buffers;
	}

	public void encrypt(IRTMPEncrypt encrypt, boolean doEncrypt)
	{
		if (doEncrypt && count > 0)
			encrypt.encrypt(buf, 0, count);
	}
}
