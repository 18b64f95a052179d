/*
 * Maps a playlist index requested for one stream store in a group of bit-rate stores to the store,
 * store index and start delta that actually hold that chunk. The constructor pairs bit rates with
 * stores, registers itself as a recording listener on each store's DVR manager, merges DVR
 * properties and reads gap sizes, logging flags and the time scale. A resolver fills in alignment
 * entries through add, and they are indexed by stream name and by ascending bit rate.
 * getAlignedEntryByIndex uses the requested stream's own entry, then falls back to the nearest
 * lower bit rates and then higher ones. It realigns through a resolver when the index is out of
 * range, and timeReset realigns when the entries' deltas drift apart.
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

public class DvrMbrPlaylistAlignment implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> loggerClass = DvrMbrPlaylistAlignment.class;
	/**
	 * Fallback gap sizes; a property can override each one, and getMinimumGapSize picks one of
	 * them by the current time scale.
	 */
	private int packetTimeGapSize = 100;
	private int utcTimeGapSize = 750;
	/**
	 * Both maps hold the same entries and add keeps them in step; a repeated stream name or bit
	 * rate replaces the earlier entry in that map.
	 */
	private final HashMap<String, DvrPlaylistAlignmentEntry> entriesByStreamName = new HashMap<String, DvrPlaylistAlignmentEntry>();
	/**
	 * Ascending bit-rate order is what gives "before" and "after" their meaning in the
	 * alternative-store search.
	 */
	private final TreeMap<Long, DvrPlaylistAlignmentEntry> entriesByBitRate = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	/**
	 * Filled only by the constructor; its ascending key order is the order resolvers walk the
	 * stores in.
	 */
	TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Manifest entry type passed to getRecordedEntryByIndex and getDeltaSinceLastAlignment; it
	 * stays 9 unless some store has no video, in which case it becomes 8.
	 */
	private int alignmentType = 9;
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	private String alignmentId;
	private boolean loggingEnabled = false;
	private boolean verboseLogging = false;
	private WMSProperties properties = new WMSProperties();

	/**
	 * Pairs bit rates and stores by position, so stores must have at least as many elements as
	 * bitrates; e.g. bitrates [800, 400] with stores [A, B] maps 400→B and 800→A. A repeated bit
	 * rate keeps the later store.
	 */
	public DvrMbrPlaylistAlignment(List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		int index = 0;
		for (Long bitRate : bitrates)
		{
			storesByBitRate.put(bitRate, stores.get(index++));
		}
		alignmentId = DvrMbrAlignmentManager.determineId(storesByBitRate.values());

		for (IDvrStreamStore store : stores)
		{
			// Every store in the list is registered, including any beyond the bit-rate count, so
			// timeReset fires for each of them.
			store.getDvrManager().addDvrRecordingListener(this);
		}

		// Only the first non-null application instance supplies properties, while the video check
		// still covers every store.
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			if (!store.hasVideo())
				alignmentType = 8;
		}

		// Without an application instance the properties stay empty, and every read below falls
		// back to its default.
		if (appInstance != null)
		{
			WMSProperties appProps = appInstance.getDvrProperties();
			properties.putAll(appProps);
		}

		// Each read keeps the field's current value when the property is absent.
		packetTimeGapSize = properties.getPropertyInt(Base64.substring("", 31 * 49), packetTimeGapSize);
		utcTimeGapSize = properties.getPropertyInt(Base64.substring("", 71 - 6), utcTimeGapSize);
		// This is read before loggingEnabled is assigned, so its fallback is the initial false.
		verboseLogging = properties.getPropertyBoolean(Base64.substring("", 5 * 13), loggingEnabled);
		loggingEnabled = properties.getPropertyBoolean(FileChunk.toString(373 / 88, ""), loggingEnabled);

		// A boolean property forces UTC time; otherwise DvrMbrUtils chooses the scale from the
		// stores.
		if (properties.getPropertyBoolean(FileChunk.toString(30 - 27, ""), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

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
	 * Walks entries in ascending bit rate and stops at the store's own entry, so e.g. rates
	 * 200/400/800 with the 400 store give [200]. A store with no entry gets every entry back.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> before = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
				break;
			before.add(entry);
		}
		return before;
	}

	/**
	 * Returns the entries above the store's own entry in ascending order; a store with no entry
	 * gets an empty list.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean isAfter = false;
		List<DvrPlaylistAlignmentEntry> after = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
			{
				isAfter = true;
				continue;
			}
			if (isAfter)
				after.add(entry);
		}
		return after;
	}

	/**
	 * When the store has no entry, the result keeps the requested index as the aligned index, with
	 * a null store and a delta of 0. When no store holds the chunk, the result has a null store,
	 * index -1 and delta 0.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex)
	{
		long startDelta = 0;
		IDvrStreamStore alignedStore = null;
		long alignedIndex = playlistIndex;

		if (loggingEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("", 355 / 75), store.getStreamName(), playlistIndex));
			for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
			{
				logManifestEntries(entry.getStore());
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.substring("", 20 + 111) + entry);
			}
		}

		// Realigning first lets the lookups below see entries rebuilt for an index past the last
		// alignment.
		realignIfOutOfRange(playlistIndex);

		DvrPlaylistAlignmentEntry lookupEntry = get(store.getStreamName());

		if (lookupEntry != null)
		{
			boolean hasAlternative = lookupEntry.hasAlternative(playlistIndex);
			if (!hasAlternative)
			{
				// A negative aligned index skips the recorded-entry check and is returned against
				// the requested store.
				alignedIndex = lookupEntry.getStoreIndex(playlistIndex);
				startDelta = lookupEntry.getStoreDelta(playlistIndex);

				alignedStore = store;
				if (alignedIndex >= 0)
				{
					DvrManifestEntry requestedEntry = alignedStore.getRecordedEntryByIndex(alignmentType, (int) alignedIndex);

					// the aligned index is not recorded in this store: realign and look for an alternative store
					if (requestedEntry == null)
					{
						if (loggingEnabled)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("", 434 / 133), playlistIndex, store.getStreamName(), alignedIndex));
						alignedStore = null;
						alignedIndex = -1;
						startDelta = 0;
						hasAlternative = true;
						// After a realign, control falls through to the alternative search below,
						// which then uses the refreshed entries.
						updateAlignment();
					}
				}
			}

			if (hasAlternative)
			{
				DvrPlaylistAlignmentEntry altEntry = findAlignmentEntry(store, playlistIndex);

				if (altEntry != null)
				{
					alignedStore = altEntry.getStore();
					alignedIndex = altEntry.getStoreIndex(playlistIndex);
					startDelta = altEntry.getStoreDelta(playlistIndex);

					// verify that the selected store has the playlist entry
					DvrManifestEntry m = alignedStore.getRecordedEntryByIndex(alignmentType, (int) alignedIndex);

					if (loggingEnabled)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(614 / 142, ""), playlistIndex, alignedStore, alignedIndex, startDelta, m));

					if (m == null)
					{
						alignedStore = null;
						alignedIndex = -1;
						startDelta = 0;
					}
				}
				else
				{
					if (loggingEnabled)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("", -14 - -29), store, playlistIndex));
				}
			}
		}

		DvrMbrAlignedEntry ae = new DvrMbrAlignedEntry(store, playlistIndex, alignedStore, alignedIndex, startDelta);

		if (verboseLogging || loggingEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(-65 - 32, ""), store.getStreamName(), playlistIndex, ae));

		return ae;
	}

	private final void logManifestEntries(IDvrStreamStore store)
	{
		if (loggingEnabled)
		{
			// Reads channel 9 directly, whatever alignmentType is; this is only used for logging.
			DvrChannelManifest chan = store.getManifest().getManifestChannel(9);
			DvrManifestEntry first = chan.getFirstEntry();
			DvrManifestEntry last = chan.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.toString(-16 - 43, ""), store.getStreamName(), first.getIndex(), last.getIndex(), first, last));
		}
	}

	// realign when the index lies beyond an entry's last aligned playlist index
	private final void realignIfOutOfRange(long playlistIndex)
	{
		boolean realign = false;
		// Copies the values to an array so the check runs over a fixed snapshot.
		DvrPlaylistAlignmentEntry entries[] = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		// With only one entry there is nothing to align against, so no realign happens.
		if (entries.length > 1)
		{
			for (DvrPlaylistAlignmentEntry entry : entries)
			{
				// Realigns only when some entry both ends before the index and has no span
				// covering it.
				if (playlistIndex > entry.getLastPlaylistIndex() && !entry.hasEntry(playlistIndex))
				{
					realign = true;
					break;
				}
			}
		}
		if (realign)
		{
			updateAlignment();
		}
	}

	// called on time reset events; realigns when the entries' deltas have drifted apart
	private final void realignIfNeeded()
	{
		if (needsRecalculated())
			updateAlignment();
	}

	private final void updateAlignment()
	{
		// A new resolver is made for each realign and works back through this instance.
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
		resolver.updateAlignment();
	}

	/**
	 * Compares each entry's delta since the last alignment with the lowest bit rate's delta, using
	 * a fixed threshold of 100. For example, deltas 40 and 160 differ by 120 and return true,
	 * while 40 and 130 differ by 90 and return false.
	 */
	public boolean needsRecalculated()
	{
		boolean thresholdMet = false;
		DvrPlaylistAlignmentEntry[] entries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length > 1)
		{
			long startDelta = entries[0].getDeltaSinceLastAlignment(alignmentType);
			for (int i = 1; i < entries.length; i++)
			{
				long deltaDifference = Math.abs(entries[i].getDeltaSinceLastAlignment(alignmentType) - startDelta);
				if (deltaDifference > 100L)
				{
					thresholdMet = true;
					break;
				}
			}
		}
		return thresholdMet;
	}

	private final DvrPlaylistAlignmentEntry findAlignmentEntry(IDvrStreamStore store, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry altEntry = null;
		// search the lower bit rates first, nearest first
		List<DvrPlaylistAlignmentEntry> before = getAlignmentsBefore(store);
		if (!before.isEmpty())
		{
			Collections.reverse(before);
			altEntry = findEntryContaining(playlistIndex, before);
		}

		if (altEntry == null)
		{
			// then check the ones after
			List<DvrPlaylistAlignmentEntry> after = getAlignmentsAfter(store);
			if (!after.isEmpty())
				altEntry = findEntryContaining(playlistIndex, after);
		}

		return altEntry;
	}

	/**
	 * Returns the first entry in list order that covers the index, so the callers' ordering
	 * decides which store is preferred.
	 */
	private final DvrPlaylistAlignmentEntry findEntryContaining(long playlistIndex, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry altEntry = null;
		for (DvrPlaylistAlignmentEntry entry : entries)
		{
			if (entry.hasEntry(playlistIndex))
			{
				altEntry = entry;
				break;
			}
		}
		return altEntry;
	}

	public String getId()
	{
		return alignmentId;
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}

	/**
	 * Returns the map's live key view in ascending order rather than a copy.
	 */
	public Set<Long> getBitRates()
	{
		return storesByBitRate.keySet();
	}

	/**
	 * headMap excludes the given rate; e.g. {200, 400, 800} and 400 give {200}, returned as an
	 * independent sorted copy.
	 */
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> lowerBitRates = storesByBitRate.headMap(bitRate).keySet();
		TreeSet<Long> sortedSet = new TreeSet<>();
		sortedSet.addAll(lowerBitRates);
		return sortedSet;
	}

	/**
	 * tailMap includes the given rate, so it is removed afterwards; e.g. {200, 400, 800} and 400
	 * give {800}.
	 */
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> higherBitRates = storesByBitRate.tailMap(bitRate).keySet();
		TreeSet<Long> sortedSet = new TreeSet<>();
		sortedSet.addAll(higherBitRates);
		sortedSet.remove(bitRate);
		return sortedSet;
	}

	public IDvrStreamStore getStore(Long bitRate)
	{
		return storesByBitRate.get(bitRate);
	}

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return entriesByBitRate.get(bitRate);
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public int getMinimumGapSize()
	{
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? utcTimeGapSize : packetTimeGapSize;
	}

	/**
	 * Synchronized like getAlignedEntryByIndex, so a realign here cannot interleave with a lookup.
	 */
	@Override
	public synchronized void timeReset(IDvrStreamStore stream, long currentTimecode, long newStartTime, TimeMapRecord timeMapRecord)
	{
		realignIfNeeded();
	}

	@Override
	public void recordingStopped(IDvrStreamStore stream)
	{

	}

	@Override
	public void recordingStarted(IDvrStreamStore stream)
	{

	}

	@Override
	public void recordingResumed(IDvrStreamStore stream)
	{

	}

	@Override
	public void recordingReset(IDvrStreamStore stream)
	{

	}

	@Override
	public void recordingPaused(IDvrStreamStore stream)
	{

	}
}
