/*
 * Collects chunk-run rows of three 4-byte fields for a track. The append fields are only stored
 * and exposed here.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;
	public static final String TYPESTR = "";

	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;
	
	public QTWriterContextTrackSTSC(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	/**
	 * Row layout is firstChunk at byte 0, samplesPerChunk at 4 and sampleDescriptionIndex at 8. A
	 * full block is 4096 rows of 12 bytes, 49152 bytes, before it is flushed.
	 */
	public void addChunk(long firstChunk, long samplesPerChunk, long sampleDescriptionIndex)
	{
		BufferUtils.longToByteArray(firstChunk, block, currRow * bytesPerRow + 0, 4);
		BufferUtils.longToByteArray(samplesPerChunk, block, currRow * bytesPerRow + 4, 4);
		BufferUtils.longToByteArray(sampleDescriptionIndex, block, currRow * bytesPerRow + 8, 4);

		currRow++;
		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.substring("", 25 - -4), currRow * bytesPerRow);
			currRow = 0;
		}
	}
	
	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}
}
