/*
 * A stream store that keeps its chunks on a file system: initialization creates the file system
 * for this stream and a manifest writer over it, chunks are read back by artifact path, and
 * manifest entries, recording starts and stops are persisted after the base class has applied
 * them. Purged entries have their artifact files deleted, and the containers they lived in are
 * passed to the manifest writer. Every persistence step is skipped when there is no manifest
 * writer, which is the case when the factory gave no file system.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * The stream store a DVR recorder records into: chunks and manifest records go to its file system,
 * chunks are read back from there.
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	public DvrRecordableStreamStore(IDvrStreamManager dvrStreamManager, String streamName)
	{
		super(dvrStreamManager, streamName);
		// A recordable store is allowed both to record and to play.
		this.canRecord = true;
		this.canPlay = true;
	}

	protected void initializeStorageSystem()
	{
		// The container is the application instance context, the separator, then the stream name;
		// e.g. context app/inst and stream cam1 give app/inst/cam1.
		String container = getAppInstance().getContextStr() + IDvrFileSystem.separator + streamName;
		fileSystem = DvrFileSystemFactory.createInstance(getAppInstance(), dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), container);
		// The file system is created only when it does not exist yet; a null from the factory
		// leaves the store without storage.
		if (fileSystem != null && !fileSystem.doesFileSystemExist())
			fileSystem.createFileSystem();
		// The manifest writer needs the file system, so it stays null when there is none.
		if (fileSystem != null)
			manifestWriter = DvrManifestWriterFactory.createInstance(getAppInstance(), manifestPersisterClass, fileSystem, this);
	}

	protected void initPurgeController()
	{
		try
		{
			// purgeControlClass needs a public no-argument constructor; a class of another type is
			// ignored without a log line, and purgeController keeps its earlier value.
			Object obj = Class.forName(purgeControlClass).newInstance();
			if (obj instanceof IDvrPurgeController)
				purgeController = (IDvrPurgeController)obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrRecordableStreamStore.class).warn("DvrRecordableStreamStore.initPurgeController[" + getContextStr() + "]: " + e.toString());
		}
	}

	public void createManifest()
	{
		// Replaces any existing manifest with a new one, and marks it loaded only after initialize
		// has run.
		manifest = new DvrInternalManifest();
		manifest.initialize();
		isManifestLoaded = true;
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
	{
		DvrChunkArtifact artifact = entry.getDvrArtifact();
		// Without an artifact or a file system there is nothing to read, so null is returned.
		if (artifact == null || fileSystem == null)
			return null;
		// The path is the artifact's container, the separator, then its name, e.g. container g1
		// and artifact c5 give g1/c5.
		return DvrChunkReaderUtils.retrieveChunk(this, getAppInstance(), artifact.container + IDvrFileSystem.separator + artifact.artifact);
	}

	public void addManifestEntries(List<DvrManifestEntry> entryList)
	{
		// The base class updates the in-memory manifest first, then the same list is written out
		// as a manifest record.
		super.addManifestEntries(entryList);
		if (manifestWriter != null)
			manifestWriter.persistManifestRecord(entryList);
	}

	public boolean startRecording()
	{
		boolean started = super.startRecording();
		// The main manifest is rewritten only when the base class accepted the state change.
		if (started && manifestWriter != null)
			manifestWriter.persistMainManifest();
		return started;
	}

	public boolean stopRecording()
	{
		// As in startRecording, a refused stop writes nothing.
		boolean stopped = super.stopRecording();
		if (stopped && manifestWriter != null)
			manifestWriter.persistMainManifest();
		return stopped;
	}

	// deletes the files of the purged entries, then the chunk groups left empty
	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
		// Null input or a store without a file system deletes nothing.
		if (entries == null || fileSystem == null)
			return;
		// A TreeSet drops duplicate container names and keeps them sorted, as the SortedSet that
		// purgeIndividualManifests takes; entries in g1, g1 and g2 give {g1, g2}.
		TreeSet<String> containers = new TreeSet<String>();
		for (DvrManifestEntry entry : entries)
		{
			DvrChunkArtifact artifact = null;
			// Only chunk and onMetadata entries carry artifacts; other entry types are skipped.
			if (entry instanceof DvrManifestChunkEntry)
				artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			else if (entry instanceof DvrManifestOnMetadataEntry)
				artifact = ((DvrManifestOnMetadataEntry)entry).getDvrArtifact();
			if (artifact == null)
				continue;
			fileSystem.delete(artifact.container, artifact.artifact);
			containers.add(artifact.container);
		}
		// Runs once after all deletions, with every container that held a deleted artifact.
		if (manifestWriter != null)
			manifestWriter.purgeIndividualManifests(containers);
	}
}
