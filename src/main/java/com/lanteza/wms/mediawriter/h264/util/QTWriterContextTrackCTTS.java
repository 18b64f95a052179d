/*
 * Run-length encodes per-sample composition offsets into 8-byte rows, each a 4-byte run length and
 * a 4-byte offset, and hands each full 4096-row block to the base class. Equal consecutive offsets
 * extend the open run, and a different one closes it into a row.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

//
// This atom is optional. The composition time to decode time table, 'ctts', provides the offset between CompositionTime and DecodeTime for each sample.
//
public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase {
	public static final int ROWSPERBLOCK = 4096;	
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";
	
	private boolean startNewRun = true;
	private long currentOffset = 0;
	private long currentRunCount = 0;
	
	public QTWriterContextTrackCTTS(QTWriterContextTrack track) {
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	@Override
	public void flush()
	{
		// The open run is written unless no row exists yet and the offset is zero, so all-zero
		// samples produce no rows. Example: offsets 0, 0, 3000, 3000, 3000 give row (2,0) in
		// addOffset and row (3,3000) here.
		if (count > 0 || currentOffset != 0)
		{
			BufferUtils.longToByteArray(currentRunCount, block, currRow*bytesPerRow + 0, 4);
			BufferUtils.longToByteArray(currentOffset, block, currRow*bytesPerRow + 4, 4);
			currRow++;
			count++;
		
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, FileChunk.toString(-51 - 4, "*>??"),  currRow*bytesPerRow);
				currRow = 0;
			}
			// Resetting makes the next addOffset start a new run instead of extending the one just
			// written.
			startNewRun = true;
		}
	}

	public boolean isAllZero() {
		// count holds rows, not samples, so a single row with a zero offset also counts as all
		// zero.
		return (count <= 0 || (count == 1 && currentOffset == 0));
	}
	
	public void addOffset(long offset)
	{
		if (startNewRun)
		{
			currentOffset = offset;
			currentRunCount = 1;
			startNewRun = false;
		}
		else if (offset != currentOffset)
		{
			BufferUtils.longToByteArray(currentRunCount, block, currRow*bytesPerRow + 0, 4);
			BufferUtils.longToByteArray(currentOffset, block, currRow*bytesPerRow + 4, 4);
			currRow++;
			count++;
			
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, FileChunk.toString(90 + 54, ""), currRow*bytesPerRow);
				currRow = 0;
			}
			currentOffset = offset;
			currentRunCount = 1;
		}
		else
		{
			currentRunCount++;
		}
	}
}
