/*
 * Decides how versioned copies of a stream are handled: which archive strategy applies, which
 * existing store to record into or play from, and whether to handle, load or delete an archived
 * stream. Each archived-stream decision is given the set of version numbers found for the base
 * name and that stream's stored manifest holder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String streamBaseName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamBaseName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamBaseName);
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String streamBaseName, String streamName, SortedSet<Integer> versionedStreams, DvrManifestHolder existingStreamManifest);
	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String streamBaseName, String streamName, SortedSet<Integer> versionedStreams, DvrManifestHolder existingStreamManifest);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore storeToDelete);
}
