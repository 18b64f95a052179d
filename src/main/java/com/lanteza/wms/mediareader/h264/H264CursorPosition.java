package com.lanteza.wms.mediareader.h264;

/**
 * Saved state of an H264Cursor: the sample each track stands at.
 */
public class H264CursorPosition
{
	/**
	 * -1 is what the cursor reports for an absent track.
	 */
	long audioSample = -1;
	long videoSample = -1;
	long dataSample = -1;
}
