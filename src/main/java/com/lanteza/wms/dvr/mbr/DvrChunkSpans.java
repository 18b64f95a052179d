/*
 * Collects one store's chunk spans in the order they are added, plus its gaps in a TreeSet under
 * DvrSpanGap's ordering. getSpansAndGaps merges both into one list sorted by start time in the
 * chosen time scale.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The chunk spans of one stream store, with the gaps found between and around them.
 */
public class DvrChunkSpans
{
	public String identifier;
	/**
	 * Being a TreeSet, it drops a gap that compares equal to one already held.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	/**
	 * First and last span mean first and last added, not earliest and latest. getSpans and getGaps
	 * return these collections themselves, so changes made through them change this object.
	 */
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	// spans and gaps in the order of their start in the given time scale
	public List<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		TreeMap<Long, List<Object>> ordered = new TreeMap<Long, List<Object>>();
		// Spans are keyed by their UTC, DVR or, for any other scale, packet timecode.
		for (DvrChunkSpan span : spans)
			put(ordered, timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? span.utcTimecode : (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME ? span.dvrTime : span.packetTimecode), span);
		// Gaps are keyed by startTime whatever the scale, so they sort among spans only when that
		// time is in the same scale.
		for (DvrSpanGap gap : gaps)
			put(ordered, gap.startTime, gap);
		List<Object> result = new ArrayList<Object>();
		// Items sharing a time keep their insertion order, and spans are added first: a span and a
		// gap both at 1000 come out span, then gap.
		for (List<Object> items : ordered.values())
			result.addAll(items);
		return result;
	}

	/**
	 * Appends to the list for the time instead of replacing it, so items with equal start times
	 * are all kept.
	 */
	private static void put(TreeMap<Long, List<Object>> ordered, long time, Object item)
	{
		List<Object> items = ordered.get(time);
		if (items == null)
			ordered.put(time, items = new ArrayList<Object>());
		items.add(item);
	}
}
