/*
 * Holds the current DVR time, which callers set, and the time of the last purge.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public long getCurrentTime();
	public long getLastPurgeTime();
	public void setCurrentDvrTime(long currentTime);
}
