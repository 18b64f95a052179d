/*
 * Records, for one bitrate's stream, how playlist indexes map to that stream's store indexes. Each
 * item, keyed by playlist index, starts a run that lasts until the next key: a span has no
 * alternate entry, while a gap carries a DvrMbrAlternateEntry. Lookups take the floor key of the
 * requested index. markLastAlignment stores the stop timecode of the last recorded entry.
 * getDeltaSinceLastAlignment measures how far the store has grown since then, which the owning
 * alignment compares across bitrates.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;
	/**
	 * Keyed by the playlist index at which each run begins.
	 */
	private final TreeMap<Long, AlignerItem> items = new TreeMap<Long, AlignerItem>();
	/**
	 * Reverse lookup from DVR start time to playlist index, written together with items on each
	 * add.
	 */
	private final TreeMap<Long, Long> playlistIndexByStart = new TreeMap<Long, Long>();
	private IDvrMbrPlaylistAlignment alignment;
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	private int nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public Collection<AlignerItem> getStoreItems()
	{
		return items.values();
	}

	public Long getBitRate()
	{
		return bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}

	/**
	 * An existing item at the same playlist index is replaced.
	 */
	public void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
		playlistIndexByStart.put(dvrStart, playlistIndex);
	}

	public void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long dvrStart, long delta)
	{
		items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, altEntry));
		playlistIndexByStart.put(dvrStart, playlistIndex);
	}

	/**
	 * False before the first item, or when the item covering the index is a gap.
	 */
	public boolean hasEntry(long playlistIndex)
	{
		boolean hasIt = false;
		AlignerItem entry = CollectionUtils.floorValue(items, playlistIndex);
		if (entry != null)
		{
			hasIt = (entry.altEntry == null);
		}
		return hasIt;
	}

	/**
	 * Matches only an item that begins exactly at the index, unlike hasEntry; with a gap starting
	 * at 20, index 22 returns false.
	 */
	public boolean hasAlternative(long playlistIndex)
	{
		boolean has = false;
		AlignerItem entry = items.get(playlistIndex);
		if (entry != null)
		{
			has = (entry.altEntry != null);
		}
		return has;
	}

	/**
	 * Applies the covering item's offset. An item at key 10 with store index 4 has offset 6, so
	 * playlist index 13 maps to store index 7. Without an item at or below the index, the index is
	 * returned unchanged.
	 */
	public long getStoreIndex(long playlistIndex)
	{
		Long gotKey = CollectionUtils.floorKey(items, playlistIndex);
		if (gotKey == null)
		{
			return playlistIndex;
		}
		AlignerItem gotItem = items.get(gotKey);
		long delta = (gotKey - gotItem.storeIndex);
		return (playlistIndex - delta);
	}

	public long getStoreDelta(long playlistIndex)
	{
		AlignerItem spanEntry = CollectionUtils.floorValue(items, playlistIndex);
		if (spanEntry == null)
			return 0;
		return spanEntry.delta;
	}

	/**
	 * Until markLastAlignment finds a recorded entry, lastAlignmentTime is 0 and the whole DVR
	 * time is returned.
	 */
	public long getDeltaSinceLastAlignment(int alignmentType)
	{
		long endTime = store.getManifest().getDvrTime(alignmentType);
		long startTime = lastAlignmentTime;
		long deltaTime = (endTime - startTime);
		return deltaTime;
	}

	/**
	 * Without a recorded entry, only the next-playlist fields change and the previous alignment
	 * time is kept.
	 */
	public void markLastAlignment(int playlistIndex, long dvrTime)
	{
		nextPlaylistIndex = playlistIndex;
		nextPlaylistDvrTime = dvrTime;
		DvrManifestEntry lastEntry = store.getManifest().getLastRecordedEntry(alignment.getAlignmentType());
		if (lastEntry != null)
		{
			lastAlignmentTime = (lastEntry.getStopTimecode());
			lastAlignmentStoreIndex = lastEntry.getIndex();
		}
	}

	/**
	 * -1 when no items exist, so every non-negative index lies beyond it.
	 */
	public long getLastPlaylistIndex()
	{
		if (items.isEmpty())
			return -1;
		return items.lastKey().longValue();
	}

	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	public int getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return alignment.getTimeScale();
	}

	@Override
	public String toString()
	{
		String output = Base64.substring("", 108 + 96) + bitRate + Base64.substring("", 61 + 22) + streamName + Base64.substring("", 336/66);
		for (Long pi : items.keySet())
		{
			output += String.format(FileChunk.toString(51*31, ""), pi, items.get(pi));
		}
		return output;
	}

	/**
	 * Inner class with public mutable fields; an altEntry marks the run as a gap.
	 */
	public class AlignerItem
	{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;

		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		@Override
		public String toString()
		{
			String ret = null;
			if (altEntry == null)
			{
				ret = String.format(FileChunk.toString(17*57, ""), playlistIndex, storeIndex, dvrStart, delta);
			}
			else
			{
				ret = String.format(Base64.substring("", 922/195), playlistIndex, dvrStart, delta, altEntry);
			}
			return ret;
		}

	}
}
