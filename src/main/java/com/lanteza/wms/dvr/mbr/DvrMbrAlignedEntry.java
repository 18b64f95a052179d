/*
 * Holds one aligned mapping: a playlist index in the requested store, paired with the matching
 * chunk index in the actual store, plus a delta value, with toString for logging.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * DvrMbrAlignedEntry
 * <p>
 * 
 * Represents the mapping of a specific chunkindex of a requested store to that of the actual store when aligned
 * 
 * 
 */
public class DvrMbrAlignedEntry 
{
	public IDvrStreamStore requestedStore;
	public Object requestedPlaylistIndex;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	public long delta;
	
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		// The long argument is autoboxed, so this field holds a Long.
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}
	
	public String toString()
	{
		// Either store may be null, and a fixed placeholder string is then printed in place of its
		// stream name.
		return String.format(FileChunk.toString(703, ""), this.requestedStore == null ? Base64.substring("", 4) : this.requestedStore.getStreamName(), this.requestedPlaylistIndex,
			this.actualStore == null ? Base64.substring("", 127) : this.actualStore.getStreamName(), this.actualStoreIndex, this.delta);
	}

}
