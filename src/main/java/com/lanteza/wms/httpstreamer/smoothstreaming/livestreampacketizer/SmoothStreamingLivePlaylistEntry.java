/*
 * Stores one rendition's position, stream name and extension, two bitrate strings and numeric
 * bitrate figures. The playlist sets the index through put and rewrites playlistBitrate when it
 * remaps bitrates, so bitrate keeps the value first given while playlistBitrate may differ from
 * it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// one video rendition of a live multi-bitrate playlist
public class SmoothStreamingLivePlaylistEntry
{
	private int index = 0;
	private String streamName = null;
	private String streamExt = null;
	private String bitrate = null;
	/**
	 * Set by the playlist's remapBitrates; null until something sets it.
	 */
	private String playlistBitrate = null;
	private int bitrateNum = 0;
	/**
	 * These entry totals and type mirror same-named fields on the playlist; the two are separate
	 * stores and nothing in either class copies between them.
	 */
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
