/*
 * Each add call appends big-endian 32-bit words to an in-memory stream, one stream per sample
 * table. flush wraps each stream as a fast buffer and installs it in the given stbl, so all add
 * calls must come before flush. Samples are numbered by currentSample, which incCurrentSample
 * advances by a count.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.io.ByteArrayOutputStream;

/**
 * The samples of one track gathered from all movie fragments, turned into sample tables by flush.
 */
public class QTFragmentTrakData
{
	private long currentSample = 0;
	private long chunkCount = 0;
	private ByteArrayOutputStream timeToSample = new ByteArrayOutputStream();
	private ByteArrayOutputStream sampleSizes = new ByteArrayOutputStream();
	private ByteArrayOutputStream ctts = new ByteArrayOutputStream();
	private ByteArrayOutputStream syncSamples = new ByteArrayOutputStream();
	private ByteArrayOutputStream sampleToChunk = new ByteArrayOutputStream();
	private ByteArrayOutputStream chunkOffsets = new ByteArrayOutputStream();

	/**
	 * Writes the low 32 bits big-endian and drops any higher bits; 0x12345678 becomes 12 34 56 78.
	 */
	private static void writeInt(ByteArrayOutputStream out, long value)
	{
		out.write((int)(value >> 24) & 0xff);
		out.write((int)(value >> 16) & 0xff);
		out.write((int)(value >> 8) & 0xff);
		out.write((int)value & 0xff);
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	/**
	 * Each duration is its own run of count 1; equal durations are not merged, so three 1000-tick
	 * samples make three entries.
	 */
	public void addTimeToSample(int duration)
	{
		writeInt(timeToSample, 1);
		writeInt(timeToSample, duration);
	}

	public void addSampleSize(int size)
	{
		writeInt(sampleSizes, size);
	}

	/**
	 * Composition offsets are likewise stored one entry per sample with a count of 1.
	 */
	public void addCTTS(int offset)
	{
		writeInt(ctts, 1);
		writeInt(ctts, offset);
	}

	/**
	 * @param sample 0-based sample index
	 */
	public void addSyncSample(long sample)
	{
		// Sync sample numbers are stored 1-based, so sample 0 is written as 1.
		writeInt(syncSamples, sample + 1);
	}

	/**
	 * Chunk numbers count from 1 in call order. A sample description index of 0 or below is stored
	 * as 1.
	 */
	public void addChunk(int sampleCount, int sampleDescIndex)
	{
		chunkCount++;
		writeInt(sampleToChunk, chunkCount);
		writeInt(sampleToChunk, sampleCount);
		writeInt(sampleToChunk, sampleDescIndex <= 0 ? 1 : sampleDescIndex);
	}

	public void addChunkFileOffset(long offset)
	{
		// Stores the high word, then the low word, giving the 8-byte entries that longTable reads;
		// 0x100000010 is written as 00000001 00000010.
		writeInt(chunkOffsets, offset >> 32);
		writeInt(chunkOffsets, offset);
	}

	/**
	 * Each entry holds the given number of 4-byte fields, for example 2 fields make an 8-byte
	 * entry.
	 */
	private static IFastIntBuffer intTable(ByteArrayOutputStream out, int fields)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(fields * 4);
		table.setDataSize(4);
		table.setData(out.toByteArray());
		return table;
	}

	private static IFastLongBuffer longTable(ByteArrayOutputStream out, int size)
	{
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(size);
		table.setDataSize(size);
		table.setData(out.toByteArray());
		return table;
	}

	public void flush(QTAtomstbl stbl)
	{
		stbl.setTimeToSample(intTable(timeToSample, 2));
		// A sample size of 0 makes the per-sample size table the source of sizes.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(intTable(sampleSizes, 1));
		stbl.setCttsValues(intTable(ctts, 2));
		stbl.setSampleToChunk(intTable(sampleToChunk, 3));
		stbl.setChunkOffsets(longTable(chunkOffsets, 8));
		// The sync table is set only when some sync sample was recorded; otherwise setSyncSamples
		// is not called.
		if (syncSamples.size() > 0)
			stbl.setSyncSamples(longTable(syncSamples, 4));
	}
}
