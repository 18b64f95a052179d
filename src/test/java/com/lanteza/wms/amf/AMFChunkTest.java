/*
 * Exercises AMFObj chunk gathering and short-timecode rollover, and AMFPacket filling, header
 * bytes, truncation and cloning, with each count and timecode worked by hand.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The chunk stream state RequestProcessData keeps per chunk id, and the packets media readers fill.
 */
public class AMFChunkTest
{
	@Test
	public void chunksGatherUntilTheMessageIsFullAndStayWithTheirReader()
	{
		AMFObj obj = new AMFObj(3, 0);
		obj.setSize(200);
		byte[] raw = new byte[300];
		raw[10] = 7;
		// Adding a chunk does not raise the fill level; that is raised on its own, and 128 + 72
		// reaches the size of 200.
		obj.addChunk(raw, 10, 128);
		obj.incByteContainerLevel(128);
		assertFalse(obj.isByteContainerFull());
		// The first chunk must still read 7 at its offset later, so changing raw now must not
		// reach the stored chunk.
		raw[10] = 9;
		obj.addChunk(raw, 138, 72);
		obj.incByteContainerLevel(72);
		assertTrue(obj.isByteContainerFull());
		// The list is taken before clearing: it keeps its 2 chunks, while getChunks afterwards
		// returns an empty list.
		List<AMFObjChunk> chunks = obj.getChunks();
		obj.clearByteContainer();
		assertTrue(obj.isByteContainerEmpty());
		assertEquals(2, chunks.size());
		assertEquals(7, chunks.get(0).buffer[chunks.get(0).offset]);
		assertEquals(72, chunks.get(1).len);
		assertEquals(0, obj.getChunks().size());
	}

	@Test
	public void shortTimestampKeepsTheHighBitsAndCountsRollover()
	{
		AMFObj obj = new AMFObj(4);
		obj.setAbsTimecodeLong(0x1000010L);
		// The short timecode replaces the low 24 bits: 0x1000010 with 0x20 gives 0x1000020.
		obj.setAbsTimecodeShort(0x20);
		assertEquals(0x1000020L, obj.getAbsTimecode());
		obj.setAbsTimecodeLong(0xFFFFF0L);
		// 0x10 is below the previous low part 0xFFFFF0, so it counts as a rollover and 0x1000000
		// is added.
		obj.setAbsTimecodeShort(0x10);
		assertEquals(0x1000010L, obj.getAbsTimecode());
		obj.incAbsTimecode(5);
		assertEquals(0x1000015L, obj.getAbsTimecode());
	}

	@Test
	public void packetCountsMissingBytesAndPlacesData()
	{
		AMFPacket packet = new AMFPacket(8, 1, 9);
		packet.getData()[0] = 0x2f;
		// After 4 bytes are written at position 1 of a 9-byte packet, 9 - (1 + 4) = 4 bytes are
		// missing; the next 4 bytes at position 5 complete it.
		packet.addDataEx(new byte[] {(byte)0xff, (byte)0xfb, 1, 2}, 0, 1, 4);
		assertEquals(4, packet.getMissing());
		assertEquals(0, packet.addDataEx(new byte[] {5, 6, 7, 8}, 0, 5, 4));
		assertEquals(0x2f, packet.getFirstByte());
		assertEquals(0xff, packet.getSecondByte());
		// Type 8 marks the packet as audio.
		assertTrue(packet.isAudio());
		packet.truncatePacket(5);
		assertEquals(5, packet.getDataBuffer().remaining());
		// The clone has its own data: zeroing its first byte leaves the original at 0x2f.
		AMFPacket copy = packet.clone();
		copy.getData()[0] = 0;
		assertEquals(0x2f, packet.getFirstByte());
	}
}
