/*
 * Lets a caller reset the timecodes kept for a stream.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
