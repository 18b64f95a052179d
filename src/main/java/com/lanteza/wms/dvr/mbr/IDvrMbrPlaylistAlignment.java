/*
 * Contract for aligning the stores of one multi-bitrate stream: alignment entries looked up by
 * stream name or bit rate, the sets of all, lower and higher bit rates, the store for a bit rate,
 * the aligned entry for a store at a playlist index, plus an id, properties, a type, a settable
 * time scale and a minimum gap size.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	public String getId();
	public WMSProperties getProperties();
	public void add(DvrPlaylistAlignmentEntry entry);
	public DvrPlaylistAlignmentEntry get(String streamName);
	public int size();
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex);
	public int getAlignmentType();
	public Set<Long> getBitRates();
	public Set<Long> getLowerBitRates(Long bitRate);
	public Set<Long> getHigherBitRates(Long bitRate);
	public IDvrStreamStore getStore(Long bitRate);
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);
	public IDvrConstants.DvrTimeScale getTimeScale();
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale);
	public int getMinimumGapSize();
}
