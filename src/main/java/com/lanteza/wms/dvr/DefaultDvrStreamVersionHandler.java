/*
 * Decides which stored DVR stream versions to record into, play from, load from an archive or
 * delete, based on the archive strategy the stream manager reports. Each decision first calls
 * getArchiveStrategy, which swaps any exception from the manager for a fixed default strategy. It
 * then compares the result with fixed strategy strings. Store lookups walk the manager's store
 * list from its last entry backwards and take the first store that can record or play.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler {

	private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;

	@Override
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String streamBaseName) {
		String archiveStrategy;
		// Any exception from the manager, not only a missing setting, yields the default strategy,
		// so the callers below always get a string to compare.
		try {
			archiveStrategy = dvrStreamManager.getArchiveStrategy();
		} catch (Exception e) {
			archiveStrategy = Base64.substring("", 3 * 45);
		}

		return archiveStrategy;
	}

	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamBaseName) {

		IDvrStreamStore existingStore = null;
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, streamBaseName);

		// Only one strategy value lets recording reuse an existing store; for any other strategy
		// the method returns null.
		if (Base64.substring("", -32 - 44)
				.equals(archiveStrategy)) {
			List<IDvrStreamStore> stores = dvrStreamManager.getStreamStores();
			if (stores != null && !stores.isEmpty()) {
				// Collections.reverse reorders the list object the manager returned, so the loop
				// visits its last element first; the first store whose canRecord is true wins, and
				// null is returned if none can.
				Collections.reverse(stores);
				for (IDvrStreamStore store : stores) {
					if (store.canRecord()) {
						existingStore = store;
						break;
					}
				}
			}
		}

		return existingStore;
	}

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamBaseName) {
		IDvrStreamStore existingStore = null;
		IDvrStreamStore recordingStore = dvrStreamManager.getRecordingStreamStore();

		// A recording store that can play is preferred; otherwise the same last-to-first search
		// runs with canPlay, returning null if no store qualifies.
		if (recordingStore != null && recordingStore.canPlay()) {
			existingStore = recordingStore;
		} else {
			List<IDvrStreamStore> stores = dvrStreamManager.getStreamStores();
			if (stores != null && !stores.isEmpty()) {
				Collections.reverse(stores);
				for (IDvrStreamStore store : stores) {
					if (store.canPlay()) {
						existingStore = store;
						break;
					}
				}
			}
		}

		return existingStore;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager _dvrStreamManager, String streamBaseName, String streamName, SortedSet<Integer> versionedStreams, DvrManifestHolder existingStreamManifest) {
		boolean wasLoaded;
		// A load hands the manifest to the manager. A skipped stream is only logged at info level,
		// with the application context and the stream name.
		if (shouldLoadArchivedStream(_dvrStreamManager, streamBaseName, streamName, versionedStreams, existingStreamManifest)) {
			_dvrStreamManager.loadArchivedStore(streamName, existingStreamManifest);

			wasLoaded = true;
		} else {
			WMSLoggerFactory.getLogger(logClass)
					.info(String.format(FileChunk.toString(5 * 5,
										""),
							Base64.substring("", 21 - 11), _dvrStreamManager.getApplicationInstance()
									.getContextStr(),
							streamName));

			wasLoaded = false;
		}

		return wasLoaded;
	}

	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager _dvrStreamManager, String streamBaseName, String streamName, SortedSet<Integer> versionedStreams, DvrManifestHolder existingStreamManifest) {
		boolean shouldLoadStream = false;
		String archiveStrategy = getArchiveStrategy(_dvrStreamManager, streamBaseName);
		// Under this strategy only the newest version loads: the version parsed from the stream
		// name must equal the largest entry of versionedStreams. With versions {1, 2, 5}, a name
		// parsing to 5 loads and one parsing to 2 does not. An empty set makes last() throw
		// NoSuchElementException.
		if (archiveStrategy.equals(
						FileChunk.toString(-55 - -16, ""))) {
			int versionIdFromFileName = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			if (versionedStreams.last() == versionIdFromFileName) {
				shouldLoadStream = true;
			}
		} else {
			// Under any other strategy, either manifest flag being true loads the stream; a flag
			// absent from the manifest counts as false.
			boolean isRec = existingStreamManifest.getPropertyBoolean(FileChunk.toString(1 - 47, ""), false);
			boolean isCurr = existingStreamManifest.getPropertyBoolean(FileChunk.toString(37 - 13, ""), false);
			if (isRec || isCurr) {
				shouldLoadStream = true;
			}
		}
		return shouldLoadStream;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore storeToDelete) {
		boolean shouldDelete = false;

		// The decision depends only on the archive strategy matching a fixed value, so every store
		// passed in gets the same answer.
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, dvrStreamManager.getStreamBaseName());
		if (archiveStrategy.equals(Base64.substring("", 1435 / 250))) {
			shouldDelete = true;
		}
		return shouldDelete;
	}
}
