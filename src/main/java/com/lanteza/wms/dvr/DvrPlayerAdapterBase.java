/*
 * Shared base for DVR player adapters. It chooses which stored stream version to serve, checks
 * whether a store's manifest has entries for a request, and pulls manifest entries for a live or
 * recorded range. Playlist requests are built by a delegate that can be set in configuration, and
 * are converted to the DVR time scale before entries are looked up. For multi-bitrate playback,
 * entries are re-timed against an alignment so that the renditions share one timeline, and the
 * request start prunes entries that are too early. It also estimates bitrate from chunk sizes and
 * reads the DVR header from a chunk's atom tree.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter {
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
	/**
	 * Prefix passed as the first format argument to the warnings logged below.
	 */
	private static final Object logPrefix = FileChunk.toString(109, "");

	/**
	 * Fallbacks used by isDebug and isMbrShiftDebug when the application properties do not set the
	 * flag.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;

	/**
	 * Reads a boolean from the application's properties, using the debug field as the default when
	 * the key is absent.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext) {
		return httpContext.getProperties().getPropertyBoolean(FileChunk.toString(6, ""), debug);
	}
	
	/**
	 * Same lookup as isDebug, but for the flag that turns on the alignment and shifted-entry
	 * logging in dvrEntriesToShiftedEntries.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext httpContext) {
		return httpContext.getProperties().getPropertyBoolean(Base64.substring("", 63),debugDvrShifted);
	}	
	
	/**
	 * Resolves the stream name to serve by trying, in order, the exact store when the name parses
	 * as versioned, then the manager's default streaming store, then its highest-versioned store.
	 * Returns null if the manager is null or none of the three yields a store.
	 */
	public String determineStreamVersion(IDvrStreamManager sm, final String streamName) {
		String actualStreamName = null;
		IDvrStreamStore dssi = null;
		
		if (sm != null) {
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) > -1)
				dssi = sm.getStreamStore(streamName);
			
			if (dssi == null)
				dssi = sm.getDefaultStreamingStore();

			if (dssi == null)
				dssi = sm.getHighestVersionedStore();
			
			if (dssi != null)
				actualStreamName = dssi.getStreamName();
		}
		
		return actualStreamName;
	}
	
	/**
	 * Picks video unless the store has audio but no video, then defers to the track-typed
	 * overload, which also clamps to the storage window. A null store returns pto unchanged.
	 */
	protected long determineDvrStartTime(final long pto, final IDvrStreamStore dss) {
		if (dss == null)
			return pto;
		
		// track types: 9 = video, 8 = audio
		int trackType = 9;
		if( !dss.hasVideo() && dss.hasAudio() ) {
			trackType = 8;
		}		
		return determineDvrStartTime(trackType, pto, dss);
	}
	
	/**
	 * Uses the same track choice as determineDvrStartTime, but snaps pto to the nearest entry
	 * start without any storage-window clamp.
	 */
	protected long determineDvrEndTime(final long pto, final IDvrStreamStore dss) {
		if (dss == null)
			return pto;
		
		int trackType = 9;
		if( !dss.hasVideo() && dss.hasAudio() ) {
			trackType = 8;
		}
		
		return dss.getClosestStartTime(trackType, pto);
	}
	
	protected long determineDvrStartTime(final int trackType, final long pto, final IDvrStreamStore dss) {
		if (dss == null)
			return pto;

		// Only a positive storage window limits how far back the start may go; with zero or a
		// negative window, pto is only snapped.
		int dvr_window = dss.getDvrStorageWindowSeconds();
		if (dvr_window > 0) {
			// The purge controller's time is divided by 1000 and the window in seconds is scaled
			// by 1000. For example, a time of 500000000 and a 60-second window give 500000 - 60000
			// = 440000, so a pto of 400000 is moved up to the entry nearest 440000.
			long currentTimeMS = dss.getPurgeController().getCurrentTime() / 1000L;
			long dvrWindowStart = currentTimeMS - dvr_window * 1000;
			// Clamped so that a window longer than the elapsed time cannot produce a negative
			// start.
			if(dvrWindowStart < 0) {
				dvrWindowStart = 0;
			}
			if(pto < dvrWindowStart) {
				return dss.getClosestStartTime(trackType, dvrWindowStart);
			}
		}
		
		return dss.getClosestStartTime(trackType, pto);
	}
	
	/**
	 * True only when the store is loaded, has a manager and a manifest, and the manifest has at
	 * least one entry for the request's range. A null request or a failed time-scale conversion is
	 * logged and replaced by a default request with start 0 and no end.
	 */
	public boolean isPlaylistReady(IDvrStreamStore streamStore, DvrPlaylistRequest info) {
		if (streamStore == null || !streamStore.isLoaded())
			return false;
		
		IDvrStreamManager manager = streamStore.getDvrManager();
		if (manager == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(4, ""), logPrefix, streamStore));
			return false;
		}
		
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
			return false;

		if (info == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", -35), logPrefix));
			info = new DvrPlaylistRequest();
		}
		
		// convert the request to the DVR time scale
		DvrPlaylistRequest ppinfo = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), info);
		if(ppinfo == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 1435), logPrefix));
			ppinfo = new DvrPlaylistRequest();
		}
		
		long start = ppinfo.getPlaylistStart();
		long end = ppinfo.getPlaylistEnd();
		
		// Unlike determineDvrStartTime, a store with neither track falls back to audio here.
		int trackType = 8;
		if (streamStore.hasVideo())
			trackType = 9;
		
		int numInWindow = 0;
		// Live or recorded is decided by the original request. A request without an end counts
		// live entries from start; otherwise recorded entries between start and end are counted.
		if (info.isLiveRequest())
			numInWindow = manifest.getNumberLiveEntries(trackType, start);
		else
			numInWindow = manifest.getNumberRecordedEntries(trackType, start, end);
		
		return numInWindow > 0;
	}

	/**
	 * Every store must be ready. A null or empty list is not ready, and the first store that fails
	 * ends the check.
	 */
	public boolean isPlaylistReady(List<IDvrStreamStore> streamStores, DvrPlaylistRequest info) {
		if (CollectionUtils.isEmpty(streamStores))
			return false;
		
		for (IDvrStreamStore streamStore: streamStores) {
			if (!isPlaylistReady(streamStore, info))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Span from the first entry's start to the last entry's stop; for example, start 1000 and stop
	 * 7000 give 6000. A null, empty or single-entry list gives 0.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> entries) {
		long duration = 0L;
		
		if (entries != null) {
			int numEntries = entries.size();
			
			if (numEntries > 1) {
				DvrMbrShiftedEntry firstEntry = entries.get(0);
				DvrMbrShiftedEntry lastEntry = entries.get(numEntries - 1);
				duration = lastEntry.stop - firstEntry.start;
			}
		}
		
		return duration;
	}

	
	/**
	 * Estimates from at most five recorded entries of the track, starting at startTime.
	 */
	public int calcBitrate(IDvrStreamStore sstore, int trackType, long startTime) {
		IDvrManifest manifest = sstore.getManifest();
		List<DvrManifestEntry> entries = manifest.getRecordedEntriesWithLimit(trackType, startTime, 5);
		return calcBitrate(entries);
	}
	
	/**
	 * Sums the artifact sizes and durations of chunk entries only; other entry kinds are skipped.
	 * The result is bytes × 8 × 1000 / duration, so 1,250,000 bytes over a duration of 10000 give
	 * 1,000,000. Returns 0 when there is no list, no entries or no chunk duration.
	 */
	public int calcBitrate(List<DvrManifestEntry> entries) {
		int bitrate = 0;
		if (entries != null && !entries.isEmpty()) {
			long totalTime = 0;
			long totalData = 0;

			for (DvrManifestEntry entry : entries) {
				if (entry instanceof DvrManifestChunkEntry) {
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
					totalData += chunkEntry.getDvrArtifact().size;
					totalTime += chunkEntry.getDuration();				
				}
			}

			if (totalTime > 0)
				bitrate = (int) ((totalData * 8L * 1000L) / (totalTime));
		}
		
		return bitrate;
	}
	
	/**
	 * Video is preferred over audio; a store with neither track, or no store at all, yields null.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore streamStore, DvrPlaylistRequest info, boolean expand) {
		if (streamStore == null)
			return null;
		
		if (streamStore.hasVideo())
			return getEntries(9, streamStore, info, expand);
		
		if (streamStore.hasAudio())
			return getEntries(8, streamStore, info, expand);
		
		return null;
	}
	
	protected List<DvrManifestEntry> getEntries(int trackType, IDvrStreamStore streamStore, DvrPlaylistRequest info, boolean expand) {
		if (streamStore == null)
			return null;
		
		IDvrManifest manifest = streamStore.getManifest();
		
		// Without a request, every live entry from time 0 is returned.
		if (info == null)
			return manifest.getLiveEntries(trackType, 0L);
		
		// Live handling needs both an open-ended request and a live store. An open-ended request
		// on a non-live store falls through to the recorded branch with no end bound.
		boolean liveRequest = info.isLiveRequest() && streamStore.isLive();


		// convert the request to the DVR time scale
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), info);
		long startTime = dvrRequest.getPlaylistStart();
		
		// With expand set, start and, below, end are passed through the manifest's expand methods
		// before the lookup.
		if (expand)
			startTime = manifest.expandStartTime(trackType, startTime);
		
		if (liveRequest)
			return manifest.getLiveEntries(trackType, startTime);
		else {
			if (dvrRequest.hasSpecifiedEnd()) {
				long stopTime = dvrRequest.getPlaylistEnd();
				if (expand)
					stopTime = manifest.expandEndTime(trackType, stopTime);
				return manifest.getRecordedEntries(trackType, startTime, stopTime);
			}
			
			return manifest.getRecordedEntries(trackType, startTime);
		}
	}
	
	/**
	 * Never returns null: each missing link (context, application instance, or its DVR properties)
	 * yields a new empty property set.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpContext) {
		WMSProperties props = new WMSProperties();
		
		if (httpContext == null)
			return props;
		
		IApplicationInstance appInstance = httpContext.getAppInstance();
		if (appInstance == null)
			return props;
		
		WMSProperties dvrProps = appInstance.getDvrProperties();
		if (dvrProps == null)
			return props;
		
		return dvrProps;
	}
	
	/**
	 * A property can name a delegate that replaces the default one; an empty value keeps the
	 * default. If the factory returns null, the request created here is returned, which has start
	 * 0, no end and the DVR time scale.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore streamStore, Map<String, String> requestParams) {
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest info = new DvrPlaylistRequest();
		
		// See if we have a configured override and use it
		WMSProperties props = getDvrProperties(httpContext);
		String prdc = props.getPropertyStr(FileChunk.toString(-71, ""), "");
		if (!StringUtils.isEmpty(prdc))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(prdc);
		

		if (delegate != null)
			info = delegate.getDvrPlaylistRequest(httpContext, streamStore, requestParams);
		
		return info;
		
	}	
	
	/**
	 * Same as the single-store overload, but the delegate receives the whole list of stores.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, List<IDvrStreamStore> streamStores, Map<String, String> requestParams) {
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest info = new DvrPlaylistRequest();
				
		// See if we have a configured override and use it
		WMSProperties props = getDvrProperties(httpContext);
		String prdc = props.getPropertyStr(Base64.substring("", 41), "");
		if (!StringUtils.isEmpty(prdc))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(prdc);
		

		if (delegate != null)
			info = delegate.getDvrPlaylistRequest(httpContext, streamStores, requestParams);
		
		return info;
		
	}

	
	/**
	 * Returns null when there is no store or the store has no manager.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store) {
		if(store != null) {
			IDvrStreamManager manager = store.getDvrManager();
			if(manager != null)
				return manager.getEncryptionDelegate();
		}
		return null;
	}
	
	/** 
	 * Take the entries from 'store' and shift the timecodes from the entries to match the
	 * timecode defined by the alignment entries. This table populates the start time and stop times of each entry based on where they
	 * would be in the timeline of the source store.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, List<DvrManifestEntry> srcEntries, DvrPlaylistRequest info, DvrPlaylistAlignmentEntry alignmentEntry) {
		
		boolean isMbrShiftDebug = isMbrShiftDebug(httpContext);
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();

		// srcEntries must not be null; an empty list gives an empty result.
		int numEntries = srcEntries.size();
		
		if (numEntries > 0) {
			DvrManifestEntry firstEntry = srcEntries.get(0);
			// The first entry's type sets the track used for every lookup below.
			int trackType = firstEntry.type;
			
			// Index of the last source entry. The last alignment item walks the store up to, but
			// not including, this index.
			int storeStop = srcEntries.get(numEntries - 1).getIndex();
			
			if (alignmentEntry != null) {
				// We have alignment information
				IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
				
				// See if we have a time criteria. If so, we need to make sure we prune packets from the beginning 
				// that we don't need anymore (too early)
				long haveWindow = 0L;
				// Without a request, packet time with a start of 0 is used, so only entries whose
				// packet time is below -100 are pruned.
				if (info != null) {
					timeScale = info.getTimeScale();
					haveWindow = info.getPlaylistStart();
				}
							
				// Copied to an array so the next item's playlist index can be read by position.
				DvrPlaylistAlignmentEntry.AlignerItem ai[] = alignmentEntry.getStoreItems().toArray(new DvrPlaylistAlignmentEntry.AlignerItem[0]);
				
				if (isMbrShiftDebug) {
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					for (DvrPlaylistAlignmentEntry.AlignerItem ai1 : ai) {
						logger.info(Base64.substring("", 48) + ai1);
					}
				}
				
				if (ai.length > 0) {				
					// Loop through the alignment items
					for (int i = 0; i < ai.length; i++) {
						DvrPlaylistAlignmentEntry.AlignerItem curItem = ai[i];
						
						// An item with an alternate entry contributes only that one entry, looked
						// up by index in the alternate store. It starts at the item's DVR start
						// and lasts for the entry's own duration.
						if (curItem.altEntry != null) {
							DvrMbrAlternateEntry ae = curItem.altEntry;
							
							DvrManifestEntry mae = ae.store.getRecordedEntryByIndex(trackType, ae.entry.getIndex());
							if (mae != null) {
								if (!isEntryInWindow(timeScale, haveWindow, mae))
									continue;
								
								long dvrStartTime = curItem.dvrStart;
								long dvrStopTime = dvrStartTime + mae.getDuration();

								shiftedEntries.add(new DvrMbrShiftedEntry(ae.store, mae, curItem.playlistIndex, dvrStartTime, dvrStopTime));
							} else {
								WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(6, ""), ae));
								continue;
							}
						} else {
						
							// A plain item walks consecutive store indexes from its storeIndex,
							// and each kept entry starts where the previous one stopped. For
							// example, a dvrStart of 10000 and durations of 2000 and 2000 give
							// 10000–12000 and 12000–14000.
							if (i == (ai.length - 1)) {
								// Last item should run from the current, to the end
								long s = curItem.dvrStart;
								long e = 0L;
								long ppStart = curItem.playlistIndex;
								
								for (int idx = (int) curItem.storeIndex; idx < storeStop; idx++) {
									DvrManifestEntry mae = store.getRecordedEntryByIndex(trackType, idx);
									
									if ((mae != null) && isEntryInWindow(timeScale, haveWindow, mae)) {
										e = s + mae.getDuration();
										shiftedEntries.add(new DvrMbrShiftedEntry(store, mae, ppStart, s, e));
										s = e;
									}
									// The playlist index advances even for missing or pruned
									// entries, so later entries keep their positions.
									ppStart++;
								}
								e = ppStart + 1L;
								
							} else {
								// Need to probe to the next item
								long numPackets = ai[i+1].playlistIndex - curItem.playlistIndex;
								
								long s = curItem.dvrStart;
								long e = 0L;
								long ppStart = curItem.playlistIndex;
								
								for (int y = 0; y < numPackets; y++) {
									try {
										DvrManifestEntry mae = store.getRecordedEntryByIndex(trackType, (int) (curItem.storeIndex + y));
										
										if ((mae != null) && isEntryInWindow(timeScale, haveWindow, mae)) {
											e = s + mae.getDuration();
											shiftedEntries.add(new DvrMbrShiftedEntry(store, mae, ppStart, s, e));
											s = e;
										}
										ppStart++;
									} catch (Exception ex) {
										// A failed step is printed and the walk goes on, but
										// ppStart is not advanced for that step.
										ex.printStackTrace();
									}
								}
							}
						}
					}
				}
				
				
				
				if (isMbrShiftDebug) {
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass); 
					for (DvrMbrShiftedEntry ent : shiftedEntries) {
						logger.info(Base64.substring("", 51) + ent);
					}
				}
				
			} else {
				// We are in a single stream mode so easy...		
				for (int i = 0; i < numEntries; i++) {
					DvrManifestEntry entry = srcEntries.get(i);

					long start = entry.getStartTimecode();
					long stop = entry.getStopTimecode();
					long reqIndex = entry.getIndex();
					
					shiftedEntries.add(new DvrMbrShiftedEntry(store, entry, reqIndex, start, stop));
				}
			}
		}			
		
		return shiftedEntries;
	}

	
	/**
	 * Keeps an entry unless its time plus a tolerance is still before the request start: 100 for
	 * packet time, 1000 for UTC time. With start 5000, packet time 4950 (giving 5050) is kept and
	 * 4800 (giving 4900) is dropped. Other time scales never prune, and a null entry counts as out
	 * of the window.
	 */
	private final boolean isEntryInWindow(IDvrConstants.DvrTimeScale timeScale, long haveWindow, DvrManifestEntry mae) { 
		if (mae != null) {
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME) {
				if ((mae.packetTime + 100L) < haveWindow)
					return false;
			} else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) {
				if ((mae.utcTime + 1000L) < haveWindow)
					return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Null for a missing session or missing session info; otherwise, whatever the alignment
	 * manager holds for the session's alignment id.
	 */
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession streamingSession) {
		if (streamingSession == null)
			return null;
				
		DvrSessionInfo sessionInfo = streamingSession.getDvrSessionInfo();
		if (sessionInfo == null)
			return null;
				
		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(sessionInfo.getPlaylistAlignmentId());
		return alignment;
	}
	
	/**
	 * Returns null for an empty chunk, or when the root atom or the header UUID atom matching
	 * DVR_HEADER_INFO_GUID_BYTES is missing.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk) {
		byte[] dvrChunkBytes = chunk.getBytes();

		if (dvrChunkBytes.length == 0)
			return null;

		// The DVR chunk bytes are a set of node atoms. We use the AtomBytesToTree class to parse these node atoms into a tree.
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom dvrChunk = atomBytesToTree.bytesToAtoms(dvrChunkBytes);

		// Using the tree of atoms, look up the atom holding the DVR header uuid atom.
		IAtom dvrChunkRoot = dvrChunk.getAtom(Base64.substring("", 104));
		if (dvrChunkRoot == null) {
			return null;
		}
		
		IAtom uuidBox = dvrChunkRoot.getAtom(Base64.substring("", 1037), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (uuidBox == null) {
			return null;
		}
		
		UUIDDvrHeaderData headerData = AtomDetailParser.parseUUIDDvrHeader(uuidBox);
		return headerData;
	}	
	
}
