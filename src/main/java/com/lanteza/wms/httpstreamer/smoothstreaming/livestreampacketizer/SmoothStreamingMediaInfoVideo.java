/*
 * Holds video track details and rebuilds them from a binary record with deserialize. Fields
 * default to -1 for sizes and bitrate, 0 for duration, an empty FourCC and no private data, and a
 * failed read leaves the remaining fields at those defaults rather than throwing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

// what the manifest tells of a video track: bitrate, size, FourCC and codec private data
public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = -1;
	private long videoTrackDuration = 0;
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private String videoFourCC = "";
	private byte[] videoCodecPrivateData = null;

	/**
	 * Record layout, big-endian as DataInputStream reads: one leading byte skipped, bitrate(4),
	 * track duration(8), width(4), height(4), display width(4), display height(4), FourCC as
	 * modified UTF-8 with a 2-byte length, then private data length(2) and that many bytes.
	 */
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] buffer, int offset, int length)
	{
		SmoothStreamingMediaInfoVideo mediaInfo = new SmoothStreamingMediaInfoVideo();
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
			in.readByte();
			mediaInfo.videoBitrate = in.readInt();
			mediaInfo.videoTrackDuration = in.readLong();
			mediaInfo.videoWidth = in.readInt();
			mediaInfo.videoHeight = in.readInt();
			mediaInfo.displayWidth = in.readInt();
			mediaInfo.displayHeight = in.readInt();
			mediaInfo.videoFourCC = in.readUTF();
			// readShort is signed, so a length field of 0x8000 or more reads negative and, like 0,
			// leaves the private data null.
			int len = in.readShort();
			if (len > 0)
			{
				mediaInfo.videoCodecPrivateData = new byte[len];
				in.readFully(mediaInfo.videoCodecPrivateData);
			}
		}
		catch (Exception e)
		{
			// Errors, including a record that ends early, are logged and the partly filled object
			// is still returned, so callers never get null here.
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error("SmoothStreamingMediaInfoVideo.deserialize: " + e.toString());
		}
		return mediaInfo;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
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

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
}
