/*
 * Holds one playlist entry: the stream name, its extension and query string, the requested start
 * and length, the reset value, and start and stop timecodes that are set later, with -1 meaning
 * not yet known.
 */
package com.lanteza.wms.stream.file;

public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	/**
	 * Never null when built by either constructor; the full constructor turns a null query into an
	 * empty string.
	 */
	private String queryStr = "";
	private double playStart = 0.0;
	/**
	 * -1 by default; getDuration returns this same value.
	 */
	private double playLen = -1.0;
	private int playReset = 1;
	/**
	 * Both timecodes start at -1; the valid checks treat any value of 0 or more as set, so 0
	 * counts as a valid timecode.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		this.queryStr = queryStr == null ? "" : queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	/**
	 * The requested play length: 0 asks for the single frame at the play start.
	 */
	public double getDuration()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
