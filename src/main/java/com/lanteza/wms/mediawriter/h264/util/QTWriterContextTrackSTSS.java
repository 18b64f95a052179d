/*
 * Records sync sample numbers as 4-byte rows and flushes each full block of rows.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";

	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	/**
	 * The number takes the full 4-byte row. count keeps rising across flushes, while currRow goes
	 * back to 0.
	 */
	public void addSyncSample(long sampleNumber)
	{
		BufferUtils.longToByteArray(sampleNumber, block, currRow * bytesPerRow, bytesPerRow);
		currRow++;

		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.toString(15 * 61, ""), currRow * bytesPerRow);
			currRow = 0;
		}
	}
}
