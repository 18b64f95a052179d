/*
 * Keeps a sliding window of fragments for one track. Each fragment is indexed both by timecode in
 * a sorted map and by arrival in a list, alongside a running sum of their durations. addFragment
 * appends to both collections, and trim removes the oldest arrivals from both. Lookups, media info
 * and time ranges read the sorted map. Every read and write of these three pieces happens under
 * lock, which getLock exposes so callers can group several calls.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SmoothStreamingFragments 
{
	/**
	 * Must hold the same fragments as fragmentOrder. A repeated timecode replaces the map entry
	 * but adds a second list entry and adds its duration again.
	 */
	private SortedMap<Long, SmoothStreamingFragment> fragmentsByTime = new TreeMap<Long, SmoothStreamingFragment>();
	private List<FragmentOrderHolder> fragmentOrder = new ArrayList<FragmentOrderHolder>();
	private long totalDuration = 0;
	private int fragmentCounter = 0;
	private Object lock = new Object();
	
	/**
	 * In milliseconds. trim multiplies it by
	 * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT before comparing it with fragment
	 * durations.
	 */
	private int smoothBufferTargetDuration = 30000;		// buffer at least 30 seconds
	/**
	 * The two manifest settings are only stored and returned here.
	 */
	private int smoothManifestTargetDuration = 20000;
	private int smoothBufferMinFragmentCount = 3;		// keep at least this many in buffer
	private int smoothManifestMinFragmentCount = 3;

	private int timeScale = 0;
	
	private String contextStr = "";
	
	private long lastFragmentTimecode = -1;
	
	public SmoothStreamingFragments(int timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Settings and contextStr survive a clear; only the fragments and their total are reset.
	 */
	public void clear()
	{
		synchronized(lock) {
			fragmentsByTime.clear();
			fragmentOrder.clear();
			totalDuration = 0;
		}
	}

	public long getDuration()
	{
		synchronized(lock) {
			return totalDuration;
		}
	}
	
	/**
	 * Taken from the earliest fragment by timecode. Returns null when the set is empty or that
	 * fragment carries no audio info.
	 */
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
		
		synchronized(lock) {
			if (fragmentsByTime.size()>0)
			{
				SmoothStreamingFragment fragmentInfo = fragmentsByTime.get(fragmentsByTime.firstKey());
				mediaInfoAudio = fragmentInfo.getMediaInfoAudio();
			}
		}
		return mediaInfoAudio;
	}
	
	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
		
		synchronized(lock) {
			if (fragmentsByTime.size()>0)
			{
				SmoothStreamingFragment fragmentInfo = fragmentsByTime.get(fragmentsByTime.firstKey());
				mediaInfoVideo = fragmentInfo.getMediaInfoVideo();
			}
		}
		return mediaInfoVideo;
	}
	
	class FragmentOrderHolder
	{
		Long timecode = null;
		SmoothStreamingFragment fragment = null;

		public FragmentOrderHolder(Long timecode, SmoothStreamingFragment fragment)
		{
			this.timecode = timecode;
			this.fragment = fragment;
		}
	}
	
	/**
	 * Returns -1 when no fragment is held.
	 */
	public long getLastStopTimecode()
	{
		long lastStopTimecode = -1;
		
		synchronized(lock) {
			if (fragmentsByTime.size()>0)
			{
				SmoothStreamingFragment fragmentInfo = fragmentsByTime.get(fragmentsByTime.lastKey());
				lastStopTimecode = fragmentInfo.getStopTimecode();
			}
		}
		return lastStopTimecode;
	}
	
	public long getLastStartTimecode()
	{
		long lastStartTimecode = -1;
		
		synchronized(lock) {
			if (fragmentsByTime.size()>0)
			{
				SmoothStreamingFragment fragmentInfo = fragmentsByTime.get(fragmentsByTime.lastKey());
				lastStartTimecode = fragmentInfo.getStartTimecode();
			}
		}
		return lastStartTimecode;		
	}
	
	/**
	 * Returns {first start, last stop, last stop minus the start of the count-th newest fragment},
	 * or null when empty. With starts 0, 20, 40, 60, 80 and last stop 100, count 3 picks index 2,
	 * giving {0, 100, 60}. A count above the size clamps to index 0.
	 */
	public long[] getStartStopTimecodes(int count)
	{
		long[] startStopTimes = null;
		
		synchronized(lock) {
			int fragmentCount = fragmentsByTime.size();
			int fragmentIdx = fragmentCount - count;
			if (fragmentIdx < 0)
				fragmentIdx = 0;
			if (fragmentCount>0)
			{
				SmoothStreamingFragment[] fragments = fragmentsByTime.values().toArray(new SmoothStreamingFragment[0]);
				startStopTimes = new long[3];
				SmoothStreamingFragment fragmentInfo = fragmentsByTime.get(fragmentsByTime.firstKey());
				startStopTimes[0] = fragmentInfo.getStartTimecode();
				fragmentInfo = fragmentsByTime.get(fragmentsByTime.lastKey());
				startStopTimes[1] = fragmentInfo.getStopTimecode();
				startStopTimes[2] = startStopTimes[1] - fragments[fragmentIdx].getStartTimecode();
			}
		}
		return startStopTimes;
	}
	
	/**
	 * Drops the oldest arrivals while more than smoothBufferMinFragmentCount remain and the
	 * duration left after each removal still exceeds the target. With min 3, target T and six
	 * fragments of T/3 each (total 2T): the first two removals leave 5T/3 and 4T/3, and the third
	 * would leave exactly T, so it stops with four kept.
	 */
	public void trim(long lastVideoTimecode)
	{
		synchronized(lock) {
			
			int numFrags = fragmentOrder.size();
			if (numFrags > smoothBufferMinFragmentCount)
			{
				int numFragsToTrim = numFrags - smoothBufferMinFragmentCount;
				for(int x=0; x<numFragsToTrim; x++)
				{
					FragmentOrderHolder fragOrderObj = fragmentOrder.get(0);
					long duration = totalDuration-fragOrderObj.fragment.getDuration();
					if (duration > (smoothBufferTargetDuration*LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT))
					{
						totalDuration -= fragOrderObj.fragment.getDuration();
						fragmentOrder.remove(0);
						fragmentsByTime.remove(fragOrderObj.timecode);
					}
					else
						break;
				}
			}
		}
	}
		
	/**
	 * Neither order nor duplicates are checked; see fragmentsByTime.
	 */
	public void addFragment(long timecode, SmoothStreamingFragment fragment)
	{		
		synchronized(lock) {
			
			Long timecodeL = Long.valueOf(timecode);
			fragmentsByTime.put(timecodeL, fragment);
			fragmentOrder.add(new FragmentOrderHolder(timecodeL, fragment));
			totalDuration += fragment.getDuration();
		}
	}
	
	public int size()
	{
		synchronized(lock) {
			return fragmentsByTime.size();
		}
	}
	
	
	public PacketFragmentList getFragmentBytes(long timecode, boolean removeHeader)
	{
		return getFragmentBytes(timecode,removeHeader,0);
	}
	
	/**
	 * Tries an exact match first. Only when it misses and the tolerance is positive does it take
	 * the nearest key on either side, with a tie going to the earlier key. That key is accepted if
	 * the distance divided by 10000 (truncated) is at most the tolerance, so a distance of 25000
	 * passes a tolerance of 2.
	 */
	public PacketFragmentList getFragmentBytes(long timecode, boolean removeHeader, int toleranceSeconds)
	{
		SmoothStreamingFragment fragment = null;
		
		synchronized(lock) {
		
			Long timecodeL = Long.valueOf(timecode);
			
			fragment = fragmentsByTime.get(timecodeL);
			if (fragment == null && toleranceSeconds > 0)
			{			
				SortedMap<Long, SmoothStreamingFragment> topMap = fragmentsByTime.headMap(timecodeL);
				SortedMap<Long, SmoothStreamingFragment> bottomMap = fragmentsByTime.tailMap(timecodeL);
				
				if (topMap.size()>0 || bottomMap.size()>0)
				{
					Long foundTimecode = null;
					
					if (topMap.size() <= 0)
						foundTimecode = bottomMap.firstKey();
					else if (bottomMap.size() <= 0)
						foundTimecode = topMap.lastKey();
					else
					{
						Long topLong = bottomMap.firstKey();
						Long btmLong = topMap.lastKey();
						
						if (Math.abs(timecode-topLong) < Math.abs(timecode-btmLong))
							foundTimecode = topLong;
						else
							foundTimecode = btmLong;
					}
					
					if (foundTimecode != null)
					{
						if ((Math.abs(timecode-foundTimecode)/10000L) <= toleranceSeconds)
						{
							fragment = fragmentsByTime.get(foundTimecode);
						}
					}
				}
			}
		}
		
		PacketFragmentList fragmentBytes = null;
		
		if (fragment != null)
		{
		
			// Without removeHeader, the caller receives the fragment's own list, not a new one.
			fragmentBytes = fragment.getFragmentList();
			
			// The result keeps only the first piece, using the same buffer and offset with its
			// length cut by 8. An empty list, or a first piece of 8 bytes or fewer, gives an empty
			// list.
			if (removeHeader)
			{
				PacketFragmentList newFragmentBytes = new PacketFragmentList();
				List<IPacketFragment> fragments = fragmentBytes.getFragments();
				if (fragments.size()>0)
				{
					IPacketFragment fragmentObj = fragments.get(0);
					if (fragmentObj.getLen()>8)
					{
						newFragmentBytes.addPacketFragment(new PacketFragment(fragmentObj.getBuffer(), fragmentObj.getOffset(), fragmentObj.getLen()-8));
					}
				}
				fragmentBytes = newFragmentBytes;
			}
		}

		return fragmentBytes;
	}
	
	
	/**
	 * Copies the fragments under the lock, then trims the copy unlocked. From the front it drops
	 * fragments stopping at or before startTime, and from the back fragments starting at or after
	 * endTime. Dropping happens only while more than maxFragments remain. A negative bound skips
	 * its pass, and the result is not capped at maxFragments.
	 */
	public List<long[]> getTimeInfo(long startTime, long endTime, int maxFragments)
	{
		List<long[]> timeInfo = new ArrayList<long[]>();
		
		List<SmoothStreamingFragment> fragments = new ArrayList<SmoothStreamingFragment>();
		
		synchronized(lock) {
			fragments.addAll(fragmentsByTime.values());
		}
		
		int numFragments = fragments.size();
						
		if (startTime >= 0)
		{
			// The first fragment that ends after startTime is put back and ends the pass. For
			// [0-20], [20-40], [40-60], [60-80] with startTime 30 and max 2, only [0-20] goes,
			// leaving three.
			while (numFragments > 0 && numFragments > maxFragments)
			{
				SmoothStreamingFragment fragment = fragments.remove(0);
				numFragments--;
				if (fragment.getStopTimecode() > startTime)
				{
					fragments.add(0, fragment);
					numFragments++;
					break;
				}
			}
		}
		
		if (endTime >= 0)
		{
			while (numFragments > 0 && numFragments > maxFragments)
			{
				SmoothStreamingFragment fragment = fragments.remove(numFragments-1);
				numFragments--;
				if (fragment.getStartTimecode() < endTime)
				{
					fragments.add(fragment);
					numFragments++;
					break;
				}
			}
		}
					
		for(SmoothStreamingFragment fragment : fragments)
		{
			timeInfo.add(new long[] {fragment.getStartTimecode(), fragment.getStopTimecode()});
		}
		
		return timeInfo;
	}
	
	public int getSmoothBufferTargetDuration()
	{
		return smoothBufferTargetDuration;
	}
	
	public void setSmoothBufferTargetDuration(int targetDuration)
	{
		smoothBufferTargetDuration = targetDuration;
	}

	public int getSmoothBufferMinFragmentCount()
	{
		return smoothBufferMinFragmentCount;
	}
	
	public void setSmoothBufferMinFragmentCount(int minFragmentCount)
	{
		smoothBufferMinFragmentCount = minFragmentCount;
	}

	public int getSmoothManifestTargetDuration()
	{
		return smoothManifestTargetDuration;
	}
	
	public void setSmoothManifestTargetDuration(int targetDuration)
	{
		smoothManifestTargetDuration = targetDuration;
	}

	public int getSmoothManifestMinFragmentCount()
	{
		return smoothManifestMinFragmentCount;
	}
	
	public void setSmoothManifestMinFragmentCount(int minFragmentCount)
	{
		smoothManifestMinFragmentCount = minFragmentCount;
	}

	public String getContextStr()
	{
		return contextStr;
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}



}
