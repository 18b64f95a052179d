/*
 * Holds what H264Utils.decodeAVCC reads from an AVC configuration record and its SPS, and serves
 * it through the ICodecConfigInfoVideo getters.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What an AVC decoder configuration record and its sequence parameter set tell of a stream.
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	/**
	 * Size in bytes of each NAL unit length prefix; it stays 4 unless decodeAVCC sets it from the
	 * record.
	 */
	public int nalUnitLen = 4;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0.0;

	public String toString()
	{
		return "{H264CodecConfigInfo: profile: " + H264Utils.profileIDCToString(profileIDC) + " level: " + H264Utils.levelIDCToString(levelIDC)
			+ " frame: " + width + "x" + height + " display: " + displayWidth + "x" + displayHeight + " frameRate: " + frameRate + "}";
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getProfile()
	{
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public int getCodec()
	{
		// 7 is the codec id that CodecConfigInfoUtils sends to decodeAVCC.
		return 7;
	}
}
