/*
 * Base for the sample-table builders. Subclasses write fixed-width rows into an in-memory block,
 * and when it fills they move it to the end of the shared temporary file through flushBlock, which
 * records where the bytes landed. getBlock then serves saved blocks from that file by index, and
 * the partly filled current block from memory as the last block. Access to the temporary file is
 * synchronized on the file object because every track's builders share it.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase {
	/**
	 * Descriptors of blocks already in the temporary file, in block order; insertBlock can place a
	 * descriptor for existing data at any index.
	 */
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;
	protected int appendCount = 0;
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock*bytesPerRow];
	}

	public void insertBlock(int index, String atomType, long position, int blockSize)
	{
		QTWriterTmpItem tmpItem = new QTWriterTmpItem(atomType, position, blockSize);
		savedBlocks.add(index, tmpItem);
	}
	
	protected void flushBlock(byte[] buf, String typeStr, int actualBytes)
	{
		try
		{
			byte[] atomHdr = new byte[8];
			// The first four bytes of the type string become the header type, followed by
			// actualBytes as a 4-byte length. A type string shorter than four bytes makes
			// arraycopy throw; the catch logs it and no block is recorded.
			System.arraycopy(typeStr.getBytes(), 0, atomHdr, 0, 4);
			BufferUtils.intToByteArray(actualBytes, atomHdr, 4, 4);
			long tmpOffset = 0;
			
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			synchronized(tmpOut)
			{
				// Always appends at the end of the file, then records the offset just past the
				// 8-byte header, so a saved descriptor points at the row data only.
				tmpOut.seek(tmpOut.length());
				tmpOut.write(atomHdr);
				tmpOffset = tmpOut.getFilePointer();
				tmpOut.write(buf, 0, actualBytes);
				// The data is synced to disk before its descriptor is saved.
				tmpOut.getFD().sync();
			}

			QTWriterTmpItem tmpItem = new QTWriterTmpItem(typeStr, tmpOffset, actualBytes);
			savedBlocks.add(tmpItem);
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.substring("", 701 / 202) + e.toString()); }
	}
	
	protected byte[] getSavedBlock(int blockIndex)
	{
		byte[] buf = null;
		
		if (blockIndex < savedBlocks.size())
		{
			
			QTWriterTmpItem tmpItem = savedBlocks.get(blockIndex);
			try
			{
				buf = new byte[tmpItem.getSize()];
				
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				synchronized(tmpOut)
				{
					tmpOut.seek(tmpItem.getOffset());
					tmpOut.readFully(buf);
				}
			}
			catch(Exception e) { WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.substring("",35*43) + e.toString()); }
		}

		return buf;
	}
	
	public byte[] getBlock(int blockIndex)
	{
		byte[] ret = null;
		
		// Indexes below the saved count are read from the file. The next index returns a copy of
		// the current rows, and any later index, or an empty current block, returns null.
		if (blockIndex < savedBlocks.size())
			return getSavedBlock(blockIndex);
		
		if (currRow > 0)
		{
			ret = new byte[currRow*bytesPerRow];
			System.arraycopy(block, 0, ret, 0, currRow*bytesPerRow);
		}
		
		return ret;		
	}
	
	public int getBlockCount()
	{
		// The partial block counts only when it holds rows; e.g. two saved blocks and 10 current
		// rows give 3.
		return savedBlocks.size()+(currRow > 0 ? 1 : 0);
	}
	
	public int getItemCount()
	{
		return count;
	}
	
	/**
	 * The base does nothing; subclasses override it to write their pending rows.
	 */
	public void flush()
	{
		
	}
	
	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
	
}
