/*
 * Callbacks on a DvrStreamStoreBase before and after a chunk is added and before and after a range
 * group is purged; only the post-purge call receives the purged entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(DvrStreamStoreBase store);
	public void postChunkAdded(DvrStreamStoreBase store);
	public void preChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup rangeGroup);
	public void postChunksPurged(DvrStreamStoreBase store, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> purgedEntries);
}
