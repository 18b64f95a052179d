/*
 * Values describing a track: SDP text, payload type id, clock rate and channel count. The defaults
 * are type 96, 90000 and one channel, and SDPStr stays null until set.
 */
package com.lanteza.wms.rtp.model;

public class RTPDescribeInfo
{
	private String SDPStr = null;
	private int SDPTypeId = 96;
	private int timescale = 90000;
	private int channels = 1;

	public String getSDPStr()
	{
		return SDPStr;
	}

	public void setSDPStr(String SDPStr)
	{
		this.SDPStr = SDPStr;
	}

	public int getSDPTypeId()
	{
		return SDPTypeId;
	}

	public void setSDPTypeId(int SDPTypeId)
	{
		this.SDPTypeId = SDPTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
