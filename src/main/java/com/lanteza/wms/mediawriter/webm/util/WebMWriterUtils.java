/*
 * Static helpers that append EBML elements at a WebMWriterOutputStream's current position. Value
 * writers emit the id, a size chosen by writeSize, then big-endian data. Master elements of
 * unknown length go through pushGroupStart, then their content, then popGroupStart, which seeks
 * back to patch the size.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.io.IOException;
import java.util.Random;

/**
 * Writes EBML elements: the element id in its own bytes, the data size as an EBML variable
 * length integer, then the data.
 */
public class WebMWriterUtils
{
	/**
	 * All value bits set in eight bytes; writeSize emits it with an 8-byte marker, which readers
	 * take as an unknown size.
	 */
	public static final long EBML_UNKNOWN_SIZE = 0x00FFFFFFFFFFFFFFL;
	private static final int GROUP_SIZE_LEN = 8;
	private static Random random = new Random();

	public static void writeId(WebMWriterOutputStream out, long id) throws IOException
	{
		int len = 1;
		// Ids keep their marker bits, so only their significant bytes are written: 0xAE takes one
		// byte and 0x1654AE6B takes four.
		while (len < 4 && (id >>> (8 * len)) != 0)
			len++;
		writeBigEndian(out, id, len);
	}

	public static void writeSize(WebMWriterOutputStream out, long size) throws IOException
	{
		if (size == EBML_UNKNOWN_SIZE)
		{
			writeSize(out, size, 8);
			return;
		}
		int len = 1;
		// A length is skipped while the size reaches its all-ones value, since that pattern means
		// unknown. So 126 fits in one byte as 0xFE, while 127 needs two bytes as 0x407F.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		writeSize(out, size, len);
	}

	public static void writeSize(WebMWriterOutputStream out, long size, int len) throws IOException
	{
		// The marker bit sits just above the 7 * len value bits, so len 8 puts 0x01 in the first
		// byte.
		writeBigEndian(out, size | (1L << (7 * len)), len);
	}

	private static void writeBigEndian(WebMWriterOutputStream out, long value, int len) throws IOException
	{
		for (int i = len - 1; i >= 0; i--)
			out.write((int)((value >>> (8 * i)) & 0xFF));
	}

	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size) throws IOException
	{
		writeId(out, id);
		writeSize(out, size);
	}

	/**
	 * Starts a master element whose size is not known yet: room for an eight byte size is left
	 * and popGroupStart fills it in.
	 */
	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id) throws IOException
	{
		writeId(out, id);
		int sizePosition = out.getPosition();
		writeSize(out, 0, GROUP_SIZE_LEN);
		return new WebMWriterGroupItem(id, sizePosition, out.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem item) throws IOException
	{
		int endPosition = out.getPosition();
		out.setPosition(item.sizePosition);
		// The fixed eight-byte field lets the size be patched in place however large the content
		// grew. A group is popped after all its content, so nested groups pop innermost first.
		writeSize(out, endPosition - item.dataPosition, GROUP_SIZE_LEN);
		out.setPosition(endPosition);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, long value) throws IOException
	{
		int len = 1;
		// Uses the fewest big-endian bytes, at least one: 0 takes one byte and 300 takes two.
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeId(out, id);
		writeSize(out, len);
		writeBigEndian(out, value, len);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value) throws IOException
	{
		writeId(out, id);
		writeSize(out, 8);
		writeBigEndian(out, value, 8);
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value) throws IOException
	{
		writeUnsignedLong(out, id, Double.doubleToLongBits(value));
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value) throws IOException
	{
		writeBytes(out, id, value.getBytes("UTF-8"));
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] value) throws IOException
	{
		writeId(out, id);
		writeSize(out, value.length);
		out.write(value, 0, value.length);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] ret = new byte[len];
		random.nextBytes(ret);
		return ret;
	}

	/**
	 * An eight byte id, the most an EBML unsigned integer such as a track UID holds.
	 */
	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}
}
