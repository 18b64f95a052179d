/*
 * Groups a type code, a codec code and the matching IMediaCodecInfo, and formats them together for
 * debugging.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type;
	public int codec;
	public IMediaCodecInfo codecInfo;

	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}

	public String toString()
	{
		// codecInfo is formatted through its own toString, or as "null".
		return String.format(FileChunk.toString(33*51, ""), new Object[] {type, codec, codecInfo});
	}
}
