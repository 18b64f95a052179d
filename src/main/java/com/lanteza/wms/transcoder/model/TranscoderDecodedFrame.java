/*
 * Plain frame record: both next-frame indexes start at -1, and the timecode and frame type start
 * at 0.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderDecodedFrame
{
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
	public long timecode = 0;
	public long frameType = 0;
}
