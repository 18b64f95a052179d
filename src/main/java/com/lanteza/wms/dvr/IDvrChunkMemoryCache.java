/*
 * Keeps chunks in memory by manifest entry after init binds a store.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);
	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);
}
