/*
 * An encoded packet's bytes, with its length, timecode and frame type.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public int frameType = 0;
}
