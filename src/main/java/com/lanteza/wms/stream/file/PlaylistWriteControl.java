/*
 * Holds the settings for one output: a maximum timecode, a video frame-type filter bitmask, audio
 * flags, a chunk size and a running sequence counter. A video frame passes when the mask bit for
 * its type is set, and FILTER_OUTPUTALL passes every frame.
 */
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	public static final int FILTER_NOKFRAMES = 0;
	public static final int FILTER_NOPFRAMES = 1;
	public static final int FILTER_NODFRAMES = 3;
	public static final int FILTER_OUTPUTALL = 7;


	private long maxTC = 0;
	private int videoFilter = FILTER_OUTPUTALL;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private int chunkSize = 0;
	private long sequence = 0;
	
	public PlaylistWriteControl()
	{
	}
	
	/**
	 * Resets only maxTC, the video filter and skipAudio, while audioFilter, chunkSize and sequence
	 * keep their values.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = FILTER_OUTPUTALL;
		skipAudio = false;
	}
	
	public long getMaxTC()
	{
		return maxTC;
	}
	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}
	public int getVideoFilter()
	{
		return videoFilter;
	}
	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}
	public boolean isAudioFilter()
	{
		return audioFilter;
	}
	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}
	
	public boolean testVideoFrame(int frameHeader)
	{
		if (videoFilter == FILTER_OUTPUTALL)
			return true;
		// Bits 4-5 of the header give the frame type, and mask bit (type-1) decides. For example,
		// header 0x20 gives type 2, which is tested against bit value 2, so FILTER_NOPFRAMES (1)
		// rejects it and FILTER_NODFRAMES (3) keeps it.
		int frameType = (frameHeader & 0x30)>>4;
		if ((videoFilter & (1 << (frameType-1))) != 0)
			return true;
		return false;
	}

	public boolean testVideoFrameByType(int frameType)
	{
		if (videoFilter == FILTER_OUTPUTALL)
			return true;
		// Frame types are numbered from 1, so type 1 maps to mask bit value 1, type 2 to 2 and
		// type 3 to 4.
		if ((videoFilter & (1 << (frameType-1))) != 0)
			return true;
		return false;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}
	
	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}
	
	/**
	 * Returns the value before incrementing, so the first call after setSequence(5) returns 5 and
	 * leaves 6.
	 */
	public long incSequence()
	{
		return sequence++;
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
}
