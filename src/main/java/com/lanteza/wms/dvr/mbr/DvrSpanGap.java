/*
 * Holds a start and end time together with the time scale they are measured in. Ordering uses the
 * start time only, so two gaps with equal starts compare as equal whatever their ends, and a
 * sorted set keeps only one of them.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;

	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public int compareTo(DvrSpanGap that)
	{
		return Long.compare(this.startTime, that.startTime);
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(3*31, ""), startTime, endTime, timeScale);
	}

}
