/*
 * Frame contract: a map id, a size, and serialization into a byte array at an offset.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	public String getMapIdStr();
	public int getSize();
	public int serialize(byte[] buffer, int offset);
}
