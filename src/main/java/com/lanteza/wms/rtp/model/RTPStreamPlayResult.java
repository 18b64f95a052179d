/*
 * Holds the result of a play request: a range start and stop time and an RTP-Info string, with
 * rangeStop at -1 and RTPInfo at null until their setters run.
 */
package com.lanteza.wms.rtp.model;

public class RTPStreamPlayResult
{
	private double rangeStart = 0;
	private double rangeStop = -1;
	private String RTPInfo = null;

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return RTPInfo;
	}

	public void setRTPInfo(String RTPInfo)
	{
		this.RTPInfo = RTPInfo;
	}
}
