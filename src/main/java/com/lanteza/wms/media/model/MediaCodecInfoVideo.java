/*
 * Describes a video codec by adding frame and display size, profile, level and frame rate to the
 * base record. These fields are written after the base fields as a fixed 32-byte tail. serialize
 * and deserialize must keep the same order: six 4-byte ints, then the frame rate as its 8-byte
 * IEEE bits.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;

	public MediaCodecInfoVideo()
	{
		super();
		type = 9;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public int getSerializeSize()
	{
		// Six 4-byte ints plus one 8-byte double: 24 + 8 = 32 bytes after the base fields.
		return super.getSerializeSize() + 32;
	}

	public int serialize(byte[] data, int offset)
	{
		// The base fields go first; the returned offset is where the video tail starts.
		offset = super.serialize(data, offset);
		int[] values = {videoWidth, videoHeight, displayWidth, displayHeight, videoProfile, videoLevel};
		for (int value : values)
		{
			BufferUtils.intToByteArray(value, data, offset, 4);
			offset += 4;
		}
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), data, offset, 8);
		// Returns the offset just past the tail, so callers can write more after it.
		return offset + 8;
	}

	public byte[] serialize()
	{
		byte buf[] = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	public int deserialize(byte[] data, int offset, int limit)
	{
		offset = super.deserialize(data, offset, limit);
		// The tail is read at fixed offsets 0 to 31 past the base fields, in the order serialize
		// writes them.
		videoWidth = BufferUtils.byteArrayToInt(data, offset, 4);
		videoHeight = BufferUtils.byteArrayToInt(data, offset + 4, 4);
		displayWidth = BufferUtils.byteArrayToInt(data, offset + 8, 4);
		displayHeight = BufferUtils.byteArrayToInt(data, offset + 12, 4);
		videoProfile = BufferUtils.byteArrayToInt(data, offset + 16, 4);
		videoLevel = BufferUtils.byteArrayToInt(data, offset + 20, 4);
		frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(data, offset + 24, 8));
		return offset + 32;
	}

	/**
	 * Codecs string of RFC 6381 for H.264 (avc1.PPCCLL, constraint flags not kept: 00).
	 */
	public String toCodecsStr()
	{
		// Profile and level are two hex digits each around a constraint byte of 00, so profile 100
		// and level 31 give avc1.64001F.
		if (codecId == 7)
			return String.format("avc1.%02X00%02X", videoProfile, videoLevel);
		return super.toCodecsStr();
	}
}
