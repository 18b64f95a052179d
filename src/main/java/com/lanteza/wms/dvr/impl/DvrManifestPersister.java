/*
 * Writes DVR manifests through the IDvrFileSystem given to init. There is a main manifest that
 * holds store properties, and a per-chunk-group manifest to which each entry is appended as one
 * line. init must run first, because it stores the application instance, the file system and the
 * store, and reads the writer class name from the store's properties, with the current name as the
 * default. Each write opens a writer from DvrTextWriterFactory, writes, and closes it, and
 * exceptions inside that step are logged instead of thrown.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister {
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;
	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;

	/**
	 * Default writer class name, which init replaces with the value from the store's properties.
	 */
	private String writerClassName = Base64.substring("", -9 - -49);

	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;

		writerClassName = store.getProperties().getPropertyStr(Base64.substring("", 1163 / 188), writerClassName);
	}

	public void purgeIndividualManifests(SortedSet<String> containerNames) {
		for (String chunkGroupId : containerNames) {
			String[] files = fileSystem.listContainerArtifacts(chunkGroupId);
			String groupManifestName = DvrManifestUtils.createContainerManifestName(chunkGroupId);
			// A group is purged only if it is empty or holds just its own manifest. For example,
			// files [groupManifest] deletes the manifest and then the container, while
			// [groupManifest, a chunk] leaves both in place.
			if (files.length == 0 || (files.length == 1 && files[0].equals(groupManifestName))) {
				fileSystem.delete(chunkGroupId, groupManifestName);
				fileSystem.delete(chunkGroupId);
			}
		}
	}

	public void persistMainManifest() {
		String mainManifestName = FileChunk.toString(401 / 85, "");
		// The old main manifest is deleted first, and a failed delete only logs a warning. The new
		// file is then opened with append off so it does not add to old content.
		if (fileSystem.exists(mainManifestName)) {
			if (!fileSystem.delete(mainManifestName)) {
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(11 * 29, "") + mainManifestName);
			}
		}
		try {
			IDvrTextWriter textWriter = DvrTextWriterFactory.createInstance(appInstance, null, writerClassName, fileSystem, mainManifestName);
			textWriter.setAppend(false);
			textWriter.open();
			// The properties record is built and written only when a store is set.
			if (store != null) {
				StringBuffer propsRecord = new StringBuffer();
				propsRecord.append(FileChunk.toString(312 / 64, ""));
				appendKeyValue(propsRecord, FileChunk.toString(25 * 3, ""), store.canRecord());
				appendKeyValue(propsRecord, Base64.substring("", 35 * 25), store.canPlay());
				appendKeyValue(propsRecord, FileChunk.toString(668 / 156, ""), store.hasEncryption());

				IDvrChunker chunker = store.getChunker();
				// The chunk group duration and the two purge times are added only when the store
				// has a chunker or a purge controller, so the fields in the record vary from store
				// to store.
				if (chunker != null) {
					appendKeyValue(propsRecord, FileChunk.toString(-28 - -24, ""), chunker.getChunkGroupDuration());
				}

				IDvrPurgeController purgeController = store.getPurgeController();
				if (purgeController != null) {
					appendKeyValue(propsRecord, Base64.substring("", 1155 / 192), purgeController.getLastPurgeTime());
					appendKeyValue(propsRecord, FileChunk.toString(575 / 182, ""), purgeController.getCurrentTime());
				}
				propsRecord.append(Base64.substring("", 122 - 121));

				textWriter.write(propsRecord.toString());
				textWriter.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(23 * 11, "") + mainManifestName, e);
		}
	}

	/**
	 * Formats one key/value pair, using the key twice in the pattern. If formatting throws, for
	 * example because value is null, the pair is left out and the rest of the record is still
	 * built.
	 */
	private final void appendKeyValue(StringBuffer buffer, String key, Object value) {
		String record = null;
		try {
			record = String.format(FileChunk.toString(1284 / 228, ""), key, value.toString(), key);
		} catch (Exception e) {}
		if (record != null) {
			buffer.append(record);
		}
	}

	public void persistManifestRecord(List<DvrManifestEntry> manifestEntries) {
		// A null or empty list is ignored, and otherwise each entry is written separately, in list
		// order.
		if (manifestEntries == null || manifestEntries.isEmpty()) {
			return;
		}
		for (DvrManifestEntry manifestEntry : manifestEntries) {
			persistManifestRecord(manifestEntry);
		}
	}

	protected void persistManifestRecord(DvrManifestEntry manifestEntry) {
		long firstTimecode = manifestEntry.getStartTimecode();
		// The entry's start timecode picks its chunk group. The group container is created when it
		// is missing, and if creation fails the entry is dropped with an error log.
		String chunkGroupId = store.getChunker().determineChunkGroupIdentifier(firstTimecode);

		if (!fileSystem.exists(chunkGroupId)) {
			if (!fileSystem.createContainer(chunkGroupId)) {
				String errMsg = String.format(Base64.substring("", 45 * 45), FileChunk.toString(-57 - -59, ""), chunkGroupId);
				WMSLoggerFactory.getLogger(logClass).error(errMsg);
				return;
			}
		}

		String groupManifestName = DvrManifestUtils.createContainerManifestName(chunkGroupId);
		String groupManifestFullPath = chunkGroupId + IDvrFileSystem.separator + groupManifestName;

		try {
			IDvrTextWriter textWriter = DvrTextWriterFactory.createInstance(appInstance, null, writerClassName, fileSystem, groupManifestFullPath);
			// Append mode lets records from repeated calls build up in the same group manifest,
			// one newline-terminated line per entry.
			textWriter.setAppend(true);
			textWriter.open();
			String recordEntry = FileChunk.toString(3 * 35, "") + manifestEntry.getManifestRepresentation();
			textWriter.write(recordEntry + "\n");
			textWriter.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(-14 - 10, "") + groupManifestFullPath, e);
		}
	}

}
