/*
 * Builds a playlist map for each rendition of a multi-bitrate DVR recording, filling stretches a
 * rendition did not record with chunks borrowed from other renditions. For each bitrate store it
 * turns the manifest and time map into chunk spans. It then finds gaps inside each rendition, plus
 * gaps at each end measured against the widest range recorded by any rendition. Gaps shared by
 * every rendition cannot be filled from anywhere, so those parts are cut away. The remaining spans
 * and gaps are walked in order, adding span records and alternate-chunk records to one
 * DvrPlaylistAlignmentEntry per bitrate. createAlignment starts from the first recorded chunk, and
 * updateAlignment resumes after each entry's last aligned store index.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds no alignment results itself beyond logging flags and a cached gap size; every entry it
 * builds is handed to playlistAlignment.add.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Read once at construction and used by isGapLargeEnough and the break test of the gap walk;
	 * the other methods read playlistAlignment.getMinimumGapSize() on each call.
	 */
	private int minimumGapSize;
	/**
	 * The logging switches start off; the constructor lets the alignment's properties turn each
	 * one on, and setLogging overwrites all four.
	 */
	private boolean logSpans = false;
	private boolean logDetails = false;
	private boolean logComparisons = false;
	/**
	 * When true, logMessage prints to standard output instead of the class logger.
	 */
	private boolean logToSystem = false;
	private IDvrMbrPlaylistAlignment playlistAlignment;
	
	private final static Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;
	
	
	/**
	 * Needs a non-null alignment, because its gap size and properties are read straight away.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		this.minimumGapSize = playlistAlignment.getMinimumGapSize();
		
		WMSProperties properties = playlistAlignment.getProperties();
		// Each flag keeps its current value as the default when its property is absent.
		logSpans = properties.getPropertyBoolean(FileChunk.toString(29*5,""),  logSpans);
		logDetails= properties.getPropertyBoolean(Base64.substring("",33*45),  logDetails);
		logComparisons = properties.getPropertyBoolean(FileChunk.toString(240/41,""), logComparisons);
		logToSystem = properties.getPropertyBoolean(Base64.substring("",93-32), logToSystem);
	}
	
    public boolean isLogToSystem()
    {
    	return logToSystem;
    }
    
    /**
     * Replaces all four flags at once, including any values taken from the properties.
     */
    public void setLogging(boolean logToSystem, boolean logSpans, boolean logDetails, boolean logComparisons)
    {
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logDetails = logDetails;
		this.logComparisons = logComparisons;
    }
    
	/**
	 * The order matters: exterior gaps need every rendition's spans, duplicate removal needs every
	 * interior and exterior gap, and the playlist map consumes whatever gaps are left.
	 */
	public void createAlignment()
    {	
		DvrChunkSpans[] chunkSpans = getStoreSpans();
		deduceInteriorGaps(chunkSpans);
		deduceExteriorGaps(chunkSpans);
		removeDuplicateGaps(chunkSpans);
		createPlaylistMap(chunkSpans);
    }
    
	/**
	 * Same pipeline as createAlignment, but spans begin after each entry's last aligned chunk and
	 * are appended to the existing entries instead of new ones.
	 */
	public void updateAlignment()
    {	
	    DvrChunkSpans[] chunkSpans = getStoreSpansUpdate();
	    deduceInteriorGaps(chunkSpans);
		deduceExteriorGaps(chunkSpans);
		removeDuplicateGaps(chunkSpans);
		updatePlaylistMap(chunkSpans);
	}

	/**
	 * Builds one DvrChunkSpans per bitrate that has a store, passing the alignment type as the
	 * audio index.
	 */
	public DvrChunkSpans[] getStoreSpans()
    {
    	Set<Long> bitRates = playlistAlignment.getBitRates();
    	// Sized for every bitrate, but a bitrate with no store takes no slot, so later results
    	// move down and the trailing slots stay null.
    	DvrChunkSpans[] chunks = new DvrChunkSpans[bitRates.size()];
	    int i=0;
	    for (Long bitRate : bitRates)
        {
            IDvrStreamStore store = playlistAlignment.getStore(bitRate);
            if (store == null)
            	continue;
            
            chunks[i] = buildSpans(store, playlistAlignment.getAlignmentType());
            if (logSpans)
	            logSpans(Base64.substring("",33-(-63)) + store.getContextStr(), chunks[i]);    
            i++;
        }
        
        // The second logging pass uses the same skip rule as the first loop, so idx lines up with
        // the slot each store was written to.
        if (logSpans)
        {
			int idx=0;
	        for (Long bitRate : bitRates)
	        {
	            IDvrStreamStore store = playlistAlignment.getStore(bitRate);
	            if (store == null)
	            	continue;
	            
	            logSpans(FileChunk.toString(77+35,"") + store.getContextStr(), chunks[idx]);
	            idx++;
	        }
        }

        return chunks;
    }
    
    /**
     * Update form of getStoreSpans: each store's spans start after the chunk index its existing
     * alignment entry last aligned.
     */
    public DvrChunkSpans[] getStoreSpansUpdate()
    {
    	Set<Long> bitRates = playlistAlignment.getBitRates();
    	DvrChunkSpans[] chunks = new DvrChunkSpans[bitRates.size()];
	    int i=0;
	    for (Long bitRate : bitRates)
        {
	    	// Fetched before the null check because buildSpansFromEntry reads its last aligned
	    	// store index.
	    	DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);
            IDvrStreamStore store = playlistAlignment.getStore(bitRate);
            if (store == null)
            	continue;
            
            chunks[i] = buildSpansFromEntry(entry, store, playlistAlignment.getAlignmentType());
            if (logSpans)
            	logSpans(Base64.substring("",-36-35)+ store.getContextStr(), chunks[i]);
            i++;
        }
    	
    	if (logSpans)
        {
			int idx=0;
	        for (Long bitRate : bitRates)
	        {
	            IDvrStreamStore store = playlistAlignment.getStore(bitRate);
	            if (store == null)
	            	continue;
	            
	            logSpans(Base64.substring("",-1+35) + store.getContextStr(), chunks[idx]);
	            idx++;
	        }
        }

        return chunks;
    }

    
    /**
     * Logs each span with its position, then logs the rendition's gap set under the same header
     * with the identifier appended.
     */
    private final void logSpans(String hdr, DvrChunkSpans chunkSpans)
    {
		int size=chunkSpans.size();
		for (int i=0; i<size; i++)
		{
			DvrChunkSpan span = chunkSpans.get(i);
			logMessage(String.format(FileChunk.toString(56+3,""), hdr, chunkSpans.identifier, i, span));
		}
		
		TreeSet<DvrSpanGap> gaps = chunkSpans.gaps;
		logGaps(hdr + " " + chunkSpans.identifier, gaps);
    }

	/**
	 * One log line per gap, in the TreeSet's sort order.
	 */
	private final void logGaps(String hdr, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			logMessage(String.format(Base64.substring("",60+41), hdr, gap));
		}
	}

    /**
     * Splits a store's recorded chunks into spans, one per time-map record, from the record
     * starting before the first manifest entry through the last recorded record. Each span's
     * duration is the DVR-time difference to the next usable record, and its chunk range runs up
     * to the chunk the next record maps to.
     */
    private final DvrChunkSpans buildSpans(IDvrStreamStore store, int audioIndex)
    {
    	// Holds the store's monitor for every read, so the first entry, last entry and time map
    	// are all read inside one locked section.
    	synchronized(store)
    	{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(store.getStreamName()); 
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(audioIndex);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(audioIndex);
			// An empty manifest for this audio index yields a DvrChunkSpans with no spans;
			// deduceExteriorGaps then gives it one gap across the whole range.
			if (firstEntry == null || lastEntry == null)	
				return chunkSpans;
			
			IDvrTimeMap timeMap = manifest.getTimeMap();
			
			// Starts from the time-map record that begins before the first chunk, so the first
			// span covers that chunk.
			DvrManifestTimeMapEntry firstTimeMapMapping = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
	
			int indexInTimeMap = firstTimeMapMapping.getIndex();
			
			// Every recorded time-map record from that one to the last becomes one span.
			List<DvrManifestTimeMapEntry> timeMapEntries = timeMap.getRecordedEntriesInRange(indexInTimeMap, timeMap.getLastRecordedEntry().getIndex());
			
			int size = timeMapEntries.size();
			// utcTimecodeDeltas[k] becomes span k's duration, and indexDeltas holds size+1
			// boundaries, so span k covers indexDeltas[k] through indexDeltas[k+1]-1.
			long[] utcTimecodeDeltas = new long[size];
			long[] indexDeltas = new long[size+1];
			
			// Starts at 1 because record 0's boundary is the first manifest entry itself, set just
			// below.
			int timeMapIndex = 1;
			long lastDvrTimecode = firstEntry.getStartTimecode();
			indexDeltas[0] = firstEntry.getIndex();
		
			while (timeMapIndex < size)
			{
				DvrManifestTimeMapEntry entry = timeMapEntries.get(timeMapIndex);
				TimeMapRecord timeMapRecord = entry.getTimeMapping();
				long timecode = timeMapRecord.dvrTime;
				int index = entry.getChunkIndex();
				
				DvrManifestEntry mEntry = manifest.getRecordedEntryByIndex(audioIndex, index);
				if (this.logDetails)
					logMessage(String.format(FileChunk.toString(101+108,""), FileChunk.toString(-46-(-55),""), timeMapRecord, mEntry));		
				
				// A record whose chunk has no recorded manifest entry leaves its two slots at zero
				// and does not move lastDvrTimecode, so its time is counted in the next usable
				// delta.
				if (mEntry != null)
				{
					indexDeltas[timeMapIndex] = index;
					utcTimecodeDeltas[timeMapIndex-1] = timecode - lastDvrTimecode;
					lastDvrTimecode = timecode;
				}
				timeMapIndex ++;
			}
			
			// The last span runs to the stop time of the last recorded entry, and the final
			// boundary is one past that entry's index. Example: first entry 10 at 1000, records
			// mapping chunks 15 at 6000 and 20 at 11000, and last entry 24 stopping at 15000 give
			// boundaries 10, 15, 20, 25 and durations 5000, 5000, 4000, so the spans are 10-14,
			// 15-19 and 20-24.
			utcTimecodeDeltas[size-1] = lastEntry.getStopTimecode() - lastDvrTimecode;
			indexDeltas[size] = lastEntry.getIndex()+1;
			
			for (int i=0; i<size; i++)
			{
				TimeMapRecord timeMapRecord = timeMapEntries.get(i).getTimeMapping();
				DvrChunkSpan chunkSpan = DvrChunkSpan.create(timeMapRecord);
				chunkSpan.duration = utcTimecodeDeltas[i];
				chunkSpan.startIndex = indexDeltas[i];
				chunkSpan.endIndex = indexDeltas[i+1] - 1;
					
				// The first record may start before the first chunk, so its DVR, UTC and packet
				// times are raised to the first entry's start times; later spans keep their
				// record's times.
				if (i == 0)
				{
					chunkSpan.dvrTime = Math.max(chunkSpan.dvrTime, firstEntry.getStartTimecode());
					chunkSpan.utcTimecode = Math.max(chunkSpan.utcTimecode, firstEntry.getUtcStartTime());
					chunkSpan.packetTimecode = Math.max(chunkSpan.packetTimecode, firstEntry.getPacketStartTime());
				}
									
				chunkSpans.addSpan(chunkSpan);
			}
											
			return chunkSpans;
    	}
    }

    /**
     * Same algorithm as buildSpans, except that the first chunk is the one after entry's last
     * aligned store index, so only chunks recorded since the previous alignment are spanned.
     */
    private final DvrChunkSpans buildSpansFromEntry(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int audioIndex)
    {
    	synchronized(store)
    	{        
			DvrChunkSpans chunkSpans = new DvrChunkSpans(store.getStreamName()); 
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(audioIndex, entry.getLastAlignmentStoreIndex() + 1);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(audioIndex);
			// When no recorded entry is found after the last aligned index, the result has no
			// spans.
			if (firstEntry == null || lastEntry == null)	
				return chunkSpans;
			
			IDvrTimeMap timeMap = manifest.getTimeMap();
			
			DvrManifestTimeMapEntry firstTimeMapMapping = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
	
			int indexInTimeMap = firstTimeMapMapping.getIndex();
			
			List<DvrManifestTimeMapEntry> timeMapEntries = timeMap.getRecordedEntriesInRange(indexInTimeMap, timeMap.getLastRecordedEntry().getIndex());
			
			int size = timeMapEntries.size();
			long[] utcTimecodeDeltas = new long[size];
			long[] indexDeltas = new long[size+1];
			
			int timeMapIndex = 1;
			long lastDvrTimecode = firstEntry.getStartTimecode();
			indexDeltas[0] = firstEntry.getIndex();
		
			while (timeMapIndex < size)
			{
				DvrManifestTimeMapEntry entry2 = timeMapEntries.get(timeMapIndex);
				TimeMapRecord timeMapRecord = entry2.getTimeMapping();
				long timecode = timeMapRecord.dvrTime;
				int index = entry2.getChunkIndex();
				
				DvrManifestEntry mEntry = manifest.getRecordedEntryByIndex(audioIndex, index);
				if (this.logDetails)
					logMessage(String.format(Base64.substring("",30-47), FileChunk.toString(49*21,""), timeMapRecord, mEntry));		
				
				if (mEntry != null)
				{
					indexDeltas[timeMapIndex] = index;
					utcTimecodeDeltas[timeMapIndex-1] = timecode - lastDvrTimecode;
					lastDvrTimecode = timecode;
				}
				timeMapIndex ++;
			}
			
			utcTimecodeDeltas[size-1] = lastEntry.getStopTimecode() - lastDvrTimecode;
			indexDeltas[size] = lastEntry.getIndex()+1;
			
			for (int i=0; i<size; i++)
			{
				TimeMapRecord timeMapRecord = timeMapEntries.get(i).getTimeMapping();
				DvrChunkSpan chunkSpan = DvrChunkSpan.create(timeMapRecord);
				chunkSpan.duration = utcTimecodeDeltas[i];
				chunkSpan.startIndex = indexDeltas[i];
				chunkSpan.endIndex = indexDeltas[i+1] - 1;
					
				if (i == 0)
				{
					chunkSpan.dvrTime = Math.max(chunkSpan.dvrTime, firstEntry.getStartTimecode());
					chunkSpan.utcTimecode = Math.max(chunkSpan.utcTimecode, firstEntry.getUtcStartTime());
					chunkSpan.packetTimecode = Math.max(chunkSpan.packetTimecode, firstEntry.getPacketStartTime());
				}
									
				chunkSpans.addSpan(chunkSpan);
			}
											
			return chunkSpans;
    	}
    }


    /**
     * Looks for the chunk covering timecode in another rendition, trying lower bitrates before
     * higher ones. Returns the first match together with its store, or null.
     */
    final DvrMbrAlternateEntry findAlternateEntry(int nAudio, long timecode, IDvrConstants.DvrTimeScale timeScale, Long bitRate)
    {
    	if (logDetails)
    		logMessage(Base64.substring("",932/139) + timecode + FileChunk.toString(-17-(-38),"") + timeScale + Base64.substring("",576/143) + bitRate);
    	
    	Set<Long> lowerBitRates = playlistAlignment.getLowerBitRates(bitRate);
        if (!CollectionUtils.isEmpty(lowerBitRates))
        {
        	// Walks the lower set in reverse of its iteration order, so with an ascending set the
        	// nearest lower bitrate is tried first.
        	Long[] bitRates = lowerBitRates.toArray(new Long[0]);
        	for (int i=bitRates.length-1; i>=0; i--)
        	{
        		IDvrStreamStore store = playlistAlignment.getStore(bitRates[i]);
        		DvrManifestEntry manifestEntry = findEntryInStore(nAudio, timecode, timeScale, store);
        		if (manifestEntry != null)
        		{
        			if (logDetails)
        				logMessage(String.format(Base64.substring("",-2-(-60)), FileChunk.toString(1055/182,""), bitRate, store.getStreamName(), manifestEntry));
        			
        		    return new DvrMbrAlternateEntry(manifestEntry, store);
        		}
       		}
        }
        
        // Higher bitrates are tried in their iteration order, and only after every lower one has
        // failed.
        Set<Long> higherBitRates = playlistAlignment.getHigherBitRates(bitRate);
        if (!CollectionUtils.isEmpty(higherBitRates))
        {
            for (Long testBitRate : higherBitRates)
            {
        		IDvrStreamStore store = playlistAlignment.getStore(testBitRate);
            	DvrManifestEntry manifestEntry = findEntryInStore(nAudio, timecode, timeScale, store);
                if (manifestEntry != null)
                {
        			if (logDetails)
        				logMessage(String.format(FileChunk.toString(13-1,""), FileChunk.toString(11*27,""), bitRate, store.getStreamName(), manifestEntry));

            		return new DvrMbrAlternateEntry(manifestEntry, store);
                }
            }
        }

        // The warning is written only when detail logging is on; the null result ends the caller's
        // gap walk.
        if (logDetails)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(126-60,""), FileChunk.toString(-48-(-39),"")));
        
        return null;
    }
    
    /**
     * Returns null when the store's time map does not cover the time. Otherwise it converts the
     * time to DVR time and returns the recorded entry at the closest start key.
     */
    private final DvrManifestEntry findEntryInStore(int nAudio, long timecode, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest  manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();
		if (!timeMap.containsTime(timecode, timeScale))
			return null;
			
		long dvrTimecode = timeMap.toDvr(timecode, timeScale);
 		long closekey = manifest.getClosestStartTime(nAudio, dvrTimecode);
		return manifest.getRecordedEntryByTimeKey(nAudio, closekey);
	}

	/**
	 * Adds a gap wherever a span starts later than the previous span's start plus its duration by
	 * more than the minimum gap size. Packet times are compared under PACKET_TIME, and UTC times
	 * under any other scale.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] chunksSpans)
    {
    	IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
    	int minimumGapSize = playlistAlignment.getMinimumGapSize();

    	long expectedTimecode = 0;
    	long timecode = 0;	
    	long lastTimecode = 0;		
    	long duration = 0;
    	long expectedUtcTimecode = 0;
    	long utcTimecode = 0;	
    	long lastUtcTimecode = 0;		
		for(int i=0; i<chunksSpans.length; i++)
    	{
    		// Null or empty renditions have no interior to check.
    		int size = chunksSpans[i] == null ? 0 : chunksSpans[i].size();
    		if (size == 0)
    			continue;
    		
    		DvrChunkSpan chunkSpan = chunksSpans[i].get(0);
    		// Only the previous span's start and duration are carried forward, so each test
    		// compares neighbouring spans.
    		lastTimecode = chunkSpan.packetTimecode;
    		lastUtcTimecode = chunkSpan.utcTimecode;
    		duration = chunkSpan.duration;
    		for (int j=1; j<size; j++)
    		{
    			chunkSpan = chunksSpans[i].get(j);
	    		if (logDetails)
	    			logMessage(String.format(FileChunk.toString(-50-52,""), FileChunk.toString(9*43,""), i, j, chunkSpan, timeScale));
	    		
    			timecode = chunkSpan.packetTimecode;
	    		utcTimecode = chunkSpan.utcTimecode;

	    		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
	    		{
	    			expectedTimecode = lastTimecode + duration;
	    			// Example: a previous start of 10000 with duration 4000 gives an expected
	    			// 14000; a next start of 20000 with minimum 1000 adds a gap from 14000 to
	    			// 20000. A next start more than the minimum before 14000 is an overlap and is
	    			// only logged.
	    			if (Math.abs(expectedTimecode - timecode) > minimumGapSize)
	    			{
	    				// This is a gap that needs filling
	    				if (timecode > expectedTimecode)
	    				{
	    					DvrSpanGap gap = new DvrSpanGap(timeScale, expectedTimecode, timecode);	    					
	    					chunksSpans[i].addGap(gap);
	    					if (logDetails)
	    		    			logMessage(String.format(Base64.substring("",15*45), Base64.substring("",1057/215), gap));
	    				}
	    				else if (logDetails)
	    					logMessage(String.format(FileChunk.toString(-42-(-7),""), Base64.substring("",6+99), expectedTimecode, timecode));	
	    			}
	    		}
	    		else
	    		{
	    			// Same test as the packet branch, using UTC start times.
	    			expectedUtcTimecode = lastUtcTimecode + duration;
	    			if (Math.abs(expectedUtcTimecode - utcTimecode) > minimumGapSize)
	    			{
	    				// This is a gap that needs filling
	    				if (utcTimecode > expectedUtcTimecode)
	    				{
	    					DvrSpanGap gap = new DvrSpanGap(timeScale, expectedUtcTimecode, utcTimecode);	    					
	    					chunksSpans[i].addGap(gap);
	    					if (logDetails)
	    		    			logMessage(String.format(Base64.substring("",44-(-47)), Base64.substring("",51*39), gap));
	    				}
	    				else if (logDetails)
	    					logMessage(String.format(Base64.substring("",14+97), FileChunk.toString(-62-(-11),""), expectedUtcTimecode, utcTimecode));	
	    			}
	    		}
	    		
	    		// Advanced even after a gap is found, so the next span is measured from this one.
	    		lastTimecode = timecode;
	    		lastUtcTimecode = utcTimecode;
	    		duration = chunkSpan.duration;
    		}
    	}
    	
    }

   	/**
   	 * First finds the earliest start and latest end across all non-empty renditions. It then gives
   	 * each rendition a leading gap from that earliest start to its own first span, and a trailing
   	 * gap from its last span's end to that latest end.
   	 */
   	protected void deduceExteriorGaps(DvrChunkSpans[] chunksSpans)
    {
    	IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
    	int minimumGapSize = playlistAlignment.getMinimumGapSize();
    	
    	// -1 marks an unset bound, which the first non-empty rendition replaces.
    	long minTimecode = -1;
    	long maxTimecode = -1;

    	for(int i=0; i<chunksSpans.length; i++)
    	{
    		int size = chunksSpans[i] == null ? 0 : chunksSpans[i].size();
    		if (size == 0)
    			continue;
    		
    		long minStartTimecode = 0;
    		long maxEndTimecode = 0;
    		
    		TimeMapRecord startChunkSpan = chunksSpans[i].getFirstSpan();
    		DvrChunkSpan endChunkSpan = chunksSpans[i].getLastSpan();
    		// This range pass uses packet, UTC or DVR time by scale; the per-rendition pass below
    		// uses packet time for PACKET_TIME and UTC time for every other scale.
    		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
    		{
    			minStartTimecode = startChunkSpan.packetTimecode;
    			maxEndTimecode = endChunkSpan.packetTimecode + endChunkSpan.duration;
    		}
    		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
    		{
    			minStartTimecode = startChunkSpan.utcTimecode;
    			maxEndTimecode = endChunkSpan.utcTimecode + endChunkSpan.duration;
    		}
    		else
    		{
    			minStartTimecode = startChunkSpan.dvrTime;
    			maxEndTimecode = endChunkSpan.dvrTime + endChunkSpan.duration;
    		}
    		
    		if (minTimecode == -1)
    			minTimecode = minStartTimecode;
    		else
    			minTimecode = Math.min(minTimecode, minStartTimecode);
    		
    		if (maxTimecode == -1)
    			maxTimecode = maxEndTimecode;
    		else
    			maxTimecode = Math.max(maxTimecode, maxEndTimecode);
    	}
    	

    	// Example: A spanning 1000-9000 and B spanning 3000-9000 give a range of 1000-9000; with
    	// minimum 1000, B gets a leading gap of 1000-3000 and A gets none.
    	for(int i=0; i<chunksSpans.length; i++)
    	{
    		int size = chunksSpans[i] == null ? 0 : chunksSpans[i].size();
    		
    		if (chunksSpans[i] == null)
    			continue;
    		
    		if (size == 0)
    		{
    			// A rendition with no spans gets one gap across the whole range.
    			if (Math.abs(minTimecode - maxTimecode) > minimumGapSize)
    				chunksSpans[i].addGap(new DvrSpanGap(timeScale, minTimecode, maxTimecode));
    		}
    		else
    		{
    			long startTimecode = 0;
    			long endTimecode = 0;
	    		DvrChunkSpan chunkSpan = chunksSpans[i].get(0);
	    		long firstTimecode = chunkSpan.packetTimecode;
	    		long firstUtcTimecode = chunkSpan.utcTimecode;
	    		
	    		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
	    		{
	    			if (Math.abs(minTimecode - firstTimecode) > minimumGapSize)
	    				chunksSpans[i].addGap(new DvrSpanGap(timeScale, minTimecode, firstTimecode));
	    		}
	    		else
	    		{
	    			if (Math.abs(minTimecode - firstUtcTimecode) > minimumGapSize)
	    				chunksSpans[i].addGap(new DvrSpanGap(timeScale, minTimecode, firstUtcTimecode));
	    		}
	    		
	    		chunkSpan = chunksSpans[i].getLastSpan();
	    		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
	    		{
		    		startTimecode = chunkSpan.packetTimecode + chunkSpan.duration;
		    		// A trailing gap is added only when the shortfall from the latest end exceeds
		    		// the minimum.
		    		if (Math.abs(startTimecode - maxTimecode) > minimumGapSize)
	    				chunksSpans[i].addGap(new DvrSpanGap(timeScale, startTimecode, maxTimecode));
		    		
	    		}
	    		else
	    		{
		    		startTimecode = chunkSpan.utcTimecode + chunkSpan.duration;
		    		if (Math.abs(startTimecode - maxTimecode) > minimumGapSize)
	    				chunksSpans[i].addGap(new DvrSpanGap(timeScale, startTimecode, maxTimecode));
	    		}
    		}
    	}
    	
    }
   
    /**
     * Gaps present in every rendition cannot be filled from an alternate, so those common parts
     * are cut out of each rendition's gap set, keeping only what other renditions can supply.
     */
    public void removeDuplicateGaps(DvrChunkSpans[] allChunkGaps)
    {
    	if(allChunkGaps == null || allChunkGaps.length == 0)
    		return;
    	
    	if (logDetails)
    	{
    		String	hdr = String.format(Base64.substring("",7-(-64)), Base64.substring("",-61-(+53)));
    		for (DvrChunkSpans spans : allChunkGaps)
    			logSpans(hdr, spans);
    	}
    	
    	int startIndex = 1;
    	TreeSet<DvrSpanGap> commonGapSet = new TreeSet<DvrSpanGap>();
    	// A single rendition has nothing to borrow from, so all its gaps are cleared.
    	if (allChunkGaps.length == 1)
    	{	
    		if (allChunkGaps[0] != null)
    			allChunkGaps[0].getGaps().clear();
    	}
    	else
    	{
    		// Folds an intersection across renditions: aSet starts as the first rendition's gaps
    		// and is narrowed by each later one, with each step working on a fresh set so the
    		// renditions' own sets are untouched.
    		TreeSet<DvrSpanGap> aSet = allChunkGaps[0].getGaps();
    		
    		for (int i=startIndex; i<allChunkGaps.length; i++)
    		{
    			commonGapSet = new TreeSet<DvrSpanGap>();
    			commonGapSet.addAll(aSet);
    			
    			// Example: gaps 1000-5000 and 3000-8000 intersect to 3000-5000; a third rendition
    			// with no overlapping gap leaves the common set empty.
    			aSet = intersectGapSets(commonGapSet, allChunkGaps[i].getGaps());
    		}
    		
    		commonGapSet = aSet;

			if (logSpans)
				logGaps(Base64.substring("",62+91), commonGapSet);
	  		
			// Now we can start removing duplicate gaps
			for (DvrSpanGap commonGap : commonGapSet)
			{
				for (DvrChunkSpans spans : allChunkGaps)
				{
					if (logDetails)
						logMessage(String.format(Base64.substring("",-1-(-17)), spans.identifier));
					
					TreeSet<DvrSpanGap> gaps = spans.getGaps();
					// Iterates a copy because the body removes and adds gaps in the rendition's
					// live set.
					TreeSet<DvrSpanGap> gapsCopy = new TreeSet<DvrSpanGap>();
					gapsCopy.addAll(gaps);
					for(DvrSpanGap gap : gapsCopy)
					{
						if (logDetails)
							logMessage(String.format(Base64.substring("",8+28), commonGap, gap));
						
						if (overlaps(commonGap, gap))
						{							
							if (logDetails)	
								logMessage(String.format(FileChunk.toString(27*23,""), FileChunk.toString(20+14,"")));
				    		
							// The overlapped gap is replaced by whatever parts of it lie outside
							// the common gap and are still longer than the minimum.
							gaps.remove(gap);
							List<DvrSpanGap> subtractedGaps = subtractGap(gap, commonGap);
							if (!CollectionUtils.isEmpty(subtractedGaps))
							{
								if (logDetails)
									logMessage(String.format(Base64.substring("",35*3), subtractedGaps));
								
								gaps.addAll(subtractedGaps);
							}
						}
						else if (logDetails)
							logMessage(String.format(FileChunk.toString(49*15,""),Base64.substring("",-46+52)));
					}
				}
			}
    	}

		if (logSpans)
		{
			String hdr = String.format(FileChunk.toString(6-(-29),""), Base64.substring("", 30-(17)));
			for (DvrChunkSpans spans : allChunkGaps)
				logSpans(hdr, spans);
		}
	}
    
    
    /**
     * The result holds the overlap of every overlapping pair from the two sets, so a gap that
     * overlaps two gaps in the other set contributes two pieces.
     */
    private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> aSet, TreeSet<DvrSpanGap> bSet)
    {
    	TreeSet<DvrSpanGap> resultSet = new TreeSet<DvrSpanGap>();
    	
		for (DvrSpanGap aGap : aSet)
		{
			ArrayList<DvrSpanGap> bGaps = findOverlappingGaps(aGap, bSet);
			for (DvrSpanGap bGap : bGaps)
			{
				DvrSpanGap overlappingGap = intersectGap(bGap, aGap);
				if (overlappingGap != null)
					resultSet.add(overlappingGap);
			}
		}
		    		
		if (logDetails)
		{
			logMessage(String.format(Base64.substring("",119+66),aSet));
			logMessage(String.format(FileChunk.toString(198/51,""),bSet));
			logMessage(String.format(FileChunk.toString(126+40,""),resultSet));
		}

    	return resultSet;
    }	
    
    /**
     * Returns null when either gap is null or the two do not overlap; the result keeps aGap's time
     * scale.
     */
    private final DvrSpanGap intersectGap(DvrSpanGap aGap, DvrSpanGap bGap)
    {
    	if (logComparisons)
			logMessage(String.format(Base64.substring("",122/38),aGap, bGap));
		
		DvrSpanGap overLappedGap = null;
		if(aGap != null && bGap != null)
		{			
			if (overlaps(aGap,bGap))
				overLappedGap = new DvrSpanGap(aGap.timeScale, Math.max(aGap.startTime, bGap.startTime), Math.min(aGap.endTime, bGap.endTime));
			
			if (logComparisons)
				logMessage(String.format(FileChunk.toString(-29-(-50),""), aGap, bGap, overLappedGap));
		}
		
		return overLappedGap;
    }
    
    /**
     * Returns the pieces of gap outside compGap that are longer than the minimum. The list is
     * empty for a null compGap or an identical gap, and holds gap itself when the two do not
     * overlap.
     */
    private final List<DvrSpanGap> subtractGap(DvrSpanGap gap, DvrSpanGap compGap)
    {
    	if (logDetails)
			logMessage(String.format(FileChunk.toString(502/146,""), gap, compGap));
    	
    	List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>();
    	if (compGap == null)
    		return gapList;
    	
    	if (!overlaps(gap, compGap))
		{
			if (logDetails)	
				logMessage(String.format(FileChunk.toString(944/179,""), gap));
			
			gapList.add(gap);
			return gapList;
		}
		
		if(compGap.startTime == gap.startTime && compGap.endTime == gap.endTime)
		{
			if (logDetails)	
				logMessage(String.format(Base64.substring("",969/225), Base64.substring("", 21*37)));
		}
		else if (compGap.startTime <= gap.startTime && compGap.endTime >= gap.startTime) 
		{
			// want to return the other part of the gap
			DvrSpanGap begGap = new DvrSpanGap(gap.timeScale, compGap.endTime, gap.endTime);
			// This branch also matches a common gap that covers the whole gap, since its end then
			// lies past the gap's start; the remainder from compGap's end to the gap's end then
			// has no positive length and is dropped by isGapLargeEnough for any non-negative
			// minimum.
			if (logDetails)	
				logMessage(String.format(FileChunk.toString(-37-58,""), begGap));
			
			if (this.isGapLargeEnough(gap.timeScale, begGap))
				gapList.add(begGap);
			else if (logDetails)	
				logMessage(String.format(FileChunk.toString(35*53,""), begGap));
		}
		else if (compGap.startTime <= gap.endTime && compGap.endTime >= gap.endTime) 
		{
			// want to replace with the beginning part of the gap
			DvrSpanGap endGap = new DvrSpanGap(gap.timeScale, gap.startTime, compGap.startTime);
			if (logDetails)	
				logMessage(String.format(FileChunk.toString(59*49,""), endGap));
			
			// Example: gap 1000-5000 minus common gap 3000-5000 leaves 1000-3000, which is kept
			// when the minimum is under 2000.
			if (this.isGapLargeEnough(gap.timeScale, endGap))
				gapList.add(endGap);
			else if (logDetails)	
				logMessage(String.format(FileChunk.toString(832/124,""), endGap));
		}
		else if (compGap.startTime <= gap.startTime && compGap.endTime >= gap.endTime) 
		{
			// want to remove the gap in it's entirety so return nothing
			if (logDetails)	
				logMessage(String.format(Base64.substring("",795/195), Base64.substring("", 98+41)));
		}
		else if( compGap.startTime >= gap.startTime && compGap.endTime <= gap.endTime )
		{	
			// need to split the gap into two
			DvrSpanGap splitGap1 = new DvrSpanGap(gap.timeScale, gap.startTime, compGap.startTime);
			DvrSpanGap splitGap2 = new DvrSpanGap(gap.timeScale, compGap.endTime, gap.endTime);
			if (logDetails)	
				logMessage(String.format(FileChunk.toString(65+31,""), splitGap1, splitGap2));
			
			// Example: gap 1000-9000 minus common gap 4000-5000 splits into 1000-4000 and
			// 5000-9000, each kept or dropped on its own length.
			if (this.isGapLargeEnough(gap.timeScale, splitGap1))
				gapList.add(splitGap1);
			else if (logDetails)	
				logMessage(String.format(Base64.substring("",857/165), splitGap1));
		
			if (this.isGapLargeEnough(gap.timeScale, splitGap2))
				gapList.add(splitGap2);
			else if (logDetails)	
				logMessage(String.format(FileChunk.toString(12-6,""), splitGap2));		
		}
		
		return gapList;
		
    }	
    
    /**
     * The length must be strictly greater than the minimum; a gap in any scale other than packet
     * or UTC time is never large enough.
     */
    private final boolean isGapLargeEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap)
    {
 	   if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME && gap.endTime - gap.startTime > this.minimumGapSize)
	       	return true;
	   if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME && gap.endTime - gap.startTime > this.minimumGapSize)
	       	return true;

	   return false;
    }
    
    /**
     * Linear scan using the same half-open overlap test.
     */
    private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap aGap, TreeSet<DvrSpanGap> gapSet)
    {
    	ArrayList<DvrSpanGap> overlappingGaps = new ArrayList<DvrSpanGap>();
    	for (DvrSpanGap bGap : gapSet)
		{
			if (overlaps(aGap, bGap))
				overlappingGaps.add(bGap);			
		}
    	
    	if (logComparisons)
			logMessage(String.format(Base64.substring("",61*25),aGap, gapSet, overlappingGaps));
    	
		return overlappingGaps;
    }
    
    /**
     * Treats gaps as half-open, so ranges that only touch, such as 1000-2000 and 2000-3000, do not
     * overlap.
     */
    private final boolean overlaps(DvrSpanGap aGap, DvrSpanGap bGap)
    {
		boolean ret = true;
		if(aGap.endTime <= bGap.startTime)
			ret = false;					    					
		else if(bGap.endTime <= aGap.startTime)
			ret = false;					    					
    	
    	if (logComparisons)
			logMessage(String.format(FileChunk.toString(94-70,""), aGap, ret ? Base64.substring("",29*53) : FileChunk.toString(47*59,""), bGap));

    	return ret;
    }

    /**
     * For each bitrate, creates a new alignment entry and walks the rendition's spans and
     * remaining gaps in the order getSpansAndGaps gives. It assigns consecutive playlist indexes
     * and a running playlist time that starts at zero.
     */
    public void createPlaylistMap(DvrChunkSpans[] chunkSpans)
    {
    	Set<Long> bitRates = playlistAlignment.getBitRates();
    	// Nothing is added when there are no spans or no bitrates.
    	if (ArrayUtils.isEmpty(chunkSpans) || CollectionUtils.isEmpty(bitRates))
    		return;
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
    	int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();

		if (logSpans)
			logMessage(String.format(FileChunk.toString(25-(-44),""), FileChunk.toString(111-16,""), timeScale, alignmentType));
		
		int indx = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			// Pairs each bitrate with the spans slot at the same position, the order in which
			// getStoreSpans filled them.
			DvrChunkSpans alignedChunkSpans = chunkSpans[indx++];
			
			if (logSpans)
				logMessage(String.format(Base64.substring("",23*47),FileChunk.toString(637/176,""), bitRate, store.getStreamName()));

			DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);
			
			// Now the chunk spans should be complete so now we need to rebuild them into sensible play list segments			
			long playlistTimecode = 0;
			// Elements are either a DvrChunkSpan or a DvrSpanGap; anything else is passed over
			// without changing the index or the time.
			List<Object> spans = alignedChunkSpans.getSpansAndGaps(timeScale);
			int playlistIndex = 0;
			for (Object spanOrGap : spans)
			{
				if (logSpans)
					logMessage(String.format(Base64.substring("",-21-(+32)), Base64.substring("",8-(-13)), playlistIndex, playlistTimecode));

				if (spanOrGap instanceof DvrChunkSpan)
				{
					DvrChunkSpan chunkSpan = (DvrChunkSpan)spanOrGap;
			
					// The alignment type is passed as the audio index, the same value the spans
					// were built with.
					DvrManifestEntry mEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)chunkSpan.startIndex);
					if(mEntry == null)
					{
						// A span whose first chunk is missing is logged whatever the flags are,
						// then skipped, leaving the index and time unchanged.
						logMessage(String.format(Base64.substring("",478/148), Base64.substring("",358/59), chunkSpan));
						continue;
					}

					if (logSpans)
						logMessage(String.format(FileChunk.toString(79+96,""), Base64.substring("",75+33), playlistTimecode, mEntry, playlistIndex, chunkSpan.startIndex, playlistTimecode - mEntry.getStartTimecode()));
						
					// The last argument is the offset from the chunk's own start time to its place
					// on the playlist timeline.
					entry.addSpan(playlistIndex, chunkSpan.startIndex, playlistTimecode, playlistTimecode - mEntry.getStartTimecode());

					playlistTimecode += chunkSpan.duration;
					// Advances one playlist index per chunk, so a span of chunks 10-14 advances it
					// by 5.
					playlistIndex += (chunkSpan.endIndex - chunkSpan.startIndex + 1);
				}
				else if (spanOrGap instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)spanOrGap;
					if (logSpans)
						logMessage(String.format(Base64.substring("",21*39), Base64.substring("",493/159), gap));
					
					// Steps through the gap one alternate chunk at a time.
					long gapTime = gap.startTime;
					DvrMbrAlternateEntry alternateEntry = null;
					do
					{
						// Stops once less than the minimum gap size remains before the gap's end.
						if(gapTime + this.minimumGapSize > gap.endTime)
						{
							if (logSpans)
								logMessage(String.format(Base64.substring("",104-20), FileChunk.toString(80+14,""), gapTime, gap.endTime));
							break;
						}
						
						alternateEntry = findAlternateEntry(alignmentType, gapTime, gap.timeScale, bitRate);
						if (logSpans)
							logMessage(String.format(FileChunk.toString(28+1,""), Base64.substring("",-16-(12)), gapTime, alternateEntry));
						
						if (alternateEntry == null)
							break;
							
						DvrManifestEntry mEntry = alternateEntry.entry;
						if (logSpans)
							logMessage(String.format(Base64.substring("",1139/187), Base64.substring("",61*7), playlistTimecode, playlistIndex, -mEntry.getIndex(), mEntry.getDuration()));
						
						// Passes the alternate's manifest index negated, together with the
						// alternate entry and its store.
						entry.addGaps(playlistIndex, alternateEntry, -mEntry.getIndex(), playlistTimecode, playlistTimecode - mEntry.getStartTimecode());
						
						// Example: a gap of 14000-20000 with minimum 1000 and alternates 2000 long
						// adds chunks at 14000, 16000 and 18000; at 20000 less than the minimum
						// remains.
						gapTime += mEntry.getDuration();
						playlistTimecode += mEntry.getDuration();
						playlistIndex++;
					}
					while (gapTime + minimumGapSize <= gap.endTime);
				}				
			}
			
			if (logSpans)
				logMessage(String.format(Base64.substring("",56-(-16)),FileChunk.toString(54+40,""), entry));

			// Records where this pass ended before the entry is stored; updatePlaylistMap later
			// continues from the entry's next playlist index and DVR time.
			entry.markLastAlignment(playlistIndex, playlistTimecode);
			playlistAlignment.add(entry);
		}
    }

	/**
	 * Appends to each bitrate's existing alignment entry instead of creating one, continuing its
	 * playlist index and time; spans and gaps are handled as in createPlaylistMap.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] chunkSpans)
    {
    	Set<Long> bitRates = playlistAlignment.getBitRates();
    	if (ArrayUtils.isEmpty(chunkSpans) || CollectionUtils.isEmpty(bitRates))
    		return;
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
    	int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();

		if (logSpans)
			logMessage(String.format(Base64.substring("",-48-(-46)),FileChunk.toString(31*33,""), timeScale, alignmentType));
		
		int storeIndex = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();		
			DvrChunkSpans updateChunkSpans = chunkSpans[storeIndex++];
			
			if (logSpans)
				logMessage(String.format(FileChunk.toString(5*51,""), Base64.substring("",51*3), bitRate, store.getStreamName()));

			// Now the chunk spans should be complete so now we need to rebuild them into sensible play list segments			
			DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);
			// Needs an existing entry for every bitrate, so createPlaylistMap must have run first.
			int nextPlaylistIndex = entry.getNextPlaylistIndex();
			long startPlaylistTimecode = entry.getNextPlaylistDvrTime();
			long playlistTimecode = startPlaylistTimecode;
			List<Object> spans = updateChunkSpans.getSpansAndGaps(timeScale);
			for (Object spanOrGap : spans)
			{
				if (logSpans)
					logMessage(String.format(Base64.substring("",7*61), Base64.substring("",40+74), nextPlaylistIndex, playlistTimecode));

				if (spanOrGap instanceof DvrChunkSpan)
				{
					DvrChunkSpan chunkSpan = (DvrChunkSpan)spanOrGap;
					if (logSpans)
						logMessage(String.format(FileChunk.toString(-65-9,""), Base64.substring("",-50-(-53)), chunkSpan));
			
					DvrManifestEntry mEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)chunkSpan.startIndex);
					if(mEntry == null)
					{
						logMessage(String.format(FileChunk.toString(1517/245,""), FileChunk.toString(1177/251,""), chunkSpan));
						continue;
					}

					if (logSpans)
						logMessage(String.format(Base64.substring("",6+113), Base64.substring("",39-(63)), playlistTimecode, mEntry, nextPlaylistIndex, chunkSpan.startIndex, chunkSpan.endIndex, playlistTimecode - mEntry.getStartTimecode()));
						
					entry.addSpan(nextPlaylistIndex, chunkSpan.startIndex, playlistTimecode, playlistTimecode - mEntry.getStartTimecode());

					playlistTimecode += chunkSpan.duration;
					// Same per-chunk advance as in createPlaylistMap: end minus start plus one.
					nextPlaylistIndex += (chunkSpan.endIndex + 1 - chunkSpan.startIndex);
				}
				else if (spanOrGap instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)spanOrGap;
					if (logSpans)
						logMessage(String.format(Base64.substring("",90+96), Base64.substring("",51-37), gap));
					
					long gapTime = gap.startTime;
					DvrMbrAlternateEntry alternateEntry = null;
					do
					{
						if(gapTime + this.minimumGapSize > gap.endTime)
						{
							if (logSpans)
								logMessage(String.format(Base64.substring("",492/105), FileChunk.toString(57*57,""), gapTime, gap.endTime));
							break;
						}
						
						alternateEntry = findAlternateEntry(alignmentType, gapTime, gap.timeScale, bitRate);
						if (logSpans)
							logMessage(String.format(FileChunk.toString(368/91,""), FileChunk.toString(53*31,""), gapTime, alternateEntry));
						
						if (alternateEntry == null)
							break;
							
						DvrManifestEntry mEntry = alternateEntry.entry;
						if (logSpans)
							logMessage(String.format(Base64.substring("",29-(-29)), Base64.substring("",461/116), playlistTimecode, nextPlaylistIndex, -mEntry.getIndex(), mEntry.getDuration()));
						
						entry.addGaps(nextPlaylistIndex, alternateEntry, -mEntry.getIndex(), playlistTimecode, playlistTimecode - mEntry.getStartTimecode());
						
						gapTime += mEntry.getDuration();
						playlistTimecode += mEntry.getDuration();
						nextPlaylistIndex++;
					}
					while (gapTime + minimumGapSize <= gap.endTime);
				}				
			}
			
			if (logSpans)
				logMessage(String.format(FileChunk.toString(260/77,""), Base64.substring("",108+62), entry));

			// Stores the new end so the next update continues from it, then passes the same entry
			// object back to add.
			entry.markLastAlignment(nextPlaylistIndex, playlistTimecode);
			playlistAlignment.add(entry);
		}
    }

	/**
	 * Every log line passes through here and goes either to standard output or to the class logger
	 * at info level.
	 */
	private final void logMessage(String msg)
	{
		if (logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(msg);
	}
}
