package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// the repeater items of one track, numbered in order, trimmed to the last fragments
public class SmoothStreamingRepeaterList
{
	/**
	 * The caller supplies the lock, so anything else synchronizing on the same object is
	 * serialized with this list.
	 */
	private Object lock = null;
	private int type = 0;
	/**
	 * Sequence numbers keep rising across trims. A reader's last seen sequence stays meaningful
	 * after old items are removed.
	 */
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
		synchronized (lock)
		{
			holder.setSequence(nextSequence++);
			items.add(holder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			// Returns -1 when empty. getRepeaterItems reads -1 as "return everything".
			return items.size() > 0 ? items.get(items.size() - 1).getSequence() : -1;
		}
	}

	// the items after startAtSeq (all when startAtSeq < 0)
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> resultList, long startAtSeq)
	{
		synchronized (lock)
		{
			for (SmoothStreamingRepeaterHolder holder : items)
			{
				if (startAtSeq < 0 || holder.getSequence() > startAtSeq)
					resultList.add(holder);
			}
		}
	}

	// drops the oldest fragments while more than minFragmentCount remain, they span more than targetDuration
	// (milliseconds) and the oldest starts before trimLimitTimecode
	public void trim(int minFragmentCount, long targetDuration, long trimLimitTimecode)
	{
		synchronized (lock)
		{
			while (true)
			{
				// The starts are rebuilt on each pass because the previous pass removed the oldest
				// fragment.
				List<Long> starts = new ArrayList<Long>();
				for (SmoothStreamingRepeaterHolder holder : items)
				{
					if (holder.getRepeaterType() == 1)
						starts.add(holder.getStartTime());
				}
				// At least two fragment starts are needed to measure a span, so one fragment is
				// never trimmed.
				if (starts.size() <= minFragmentCount || starts.size() < 2)
					return;
				long first = starts.get(0);
				long last = starts.get(starts.size() - 1);
				if ((last - first) / LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT <= targetDuration || (trimLimitTimecode >= 0 && first >= trimLimitTimecode))
					return;
				long second = starts.get(1);
				// Removes everything before the second fragment start, including any items that
				// came before the first start.
				while (items.size() > 0 && !(items.get(0).getRepeaterType() == 1 && items.get(0).getStartTime() == second))
					items.remove(0);
			}
		}
	}
}
