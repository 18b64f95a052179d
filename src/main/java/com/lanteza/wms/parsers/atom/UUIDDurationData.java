/*
 * Holds a duration and a start time as longs for debug output.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class UUIDDurationData
{
	public long duration;
	public long startTime;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}


	public String toString()
	{
		// Prints startTime before duration, the reverse of the constructor's order.
		return String.format(FileChunk.toString(127+64, ""), new Object[] {startTime, duration});
	}
}
