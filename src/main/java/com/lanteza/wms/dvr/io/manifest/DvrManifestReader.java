/*
 * Rebuilds an in-memory manifest from the file system. loadManifestFromFileSystem first reads the
 * primary manifest, and only if that succeeds does it list the containers and parse each
 * container's manifest into DvrEntryHolder records. It converts each record by type into a
 * manifest entry, adds each container's entries as one batch, then may purge entries based on two
 * primary-manifest properties. Results are read afterwards through getManifest and
 * getMainManifestInfo. setArtifactDoesntNeedToExistToLoad only affects loads started after it is
 * called.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> ownerClass = DvrManifestReader.class;
	private IDvrFileSystem fileSystem = null;		
	private IApplicationInstance appInstance = null;	
	/**
	 * Replaced on every load, so a reference obtained before a later load keeps pointing at the
	 * old instance.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifest = null;
	/**
	 * When true, type 0, 8, 9 and 18 entries are built without checking that the artifact file
	 * exists.
	 */
	private boolean artifactDoesntNeedToExist = false;
	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	public IDvrManifest getManifest() {
		return manifest;
	}
	
	public DvrManifestHolder getMainManifestInfo(){
		return mainManifest;
	}
	
	public void setArtifactDoesntNeedToExistToLoad(boolean newValue) {
		artifactDoesntNeedToExist = newValue;
	}

	/**
	 * Returns true only when the primary manifest was read and no exception escaped. A container
	 * whose manifest cannot be read is skipped and does not make the result false.
	 */
	public boolean loadManifestFromFileSystem(){
		boolean loaded = false;
		// Reset first so nothing from a previous load survives; an exception partway leaves
		// whatever was added before it.
		manifest = new DvrInternalManifest();
		mainManifest = null;

		try
		{
			// Retrieve the main manifest
			DvrPrimaryManifestParser primaryManifestParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
			// Read main manifest
			mainManifest = primaryManifestParser.retrieveManifest();

		
			// Main manifest data?
			if(mainManifest != null){
				DvrManifestContainerParser mcParser = new DvrManifestContainerParser(appInstance, fileSystem);	

				// Grab the containers
				String[] containers = fileSystem.listContainers();
				if(containers != null && containers.length > 0){
					
					// Walk the containers
					for (int j = 0; j < containers.length; j++) {
						String thisContainer = containers[j];
						
						/*
						 * Read the container manifest
						 */
						List<DvrEntryHolder> entryHolderList = mcParser.retrieveContainerManifest(thisContainer);		
								
						// Found data?
						if(entryHolderList != null)
						{
							List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
							for (DvrEntryHolder entryHolder : entryHolderList) {
								DvrManifestEntry entry = null;
								// The holder's type picks the entry class: 0 builds a
								// DvrManifestOnMetadataEntry, and 8, 9 and 18 build a
								// DvrManifestChunkEntry. 999 builds a DvrManifestCodecEntry and
								// 998 a DvrManifestTimeMapEntry; any other type is logged and
								// skipped.
								switch (entryHolder.type) {
								case 0:
									DvrChunkArtifact artifact = null;
									// Look for the chunk
									if(artifactDoesntNeedToExist || doesArtifactExist(thisContainer, entryHolder.path)){
										artifact = new DvrChunkArtifact(thisContainer,entryHolder.path,entryHolder.size);
										
										byte[] metadata = Base64.decode(entryHolder.metadata);
											
										entry = new DvrManifestOnMetadataEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, artifact,metadata);
									} 
									break;									
								case 8:
								case 9:
								case 18:
									// Do we require the file exists?
									if(artifactDoesntNeedToExist || doesArtifactExist(thisContainer, entryHolder.path)){
										artifact = new DvrChunkArtifact(thisContainer,entryHolder.path,entryHolder.size);
									
										// The holder's type is passed through, so the chunk entry
										// keeps which of the three types it came from; encryption
										// info is attached only when the record carried an encoded
										// value.
										entry = new DvrManifestChunkEntry(entryHolder.type, entryHolder.index, entryHolder.start, entryHolder.stop, entryHolder.packetTime, entryHolder.utcTime, artifact);
										if (entryHolder.encBase64 != null){
											DvrEncryptionInfoHolder encInfoHolder = new DvrEncryptionInfoHolder();
											encInfoHolder.deserializeBase64(entryHolder.encBase64);
											((DvrManifestChunkEntry)entry).setEncryptions(encInfoHolder);
										}
									}
									break;
								case 999:
									MediaCodecInfoAudio aci = null;
									byte[] aciBytes = Base64.decode(entryHolder.audioCodec);
									// Decoded bytes that are null or empty leave that codec null,
									// so a codec entry may carry audio only, video only or
									// neither.
									if(aciBytes != null && aciBytes.length > 0){
										aci = new MediaCodecInfoAudio();
										aci.deserialize(aciBytes, 0, aciBytes.length);									
									}
									MediaCodecInfoVideo vci = null;
									byte[] vciBytes = Base64.decode(entryHolder.videoCodec);									
									if(vciBytes != null && vciBytes.length > 0){
										vci = new MediaCodecInfoVideo();
										vci.deserialize(vciBytes, 0, vciBytes.length);
									}
									entry = new DvrManifestCodecEntry(entryHolder.index, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime,aci,vci);
									break;
								case 998:
									// chunkIndex, dvrTime and name are read only for this type;
									// the record gets the three times and the name.
									TimeMapRecord tmRecord = new TimeMapRecord(entryHolder.dvrTime, entryHolder.packetTime, entryHolder.utcTime, entryHolder.name);
									entry = new DvrManifestTimeMapEntry(entryHolder.index, entryHolder.chunkIndex, entryHolder.start, entryHolder.packetTime, entryHolder.utcTime, tmRecord);
									break;
								default:
									WMSLogger.getLogger(ownerClass).warn(FileChunk.toString(8 - 5, "") + entryHolder);
									break;		
								}
								if(entry != null){
									entries.add(entry);
								}
							}
						
							// Each container's entries go in as one batch, in the order its
							// manifest listed them.
							manifest.addToManifest(entries);
						}		
					}
				}

				// Are we purging old entries?
				long purgeStart = mainManifest.getPropertyLong(FileChunk.toString(1 + 54, ""), 0);
				if(purgeStart > 0)
				{
					long compareStart = mainManifest.getPropertyLong(FileChunk.toString(47 * 13, ""), 0);
					// Purging needs both properties positive and more than 10000 apart in either
					// direction. With purge start 50000, a compare value of 65000 (difference
					// 15000) triggers it, while 58000 (difference 8000) does not.
					if(compareStart > 0 && Math.abs(compareStart - purgeStart) > 10000){
						// Last 10 sec before purging
						
						// Grab the entries
						DvrManifestEntryRangeGroup entriesToPurge = manifest.getEntriesToPurge(purgeStart);
						
						// Purge the old entries
						manifest.purgeEntries(entriesToPurge);
					}						
				}
				
				// Assign it
				loaded = true;				
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.toString(86 - 44, ""), Base64.substring("", -18 - 42)), e);
			e.printStackTrace();
		}

		return loaded;
	}
	
	/**
	 * Returns false when no file system was given, so then only the flag lets type 0, 8, 9 and 18
	 * entries load.
	 */
	protected boolean doesArtifactExist(String container,String artifact){
		boolean result = false;
		if(fileSystem != null)
			result = fileSystem.exists(container,artifact);
		return result;
	}
}
