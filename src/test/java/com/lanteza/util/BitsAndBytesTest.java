/*
 * Checks the bit reader and writer, Base64 output length and line breaking, BufferUtils byte
 * order, hex and CRC, and RolloverLong's unwrapping of a 32-bit counter, each against values
 * worked by hand.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitsAndBytesTest
{
	@Test
	public void bitReaderReadsKnownBits()
	{
		// 1011 0010 | 0100 1100 | 1111 1111
		BitReader br = new BitReader(new byte[] {(byte)0xb2, 0x4c, (byte)0xff}, 0, 2);
		assertEquals(1, br.getBit());
		assertEquals(3, br.getInt(3));		// 011
		// 0010 has a clear top bit, so the signed read is plain 2.
		assertEquals(2, br.getIntSigned(4));		// 0010
		// 0100 1100: Exp-Golomb 010 -> 1, 011 -> 2, then 00
		assertEquals(1, br.readExpGolomb());
		assertEquals(2, br.readExpGolomb());
		// 1 + 3 + 4 + 3 + 3 = 14 bits read; remaining 2 means the reader spans 16 bits, the first
		// two bytes.
		assertEquals(14, br.count());
		assertEquals(2, br.remaining());
		BitReader signed = new BitReader(new byte[] {(byte)0xc0});
		// 0xc0 starts 110, which as a 3-bit two's complement value is 6 - 8 = -2.
		assertEquals(-2, signed.getIntSigned(3));		// 110
	}

	@Test
	public void bitWriterWritesWhatTheReaderReads()
	{
		byte[] buf = new byte[3];
		BitWriter bw = new BitWriter(buf);
		bw.putInt(17, 1);
		bw.putInt(5, 0x15);
		// 17 + 5 = 22 bits written.
		assertEquals(22, bw.count());
		BitReader br = new BitReader(buf);
		// The value 1 sits in the lowest of the 17 bits, so reading 17 bits back yields 1.
		assertEquals(1, br.getInt(17));
		assertEquals(0x15, br.getInt(5));
	}

	@Test
	public void base64EncodesAndBreaksLinesUnlessTold()
	{
		assertEquals("TWFu", Base64.encodeBytes("Man".getBytes()));
		// Offset 1 and length 3 select "any" from "xanyx".
		assertEquals("YW55", Base64.encodeBytes("xanyx".getBytes(), 1, 3, Base64.DONT_BREAK_LINES));
		byte[] long60 = new byte[60];
		// 60 bytes encode to 80 characters; the default adds one line break, which the options
		// value 8 leaves out.
		assertEquals(80 + 1, Base64.encodeBytes(long60).length());
		assertEquals(80, Base64.encodeBytes(long60, 8).length());
		assertArrayEquals(long60, Base64.decode(Base64.encodeBytes(long60)));
		// hidden strings stay as given
		assertEquals("", Base64.substring("", 42));
	}

	@Test
	public void bufferUtilsByteOrderAndCrc()
	{
		byte[] b = {1, 2, 3, 4};
		// The default order is high byte first (01 02 03 gives 0x010203); passing true reads low
		// byte first (01 02 gives 0x0201).
		assertEquals(0x010203, BufferUtils.byteArrayToInt(b, 0, 3));
		assertEquals(0x0201, BufferUtils.byteArrayToInt(b, 0, 2, true));
		byte[] out = new byte[4];
		BufferUtils.intToByteArray(0x0a0b0c, out, 1, 3);
		assertArrayEquals(new byte[] {0, 0x0a, 0x0b, 0x0c}, out);
		assertEquals("0a0b", BufferUtils.encodeHexString(out, 1, 2));
		// CRC-32/MPEG-2 of "123456789" is 0x0376E6E7, returned low byte first for writing
		int crc = BufferUtils.doCRC32(-1, "123456789".getBytes(), 0, 9);
		assertEquals(0x0376E6E7, Integer.reverseBytes(crc));
	}

	@Test
	public void rolloverLongUnwrapsAcrossTheWrap()
	{
		RolloverLong ts = new RolloverLong(32);
		// Going from near the top of 32 bits to a small value counts as a forward wrap, adding
		// 2^32: 0x100 becomes 0x100000100.
		ts.set(0xFFFFFF00L);
		ts.set(0x100L);
		assertEquals(0x100000100L, ts.get());
		ts.set(0xFFFFFFF0L);
		// Stepping back from 0x100 to 0xFFFFFFF0 counts as a backward wrap, so the high part
		// returns to 0.
		assertEquals(0xFFFFFFF0L, ts.get());
	}
}
