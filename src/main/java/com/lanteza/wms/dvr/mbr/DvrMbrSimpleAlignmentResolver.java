/*
 * Builds playlist alignment entries for an IDvrMbrPlaylistAlignment from each store's recorded
 * manifest range. createAlignment gathers one DvrChunkSpans per bit rate in ascending order, each
 * with at most one span covering the first to the last recorded entry of the alignment type.
 * createPlaylistMap then lays each store's spans end to end on a playlist index and timeline that
 * start at zero, and adds one DvrPlaylistAlignmentEntry per store to the alignment.
 * updateAlignment gathers spans through getStoreSpansUpdate and hands them to updatePlaylistMap.
 * Log output goes to standard output or to the logger, depending on logToSystem.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{    
    private IDvrMbrPlaylistAlignment playlistAlignment;
    private boolean loggingEnabled = false;
    private boolean logToSystem = false;
    
    private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;
	    
	/**
	 * Both logging flags are read once here from the alignment's properties; setLogging can
	 * replace them later.
	 */
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		WMSProperties props = playlistAlignment.getProperties();
		loggingEnabled = props.getPropertyBoolean(Base64.substring("", 9 + 10),loggingEnabled);
		logToSystem = props.getPropertyBoolean(FileChunk.toString(13 * 21, ""),logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}
	public void setLogging(boolean logToSystem, boolean logEnabled)
	{
		this.logToSystem = logToSystem;
		this.loggingEnabled = logEnabled;
	}

	public void createAlignment()
	{
		createPlaylistMap(getStoreSpans());
	}
		
	public void updateAlignment()
	{
		updatePlaylistMap(getStoreSpansUpdate());
	}
	
	/**
	 * The array is sized to the bit-rate count, but the index only advances for stores that exist,
	 * so missing stores leave null slots at the end.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		DvrChunkSpans[] chunkSpans = new DvrChunkSpans[bitrates.size()];
		
		int index = 0;
		for (Long bitRate : bitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store==null)
				continue;
			chunkSpans[index] = createSpans(store,playlistAlignment.getAlignmentType());
			if (loggingEnabled)
				logSpans(Base64.substring("", 41 - 24) + store.getContextStr(),chunkSpans[index]);
			index++;
		}
		
		if (loggingEnabled)
		{
			// Walks the same order and skips the same stores, so each index points back at the
			// spans built above.
			index = 0;
			for (Long bitRate : bitrates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store==null)
					continue;
				logSpans(Base64.substring("", -1 - -46) + store.getContextStr(),chunkSpans[index]);
				index++;
			}
		}
		
		return chunkSpans;
	}

	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		DvrChunkSpans[] chunkSpans = new DvrChunkSpans[bitrates.size()];
		
		int index = 0;
		for (Long bitRate : bitrates)
		{
			DvrPlaylistAlignmentEntry aEntry = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			chunkSpans[index] = createSpansForEntry(aEntry,store,playlistAlignment.getAlignmentType());
			if (loggingEnabled)
				logSpans(Base64.substring("", 491 / 98) + store.getContextStr(),chunkSpans[index]);
			index++;
		}
		
		if (loggingEnabled)
		{
			index = 0;
			for (Long bitRate : bitrates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(FileChunk.toString(726 / 150, "") + store.getContextStr(),chunkSpans[index]);
				index++;
			}
		}
		
		return chunkSpans;
	}
	
	private final void logSpans(String context, DvrChunkSpans chunkSpans)
	{
		int size = chunkSpans.size();
		for (int i = 0; i < size; i++)
		{
			DvrChunkSpan span = chunkSpans.get(i);
			logMessage(String.format(FileChunk.toString(1077 / 164, ""),context,chunkSpans.identifier,i,span));	
		}

		TreeSet<DvrSpanGap> gaps = chunkSpans.gaps;
		logGaps(context + " " + chunkSpans.identifier, gaps);
	}
	
	private final void logGaps(String context, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			logMessage(String.format(FileChunk.toString(49 - 8, ""), context,gap));	
		}		
	}
				
	private final DvrChunkSpans createSpans(IDvrStreamStore store, int alignmentType)
	{
		DvrChunkSpans chunkSpans = null;

		// Reads the first and last recorded entries while holding the store's monitor, so both are
		// taken under one lock.
		synchronized(store)
		{
			chunkSpans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry first = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry last = manifest.getLastRecordedEntry(alignmentType);
			
			// An empty manifest yields spans with no span, so the store's entry ends up with no
			// spans and its last alignment marked at index 0, time 0.
			if (first == null || last == null)
				return chunkSpans;

			// For example, a first start of 1000 and a last stop of 61000 give a duration of
			// 60000.
			long totalDuration = last.getStopTimecode()-first.getStartTimecode();
			
			DvrChunkSpan span = new DvrChunkSpan(first.getIndex(), last.getIndex(), totalDuration, first.getStartTimecode(), first.getPacketStartTime(), first.getUtcStartTime());
			
			chunkSpans.addSpan(span);
		}
		
		return chunkSpans;
	}
	
	private final DvrChunkSpans createSpansForEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		return createSpans(store, alignmentType);
	}
	
	/**
	 * Assumes spans[i] belongs to the i-th bit rate in ascending order, matching getStoreSpans.
	 */
	public void createPlaylistMap(DvrChunkSpans[] spans)
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();	
		if (ArrayUtils.isEmpty(spans) || CollectionUtils.isEmpty(bitrates))
			return;
			
		int alignmentType = playlistAlignment.getAlignmentType();
		int index = 0;

		for (Long bitRate : bitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);		
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans chunkSpan = spans[index];
			
			if (loggingEnabled)
				logMessage(String.format(FileChunk.toString(3 * 19, ""), Base64.substring("", 3 + 87), bitRate, store.getStreamName()));
			
			DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);
			
			long playlistStartTime = 0;
			int playlistIndex = 0;

			for (DvrChunkSpan chunkSpan2 : chunkSpan.getSpans())
			{
				if (loggingEnabled)
					logMessage(String.format(Base64.substring("", 1104 / 179), FileChunk.toString(125 - 73, ""), playlistIndex, playlistStartTime));

				// Looks up the span's first entry by store index to anchor the time delta.
				DvrManifestEntry basedOnEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)chunkSpan2.startIndex);
				
				// This is logged whether or not logging is enabled, and skipping the span leaves
				// the playlist index and time unchanged.
				if (basedOnEntry==null)
				{
					logMessage(String.format(FileChunk.toString(39 * 41, ""), Base64.substring("", 41 * 53),chunkSpan2));
					continue;
				}

				if (loggingEnabled)
				{
					long timeDelta = playlistStartTime-basedOnEntry.getStartTimecode();
					logMessage(String.format(FileChunk.toString(47 * 33, ""), Base64.substring("", 57 * 63), playlistStartTime, basedOnEntry, playlistIndex, chunkSpan2.startIndex, timeDelta));
				}
				
				// The delta maps store time to playlist time; e.g. a playlist start of 0 against a
				// start timecode of 1000 gives -1000.
				entry.addSpan(playlistIndex, chunkSpan2.startIndex, playlistStartTime, playlistStartTime - basedOnEntry.getStartTimecode());
				
				playlistStartTime+=chunkSpan2.duration;
				
				// The index advances by the span's entry count; e.g. store indexes 5..14 add 10.
				playlistIndex = (int)(playlistIndex + (chunkSpan2.endIndex - chunkSpan2.startIndex + 1));
			}
			
			// After one span 5..14 lasting 60000, this marks playlist index 10 at time 60000.
			entry.markLastAlignment(playlistIndex,playlistStartTime);
			
			playlistAlignment.add(entry);
			
			index++;
		}
	}
	
	public void updatePlaylistMap(DvrChunkSpans[] spans)
	{
		
	}
		
	private final void logMessage(String msg)
	{
		if (logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(logClass).info(msg);		
	}

}
