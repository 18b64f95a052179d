/*
 * One stored DVR stream: it takes chunks and onMetadata packets while recording and serves chunks
 * back by exact time, by time within a tolerance or by index, along with manifest entries by index
 * or from a start point with a count. It holds the manifest, time mapper, chunker, purge
 * controller and file system it works with, and the manager it belongs to. Its lifecycle calls are
 * init, start, shutdown and reset; the recording calls start, pause, resume and stop each return a
 * boolean. Record and play permissions and the encryption flag are settable.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	public void init();
	public void start();
	public void shutdown();
	public void reset();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean isLive();
	public boolean isLoaded();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	/**
	 * Each track's duration precedes its packet holder: video, then audio, then data, the same
	 * order IDvrStreamManager.storeChunks uses.
	 */
	public long storeChunks(int vDuration, DvrPacketHolder videoPackets, int aDuration, DvrPacketHolder audioPackets, int dDuration, DvrPacketHolder dataPackets);
	public boolean storeOnMetadata(long packetTime, long utcTime, AMFPacket amfPacket);
	public DvrChunk getDvrChunkAtTime(int type, long dvrTime);
	/**
	 * Unlike getDvrChunkAtTime, this takes a tolerance around dvrTime.
	 */
	public DvrChunk getDvrChunkNearTime(int type, long dvrTime, long tolerance);
	public DvrChunk getDvrChunkByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	/**
	 * The long argument is named index here, where IDvrManifest.getLiveEntriesWithLimit names the
	 * matching argument startTime and the int one limit.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long index, int count);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long index, int count);
	public long getClosestStartTime(int type, long dvrTime);
	/**
	 * Takes the kind of range group that IDvrManifest.getEntriesToPurge returns.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	public void addDvrChunkListener(IDvrStoreChunkListener listener);
	public void removeDvrChunkListener(IDvrStoreChunkListener listener);
	public String getStreamName();
	public String getContextStr();
	public DvrTimeMapper getTimeMapper();
	public IDvrPurgeController getPurgeController();
	public int getDvrStorageWindowSeconds();
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public IDvrManifest getManifest();
	public IDvrStreamManager getDvrManager();
	public void addManifestEntries(List<DvrManifestEntry> entryList);
}
