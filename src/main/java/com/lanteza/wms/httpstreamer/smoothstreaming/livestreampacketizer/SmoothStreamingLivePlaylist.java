/*
 * Keeps two parallel lists, bitrate keys and entries, where position i of one matches position i
 * of the other; put, get and remapBitrates all rely on that pairing, and the position doubles as
 * the entry's index. The audio stream name and bitrate and the entry bitrate and type values are
 * plain fields beside them.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// a live multi-bitrate playlist: video renditions in playlist order by bitrate, and the audio stream
public class SmoothStreamingLivePlaylist
{
	private List<String> bitrates = new ArrayList<String>();
	private List<SmoothStreamingLivePlaylistEntry> entries = new ArrayList<SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public boolean contains(String bitrate)
	{
		return bitrates.contains(bitrate);
	}

	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// A bitrate already present keeps its slot and only its entry is swapped, so order follows
		// first insertion; e.g. putting 300, 600, then 300 again leaves 300 at index 0.
		int pos = bitrates.indexOf(bitrate);
		if (pos >= 0)
		{
			entries.set(pos, entry);
		}
		else
		{
			pos = bitrates.size();
			bitrates.add(bitrate);
			entries.add(entry);
		}
		// The entry learns its slot either way, so a replacing entry gets the same index as the
		// one it displaced.
		entry.setIndex(pos);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		int pos = bitrates.indexOf(bitrate);
		return pos < 0 ? null : entries.get(pos);
	}

	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		// An index at or past the size yields null instead of throwing.
		return index < entries.size() ? entries.get(index) : null;
	}

	public List<String> getBitrates()
	{
		// Returns a copy, so callers can change it without touching the playlist.
		return new ArrayList<String>(bitrates);
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries)
			streamNames.add(entry.getStreamName());
		return streamNames;
	}

	// renames the bitrates that the map names (old bitrate to new bitrate)
	public void remapBitrates(Map<String, String> bitrateMap)
	{
		for (int i = 0; i < bitrates.size(); i++)
		{
			// Bitrates missing from the map keep their name; a renamed slot also updates its
			// entry's playlist bitrate, while the entry's own bitrate stays as it was.
			String newBitrate = bitrateMap.get(bitrates.get(i));
			if (newBitrate != null)
			{
				bitrates.set(i, newBitrate);
				entries.get(i).setPlaylistBitrate(newBitrate);
			}
		}
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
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
