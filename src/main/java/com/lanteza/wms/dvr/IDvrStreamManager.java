/*
 * Manages the stores of one DVR stream: one store is the recording store and one the default
 * streaming store, out of a list that can be searched by stream name or by highest version.
 * Recording control methods return an IDvrStreamStore rather than a flag. Incoming chunks and
 * onMetadata packets enter through storeChunks and storeOnMetadata. Repeater methods carry store
 * state changes, initial manifests, manifest entry additions and purges, each keyed by stream
 * name, and fill lists of DvrRepeaterHolder items, one of them from a sequence number. Listeners,
 * the version handler and the encryption delegate hang off the manager as well.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;

import java.util.List;

public interface IDvrStreamManager
{
	public String getContextStr();
	public String getStreamBaseName();
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public boolean isActive();
	public void touch(long nowms);
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore recordingStore);
	public IDvrStreamStore getDefaultStreamingStore();
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getStreamStore(String streamName);
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	/**
	 * Takes the store name and a DvrManifestHolder giving the archived store's initial manifest
	 * information.
	 */
	public IDvrStreamStore loadArchivedStore(String streamStoreName, DvrManifestHolder initialManifestInfo);
	public void resetStream();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	/**
	 * Same six arguments in the same order as IDvrStreamStore.storeChunks: each track's duration
	 * followed by its packet holder, video, then audio, then data.
	 */
	public long storeChunks(int vDuration, DvrPacketHolder videoPackets, int aDuration, DvrPacketHolder audioPackets, int dDuration, DvrPacketHolder dataPackets);
	public boolean storeOnMetadata(long packetTime, long utcTime, AMFPacket amfPacket);
	/**
	 * Argument order differs from IDvrRecordingListener.timeReset: here the new timecode comes
	 * before the previous one.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long newTimecode, long previousTimecode, TimeMapRecord record);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean deleteSucceeded);
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public String getDvrFileSystemClass();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void addRepeaterHeartBeatItem();
	public void stateChange(String streamName, DvrStreamStoreState state);
	public void initialManifest(String streamName, IDvrManifest manifest);
	public void initialManifestEnd(String streamName);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolders);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> toBeFilled, long sequence);
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup rangeGroup);
	/**
	 * Entries are keyed by stream name here, while IDvrStreamStore.addManifestEntries takes only
	 * the list.
	 */
	public void addManifestEntries(String streamName, List<DvrManifestEntry> entries);
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
}
