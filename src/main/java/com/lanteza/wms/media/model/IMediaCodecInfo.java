/*
 * Codec config bytes plus a serialized form sized by getSerializeSize.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();
	public int getSerializeSize();
	public int serialize(byte[] data, int offset);
}
