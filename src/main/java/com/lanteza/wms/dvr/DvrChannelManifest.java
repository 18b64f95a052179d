/*
 * Keeps a DVR channel's manifest entries in two sorted maps, one keyed by entry index and one by
 * start timecode, and answers lookups and range queries over them. Entries arrive through
 * addToManifest and leave through purge or remove, which change both maps together under the
 * object's lock. The "live" view is derived from the recorded entries: it starts at minIndex or
 * startLimit, which purge moves forward, and when supportsPlaylistShorter is set it also hides the
 * newest shortCount indexes. Most queries copy into fresh maps or lists, so callers can use the
 * results without holding the lock. serialize and deserialize write and read the settings and then
 * each entry's own bytes, in one fixed field order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private final static Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
	
	protected final static boolean debugManifest = false;
	
	/**
	 * How many indexes purge keeps below minIndex; with lastIndex 20 and windowSize 10, minIndex
	 * becomes 21 and indexes up to 10 are removed.
	 */
	private int windowSize = 10;
	/**
	 * Number of newest indexes hidden from every live view, but only while supportsPlaylistShorter
	 * is true.
	 */
	private int shortCount = 2;
	
	protected long dvrTime = 0L;		// the stop time of the most recently added manifest entry
	
	protected int type = 0;
	
	protected boolean supportsPlaylistShorter = false;
	
	/**
	 * Start timecode of the entry at minIndex, set by purge; live time queries never return
	 * entries starting before it.
	 */
	private long startLimit = 0L;
	private int minIndex = 0;			// used to force the beginning of the manifest to be a specific index

	protected String contextStr = "";
	/**
	 * Keyed by start timecode, so two entries with the same start replace each other here while
	 * both stay in indexMap.
	 */
	private final TreeMap<Long, DvrManifestEntry> timeMap = new TreeMap<Long, DvrManifestEntry>();
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();
	
	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int windowSize, int shortCount)
	{
		this.type = type;
		this.windowSize = windowSize;
		this.shortCount = shortCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		if (!this.supportsPlaylistShorter)
			shortCount = 0;
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	public void addToManifest(DvrManifestEntry entry)
	{
		long startTimecode = entry.getStartTimecode();
		putEntry(entry.getIndex(), startTimecode, entry);
	}
	
	/**
	 * Both maps change inside one lock so a reader never finds an entry in only one of them; an
	 * existing key is overwritten, and dvrTime follows the entry added last, whatever its index.
	 */
	private final void putEntry(int index, Long startTimecode, DvrManifestEntry entry)
	{
		synchronized (this)
		{
			indexMap.put(index, entry);
			timeMap.put(startTimecode, entry);
			dvrTime = entry.getStopTimecode();
		}
	}
	
	/**
	 * Moves the live start to lastIndex + 1 and drops recorded entries more than windowSize
	 * indexes below it. Example: first index 5, lastIndex 20, windowSize 10 gives minIndex 21 and
	 * purgeIndex 10, so indexes 5 through 10 are removed and returned. On an empty manifest,
	 * firstKey throws before minIndex changes, and the failure is logged.
	 */
	public synchronized List<DvrManifestEntry> purge(int lastIndex)
	{
		List<DvrManifestEntry> purgedList = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange purgeRange = new DvrManifestEntryRange(type);
		try
		{
			int firstIndex = indexMap.firstKey();
			this.minIndex = lastIndex+1;
			DvrManifestEntry nextEntry = indexMap.get(this.minIndex);
			// If index lastIndex + 1 is not recorded yet, minIndex has already moved but
			// startLimit keeps its old value and nothing is removed.
			if (nextEntry == null)
				return purgedList;
			this.startLimit = nextEntry.dvrStart;
			int purgeIndex = this.minIndex - this.windowSize - 1;
			// The kept window already reaches the oldest entry, so there is nothing to drop.
			if (purgeIndex < firstIndex)
				return purgedList;
			
			purgeRange = new DvrManifestEntryRange(type, firstIndex, purgeIndex);
			purgedList = remove(purgeRange);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 47 * 55), FileChunk.toString(23 * 29, ""), this.contextStr, this.type, lastIndex, e.getMessage()), e);
			e.printStackTrace();
		}
		return purgedList;
	}
	
	/**
	 * Walks every index of the inclusive range and removes each entry present from both maps,
	 * returning them in index order. A null or empty range returns an empty list. Missing indexes
	 * do not stop the walk: only one warning is logged, naming the first gap and the range. purge
	 * calls this while it holds the lock, which Java monitors allow.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange removeRange)
	{
		List<DvrManifestEntry> removeList = new ArrayList<DvrManifestEntry>();
		try
		{
			if (removeRange == null || removeRange.isEmpty())
				return removeList;
			
			boolean isDebug = false;
			int startIndex = -1;
			synchronized (this)
			{
				DvrManifestEntry manifestEntry;
				int fromIndex = removeRange.getStartIndex();
				int toIndex = removeRange.getEndIndex();
				for(int i = fromIndex; i <= toIndex; i++)
				{
					manifestEntry = indexMap.get(i);
					if (manifestEntry != null)
					{
						removeList.add(manifestEntry);
						removeEntry(manifestEntry);
					}
					else
					{
						if (! isDebug)
						{
							isDebug = true;
							startIndex = i;
						}
					}
				}
				if (isDebug)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 52 + 19), FileChunk.toString(1657 / 252, ""), this.contextStr, startIndex, fromIndex, toIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 43 * 41), Base64.substring("", 43 * 27), this.contextStr, e.getMessage()), e);
		}
		return removeList;
	}

	// removes a specific manifest entry from the manifest
	private final void removeEntry(DvrManifestEntry manifestEntry)
	{
		try
		{
			if (manifestEntry == null)
				return;
			synchronized (this)
			{
				// Removal is by key, so whatever entry currently sits at this start timecode
				// leaves timeMap, even if it is not this object.
				int index = manifestEntry.getIndex();
				long startTimecode = manifestEntry.getStartTimecode();
				indexMap.remove(index);
				timeMap.remove(startTimecode);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 46 - 42), Base64.substring("", 40 - -29), this.contextStr, manifestEntry, e.getMessage()), e);
		}
	}
	
	/**
	 * Checks timeMap rather than indexMap, and the two can differ in size when start timecodes
	 * repeat.
	 */
	public boolean isEmpty()
	{
		return this.timeMap.isEmpty();
	}
	
	public long getDvrTime()
	{
		return dvrTime;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}
	
	/**
	 * Returns 0 for an empty manifest, which a caller cannot tell apart from a real last index of
	 * 0.
	 */
	public int getLastRecordedIndex()
	{
		if (indexMap.isEmpty())
			return 0;
		
		return indexMap.lastKey();
	}

	/**
	 * Returns every entry with index 0 or above in index order, ignoring minIndex and shortCount;
	 * negative indexes are left out by getRecordedIndexMap.
	 */
	public List<DvrManifestEntry> getRecordedEntries()
	{
		ArrayList<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				liveEntries.addAll(getRecordedIndexMap().values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 57 * 11), Base64.substring("", 29 + 122), this.contextStr, this.type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return liveEntries;
	}
	
	/**
	 * Both bounds are inclusive, as getIndexSubMap adds the toIndex entry back; fromIndex greater
	 * than toIndex gives an empty list.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int fromIndex, int toIndex)
	{
		ArrayList<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				liveEntries.addAll(getIndexSubMap(fromIndex, toIndex).values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 104 + 105), FileChunk.toString(891 / 129, ""), this.contextStr, this.type, fromIndex, toIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return liveEntries;
	}
	
	/**
	 * This is a read-only view backed by the live map, not a copy, so iterating it without holding
	 * the lock can meet concurrent changes.
	 */
	public Map<Integer,DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(indexMap);
	}
	
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey)
	{
		DvrManifestEntry manifestEntry = null;
		synchronized (this)
		{
			manifestEntry = timeMap.get(timeKey);
		}
		return manifestEntry;
	}
	
	/**
	 * Exact start key first, otherwise the greatest start below dvrTime. With starts 0, 4000 and
	 * 8000, 5000 gives the 4000 entry. A time before the first start makes lastKey throw on the
	 * empty head map, which is swallowed and leaves null.
	 */
	private final DvrManifestEntry findEntryAtOrBefore(long dvrTime) 
	{
		DvrManifestEntry manifestEntry = null;
		
		synchronized (this)
		{
			try {
				// if entry exists at the given time
				manifestEntry = timeMap.get(dvrTime);
				if (manifestEntry == null) 
				{
					// check if entry exists just before the given time
					long priorTimeKey = timeMap.headMap(dvrTime).lastKey();
					manifestEntry = timeMap.get(priorTimeKey);
				}
			}
			catch(Exception e)
			{
				// no entry at or before the given time
			}

		}
		
		return manifestEntry;
	}

	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry manifestEntry = null;
		synchronized (this)
		{
			try
			{
				manifestEntry = indexMap.get(index);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 17 * 29), FileChunk.toString(532 / 132, ""), this.contextStr, this.type, index, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return manifestEntry;
	}
	
	/**
	 * With starts 0, 4000 and 8000, timecode 4000 returns the 4000 entry when inclusive and the 0
	 * entry when not; an empty head map returns null.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive)
	{
		DvrManifestEntry manifestEntry = null;
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> timeMapHead = getTimeHeadMap(timecode, inclusive);
				if (!timeMapHead.isEmpty())
				{
					long key = timeMapHead.lastKey();
					manifestEntry = timeMapHead.get(key);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", -47 - -32), FileChunk.toString(-31 + 71, ""), this.contextStr, this.type, timecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return manifestEntry;
	}
	
	/**
	 * Entries starting at or after startTimecode, with no startLimit clamp and no shortCount trim,
	 * unlike getLiveEntries.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode)
	{
		ArrayList<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				liveEntries.addAll(getRecordedTimeMapTail(startTimecode, true).values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 76 + 54), FileChunk.toString(437 / 67, ""), this.contextStr, this.type, startTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return liveEntries;
	}
	
	/**
	 * Half-open interval: entries starting at startTimecode are included and those starting
	 * exactly at endTimecode are not.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTimecode, long endTimecode)
	{
		ArrayList<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				liveEntries.addAll(getRecordedTimeSubMap(startTimecode, true, endTimecode, false).values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(10 - -30, ""), Base64.substring("", 360 / 94), this.contextStr, this.type, startTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return liveEntries;
	}
	
	/**
	 * TreeMap.subMap is [fromTime, toTime), and the flags then drop the low key or add the high
	 * key. fromTime greater than toTime returns an empty map, which avoids the
	 * IllegalArgumentException subMap would throw.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long fromTime, boolean fromInclusive, long toTime, boolean toInclusive)
	{
		SortedMap<Long, DvrManifestEntry> subTimeMap = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized (this)
		{
			try
			{
				if (fromTime <= toTime)
				{
					subTimeMap.putAll(timeMap.subMap(fromTime, toTime));
					
					if (!fromInclusive)
						if (subTimeMap.containsKey(fromTime))
							subTimeMap.remove(fromTime);

					if (toInclusive)
					{
						DvrManifestEntry toKeyEntry = timeMap.get(toTime);
						if(toKeyEntry != null)
							subTimeMap.put(toTime, toKeyEntry);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(132 / 39, ""), Base64.substring("", 112 - 24), this.contextStr, this.type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return subTimeMap;
	}

	/**
	 * The result is a subList view over a freshly built list. A negative limit makes subList
	 * throw; this is caught and logged, and an empty list is returned.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTimecode, int limit)
	{
		List<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> allEntries = getRecordedEntries(startTimecode);
				liveEntries = allEntries.subList(0, Math.min(allEntries.size() , limit));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(40 + 77, ""), Base64.substring("", 79 + 109), this.contextStr, this.type, startTimecode, limit, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return liveEntries;
	}
	
	/**
	 * Runs from the start of the first live entry, at max(minIndex, first index), to the stop of
	 * the newest recorded entry. Example: start 10000 and stop 70000 give 60000. The result is -1
	 * when the manifest is empty or either entry is missing.
	 */
	public long getRecordedDuration()
	{
		long duration = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastRecordedEntry();
				if ((firstEntry != null) && (lastEntry != null))
					duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 85 + 103), Base64.substring("", -34 - 53), this.contextStr, this.type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return duration;
	}
	
	/**
	 * Same as getRecordedDuration but ends at the last live entry. This is -1 when the index
	 * shortCount below the newest is not recorded.
	 */
	public long getLiveDuration()
	{
		long duration = -1;
		synchronized (this)
		{
			try
			{
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastLiveEntry();
				if ((firstEntry != null) && (lastEntry != null))
					duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(22 - 63, ""), FileChunk.toString(1049 / 192, ""), this.contextStr, this.type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return duration;
	}

	// return the entry start time which is closest to the specified time
	public long getClosestStartTime(long startTime)
	{
		long closestTime = startTime;
		
		synchronized (this)
		{
			try
			{
				if(timeMap.isEmpty())
					return startTime;
				
				// Defaults to the last key, and the ceiling lookup below replaces it;
				// tailMap(...).firstKey throws when no start is at or after startTime, so the
				// default is kept.
				long highTime = timeMap.lastKey();
				
				try 
				{ 
					highTime = timeMap.tailMap(startTime).firstKey();
				} 
				catch (Exception e) 
				{
					
				}
				
				// Defaults to the first key, and the floor lookup below replaces it; with no start
				// below startTime, headMap(...).lastKey throws and the default stays.
				long lowTime  = timeMap.firstKey();
				
				try 
				{
					lowTime = timeMap.headMap(startTime).lastKey();
				} 
				catch (Exception e) 
				{
					
				}

				long highDiff = Math.abs(startTime - highTime);
				long lowDiff  = Math.abs(startTime - lowTime);
				
				// Ties go to the later start. With starts 0 and 4000, 2000 gives 4000 and 1500
				// gives 0. Times past the last start or before the first collapse to that end key.
				if(highDiff == 0 || (highDiff <= lowDiff))
				{
					closestTime = highTime;
				}
				else
				{
					closestTime = lowTime;
				}
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(909 / 156, ""), Base64.substring("", -6 - -24), this.contextStr, this.type, startTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return closestTime;
	}

	/**
	 * Live entries by index, from minIndex upward, minus the shortCount highest keys when
	 * shortening is on.
	 */
	public List<DvrManifestEntry> getLiveEntries()
	{
		ArrayList<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				liveEntries.addAll(getLiveIndexMap().values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 42 - 41), FileChunk.toString(230 / 55, ""), this.contextStr, this.type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return liveEntries;
	}
	
	/**
	 * Like getLiveEntries but starting at startIndex, which is not clamped to minIndex.
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex)
	{
		ArrayList<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				liveEntries.addAll(getLiveIndexTail(startIndex).values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(19 * 17, ""), FileChunk.toString(12 - 2, ""), this.contextStr, this.type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return liveEntries;
	}
	
	/**
	 * Counts what getLiveEntries(startTimecode) would return, including the startLimit clamp and
	 * the shortCount trim.
	 */
	public int getNumberLiveEntries(long startTimecode)
	{
		synchronized (this)
		{
			return this.getLiveTimeMapTail(startTimecode, true).size();
		}
	}
	
	public int getNumberLiveEntries(long fromTimecode, long toTimecode)
	{
		synchronized (this)
		{
			return this.getLiveTimeSubMap(fromTimecode, true, toTimecode, false).size();
		}
	}

	public int getNumberRecordedEntries(long startTimecode)
	{
		synchronized (this)
		{
			return this.getRecordedTimeMapTail(startTimecode, true).size();
		}
	}
	
	public int getNumberRecordedEntries(long fromTimecode, long toTimecode)
	{
		synchronized (this)
		{
			return this.getRecordedTimeSubMap(fromTimecode, true, toTimecode, false).size();
		}
	}

	public List<DvrManifestEntry> getLiveEntries(long startTimecode)
	{
		ArrayList<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				liveEntries.addAll(getLiveTimeMapTail(startTimecode, true).values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(51 * 47, ""), Base64.substring("", 102 + 97), this.contextStr, this.type, startTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return liveEntries;
	}
	
	/**
	 * As with getRecordedEntriesWithLimit, a negative limit is caught and an empty list is
	 * returned.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTimecode, int limit)
	{
		List<DvrManifestEntry> liveEntries = new ArrayList<DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				List<DvrManifestEntry> allEntries = getLiveEntries(startTimecode);
				liveEntries = allEntries.subList(0, Math.min(allEntries.size() , limit));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(9 - -41, ""), FileChunk.toString(1017 / 149, ""), this.contextStr, this.type, startTimecode, limit, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return liveEntries;
	}
	
	/**
	 * Example: minIndex 21 and first key 5 give 21. On an empty indexMap, firstKey throws
	 * NoSuchElementException, so callers check emptiness first, as getFirstEntry does.
	 */
	public int getFirstIndex()
	{
		return Math.max(minIndex, indexMap.firstKey());
	}

	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			return indexMap.get(getFirstIndex()); 
		}
	}
	
	/**
	 * Counts shortCount back by index number, not by present keys. With last index 30 and
	 * shortCount 2 this returns entry 28, or null if 28 is not recorded.
	 */
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			int index = indexMap.lastKey();
			if (supportsPlaylistShorter)
				index -= shortCount;
			return indexMap.get(index); 
		}
	}
	
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			
			return indexMap.get(indexMap.lastKey()); 
		}
	}

	/**
	 * Uses the live entries from startLimit that finish before endTimecode. The range runs from
	 * the lowest to the highest index found and may span missing indexes.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTimecode)
	{
		DvrManifestEntryRange liveRange = null;
		SortedMap<Long, DvrManifestEntry> tailMap = getLiveTimeMapBeforeTime(endTimecode);
		if (tailMap.isEmpty())
			liveRange = new DvrManifestEntryRange(type); // empty range 
		else
		{
			int startIndex = tailMap.get(tailMap.firstKey()).index;
			int endIndex = tailMap.get(tailMap.lastKey()).index;
			liveRange = new DvrManifestEntryRange(type, startIndex, endIndex);
		}
		return liveRange;
	}

	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long endTimecode, boolean removeFirstEntry)
	{
		DvrManifestEntryRange liveRange = null;
		SortedMap<Long, DvrManifestEntry> tailMap = getLiveTimeMapBeforeTime(endTimecode);
		// Dropping the first entry needs at least two entries. A single match would leave nothing,
		// so an empty range is returned instead.
		if (tailMap.isEmpty() || (removeFirstEntry && tailMap.size() < 2))
			liveRange = new DvrManifestEntryRange(type); // empty range
		else
		{
			if (removeFirstEntry)
			{
				long first = tailMap.firstKey();
				// tailMap is a private copy, so removing the earliest entry here leaves the
				// manifest untouched. Example: indexes 21 to 25 give the range 22 to 25.
				tailMap.remove(first);
			}
			int startIndex = tailMap.get(tailMap.firstKey()).index;
			int endIndex = tailMap.get(tailMap.lastKey()).index;
			liveRange = new DvrManifestEntryRange(type, startIndex, endIndex);
		}
		return liveRange;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getTimeHeadMap(long endTimecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> headTimeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// headMap is exclusive, so the exact endTimecode entry is added back only when
				// inclusive is set.
				headTimeMap.putAll(timeMap.headMap(endTimecode));
				if (inclusive)
				{
					DvrManifestEntry lastKeyEntry = timeMap.get(endTimecode);
					if(lastKeyEntry != null)
						headTimeMap.put(endTimecode, lastKeyEntry);	
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(-62 - 54, ""), Base64.substring("", 59 * 51), this.contextStr, this.type, endTimecode, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return headTimeMap;
	}

	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTimecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> tailTimeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// tailMap already includes startTimecode; a non-inclusive call removes it
				// afterwards.
				tailTimeMap.putAll(timeMap.tailMap(startTimecode));
				if (!inclusive)
					if (tailTimeMap.containsKey(startTimecode))
						tailTimeMap.remove(startTimecode);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(441 / 118, ""), FileChunk.toString(-7 - 1, ""), this.contextStr, this.type, startTimecode, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return tailTimeMap;
	}
	
	/**
	 * Both ends inclusive: subMap excludes toIndex, so its entry is added back. fromIndex greater
	 * than toIndex returns an empty map instead of throwing.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexSubMap(int fromIndex, int toIndex)
	{
		SortedMap<Integer, DvrManifestEntry> subIndexMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				if (fromIndex <= toIndex)
				{
					subIndexMap.putAll(indexMap.subMap(fromIndex, toIndex));
					DvrManifestEntry toKeyEntry = indexMap.get(toIndex);
					if(toKeyEntry != null)
						subIndexMap.put(toIndex, toKeyEntry);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 11 * 39), Base64.substring("", 207 / 45), this.contextStr, this.type, fromIndex, toIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return subIndexMap;
	}
	
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> tailMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// tailMap(0) leaves out any negative index.
				tailMap.putAll(indexMap.tailMap(0));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(170 / 35, ""), Base64.substring("", 898 / 185), this.contextStr, this.type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return tailMap;
	}

	// gets the live manifest entries which start before the specified time
	// removes the last entry if it contains the timecode
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapBeforeTime(long endTimecode)
	{
		SortedMap<Long, DvrManifestEntry> headTimeMap;
		synchronized (this)
		{
			headTimeMap = getLiveTimeMapHead(endTimecode, false);
			try
			{
				if (!headTimeMap.isEmpty())
				{
					// remove the last entry if it contains the timecode
					long lastKey = headTimeMap.lastKey();
					DvrManifestEntry lastEntry = headTimeMap.get(lastKey);

						
					// Only the last entry can span endTimecode, because every earlier one starts
					// before it. Example: a last entry running 8000 to 12000 with endTimecode
					// 10000 is dropped.
					if (lastEntry.getStopTimecode() >= endTimecode)
						headTimeMap.remove(lastKey);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 61 * 63), FileChunk.toString(7 + 72, ""), this.contextStr, this.type, endTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return headTimeMap;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapTail(long startTimecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> tailTimeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Clamping to startLimit keeps purged-window entries out of live results, even
				// when the caller asks for an earlier time.
				long realStartTimecode = Math.max(startLimit, startTimecode);
				tailTimeMap.putAll(timeMap.tailMap(realStartTimecode));
				if (!inclusive)
					if (tailTimeMap.containsKey(realStartTimecode))
						tailTimeMap.remove(realStartTimecode);
				if (this.supportsPlaylistShorter)
				{
					this.trimLiveTail(tailTimeMap);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(1195 / 191, ""), FileChunk.toString(52 - -28, ""), this.contextStr, this.type, startTimecode, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return tailTimeMap;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapHead(long endTimecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> headTimeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				if(startLimit <= endTimecode)
				{
					// With startLimit above endTimecode nothing is copied; trimLiveTail then sees
					// an empty map and does nothing.
					headTimeMap.putAll(timeMap.subMap(startLimit, endTimecode));
					if (inclusive)
					{
						DvrManifestEntry lastKeyEntry = timeMap.get(endTimecode);
						if(lastKeyEntry != null)
							headTimeMap.put(endTimecode, lastKeyEntry);	
					}
				}
				if (this.supportsPlaylistShorter)
				{
					this.trimLiveTail(headTimeMap);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(48 + 21, ""), FileChunk.toString(-3 + 83, ""), this.contextStr, this.type, endTimecode, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return headTimeMap;
	}
	
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTimecode, boolean startInclusive, long endTimecode, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> subTimeMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				// Same startLimit clamp as getLiveTimeMapTail. The non-inclusive removal below
				// looks up startTimecode itself, not the clamped value.
				long realStartTimecode = Math.max(startLimit, startTimecode);
				if (realStartTimecode <= endTimecode)
				{
					subTimeMap.putAll(timeMap.subMap(realStartTimecode, endTimecode));
					
					if (!startInclusive)
						if (subTimeMap.containsKey(startTimecode))
							subTimeMap.remove(startTimecode);
	
					if (endInclusive)
					{
						DvrManifestEntry lastKeyEntry = timeMap.get(endTimecode);
						if(lastKeyEntry != null)
							subTimeMap.put(endTimecode, lastKeyEntry);
					}
				}
				if (this.supportsPlaylistShorter)
				{
					this.trimLiveTail(subTimeMap);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 763 / 236), FileChunk.toString(521 / 142, ""), this.contextStr, this.type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return subTimeMap;
	}

	// removes the entries of the last shortCount indexes from the given time map
	private final void trimLiveTail(SortedMap<Long, DvrManifestEntry> tailTimeMap)
	{
		DvrManifestEntry manifestEntry;
		// Steps down from the newest index shortCount times, whether or not each index is
		// recorded. With last index 30 and shortCount 2, indexes 30 and 29 are checked; if 29 is
		// missing, only 30's entry is taken out. Entries are matched by their dvrStart key in the
		// given map, so entries the map lacks are skipped.
		int index = indexMap.isEmpty() ? -1 : indexMap.lastKey();
		for (int i = 0; i < shortCount; i++)
		{
			if (tailTimeMap.isEmpty())
				break;
			manifestEntry = indexMap.get(index);
			if (manifestEntry != null && tailTimeMap.containsKey(manifestEntry.dvrStart))
			{
				manifestEntry = tailTimeMap.remove(manifestEntry.dvrStart);
			}
			index--;
		}
	}

	/**
	 * Starts at minIndex, so indexes purge has moved past are not live even while they stay
	 * recorded inside the window.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexTail(minIndex);
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexTail(int startIndex)
	{
		SortedMap<Integer, DvrManifestEntry> tailMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized (this)
		{
			try
			{
				tailMap.putAll(indexMap.tailMap(startIndex));
				// Removes the shortCount highest keys present, not index numbers. With keys 21, 22
				// and 25 and shortCount 2, only 21 remains.
				if (supportsPlaylistShorter)
					for (int i = 0; i < shortCount; i++)
					{
						if (tailMap.isEmpty())
							break;
						int lastIndex = tailMap.lastKey();
						tailMap.remove(lastIndex);
					}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(72 - 60, ""), Base64.substring("", 31 * 47), this.contextStr, this.type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return tailMap;
	}
	
	/**
	 * Layout: version byte 1, then type, shortCount and windowSize as ints, the shortener flag as
	 * a byte, minIndex as an int, startLimit as a long, the entry count, and each entry as a
	 * length-prefixed byte block. skipSerialization writes a count of 0, so the settings survive
	 * without entries. Entries come from getRecordedEntries, so negative indexes are not written.
	 */
	public void serialize(DataOutputStream dos, boolean skipSerialization)
	{
		try
		{
			dos.writeByte(1); // version
			dos.writeInt(this.type);
			dos.writeInt(this.shortCount);
			dos.writeInt(this.windowSize);
			dos.writeByte(this.supportsPlaylistShorter ? 1 : 0);
			dos.writeInt(this.minIndex);
			dos.writeLong(this.startLimit);
			if (skipSerialization)
			{
				dos.writeInt(0);
			}
			else
			{
				Collection<DvrManifestEntry> entryList = getRecordedEntries();
				if (entryList == null || entryList.isEmpty())
				{
					dos.writeInt(0);
				}
				else
				{
					dos.writeInt(entryList.size());
					for(DvrManifestEntry manifestEntry : entryList)
					{
						byte[] serializedBytes = manifestEntry.serialize();
						dos.writeInt(serializedBytes.length);
						dos.write(serializedBytes);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 31 - 47) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize(boolean skipSerialization)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// serialize catches its own errors, so after a failure the returned array holds only the
		// bytes written before it.
		serialize(new DataOutputStream(baos), skipSerialization);
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] serialized)
	{
		deserialize(ByteBuffer.wrap(serialized));
	}
	
	/**
	 * Reads the fields in serialize's order. The version byte is read but not checked, and
	 * zero-length entry blocks are skipped. Entries are merged into the existing maps, replacing
	 * matching keys, and dvrTime ends at the last entry read. The settings are applied only after
	 * every entry has been read; an exception midway leaves the entries already added and the old
	 * settings, and is logged with the buffer's capacity and position.
	 */
	public void deserialize(ByteBuffer serialized)
	{
		try
		{
			@SuppressWarnings("unused")
			byte version = serialized.get();
			int tempType = serialized.getInt();
			int tempshortcount = serialized.getInt();
			int tempwindowSize = serialized.getInt();
			boolean tempplaylistshorter = serialized.get() != 0;
			int tempminindex = serialized.getInt();
			long tempstartlimit = serialized.getLong();
			int count = serialized.getInt();
			byte[] serializedEntry=null;
			int len=0;
			for(int i = 0; i < count; i ++)
			{
				len = serialized.getInt();
				if(len > 0)
				{
					serializedEntry = new byte[len];
					serialized.get(serializedEntry, 0, len);
					this.addToManifest(DvrManifestEntryFactory.deserialize(serializedEntry));
				}
			}
			
			this.type = tempType;
			this.minIndex = tempminindex;
			this.startLimit = tempstartlimit;
			this.supportsPlaylistShorter = tempplaylistshorter;
			this.shortCount = tempshortcount;
			this.windowSize = tempwindowSize;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(9 * 61, "")+serialized.capacity()+""+serialized.position()+FileChunk.toString(559 / 115, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	// returns the expanded start time of a timecode (based on the contained entry)
	public long expandStartTime(long timecode)
	{
		long dvrStartTime = timecode;
		synchronized (this)
		{
			// Uses the entry at or before the timecode even if that entry stopped earlier. With an
			// entry from 4000 to 8000, 6000 expands to 4000. A timecode before the first start
			// comes back unchanged.
			DvrManifestEntry entry = findEntryAtOrBefore(timecode);
			if (entry != null)
				dvrStartTime = entry.getStartTimecode();
		}
		return dvrStartTime;
	}

	// returns the expanded end time of a timecode (based on the contained entry)
	public long expandEndTime(long timecode)
	{
		long dvrEndTime = timecode;
		synchronized (this)
		{
			// Same lookup as expandStartTime, returning that entry's stop time: with an entry from
			// 4000 to 8000, 6000 expands to 8000.
			DvrManifestEntry entry = findEntryAtOrBefore(timecode);
			if (entry != null)
				dvrEndTime = entry.getStopTimecode();
		}
		return dvrEndTime;
	}

}
