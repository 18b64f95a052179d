/*
 * Maps a playlist index requested on one bitrate's store to a store and index that really holds
 * recorded data, falling back to another bitrate when the requested store has a gap. The
 * constructor pairs bitrates with stores by position, registers itself as a recording listener on
 * each store's DVR manager, and reads gap sizes, logging flags and the time scale from the
 * application's DVR properties. One DvrPlaylistAlignmentEntry per stream is kept by name and by
 * bitrate. getAlignedEntryByIndex reads these entries and rebuilds them through
 * DvrMbrSimpleAlignmentResolver when an index is missing. timeReset rebuilds them when the stores'
 * recorded times drift apart by more than 100.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrMbrSimplePlaylistAlignment implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrSimplePlaylistAlignment> logClass = DvrMbrSimplePlaylistAlignment.class;

	/**
	 * Default gap sizes, overridden from properties in the constructor; getMinimumGapSize returns
	 * one of them depending on the time scale.
	 */
	private int packetGapSize = 100;
	private int utcGapSize = 750;
	private final HashMap<String, DvrPlaylistAlignmentEntry> entriesByStreamName = new HashMap<String, DvrPlaylistAlignmentEntry>();
	/**
	 * Ordered by ascending bitrate; getAlignmentsBefore and getAlignmentsAfter rely on this order
	 * to split entries around a stream.
	 */
	private final TreeMap<Long, DvrPlaylistAlignmentEntry> entriesByBitRate = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Passed as the manifest channel type to every store lookup; the constructor changes it to 8
	 * when any store lacks video.
	 */
	private int alignmentType = 9;
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	private String alignmentId;
	private boolean debugLogging = false;
	private boolean verboseLogging = false;

	private WMSProperties properties = new WMSProperties();

	/**
	 * Pairs bitRates and stores by position, so stores must have at least as many elements as
	 * bitRates or get throws; a repeated bitrate keeps only the later store.
	 */
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		int i = 0;
		for (Long br : bitRates)
		{
			storesByBitRate.put(br, stores.get(i++));
		}
		// Computed after the map is filled, so the id sees the stores in ascending bitrate order.
		alignmentId = DvrMbrAlignmentManager.determineId(storesByBitRate.values());
		// we need to know when a store's time gets reset
		for (IDvrStreamStore store : stores)
		{
			store.getDvrManager().addDvrRecordingListener(this);
		}
		IApplicationInstance appInstance = null;

		// Properties come from the first store that has an application instance; with none, the
		// defaults above stay in force.
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();

			// if any of the stores are audio only then we use that.
			if (!store.hasVideo())
			{
				alignmentType = 8;
			}
		}
		if (appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			properties.putAll(dvrProperties);
		}
		packetGapSize = properties.getPropertyInt(Base64.substring("", 61 * 5), packetGapSize);
		utcGapSize = properties.getPropertyInt(Base64.substring("", 94 + 20), utcGapSize);

		// The default here is debugLogging, which is still false at this point, so verbose logging
		// is off unless the property sets it.
		verboseLogging = properties.getPropertyBoolean(FileChunk.toString(45 + 56, ""), debugLogging);
		debugLogging = properties.getPropertyBoolean(FileChunk.toString(332 / 56, ""), debugLogging);
		
		// use utc time if the property is set
		if (properties.getPropertyBoolean(Base64.substring("", 110 + 52), false))
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			// Without the property, the time scale is chosen from the stores themselves.
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Indexes the entry under both keys; a later entry with the same name or bitrate replaces the
	 * earlier one in that map.
	 */
	public void add(DvrPlaylistAlignmentEntry entry)
	{
		entriesByStreamName.put(entry.getStreamName(), entry);
		entriesByBitRate.put(entry.getBitRate(), entry);
	}

	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return entriesByStreamName.get(streamName);
	}

	public int size()
	{
		return entriesByStreamName.size();
	}

	/**
	 * Returns entries of lower bitrate than the store's own entry. With bitrates 300, 600 and 900
	 * and a store at 600, the result is [300]; if the store has no entry, every entry is returned.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
				break;

			list.add(entry);
		}
		return list;
	}

	/**
	 * Returns entries after the store's own entry in bitrate order, or an empty list if the store
	 * has no entry.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<DvrPlaylistAlignmentEntry>();
		boolean found = false;
		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
			{
				found = true;
			}
			else
			{
				if (found)
				{
					list.add(entry);
				}
			}
		}
		return list;
	}

	/**
	 * Without an entry for the store, the result keeps the requested index with a null store.
	 * Otherwise the store's own span is tried first, then an alternate bitrate. A miss leaves
	 * index -1, a null store and delta 0.
	 */
	synchronized public DvrMbrAlignedEntry  getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex)
	{
		long alignedIndex = playlistIndex;
		IDvrStreamStore alignedStore = null;
		long startDelta = 0;
		if (debugLogging)
		{

			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 1287 / 222), store.getStreamName(), playlistIndex));
			for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
			{
				logStoreManifest(entry.getStore());
				WMSLoggerFactory.getLogger(logClass).info(Base64.substring("", 45 * 55) + entry);
			}
		}

		// Done before any lookup so that spans rebuilt here are the ones consulted below.
		realignIfIndexMissing(playlistIndex);

		boolean usingAlt = false;
		DvrPlaylistAlignmentEntry streamEntry = get(store.getStreamName());
		if (streamEntry != null)
		{
			// check to see if this is in a span for this stream
			usingAlt = streamEntry.hasAlternative(playlistIndex);
			if (!usingAlt)
			{
				alignedIndex = streamEntry.getStoreIndex(playlistIndex);
				startDelta = streamEntry.getStoreDelta(playlistIndex);
				alignedStore = store;
				// A negative store index skips the recorded-entry check and is returned as it is.
				if (alignedIndex >= 0)
				{
					DvrManifestEntry checkEntry = alignedStore.getRecordedEntryByIndex(alignmentType, (int) alignedIndex);
					// The span pointed at data the store does not have, so the alignment is
					// rebuilt and the search moves on to other bitrates.
					if (checkEntry == null)
					{
						if (debugLogging)
						{
							WMSLoggerFactory.getLogger(logClass).info(
									String.format(FileChunk.toString(31*33, ""), playlistIndex, store.getStreamName(), alignedIndex));
						}
						usingAlt = true;
						updateAlignment();

						alignedIndex = -1;
						alignedStore = null;
						startDelta = 0;
					}
				}
			}

			if (usingAlt)
			{
				// Lower bitrates are searched first, nearest first, then higher ones.
				DvrPlaylistAlignmentEntry altEntry = findAlignmentEntry(store, playlistIndex);
				if (altEntry != null)
				{
					alignedStore = altEntry.getStore();
					alignedIndex = altEntry.getStoreIndex(playlistIndex);
					startDelta = altEntry.getStoreDelta(playlistIndex);
					DvrManifestEntry alternateinfo = alignedStore.getRecordedEntryByIndex(alignmentType, (int) alignedIndex);
					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(logClass).info(
								String.format(Base64.substring("", 5 - 43), playlistIndex, alignedStore, alignedIndex, startDelta, alternateinfo));
					}
					// The alternate store has no recorded entry at that index either, so no
					// aligned store is returned.
					if (alternateinfo == null)
					{
						alignedStore = null;
						alignedIndex = -1;
						startDelta = 0;
					}
				}
				else
				{
					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 36 - 6), store, playlistIndex));
					}
				}
			}
		}

		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, playlistIndex, alignedStore, alignedIndex, startDelta);

		if (verboseLogging || debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(16 + 72, ""), store.getStreamName(), playlistIndex, alignedEntry));
		}

		return alignedEntry;
	}

	
	/**
	 * Logs the first and last entries of manifest channel 9, and only when debug logging is on.
	 */
	private final void logStoreManifest(IDvrStreamStore store)
	{
		if (debugLogging)
		{
			DvrChannelManifest manifestChannel = store.getManifest().getManifestChannel(9);
			DvrManifestEntry first = manifestChannel.getFirstEntry();
			DvrManifestEntry last = manifestChannel.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 772/122), store.getStreamName(), first.getIndex(), last.getIndex(), first, last));
		}
	}

	/**
	 * Needs more than one entry. Only entries whose last item key lies below the index are
	 * checked. An entry with no items has last index -1, so index 5 finds no floor item, hasEntry
	 * is false and one rebuild runs.
	 */
	private final void realignIfIndexMissing(long playlistIndex)
	{
		boolean needsRealign = false;
		DvrPlaylistAlignmentEntry[] array = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (array.length > 1)
		{
			// realign if an entry that ends before the index has no span covering it
			for (DvrPlaylistAlignmentEntry entry : array)
			{
				if (playlistIndex <= entry.getLastPlaylistIndex())
				{
					continue;
				}
				if (!entry.hasEntry(playlistIndex))
				{
					needsRealign = true;
					break;
				}
			}
		}
		if (needsRealign)
		{
			updateAlignment();
		}
	}

	private final void realignIfNeeded()
	{
		if (needsRecalculated())
		{
			updateAlignment();
		}
	}

	/**
	 * A new resolver is built on each call and works on this instance.
	 */
	private final void updateAlignment()
	{
		new DvrMbrSimpleAlignmentResolver(this).updateAlignment();
	}

	/**
	 * Each entry's growth since its last alignment is compared with the first entry's growth only.
	 * With deltas 1000, 1050 and 1120, 1120 - 1000 = 120 exceeds the fixed 100, so the result is
	 * true.
	 */
	public boolean needsRecalculated()
	{
		// check the difference between the various endtimes.
		boolean needsRealign = false;
		DvrPlaylistAlignmentEntry[] array = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (array.length <= 1)
			return false;
		long prevTime = array[0].getDeltaSinceLastAlignment(alignmentType);
		for (int i = 1; i < array.length; i++)
		{
			long curTime = array[i].getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(curTime - prevTime) > 100)
			{
				needsRealign = true;
				break;
			}
		}
		return needsRealign;
	}

	/**
	 * Returns null when no other bitrate has a span covering the index.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentEntry(IDvrStreamStore store, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry alignmentEntry = null;
		List<DvrPlaylistAlignmentEntry> candidates = getAlignmentsBefore(store);
		if (!candidates.isEmpty())
		{
			Collections.reverse(candidates);
			alignmentEntry = findEntryContaining(playlistIndex, candidates);
		}
		if (alignmentEntry != null)
		{
			return alignmentEntry;
		}
		candidates = getAlignmentsAfter(store);
		if (!candidates.isEmpty())
		{
			alignmentEntry = findEntryContaining(playlistIndex, candidates);
		}
		return alignmentEntry;
	}

	private final DvrPlaylistAlignmentEntry findEntryContaining(long index, List<DvrPlaylistAlignmentEntry> candidates)
	{
		DvrPlaylistAlignmentEntry found = null;
		for (DvrPlaylistAlignmentEntry entry : candidates)
		{
			if (entry.hasEntry(index))
			{
				found = entry;
				break;
			}
		}
		return found;
	}

	@Override
	public String getId()
	{
		return alignmentId;
	}

	@Override
	public int getAlignmentType()
	{
		return alignmentType;
	}

	@Override
	public Set<Long> getBitRates()
	{
		return storesByBitRate.keySet();
	}

	/**
	 * Strictly lower bitrates, copied into a new set so the caller cannot change storesByBitRate.
	 */
	@Override
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> output = storesByBitRate.headMap(bitRate).keySet();
		TreeSet<Long> tree = new TreeSet<Long>();
		tree.addAll(output);
		return tree;
	}

	/**
	 * tailMap includes bitRate itself, so it is removed to leave strictly higher bitrates.
	 */
	@Override
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> output = storesByBitRate.tailMap(bitRate).keySet();
		TreeSet<Long> tree = new TreeSet<Long>();
		tree.addAll(output);
		tree.remove(bitRate);
		return tree;
	}

	@Override
	public IDvrStreamStore getStore(Long bitRate)
	{
		return storesByBitRate.get(bitRate);
	}

	@Override
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return entriesByBitRate.get(bitRate);
	}

	@Override
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	@Override
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	/**
	 * Synchronized like getAlignedEntryByIndex, so a rebuild never interleaves with a lookup.
	 */
	@Override
	synchronized public void timeReset(IDvrStreamStore store, long samples, long timeCodeDelta, TimeMapRecord timeMapRecord)
	{
		realignIfNeeded();
	}

	@Override
	public void recordingPaused(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingResumed(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingStarted(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingReset(IDvrStreamStore store)
	{
	}

	@Override
	public int getMinimumGapSize()
	{
		int gap = (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) ? (utcGapSize) : (packetGapSize);
		return gap;
	}
}
