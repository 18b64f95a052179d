/*
 * Persists a store's manifest to its file system: the main manifest, a record for each list of
 * added entries, and cleanup of per-container manifests for a sorted set of container names.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	public void persistMainManifest();
	public void persistManifestRecord(List<DvrManifestEntry> manifestEntries);
	public void purgeIndividualManifests(SortedSet<String> containerNames);
}
