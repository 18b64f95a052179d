/*
 * Holds one immutable data item: its timecode, the data string, and a CDATA flag for that string.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

public class SmoothStreamingDataTrackData
{
	private long timecode = 0;
	private String dataStr = null;
	private boolean isCDATA = false;

	public SmoothStreamingDataTrackData(long timecode, String dataStr, boolean isCDATA)
	{
		this.timecode = timecode;
		this.dataStr = dataStr;
		this.isCDATA = isCDATA;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getDataStr()
	{
		return dataStr;
	}

	public boolean isCDATA()
	{
		return isCDATA;
	}
}
