/*
 * Keeps one channel manifest per entry type in a map sorted by type, sends adds, purges, lookups
 * and serialization to the matching channel, and tracks the next free index for each kind of
 * entry. initialize builds the six channels, with a DvrTimeMap for type 998, and zeros the
 * counters; the constructor, importManifest without append, and deserialize all call it first.
 * Every entry added, imported or deserialized passes through updateNextIndex, so each counter
 * stays one past the highest index seen. The state-changing methods, serialize, getEntriesToPurge
 * and the counter getters synchronize on the manifest; the delegating lookups don't lock.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRange;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrTimeMap;
import com.lanteza.wms.dvr.IDvrManifest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Manifest of a DVR stream store: one DvrChannelManifest per entry type (0 onMetadata, 8 audio, 9 video,
 * 18 data, 998 time map, 999 codec), with the next index of each kind of entry.
 */
public class DvrInternalManifest implements IDvrManifest
{
	/**
	 * The six types every fresh manifest holds; initialize and importManifest walk them in this
	 * order.
	 */
	private static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};

	/**
	 * A TreeMap keeps the channels sorted by type, so serialize always writes them in ascending
	 * type order. Lookups for a type with no channel get null, and most delegating methods below
	 * then throw NullPointerException; getDvrTime returns -1 instead.
	 */
	protected Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * Shared by every type other than 0, 998 and 999, so audio, video and data entries draw from
	 * one sequence.
	 */
	protected int nextChunkIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextMetadataIndex = 0;
	protected int nextTimeMapIndex = 0;

	public DvrInternalManifest()
	{
		initialize();
	}

	public synchronized void initialize()
	{
		channels.clear();
		for (int type : CHANNEL_TYPES)
			channels.put(type, type == 998 ? new DvrTimeMap() : new DvrChannelManifest(type, false, 10, 0));
		nextChunkIndex = nextCodecIndex = nextMetadataIndex = nextTimeMapIndex = 0;
	}

	public void refreshManifest()
	{
	}

	/**
	 * A null list is ignored. An entry whose type has no channel is skipped and moves no counter.
	 */
	public synchronized void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			DvrChannelManifest channel = channels.get(entry.getType());
			if (channel == null)
				continue;
			channel.addToManifest(entry);
			// Runs after the channel accepts the entry, so the counters only reflect entries that
			// were added.
			updateNextIndex(entry);
		}
	}

	/**
	 * Raises the counter for the entry's kind to index + 1 but never lowers it, so entries
	 * arriving out of order keep the maximum: chunk indexes 4 then 2 leave nextChunkIndex at 5.
	 */
	private final void updateNextIndex(DvrManifestEntry entry)
	{
		int next = entry.getIndex() + 1;
		switch (entry.getType())
		{
			case 0: nextMetadataIndex = Math.max(nextMetadataIndex, next); break;
			case 998: nextTimeMapIndex = Math.max(nextTimeMapIndex, next); break;
			case 999: nextCodecIndex = Math.max(nextCodecIndex, next); break;
			default: nextChunkIndex = Math.max(nextChunkIndex, next); break;
		}
	}

	// takes the entries of source, in place of this manifest's own unless append
	public synchronized void importManifest(IDvrManifest source, boolean append)
	{
		// Without append the manifest is emptied and the counters zeroed first; with append the
		// source's entries go on top of the current ones and the counters can only rise.
		if (!append)
			initialize();
		// Each type is read from the source and added through addToManifest, so the counters
		// follow the imported indexes and a null list for a type is ignored.
		for (int type : CHANNEL_TYPES)
			addToManifest(source.getRecordedEntries(type));
	}

	/**
	 * A null group gives an empty list; a range whose type has no channel is skipped. The result
	 * holds every removed entry, in the order of the group's ranges.
	 */
	public synchronized List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		if (rangeGroup == null)
			return purged;
		for (DvrManifestEntryRange range : rangeGroup.ranges)
		{
			DvrChannelManifest channel = channels.get(range.getType());
			if (channel != null)
				purged.addAll(channel.remove(range));
		}
		return purged;
	}

	public synchronized DvrManifestEntryRangeGroup getEntriesToPurge(long purgeStart)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		// Only the onMetadata, audio, video and data channels are checked; time-map and codec
		// entries are never offered for purging here.
		for (int type : new int[]{0, 8, 9, 18})
		{
			DvrManifestEntryRange range = channels.get(type).getLiveRangeEndingBeforeTime(purgeStart);
			// Empty ranges are left out, so a group with no ranges means nothing ends before
			// purgeStart.
			if (!range.isEmpty())
				group.addRange(range);
		}
		return group;
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	public DvrTimeMap getTimeMap()
	{
		return (DvrTimeMap)channels.get(998);
	}

	public boolean hasAudio()
	{
		return !channels.get(8).isEmpty();
	}

	public boolean hasVideo()
	{
		return !channels.get(9).isEmpty();
	}

	public boolean hasData()
	{
		return !channels.get(18).isEmpty();
	}

	public boolean hasOnMetadata()
	{
		return !channels.get(0).isEmpty();
	}

	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? -1 : channel.getDvrTime();
	}

	public long getClosestStartTime(int type, long dvrTime)
	{
		return channels.get(type).getClosestStartTime(dvrTime);
	}

	public long expandStartTime(int type, long timecode)
	{
		return channels.get(type).expandStartTime(timecode);
	}

	public long expandEndTime(int type, long timecode)
	{
		return channels.get(type).expandEndTime(timecode);
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		// Takes the codec channel's entry that getRecordedEntryStartingBeforeTime returns for the
		// time and casts it to a codec entry.
		return (DvrManifestCodecEntry)channels.get(999).getRecordedEntryStartingBeforeTime(dvrTime, true);
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		return (DvrManifestOnMetadataEntry)channels.get(0).getRecordedEntryStartingBeforeTime(dvrTime, true);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		return channels.get(type).getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		return channels.get(type).getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		return channels.get(type).getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		return channels.get(type).getRecordedEntryByTimeKey(timeKey);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		return channels.get(type).getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		return channels.get(type).getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		return channels.get(type).getRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		return channels.get(type).getRecordedEntriesWithLimit(startTime, limit);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		// The range supplies both the channel, through its type, and the start and end index
		// bounds.
		return channels.get(range.getType()).getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		return channels.get(type).getLiveEntries(startTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
	{
		return channels.get(type).getLiveEntriesWithLimit(startTime, limit);
	}

	public int getNumberLiveEntries(int type, long startTime)
	{
		return channels.get(type).getNumberLiveEntries(startTime);
	}

	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		return channels.get(type).getNumberRecordedEntries(startTime, endTime);
	}

	/**
	 * Layout: channel count (4 bytes), then for each channel its type (4), its byte length (4) and
	 * its bytes, all big-endian as DataOutputStream writes them.
	 */
	public synchronized byte[] serialize(boolean skipEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			dos.writeInt(channels.size());
			for (DvrChannelManifest channel : channels.values())
			{
				// The channel is serialized before anything is written, because its length must
				// come ahead of its bytes.
				byte[] bytes = channel.serialize(skipEntries);
				dos.writeInt(channel.getType());
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
		}
		catch (IOException e)
		{
		}
		return baos.toByteArray();
	}

	/**
	 * Reads the layout written by serialize. Types missing from the data keep the empty channels
	 * initialize created; each channel read replaces the one of its type; truncated input makes
	 * ByteBuffer throw BufferUnderflowException.
	 */
	public synchronized void deserialize(byte[] serialized)
	{
		initialize();
		ByteBuffer in = ByteBuffer.wrap(serialized);
		int count = in.getInt();
		for (int i = 0; i < count; i++)
		{
			int type = in.getInt();
			byte[] bytes = new byte[in.getInt()];
			in.get(bytes);
			// Same construction rule as initialize, so a deserialized type 998 is still a
			// DvrTimeMap.
			DvrChannelManifest channel = type == 998 ? new DvrTimeMap() : new DvrChannelManifest(type, false, 10, 0);
			channel.deserialize(bytes);
			channels.put(type, channel);
			// Counters are rebuilt from the recorded entries, because the serialized form holds
			// none of them.
			for (DvrManifestEntry entry : channel.getRecordedEntries())
				updateNextIndex(entry);
		}
	}
}
