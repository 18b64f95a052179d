/*
 * Read-only video facts from a decoded codec config: sizes, frame rate, profile, level, codec.
 */
package com.lanteza.wms.media.model;

public interface ICodecConfigInfoVideo
{
	public int getFrameWidth();
	public int getFrameHeight();
	public int getDisplayWidth();
	public int getDisplayHeight();
	public double getFrameRate();
	public int getProfile();
	public int getLevel();
	public int getCodec();
}
