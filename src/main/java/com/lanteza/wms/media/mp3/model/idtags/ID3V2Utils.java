package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 sync-safe integers: 7 bits in each byte, so that no byte of a size looks like an MPEG
 * frame sync.
 */
public class ID3V2Utils
{
	/**
	 * Big-endian, 7 bits per byte, top bit ignored. For example, bytes 00 00 02 01 give (2 << 7) |
	 * 1 = 257. Four bytes hold at most 2^28 - 1.
	 */
	public static int byteArrayToIntSafeSync(byte[] buffer, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buffer[offset + i] & 0x7f);
		return value;
	}

	/**
	 * Writes the least significant 7-bit group last. Bits above 7 * len are dropped.
	 */
	public static void intToByteArraySafeSync(int value, byte[] buffer, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
