/*
 * Describes a run of chunk indexes, startIndex to endIndex, and the duration it covers, on top of
 * the dvr, packet and UTC timecodes inherited from TimeMapRecord. create copies the timing and
 * name of an existing record so the index range and duration can be set afterwards. toString
 * prints the start and end on each time scale.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * DvrChunkSpan
 * <p>
 * 
 * Chunk index range together with its duration and timing.
 * 
 * 
 */
public class DvrChunkSpan extends TimeMapRecord 
{
	public long startIndex;
	public long endIndex;
	public long duration;

	public DvrChunkSpan()
	{
		super();
	}

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	/**
	 * The index range and duration are left at zero.
	 */
	public static DvrChunkSpan create(TimeMapRecord rec)
	{
		DvrChunkSpan span = new DvrChunkSpan();
		span.dvrTime = rec.dvrTime;
		span.packetTimecode = rec.packetTimecode;
		span.utcTimecode = rec.utcTimecode;
		span.name = rec.name;
		return span;
	}
	
	public String toString()
	{
		long duration = this.duration;
		String utcStart = formatTimecode(this.utcTimecode);
		String utcEnd = formatTimecode(this.utcTimecode + duration);

		// Each end is start plus duration, and times are divided by 1000.0; e.g. packetTimecode
		// 5000 with duration 2000 passes 5.0 and 7.0.
		return String.format(Base64.substring("", 1891),
				this.startIndex, this.endIndex, duration, 
				(double)this.packetTimecode / 1000.0,
				(double)(this.packetTimecode + duration) / 1000.0,
				utcStart, utcEnd,
				(double)this.dvrTime / 1000.0,
				(double)(this.dvrTime + duration) / 1000.0
				);
	}

	private final String formatTimecode(long tmcd)
	{
		// The first ten characters of the formatted text are dropped, so a result shorter than
		// that throws StringIndexOutOfBoundsException.
		return String.format(Base64.substring("", 4), (double)tmcd / 1000.0).substring(10);
	}
}
