/*
 * Pairs a DvrManifestEntry with a stream store, with toString for logging.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * DvrMbrAlternateEntry
 * <p>
 * 
 * A manifest entry together with its stream store.
 * 
 * 
 */
public class DvrMbrAlternateEntry
{
	public DvrManifestEntry entry;
	public IDvrStreamStore store;

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}
	
	public String toString()
	{
		// A null store prints a null stream name instead of throwing.
		return String.format(FileChunk.toString(6, ""), 
				this.entry, this.store != null ? this.store.getStreamName() : null);
	}

}
