/*
 * Converts times in any DvrTimeScale to DVR time and finds recorded entries: those in an index
 * range, the last one, and the one starting before a timecode, with an inclusive or strict
 * comparison.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	@SuppressWarnings("rawtypes")
	public List getRecordedEntriesInRange(int fromIndex, int toIndex);
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);
	public DvrManifestEntry getLastRecordedEntry();
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive);
}
