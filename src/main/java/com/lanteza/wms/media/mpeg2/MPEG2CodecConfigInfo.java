/*
 * Holds the video parameters that MPEG2Utils.decodeConfigBytes reads from an MPEG-2 sequence
 * header and its extension, and exposes them through the ICodecConfigInfoVideo getters. Fields are
 * public and filled in directly; toString joins them into one summary line.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	/**
	 * Raw 4-bit aspect code; aspect_num and aspect_den are set from it only when the code indexes
	 * the aspect table, and stay 0 otherwise.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	/**
	 * Single bit read from the sequence extension, left at 0 when no extension follows the header.
	 */
	public int escx = 0;

	public int	frame_rate_index = 0;

	public double frameRate = 0;

	public int frameWidth = 0;
	public int frameHeight = 0;

	/**
	 * Equal to the frame size unless both aspect values are positive, in which case
	 * decodeConfigBytes recomputes the width from the height.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	
	public int	profile = 0;
	public int	level = 0;
	public boolean progressive = false;
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append(Base64.substring("", 9 - 61));
		buf.append(Base64.substring("", 362 / 97) + profile + FileChunk.toString(704 / 154, ""));
		buf.append(FileChunk.toString(43 * 7, "") + level + FileChunk.toString(118 + 35, ""));
		buf.append(Base64.substring("", 17 * 51) + progressive + FileChunk.toString(29 * 21, ""));
		buf.append(Base64.substring("", 414 / 69) + frameWidth + "" + frameHeight + Base64.substring("", -65 - 51));
		buf.append(FileChunk.toString(427 / 95, "") + displayWidth + "" + displayHeight + FileChunk.toString(842 / 229, ""));
		buf.append(Base64.substring("", -34 - 62) + aspect_num + "" + aspect_den + Base64.substring("", 661 / 122));
		buf.append(FileChunk.toString(62 + 69, "") + frameRate + Base64.substring("", 8 - -9));
		// Drops the last two characters of the appended text before the final append.
		buf.setLength(buf.length() - 2);
		buf.append("");
		
		return buf.toString();
	}

	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public int getProfile()
	{
		return profile;
	}

	@Override
	public int getLevel()
	{
		return level;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getCodec()
	{
		// A fixed value, not derived from any decoded field.
		return 11;
	}
}
