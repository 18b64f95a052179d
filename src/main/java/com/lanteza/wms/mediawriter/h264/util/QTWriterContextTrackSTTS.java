/*
 * Run-length encodes sample durations into 8-byte rows holding a sample count and a duration.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";

	private boolean firstDuration = true;
	private long lastDuration = 0;
	private long sampleCount = 0;

	public QTWriterContextTrackSTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	/**
	 * Writes the run still pending as a row and starts a fresh run. Without it the last run is
	 * never written, so call it after the final addDuration.
	 */
	@Override
	public void flush()
	{
		BufferUtils.longToByteArray(sampleCount, block, currRow * bytesPerRow + 0, 4);
		BufferUtils.longToByteArray(lastDuration, block, currRow * bytesPerRow + 4, 4);

		currRow++;

		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.toString(21 * 3, ""), currRow * bytesPerRow);
			currRow = 0;
		}

		firstDuration = true;
	}

	/**
	 * Equal consecutive durations only raise sampleCount. A new duration first writes the finished
	 * run. For example, durations 10, 10, 20 write (2, 10) when 20 arrives, and flush later writes
	 * (1, 20).
	 */
	public void addDuration(long duration)
	{
		if (firstDuration)
		{
			lastDuration = duration;
			sampleCount = 1;
			firstDuration = false;
		}
		else
		{
			if (duration != lastDuration)
			{
				BufferUtils.longToByteArray(sampleCount, block, currRow * bytesPerRow + 0, 4);
				BufferUtils.longToByteArray(lastDuration, block, currRow * bytesPerRow + 4, 4);

				currRow++;

				count++;

				if (currRow >= rowsPerBlock)
				{
					flushBlock(block, FileChunk.toString(17 * 43, "(()-"), currRow * bytesPerRow);
					currRow = 0;
				}

				lastDuration = duration;
				sampleCount = 1;
			}
			else
				sampleCount++;
		}
	}
}
