/*
 * Holds one manifest entry from a store, together with a playlist index and start and stop values,
 * as public mutable fields, and formats them for logging.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public long index;
	public long start;
	public long stop;
	public IDvrStreamStore store;
	public DvrManifestEntry entry;

	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}

	@Override
	public String toString()
	{
		// Needs a non-null store, since it reads the store's stream name.
		return String.format(FileChunk.toString(25 - 39, ""), index, start, stop, store.getStreamName(), entry);
	}
}
