package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

/**
 * A DVR chunk's trun box read as the DVR player reads it (AtomBytesToTree, AtomDetailParser), and
 * written back by AtomTreeToBytes. Boxes with children are told apart by hidden ids
 * (AtomBytesToTree.containsChildren), so the test reads a single box.
 */
public class AtomDetailParserTest
{
	@Test
	public void trunFieldsFollowItsFlags()
	{
		// version 0, flags: data offset (0x1), duration (0x100), size (0x200), ctts (0x800); 2 samples
		byte[] box = new byte[8 + 8 + 4 + 2 * 12];
		BufferUtils.intToByteArray(box.length, box, 0, 4);
		System.arraycopy("trun".getBytes(), 0, box, 4, 4);
		// The flags take bytes 9 to 11, after the version byte: 0xb01 = 0x800 | 0x200 | 0x100 |
		// 0x1.
		BufferUtils.intToByteArray(0xb01, box, 9, 3);
		BufferUtils.intToByteArray(2, box, 12, 4);
		BufferUtils.intToByteArray(100, box, 16, 4);
		int[] samples = {1000, 500, 20, 1001, 600, -20};
		for (int i = 0; i < samples.length; i++)
			BufferUtils.intToByteArray(samples[i], box, 20 + i * 4, 4);

		IAtom atom = new AtomBytesToTree().bytesToAtom(box);
		TrunData trun = AtomDetailParser.parseTrunAtom(atom);
		assertEquals(100, trun.dataOffset);
		// Flag 0x4 is not set, so there is no first sample flags field and -1 is reported.
		assertEquals(-1, trun.firstSampleFlags);
		assertEquals(2, trun.records.size());
		assertEquals(1001, trun.records.get(1).duration);
		assertEquals(600, trun.records.get(1).size);
		// Flag 0x400 is not set, so the sample flags read as 0.
		assertEquals(0, trun.records.get(1).sampleFlags);
		assertEquals(-20, trun.records.get(1).ctts);
		// Writing the tree back gives the same bytes.
		assertArrayEquals(box, new AtomTreeToBytes().toBytes(atom));
	}
}
