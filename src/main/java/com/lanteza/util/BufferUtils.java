/*
 * Converts between numbers and byte ranges, between bytes and text or hex, and computes a CRC-32.
 * The int and short conversions all go through byteArrayToLong or longToByteArray, which loop over
 * len bytes in the order chosen by littleEndian, so values are truncated or zero-extended to fit
 * len.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;

// big-endian (network order) number/byte conversions unless littleEndian is asked for
public class BufferUtils
{
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static int byteArrayToInt(byte[] buf)
	{
		// Reads at most the first four bytes, so a six-byte array yields the value of bytes 0 to
		// 3.
		return byteArrayToInt(buf, 0, buf.length > 4 ? 4 : buf.length, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return byteArrayToInt(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return byteArrayToInt(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		// Keeps the low 32 bits of the long: with len 5 the first byte is shifted out.
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, buf.length > 8 ? 8 : buf.length, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Big-endian reads offset first; little-endian walks from the last byte back, so bytes
			// 01 02 give 0x0102 or 0x0201.
			int index = littleEndian ? offset + len - 1 - i : offset + i;
			// Masking with 0xff stops a negative byte from sign-extending over the bits already
			// gathered.
			value = (value << 8) | (buf[index] & 0xff);
		}
		return value;
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] buf = new byte[len];
		intToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		intToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		// Zero-extends so a negative int does not fill extra bytes with ones: -1 with len 6 gives
		// 00 00 FF FF FF FF.
		longToByteArray(value & 0xffffffffL, buf, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// The least significant byte goes first, at the end of the range for big-endian or at
			// offset for little-endian; bytes of value beyond len are dropped.
			int index = littleEndian ? offset + i : offset + len - 1 - i;
			buf[index] = (byte)(value & 0xff);
			value >>= 8;
		}
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		// ISO-8859-1 maps each byte to the char of the same value, so all 256 byte values convert
		// without loss.
		return new String(buf, offset, len, StandardCharsets.ISO_8859_1);
	}

	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			// Two lowercase digits per byte: 0xA5 gives "a5".
			sb.append(HEX[(buf[i] >> 4) & 0x0f]);
			sb.append(HEX[buf[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		// An odd-length string drops its last character, and a non-hex pair throws
		// NumberFormatException.
		byte[] buf = new byte[str.length() / 2];
		for (int i = 0; i < buf.length; i++)
			buf[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return buf;
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// False for null input and for a prefix longer than buf; an empty prefix matches.
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}

	// MPEG-2 CRC-32 (polynomial 0x04C11DB7, no reflection); returned low byte first for writing
	public static int doCRC32(int crc, byte[] buf, int offset, int len)
	{
		for (int i = offset; i < offset + len; i++)
		{
			// Each byte enters the top eight bits, then one bit shifts out per round, XORing the
			// polynomial when that bit is 1.
			crc ^= (buf[i] & 0xff) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return Integer.reverseBytes(crc);
	}
}
