/*
 * Settings for fast play: a speed multiplier (default 1.0), a direction (default 1), a frame rate
 * (default 0.0), and a start timecode with an offset. Only the two timecode fields have setters,
 * so the other three keep their defaults.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	private double fps = 0.0;
	private long startTC = 0;
	private long startTCOffset = 0;

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public double getFps()
	{
		return fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
