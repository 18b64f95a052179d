/*
 * Lets a reader receive separate IO performance counters for stream and client traffic.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter);

	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter);
}
