/*
 * Holds one edit list entry for a track: a duration, a media time and a rate, each with a plain
 * getter and setter; QTAtomtrak collects these through addEditListEntry.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry
{
	public long trackDuration=0;
	public int mediaTime=0;
	public double mediaRate=0;

	public long getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}
	
	/**
	 * Joins the three fields in the order duration, media time, rate, each after a fixed label
	 * string.
	 */
	public String toString()
	{
		String str = Base64.substring("", 38 + 19) + trackDuration + FileChunk.toString(-2 - -34, "") + mediaTime
				+ FileChunk.toString(727 / 128, "") + mediaRate + "";
		return str;
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}

}
