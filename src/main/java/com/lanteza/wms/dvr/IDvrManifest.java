/*
 * Index of a recorded stream's entries, addressed by an int type that selects a channel: entries
 * are added or imported from another manifest, then queried by index, time key or time range as
 * recorded or live lists. The WithLimit forms cap how many entries come back. Purging takes two
 * calls that share a DvrManifestEntryRangeGroup: getEntriesToPurge builds the group from a start
 * time, and purgeEntries takes that group and returns a list of entries. The getNext index methods
 * give the next index for chunks, codecs, metadata and time-map records.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void addToManifest(List<DvrManifestEntry> entries);
	public void importManifest(IDvrManifest source, boolean append);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	public DvrManifestEntryRangeGroup getEntriesToPurge(long purgeStart);
	public DvrChannelManifest getManifestChannel(int type);
	public DvrTimeMap getTimeMap();
	public boolean hasAudio();
	public boolean hasVideo();
	public boolean hasData();
	public boolean hasOnMetadata();
	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();
	public long getDvrTime(int type);
	public long getClosestStartTime(int type, long dvrTime);
	public long expandStartTime(int type, long timecode);
	public long expandEndTime(int type, long timecode);
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit);
	public int getNumberLiveEntries(int type, long startTime);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);
	/**
	 * The skipEntries flag lets the serialized form leave out the entries; deserialize takes the
	 * byte array this produces.
	 */
	public byte[] serialize(boolean skipEntries);
	public void deserialize(byte[] serialized);
}
