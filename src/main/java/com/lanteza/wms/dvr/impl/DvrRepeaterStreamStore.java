package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

/**
 * This class implements an IDvrStreamStore to allow a manifest to be read only with no access to the chunks.
 * This stream store acts like a repeater.
 *
 */
public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	/**
	 * Constructor for a new DvrRepeaterStreamStore
	 * @param dvrStreamManager
	 * @param streamName
	 */
	public DvrRepeaterStreamStore(IDvrStreamManager dvrStreamManager, String streamName)
	{
		super(dvrStreamManager, streamName);
		this.canRecord = false;
		this.canPlay = true;
		this.isRecording = false;
		this.isLive = false;
		isRecordingPaused = false;
	}

	/**
	 * Initialize the DvrRepeaterStreamStore.
	 */
	@Override
	public void init()
	{
		super.init();
	}
	
	/**
	 * No storage system is needed for the DvrRepeaterStreamStore.
	 */
	protected void initializeStorageSystem()
	{
	}
	
	/**
	 * No purge controller is used for the DvrRepeaterStreamStore.
	 */
	protected void initPurgeController()
	{
	}
	
	/**
	 * Chunks are not retrieved by the DvrRepeaterStreamStore.
	 * @param chunkEntry
	 * @return Always null.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		return null;
	}
	
	/**
	 * Create a DvrRepeaterManifest for the DvrRepeaterStreamStore.
	 */
	public void createManifest()
	{
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}
	
	/**
	 * Does nothing since this stream store is read only.
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> recordingsList)
	{
	}
	
	/**
	 * Set whether or not the IDvrStreamStore is live or in vod mode.
	 */
	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}
	
	/**
	 * Not supported for the DvrRepeaterStreamStore.
	 */
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 106 - 27), FileChunk.toString(-7 - -37, ""), getContextStr()));
		return false;
	}

	/**
	 * Not supported for the DvrRepeaterStreamStore.
	 */
	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(22 - -56, ""), FileChunk.toString(37 * 39, ""), getContextStr()));
		return false;
	}

	/**
	 * Not supported for the DvrRepeaterStreamStore.
	 */
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 27 + 70), FileChunk.toString(90 - 61, ""), getContextStr()));
		return false;
	}

	/**
	 * Not supported for the DvrRepeaterStreamStore.
	 */
	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 43 - 48), Base64.substring("", -56 - 9), getContextStr()));
		return false;
	}
}
