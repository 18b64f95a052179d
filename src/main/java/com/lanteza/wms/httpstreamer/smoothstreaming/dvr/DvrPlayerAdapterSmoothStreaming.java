/*
 * Serves Smooth Streaming from DVR recordings. It builds text manifests for a single stream store
 * or for a set of bitrate stores, and returns media fragments looked up by chunk index or by time.
 * The manifest builders take manifest entries from the base class's getEntries and shift them with
 * dvrEntriesToShiftedEntries. They then render stream index, quality level and chunk time text,
 * multiplying millisecond values by 10000 to reach the 10,000,000 ticks per second timescale. The
 * fragment methods load a DvrChunk, strip codec config packets from chunks older than version 3,
 * optionally PlayReady-encrypt its packets, and rewrite a deep copy's atom tree. Each call builds
 * its own DvrPlayerAdapterContextSmooth from the DVR properties, so the adapter's own fields hold
 * only the PlayReady clear size and the near-time tolerance.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main DVR player adapter for Smooth Streaming This class generates the Smooth
 * Streaming manifest and fragment responses at offsets based on DVR content
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase {
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first argument to the log message formats in this class, so every log line
	 * from the adapter carries the same prefix.
	 */
	private static final Object logPrefix = FileChunk.toString(35 + 72, "");

	/**
	 * Given to PlayReadyUtils.encryptVideo as its clear-size argument for each video packet in
	 * both fragment paths; it is protected so a subclass can change it.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;

	// tolerance for matching a requested time if no exact chunk is found
	private long nearTimeTolerance = 50L;

	/**
	 * Debug is on when the base class says so; otherwise a boolean property read from the
	 * application context decides, falling back to the base class's debug field when that property
	 * is absent.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext) {
		if (super.isDebug(appContext))
			return true;

		WMSProperties props = appContext.getProperties();
		return props.getPropertyBoolean(Base64.substring("", -61 - -31), super.debug);
	}

	/**
	 * Builds the Smooth Streaming manifest for a single DVR stream store from its
	 * codec (video/audio) information and recorded chunks.
	 * 
	 * @param appContext      IHTTPStreamerApplicationContext
	 * @param storeContext    DVR stream store
	 * @param playlistRequest playlist request, may be null
	 * @return byte array of ascii text containing the manifest information, or null
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore storeContext,
			DvrPlaylistRequest playlistRequest) {
		// A null store yields null before any logging or context creation.
		if (storeContext == null)
			return null;
		boolean bDebug = isDebug(appContext);
		if (bDebug)
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(
							FileChunk.toString(53 * 41, ""), logPrefix, playlistRequest, storeContext.getContextStr()));

		// Built outside the try so its flags (DVR window, seek, pause, rewind, archive, chunk
		// counts) are fixed for the whole manifest.
		DvrPlayerAdapterContextSmooth ctx = createSmoothContext(appContext);

		try {
			// Defaults used when there is no request: the playlist starts at time 0 and the
			// request counts as live.
			long playlistStart = 0;
			boolean requestIsLive = true;
			if (playlistRequest != null) {
				// convertToDvrTimeScale can return null; in that case playlistStart stays at 0, so
				// the codec entry is taken for time 0.
				DvrPlaylistRequest updatedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(storeContext,
						playlistRequest);
				if (updatedRequest != null)
					playlistStart = updatedRequest.getPlaylistStart();
				requestIsLive = playlistRequest.isLiveRequest();
			}
			// Live output needs both a live request and a live store, so a live request against a
			// finished recording still gets the non-live header.
			boolean isLive = requestIsLive && storeContext.isLive();
			// Appears in the live header as minChunks - 1, the same value getLookaheadChunks uses
			// for read-ahead.
			int minChunks = storeContext.getDvrManager().getMinimumAvailableChunks();

			// Generate header
			StringBuffer buff = new StringBuffer();
			// The opening line is appended before the video check; when that check fails the
			// buffer is discarded along with it.
			buff.append(Base64.substring("", 31 * 21)).append("\n");

			// Video is required: a store with only audio produces no manifest, only a warning and
			// a null result.
			if (storeContext.hasVideo() == false) {
				WMSLoggerFactory.getLogger(logClass)
						.warn(String.format(FileChunk.toString(55 - 18, ""), logPrefix, storeContext));
				return null;
			}

			// 9: video entries
			List<DvrManifestEntry> entries = getEntries(9, storeContext, playlistRequest, true);
			if (entries == null || entries.isEmpty())
				return null;

			// One codec entry, taken at the playlist start, supplies both the video and the audio
			// codec data for the whole manifest.
			DvrManifestCodecEntry codecEntry = storeContext.getManifest().getCodecEntryForTime(playlistStart);
			DvrManifestCodecEntry videoCodecEntry = null;
			if ((codecEntry != null) && (codecEntry instanceof DvrManifestCodecEntry))
				videoCodecEntry = codecEntry;

			// Alignment is passed as null, so both stream indexes use the non-aligned names and
			// the chunk time form without an index.
			List<DvrMbrShiftedEntry> mbrEntries = dvrEntriesToShiftedEntries(appContext, storeContext, entries,
					playlistRequest, null);
			if (CollectionUtils.isEmpty(mbrEntries))
				return null;

			// times are converted to the 10,000,000 ticks per second timescale
			long maxChunkTime = calculateDuration(mbrEntries);
			long dvrDuration = determineDvrWindowDuration(
					storeContext.getDvrStorageWindowSeconds(), maxChunkTime) * 10000L;
			// Scaled only after determineDvrWindowDuration, because that method compares against
			// millisecond values.
			maxChunkTime = maxChunkTime * 10000L;
			long timeScaleTimeStamp = 10000000L;

			// The live header takes the max and min chunk counts, the timescale, and the DVR and
			// seek flags. A second line then carries minChunks - 1 and the clamped window duration
			// in ticks.
			if (isLive) {
				String isDVR = Base64.substring("", -47 - 35);
				if (ctx.useDvrWindow)
					isDVR = Base64.substring("", 7 * 19);

				String canSeek = Base64.substring("", 27 + 82);
				if (!ctx.allowSeek)
					canSeek = FileChunk.toString(-49 - 40, "");

				buff.append(String.format(Base64.substring("", 269 / 46), ctx.maxChunkCount,
						ctx.minChunkCount, timeScaleTimeStamp, isDVR, canSeek));
				buff.append(String.format(FileChunk.toString(8 + 121, ""), minChunks - 1,
						dvrDuration));
			} else {
				// The non-live header carries pause and rewind flags instead of DVR and seek
				// flags. Its duration is the full recorded length, or 0 when archive is not
				// allowed.
				String canPause = FileChunk.toString(-33 - -16, "");
				if (!ctx.allowPause)
					canPause = FileChunk.toString(51 + 52, "");

				String canRewind = FileChunk.toString(21 - 10, "");
				if (!ctx.allowLive)
					canRewind = Base64.substring("", -56 - -32);

				buff.append(String.format(Base64.substring("", 41 * 43), ctx.maxChunkCount,
						ctx.minChunkCount, timeScaleTimeStamp, canPause, canRewind));

				if (!ctx.allowArchive)
					maxChunkTime = 0;
				buff.append(String.format(FileChunk.toString(12 - -31, ""), maxChunkTime));
			}

			buff.append("\n");

			// calcBitrate works from the video entries. A result of zero or less is replaced by
			// the fixed 400000 fallback so that the quality level never shows a non-positive
			// bitrate.
			int bitrate = calcBitrate(entries);
			if (bitrate <= 0)
				bitrate = 400000;

			// Passing null alignment here selects non-aligned chunk times; the single quality
			// level gets index 0.
			buff.append(buildVideoStreamIndex(ctx, mbrEntries, videoCodecEntry, bitrate, null));

			// Audio quality data comes from the audio codec held in the same codec entry as the
			// video.
			if (storeContext.hasAudio()) {
				// 8: audio entries
				entries = getEntries(8, storeContext, playlistRequest, true);

				// mbrEntries now holds the audio entries. The PlayReady lookup below therefore
				// uses the first audio entry when the store has audio, and the first video entry
				// otherwise.
				mbrEntries = dvrEntriesToShiftedEntries(appContext, storeContext, entries, playlistRequest, null);

				bitrate = calcBitrate(entries);
				// A fixed 12500 replaces a non-positive audio bitrate.
				if (bitrate <= 0)
					bitrate = 12500;

				buff.append(buildAudioStreamIndex(ctx, mbrEntries, videoCodecEntry, bitrate, null));
			}
			
			// Yields an empty string when no PlayReady info applies, in which case nothing is
			// appended.
			String playReadyStr = getPlayReadyHeaderString(appContext, storeContext, mbrEntries);
			if (!StringUtils.isEmpty(playReadyStr))
				buff.append(playReadyStr);

			buff.append(Base64.substring("", 15 - 14));

			if (bDebug)
				WMSLoggerFactory.getLogger(logClass).info(
						String.format(
								Base64.substring("", 1592 / 249), logPrefix, storeContext.getContextStr(), buff.toString()));

			// String.getBytes() here encodes with the platform default charset.
			return buff.toString().getBytes();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass)
					.error(String.format(Base64.substring("", 23 * 39), logPrefix, storeContext.getContextStr()),
							e);
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Asks the store's encryption delegate for the encryption info of the first shifted entry
	 * only, and returns three lines wrapping the Base64 protection header. It returns an empty
	 * string when there is no delegate, the list is empty, or the info is missing or not
	 * PlayReady. mbrEntries must not be null, since isEmpty is called on it.
	 */
	private final String getPlayReadyHeaderString(IHTTPStreamerApplicationContext appContext, IDvrStreamStore storeContext, List<DvrMbrShiftedEntry> mbrEntries) {
		StringBuffer playReadyStr = new StringBuffer();
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(storeContext);
		if (encryptionDelegate != null && !mbrEntries.isEmpty()) {
			DvrManifestEntry recordedEntry = mbrEntries.get(0).entry;
			IDvrEncryptionInfo encryptionInfo = encryptionDelegate.getEncryptionInfo(2, recordedEntry.getIndex(), recordedEntry, appContext, storeContext);
			
			// Encryption info of any other type is logged and dropped, so the manifest carries no
			// protection section rather than a wrong one.
			if (encryptionInfo != null && (!(encryptionInfo instanceof PlayReadyKeyInfo))) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", -35 - -34), logPrefix, encryptionInfo));
				encryptionInfo = null;
			}
			
			if (encryptionInfo != null) {
				PlayReadyKeyInfo prki = (PlayReadyKeyInfo)encryptionInfo;
				if (prki != null) {
					String protectionHeaderBase64Str = "";
					byte[] protectionHeaderBytes = prki.getProtectionHeaderBytes();
					// Null header bytes still produce the wrapping lines, with empty Base64 text
					// between them.
					if (protectionHeaderBytes != null)
						protectionHeaderBase64Str = Base64.encodeBytes(protectionHeaderBytes, 8);
					playReadyStr.append(FileChunk.toString(343 / 94, ""));
					playReadyStr.append(FileChunk.toString(409 / 106, "") + protectionHeaderBase64Str + Base64.substring("", 7 + 7) + "\n");
					playReadyStr.append(FileChunk.toString(5 * 3, ""));
				}
			}
		}

		return playReadyStr.toString();
	}

	/**
	 * Returns 0 when no positive window is configured; otherwise the smaller of the recorded
	 * length and the window. Example: 30 s over 45,000 ms gives 30000; 120 s over 45,000 ms gives
	 * 45000.
	 */
	protected long determineDvrWindowDuration(int windowSeconds, long storeWindowSizeMS) {
		long duration = 0;

		// if a window is specified, clamp the duration to it, otherwise report 0
		if (windowSeconds > 0) {
			duration = Math.min(storeWindowSizeMS, windowSeconds * 1000);
		}

		return duration;
	}

	/**
	 * Builds a manifest that spans several bitrate streams. The method first picks a store for
	 * audio, then maps each bitrate key to its store and builds the audio index. Next it builds a
	 * video header, chunk times and PlayReady section from the first store that has entries, and
	 * adds one quality level per store with entries. The live or non-live header goes in front of
	 * all of this. It returns an empty string if any exception occurs.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext appContext, Map<String, String> queryParams,
			IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String ipAddr,
			boolean hasMultiplePlaylistBitrates, SmoothStreamingLivePlaylist playlist, DvrPlaylistRequest req,
			IDvrMbrPlaylistAlignment playlistAlignmentMap) {
		try {
			StringBuffer buff = new StringBuffer();
			boolean bDebug = isDebug(appContext);

			if (bDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 77 - 4),
						logPrefix, req, appInstance.getName(), sessionInfo, ipAddr));

			String dvrManagerID = sessionInfo.getDvrManagerId();
			// -1 marks "not yet read"; the first store consulted, either the audio store or a
			// bitrate store, supplies the value.
			int minChunks = -1;

			DvrPlayerAdapterContextSmooth ctx = createSmoothContext(appContext);

			String storeStreamName = null;
			// Takes the bitrate of the first named playlist entry; the 12500 default stays only
			// when no entry has a stream name.
			int largestVideoBitrate = 12500;

			String smoothAudioBitrateStream = playlist.getAudioStreamName();
			String leastBitrateStreamName = null;

			// Use the stream named as the audio stream, else the first named stream, as
			// the store to generate the audio playlist
			for (String strBitRate : playlist.getBitrates()) {
				// A bitrate key that is not numeric throws NumberFormatException, which the outer
				// catch turns into an empty playlist.
				int bitrate = Integer.parseInt(strBitRate);
				String streamName = playlist.get(strBitRate).getStreamName();
				if (streamName == null)
					continue;
				if (leastBitrateStreamName == null) {
					// first stream with a name
					leastBitrateStreamName = streamName;
					largestVideoBitrate = bitrate;
				}
				// If several entries use the audio stream name, the last one in bitrate order is
				// kept.
				if (streamName.equals(smoothAudioBitrateStream))
					storeStreamName = streamName;
			}

			// Falls back to the first named stream when no entry matches the configured audio
			// stream name.
			if (storeStreamName == null)
				storeStreamName = leastBitrateStreamName;

			// Find the store instance for the store used to generate the audio playlist
			IDvrStreamStore audioStoreInstance = null;
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerID,
					storeStreamName, true);
			if (dvrStreamManager == null) {
				WMSLoggerFactory.getLogger(logClass)
						.warn(String.format(Base64.substring("", 9 * 21), logPrefix,
								(appInstance == null) ? "" : appInstance.getContextStr(), storeStreamName));
			} else {
				// The store version comes from the base class's determineStreamVersion and may
				// differ for each stream name.
				String storeStreamVersion = determineStreamVersion(dvrStreamManager, storeStreamName);
				audioStoreInstance = dvrStreamManager.getStreamStore(storeStreamVersion);
				if (audioStoreInstance == null)
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(Base64.substring("", 125 - 97), logPrefix,
									(appInstance == null) ? "" : appInstance.getContextStr(), storeStreamName,
									storeStreamVersion));
			}

			// Retrieve the store instances (and validate) for all of the bitrates
			Map<String, IDvrStreamStore> bitrateToStoreMap = new HashMap<String, IDvrStreamStore>();

			// Default to live playlist, turn off if any of the bitrates is non-live
			boolean isLivePlaylist = true;
			// Stores that cannot be found are logged and left out of the map. The next loop sees
			// the same bitrate missing and logs again.
			for (String strBitRate : playlist.getBitrates()) {
				SmoothStreamingLivePlaylistEntry entry = playlist.get(strBitRate);
				String bitrateStreamName = entry.getStreamName();
				IDvrStreamManager dvrStreamManagerBitrate = DvrStreamManagerUtils.getStreamManager(appInstance,
						dvrManagerID, bitrateStreamName, true);
				if (dvrStreamManagerBitrate == null) {
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(FileChunk.toString(-53 - -43, ""), logPrefix,
									(appInstance == null) ? "" : appInstance.getContextStr(), bitrateStreamName));
					continue;
				}
				String storeStreamVersion = determineStreamVersion(dvrStreamManagerBitrate, bitrateStreamName);
				IDvrStreamStore bitrateStore = dvrStreamManagerBitrate.getStreamStore(storeStreamVersion);
				if (bitrateStore == null) {
					WMSLoggerFactory.getLogger(logClass).warn(
							String.format(FileChunk.toString(350 / 103, ""), logPrefix,
									(appInstance == null) ? "" : appInstance.getContextStr(), bitrateStreamName,
									storeStreamVersion));
					continue;
				}
				bitrateToStoreMap.put(strBitRate, bitrateStore);
				// A single non-live store makes the whole playlist non-live.
				if (bitrateStore.isLive() == false) {
					isLivePlaylist = false;
				}

				// If the chosen audio store could not be resolved, the first bitrate store that
				// has audio takes its place.
				if (audioStoreInstance == null && bitrateStore.hasAudio())
					audioStoreInstance = bitrateStore;
			}

			// a non-live request turns off the live flag
			if (req != null)
				isLivePlaylist = isLivePlaylist && req.isLiveRequest();

			// Both stay 0 when no bitrate store has entries, so the header then shows zero
			// durations.
			long storeWindowSizeMS = 0;
			long storeDurationMS = 0;

			String streamAudioIndex = "";

			// The audio index is built before the video levels but only placed in the output
			// later, ahead of them.
			if (audioStoreInstance != null && audioStoreInstance.hasAudio()) {
				IDvrManifest manifest = audioStoreInstance.getManifest();
				DvrPlaylistRequest updatedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(),
						req);

				DvrManifestCodecEntry codecEntry = manifest
						.getCodecEntryForTime(updatedRequest.getPlaylistStart());
				DvrManifestCodecEntry videoCodecEntry = null;
				if ((codecEntry != null) && (codecEntry instanceof DvrManifestCodecEntry))
					videoCodecEntry = codecEntry;

				// Filled from the audio store first, so the live header uses the audio store's
				// minimum when one exists.
				if (minChunks == -1)
					minChunks = audioStoreInstance.getDvrManager().getMinimumAvailableChunks();

				// 8: audio entries
				List<DvrManifestEntry> entries = getEntries(8, audioStoreInstance,
						updatedRequest, false);

				if (entries != null && !entries.isEmpty()) {
					// For a single-bitrate playlist the bitrate comes from the playlist: its entry
					// audio bitrate if positive, else its audio bitrate string. Example: entry
					// bitrate 0 and audio bitrate "64000" give 64000. For multiple bitrates,
					// calcBitrate on the audio entries decides.
					int bitrate = largestVideoBitrate;

					if (!hasMultiplePlaylistBitrates) {

						if (playlist.getEntryBitrateAudio() > 0) {
							bitrate = playlist.getEntryBitrateAudio();
						} else if (playlist.getAudioBitrate() != null) {
							bitrate = Integer.parseInt(playlist.getAudioBitrate());
						}

					}

					DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
					// A non-null alignment entry switches the audio index to the aligned names and
					// the chunk time form that carries indexes.
					if (playlistAlignmentMap != null)
						playlistAlignmentEntry = playlistAlignmentMap.get(audioStoreInstance.getStreamName());

					// The shift uses the original request, while getEntries above received the
					// converted one.
					List<DvrMbrShiftedEntry> mbrEntries = dvrEntriesToShiftedEntries(appContext, audioStoreInstance,
							entries, req, playlistAlignmentEntry);

					if (hasMultiplePlaylistBitrates) {
						bitrate = calcBitrate(entries);
						// When calcBitrate gives zero or less, the first named stream's bitrate is
						// used.
						if (bitrate <= 0)
							bitrate = largestVideoBitrate;
					}

					streamAudioIndex = buildAudioStreamIndex(ctx, mbrEntries, videoCodecEntry, bitrate,
							playlistAlignmentEntry);
				} else
					WMSLoggerFactory.getLogger(logClass).warn(String
							.format(Base64.substring("", 51 * 55), logPrefix,
									audioStoreInstance.getContextStr()));
			}

			// Header information
			String playReadyStr = "";
			// These hold state across the bitrate loop: the header parts are written once by the
			// first store with entries, and streamCount numbers the quality levels.
			StringBuffer streamQualityLevels = new StringBuffer();
			String streamChunkTimeStr = "";
			boolean headerWritten = false;
			long firstChunkIndex = -1;
			int streamCount = 0;
			String streamQualityInfo = "";
			
			// Walks the bitrates in playlist order, so the first store with entries decides the
			// header, the chunk times, the PlayReady section and the durations.
			for (String strBitRate : playlist.getBitrates()) {

				int videoBitrate = Integer.parseInt(strBitRate);
				IDvrStreamStore bitrateStore = bitrateToStoreMap.get(strBitRate);

				// A bitrate whose store was not resolved earlier adds no quality level and does
				// not advance streamCount.
				if (bitrateStore == null) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(
							Base64.substring("", 18 - -4), logPrefix,
							(appInstance == null) ? "" : appInstance.getContextStr(), strBitRate));
					continue;
				}

				if (minChunks == -1)
					minChunks = bitrateStore.getDvrManager().getMinimumAvailableChunks();

				IDvrManifest manifest = bitrateStore.getManifest();
				DvrPlaylistRequest updatedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), req);
				// 9: video entries
				List<DvrManifestEntry> entries = getEntries(9, bitrateStore, updatedRequest,
						false);

				DvrManifestCodecEntry codecEntry = manifest
						.getCodecEntryForTime(updatedRequest.getPlaylistStart());
				DvrManifestCodecEntry videoCodecEntry = null;
				if ((codecEntry != null) && (codecEntry instanceof DvrManifestCodecEntry))
					videoCodecEntry = codecEntry;

				if (entries.size() > 0) {

					DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
					if (playlistAlignmentMap != null)
						playlistAlignmentEntry = playlistAlignmentMap.get(bitrateStore.getStreamName());

					List<DvrMbrShiftedEntry> mbrEntries = dvrEntriesToShiftedEntries(appContext, bitrateStore, entries, req, playlistAlignmentEntry);
					// The first store with non-empty shifted entries sets the session's first
					// chunk index, and that value is not replaced afterwards.
					if (firstChunkIndex == -1) {
						if (!CollectionUtils.isEmpty(mbrEntries)) {
							firstChunkIndex = getFirstChunkIndex(mbrEntries);
							sessionInfo.setFirstChunkIndex(firstChunkIndex);
						}
					}
					
					// Build the stream index header and chunk times from the first stream
					if (!headerWritten) {
						// pull PlayReadyStr from first stream
						playReadyStr = getPlayReadyHeaderString(appContext, bitrateStore, mbrEntries);
						
						// Alignment is judged from the first store only, and its chunk times serve
						// every quality level.
						boolean isAligned = playlistAlignmentEntry == null ? false : true; 
						// The count given is the number of stores found, which includes stores
						// that later add no quality level because they have no entries.
						streamQualityInfo = buildVideoStreamIndexHeader(bitrateToStoreMap.size(), mbrEntries,
								videoCodecEntry, isAligned);
						streamQualityLevels.append(streamQualityInfo);
						streamQualityLevels.append("\n");

						// Durations come from the first store with entries. Example: 120,000 ms
						// recorded with a 60 s window gives storeDurationMS 120000 and
						// storeWindowSizeMS 60000.
						long maxChunkTime = calculateDuration(mbrEntries);
						storeDurationMS = maxChunkTime;
						storeWindowSizeMS = determineDvrWindowDuration(bitrateStore.getDvrStorageWindowSeconds(),
								maxChunkTime);

						// Only one chunk time list is written, because every quality level in the
						// index shares the first store's chunk times.
						streamChunkTimeStr = buildChunkTimes(ctx, mbrEntries, isAligned);

						headerWritten = true;
					}

					// Quality levels are numbered 0, 1, 2 and so on over the stores that have
					// entries, regardless of their position in the playlist.
					streamQualityInfo = buildVideoQualityLevel(ctx, streamCount, mbrEntries, videoCodecEntry,
							videoBitrate);
					streamQualityLevels.append(streamQualityInfo);
					streamQualityLevels.append("\n");

					streamCount++;
				}
			}
			// The chunk times follow the quality levels, and then the closing line of the video
			// index is written.
			streamQualityLevels.append(streamChunkTimeStr);
			streamQualityLevels.append(Base64.substring("", 59 * 17));
			streamQualityLevels.append("\n");

			// times are converted to the 10,000,000 ticks per second timescale
			long dvrDuration = storeDurationMS * 10000L;
			long dvrWindowDuration = storeWindowSizeMS * 10000L;

			long timeScaleTimeStamp = 10000000L;

			// The live header reports the clamped window, while the non-live header reports the
			// full recorded duration, or 0 when archive is off.
			if (isLivePlaylist) {
				String isDVR = FileChunk.toString(-18 - -9, "");
				if (ctx.useDvrWindow)
					isDVR = Base64.substring("", 831 / 240);

				String canSeek = FileChunk.toString(516 / 98, "");
				if (!ctx.allowSeek)
					canSeek = Base64.substring("", 776 / 208);

				buff.append(String.format(FileChunk.toString(7 * 19, ""), ctx.maxChunkCount,
						ctx.minChunkCount, timeScaleTimeStamp, isDVR, canSeek));
				buff.append(String.format(Base64.substring("", 114 + 39), minChunks - 1,
						dvrWindowDuration));

			} else {
				String canPause = Base64.substring("", 33 * 45);
				if (!ctx.allowPause)
					canPause = FileChunk.toString(-46 - -52, "");

				String canRewind = Base64.substring("", 61 * 23);
				if (!ctx.allowLive)
					canRewind = Base64.substring("", 46 + 22);

				buff.append(String.format(Base64.substring("", 1032 / 195), ctx.maxChunkCount,
						ctx.minChunkCount, timeScaleTimeStamp, canPause, canRewind));

				if (!ctx.allowArchive)
					dvrDuration = 0;
				buff.append(String.format(FileChunk.toString(56 - -63, ""), dvrDuration));
			}

			buff.append("\n");

			// Output order is the header, the audio index, the video index, the PlayReady section
			// and then the closing line.
			buff.append(streamAudioIndex);
			buff.append(streamQualityLevels);
			
			if (!StringUtils.isEmpty(playReadyStr))
				buff.append(playReadyStr);
			
			buff.append(Base64.substring("", -48 - 7));

			if (bDebug)
				WMSLoggerFactory.getLogger(logClass).info(
						String.format(
								Base64.substring("", 19 - -46), logPrefix, buff.toString()));
			return buff.toString();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(
					String.format(FileChunk.toString(686 / 135, ""), logPrefix, ipAddr), e);
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns an empty string for an empty list. Otherwise it writes the index header with the
	 * chunk count and a fixed quality-level count of 1, then one quality level with index 0, the
	 * chunk times and a closing line.
	 */
	private final String buildAudioStreamIndex(DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> mbrEntries,
			DvrManifestCodecEntry videoCodecEntry, int videoBitrate,
			DvrPlaylistAlignmentEntry playlistAlignmentEntry) {
		StringBuffer str = new StringBuffer();

		int count = mbrEntries.size();
		if (count > 0) {
			String extraNames = "";
			boolean isAligned = playlistAlignmentEntry == null ? false : true;
			if (isAligned)
				extraNames = String.format(Base64.substring("", -58 - -50));
			else
				extraNames = String.format(FileChunk.toString(35 + 124, ""));
			str.append(String.format(Base64.substring("", 19 + 101),
					count, 1, extraNames)).append("\n");
			str.append(buildAudioQualityLevel(ctx, 0, mbrEntries, videoCodecEntry, videoBitrate));
			str.append("\n");
			str.append(buildChunkTimes(ctx, mbrEntries, isAligned));
			str.append(FileChunk.toString(47 - 26, "")).append("\n");
		}
		return str.toString();
	}

	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> mbrEntries) {
		return mbrEntries.get(0).index;
	}

	/**
	 * Needs a non-null codec entry with an audio codec, as both are dereferenced. The FLV codec id
	 * selects the codec tag and extra names; ids other than 10 and 2 keep the default pair. The
	 * codec config bytes go into the output as hex.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth ctx, int streamCount,
			List<DvrMbrShiftedEntry> mbrEntries, DvrManifestCodecEntry videoCodecEntry, int videoBitrate) {
		String audioCodecData = "";
		MediaCodecInfoAudio audioInfo = videoCodecEntry.getAudioCodec();
		int formatTag = audioInfo.getCodecId();
		int samplingRate = audioInfo.getAudioSampleFrequency();
		String audioConfig = BufferUtils.encodeHexString(audioInfo.getCodecConfig());

		String audioCodecTag = FileChunk.toString(45 - 40, "");
		String extendedNames = FileChunk.toString(-4 - -26, "");
		// FLV codec ids: 10 = AAC, 2 = MP3
		if (formatTag == 10) {
			audioCodecTag = FileChunk.toString(-45 - 12, "");
			extendedNames = FileChunk.toString(28 - 22, "");
		} else if (formatTag == 2) {
			audioCodecTag = FileChunk.toString(-57 - 49, "");
			extendedNames = Base64.substring("", 32 + 69);
		}

		String tmp = String.format(Base64.substring("", 63 + 9), streamCount,
				videoBitrate, audioCodecTag, samplingRate,
				audioInfo.getAudioChannels(), extendedNames, audioConfig);

		tmp += FileChunk.toString(19 * 47, "");
		return tmp;
	}

	/**
	 * Width and height are each passed twice because the format takes two pairs of dimension
	 * values. Returns an empty string for an empty list, in which case the codec entry is never
	 * read.
	 */
	private final String buildVideoStreamIndex(DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> mbrEntries,
			DvrManifestCodecEntry videoCodecEntry, int videoBitrate,
			DvrPlaylistAlignmentEntry playlistAlignmentEntry) {
		StringBuffer str = new StringBuffer();
		if (mbrEntries.size() > 0) {
			MediaCodecInfoVideo videoInfo = videoCodecEntry.getVideoCodec();
			int videoHeight = videoInfo.getDisplayHeight();
			int videoWidth = videoInfo.getDisplayWidth();

			String extraNames = "";
			boolean isAligned = playlistAlignmentEntry == null ? false : true;
			if (isAligned)
				extraNames = String.format(FileChunk.toString(-81 + 125, ""));
			else
				extraNames = String.format(Base64.substring("", 289 / 44));

			str.append(
					String.format(FileChunk.toString(96 + 94, ""), mbrEntries.size(),
							1, videoWidth, videoHeight, videoWidth, videoHeight,
							extraNames)).append("\n");
			str.append(buildVideoQualityLevel(ctx, 0, mbrEntries, videoCodecEntry, videoBitrate));
			str.append("\n");
			str.append(buildChunkTimes(ctx, mbrEntries, isAligned));
			str.append(FileChunk.toString(20 - -6, "")).append("\n");
		}
		return str.toString();
	}

	/**
	 * Produces only the opening of a video stream index, with a quality-level count chosen by the
	 * caller. The caller appends the levels and the chunk times afterwards. Returns an empty
	 * string for an empty list.
	 */
	private final String buildVideoStreamIndexHeader(int streamCount, List<DvrMbrShiftedEntry> mbrEntries,
			DvrManifestCodecEntry videoCodecEntry, boolean isAligned) {
		String streamQuality = "";
		int videoCount = mbrEntries.size();
		if (videoCount > 0) {
			MediaCodecInfoVideo videoInfo = videoCodecEntry.getVideoCodec();
			int videoHeight = videoInfo.getDisplayHeight();
			int videoWidth = videoInfo.getDisplayWidth();

			String extraNames = "";
			if (isAligned)
				extraNames = String.format(Base64.substring("", 570 / 84));
			else
				extraNames = String.format(FileChunk.toString(31 * 47, ""));

			streamQuality = String.format(FileChunk.toString(39 - -7, ""),
					videoCount, streamCount, videoWidth, videoHeight, videoWidth, videoHeight,
					extraNames);
		}
		return streamQuality;
	}

	/**
	 * Splits the AVCC config into parts and converts them to Smooth private data in hex. When
	 * breakApartAVCC returns null, the private data text stays empty and the level is still
	 * written. The codec type string comes from the context, not from the codec info.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth ctx, int streamCount,
			List<DvrMbrShiftedEntry> mbrEntries, DvrManifestCodecEntry videoCodecEntry, int videoBitrate) {

		// build the video quality levels
		String streamQualityLevel = "";
		if (CollectionUtils.isEmpty(mbrEntries))
			return streamQualityLevel;

		int count = mbrEntries.size();
		if (count > 0) {
			MediaCodecInfoVideo videoInfo = videoCodecEntry.getVideoCodec();
			int videoHeight = videoInfo.getDisplayHeight();
			int videoWidth = videoInfo.getDisplayWidth();

			byte[] codecInitBytes = videoInfo.getCodecConfig();
			String codecPrivateDataStr = "";

			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecInitBytes, 0, codecInitBytes.length);
			if (configParts != null) {
				byte[] videoConfigBytes = H264Utils.configPartsToSmoothPrivateData(configParts);
				codecPrivateDataStr = FileChunk.toString(787 / 132, "")
						+ BufferUtils.encodeHexString(videoConfigBytes) + "";
			}

			String codecType = ctx.h264CodecId;

			streamQualityLevel = String.format(FileChunk.toString(10 - 26, ""), streamCount,
					videoBitrate, codecType, videoWidth, videoHeight, codecPrivateDataStr);
			streamQualityLevel += FileChunk.toString(1408 / 213, "");
		}
		return streamQualityLevel;
	}

	/**
	 * Writes one line per entry, with start times in ticks. In the aligned form each line also
	 * carries the entry's index. Example: a last entry from 4000 to 6000 ms gives start 40,000,000
	 * and duration 20,000,000.
	 */
	private final String buildChunkTimes(DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> mbrEntries,
			boolean isAligned) {
		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < mbrEntries.size(); i++) {
			DvrMbrShiftedEntry entry = mbrEntries.get(i);

			// include the duration only for the last chunk, or for every chunk when
			// enableDebug is set
			String durationStr = "";
			if (ctx.enableDebug || (i + 1 == mbrEntries.size())) {
				long duration = entry.stop - entry.start;
				durationStr = String.format(Base64.substring("", 21 * 11),
						duration * 10000L);
			}

			String chunkTimeStr = "";
			long startTime = entry.start * 10000L;
			if (isAligned) {
				String tmpStr = String.format(FileChunk.toString(97 + 20, ""), entry.index, startTime,
						durationStr);
				chunkTimeStr += tmpStr;
			} else {
				chunkTimeStr = String.format(FileChunk.toString(747 / 107, ""), startTime, durationStr);
			}

			strBuf.append(chunkTimeStr).append("\n");
		}
		return strBuf.toString();
	}

	// Builds a Smooth context from the DVR properties
	private final DvrPlayerAdapterContextSmooth createSmoothContext(IHTTPStreamerApplicationContext appContext) {
		WMSProperties props = this.getDvrProperties(appContext);
		return new DvrPlayerAdapterContextSmooth(props, appContext);
	}

	/**
	 * Serves a fragment for a chunk index through the alignment map, which must not be null. The
	 * map resolves the index to the store that actually holds the chunk, plus a time delta. The
	 * chunk is then stripped and encrypted as needed, and given read-ahead and alignment data. The
	 * result is a single PacketFragment list, or null if anything is missing.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext appContext, IDvrStreamStore storeContext, int mediaType,
			long chunkIndex, IDvrMbrPlaylistAlignment alignmentMap) {
		if (storeContext == null)
			return null;

		boolean bDebug = isDebug(appContext);
		if (bDebug)
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(Base64.substring("", 60 + 125), logPrefix,
							storeContext.getContextStr(), mediaType, chunkIndex, alignmentMap));

		DvrChunk fragment = null;
		PacketFragmentList fragments = null;

		long timeOffset = 0;

		// Missing alignment, or an alignment without an actual store, ends the call with a warning
		// and a null result.
		DvrMbrAlignedEntry alignedEntry = alignmentMap.getAlignedEntryByIndex(storeContext, chunkIndex);
		if (alignedEntry == null) {
			WMSLoggerFactory.getLogger(logClass)
					.warn(String.format(FileChunk.toString(-18 - 50, ""), logPrefix, chunkIndex,
							storeContext.getStreamName()));
			return fragments;
		} else if (alignedEntry.actualStore == null) {
			WMSLoggerFactory.getLogger(logClass)
					.warn(String.format(Base64.substring("", 39 * 11), logPrefix,
							chunkIndex, storeContext.getStreamName(), alignedEntry.actualStore));
			return fragments;
		}

		// Example: a minimum of 3 available chunks gives 2 read-ahead chunks.
		int readaheads = getLookaheadChunks(storeContext);

		// Both the chunk and its manifest entry are read from the actual store at its own index,
		// not from the requested store.
		fragment = alignedEntry.actualStore.getDvrChunkByIndex(mediaType, (int) alignedEntry.actualStoreIndex);
		DvrManifestEntry recordedEntry = alignedEntry.actualStore.getManifest()
				.getRecordedEntryByIndex(mediaType, (int) alignedEntry.actualStoreIndex);
		timeOffset = alignedEntry.delta;

		if (bDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(
					Base64.substring("", 36 - 57), logPrefix, storeContext.getContextStr(),
					recordedEntry, fragment));

		// Unless both the chunk and its manifest entry are found, fragments stays null.
		if (fragment != null && recordedEntry != null) {
			// older chunk versions still carry the codec config packets
			int chunkVersion = getChunkHeader(fragment).version;
			if (chunkVersion < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(fragment);

			// encrypt the fragment
			DvrEncryptionInfoHolder keyInfoHolder = null;
			// Only DvrManifestChunkEntry carries an encryption holder; other entry types are
			// served unencrypted.
			if (recordedEntry instanceof DvrManifestChunkEntry)
				keyInfoHolder = ((DvrManifestChunkEntry) recordedEntry).getEncryptions();
			PlayReadyEncryptor encryptor = null;
			PlayReadySampleData playReadySample = null;
			if (keyInfoHolder != null && !keyInfoHolder.isEmpty()) {
				IDvrEncryptionInfo keyInfo = keyInfoHolder.getEncryption(2);
				if (keyInfo != null && (keyInfo instanceof PlayReadyKeyInfo)) {
					encryptor = new PlayReadyEncryptor();
					encryptor.init((PlayReadyKeyInfo) keyInfo);
				}
			}

			// Each raw packet is encrypted by media type, and each result is added to both the
			// fragment list and the sample data. Packets of other media types, and null results,
			// are left out of both. flush runs after the last packet and before encryptChunk
			// consumes the sample data.
			if (encryptor != null) {
				playReadySample = new PlayReadySampleData();
				PacketFragmentList encryptedFragments = new PacketFragmentList();
				// get the input data packets
				{
					// Get packet data
					List<byte[]> packets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(fragment);
					for (byte[] packet : packets) {
						int packetSize = packet.length;
						PlayReadyEncryptionResult result = null;
						// 8: audio, 9: video
						if (mediaType == 8)
							result = PlayReadyUtils.encryptAudio(encryptor, packet, 0, packetSize);
						else if (mediaType == 9)
							result = PlayReadyUtils.encryptVideo(encryptor, packet, 0, packetSize,
									dvrSmoothPlayReadyH264ClearSize);

						if (result != null) {
							encryptedFragments.addPacketFragments(result.getFragments());
							playReadySample.add(result);
						}
					}
					playReadySample.flush();
				}
				fragment = encryptChunk(fragment, encryptor.getKeyInfo(), playReadySample, encryptedFragments);
			}

			// Runs for each i from 1 to readaheads: it resolves chunkIndex + i and records its
			// start, shifted by that entry's own delta, with its duration. Indexes that fail to
			// resolve are skipped. The time offset and the index rewrite in applyChunkAlignment
			// happen only on this path, so when readaheads is 0 or less the chunk keeps its stored
			// times.
			if (fragment != null && readaheads > 0) {
				List<DvrStartDuration> others = new ArrayList<DvrStartDuration>();
				for (int i = 1; i <= readaheads; i++) {
					DvrMbrAlignedEntry _alignedEntry = alignmentMap.getAlignedEntryByIndex(storeContext, chunkIndex + i);
					if (_alignedEntry == null) {
						WMSLoggerFactory.getLogger(logClass).warn(
								String.format(Base64.substring("", -5 - -14), logPrefix,
										storeContext.getContextStr(), chunkIndex + i));
						continue;
					}
					
					if (_alignedEntry.actualStore != null) {
						DvrManifestChunkEntry otherChunk = (DvrManifestChunkEntry) _alignedEntry.actualStore.getRecordedEntryByIndex(mediaType, (int)_alignedEntry.actualStoreIndex);
						if (otherChunk != null) {
							long startTime = otherChunk.getStartTimecode();
							long stopTime = otherChunk.getStopTimecode();
							long duration = stopTime - startTime;
							others.add(new DvrStartDuration(startTime + _alignedEntry.delta, duration));
						}
					}
				}

				fragment = applyChunkAlignment(mediaType, storeContext.isLive(), (int) chunkIndex, fragment, timeOffset,
						others);
			}

			// The whole chunk becomes a single PacketFragment.
			byte[] chunkBytes = fragment.getBytes();
			fragments = new PacketFragmentList();
			fragments.addPacketFragment(new PacketFragment(chunkBytes));
		}

		if (bDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(
					Base64.substring("", -12 - 18), logPrefix,
							storeContext.getContextStr(), (fragments == null) ? 0 : fragments.size(), fragment));

		return fragments;
	}

	/**
	 * Serves a fragment near a time. The chunk comes from getDvrChunkNearTime within
	 * nearTimeTolerance, and its manifest entry from the closest start time. The chunk is
	 * stripped, encrypted and given read-ahead data like the index path, but with no index rewrite
	 * or time shift.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext appContext,
			IDvrStreamStore storeContext, int mediaType, long time) {
		if (storeContext == null)
			return null;

		boolean bDebug = isDebug(appContext);
		if (bDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(
					FileChunk.toString(51 * 35, ""), logPrefix, storeContext.getContextStr(), mediaType,
					time));

		DvrChunk fragment = null;
		PacketFragmentList fragments = null;

		if (storeContext != null) {

			int readaheads = getLookaheadChunks(storeContext);

			// get chunk
			fragment = storeContext.getDvrChunkNearTime(mediaType, time, nearTimeTolerance);
			// The entry is found through the closest start time, a separate lookup from the
			// near-time chunk search above.
			DvrManifestEntry recordedEntry = storeContext.getManifest()
					.getRecordedEntryByTimeKey(mediaType, storeContext.getClosestStartTime(mediaType, time));

			// if time=1 is requested but has no fragment, return the fragment at time 0
			if (fragment == null && time == 1) {
				fragment = storeContext.getDvrChunkNearTime(mediaType, 0, nearTimeTolerance);
				recordedEntry = storeContext.getManifest()
						.getRecordedEntryByTimeKey(mediaType, storeContext.getClosestStartTime(mediaType, 0));
			}

			// Stripping and encryption are skipped when the entry is missing, though a found chunk
			// is still returned.
			if (fragment != null && recordedEntry != null) {
				// older chunk versions still carry the codec config packets
				int chunkVersion = getChunkHeader(fragment).version;
				if (chunkVersion < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(fragment);

				// encrypt the fragment if we have the playready data in it
				DvrEncryptionInfoHolder keyInfoHolder = null;
				if (recordedEntry instanceof DvrManifestChunkEntry)
					keyInfoHolder = ((DvrManifestChunkEntry) recordedEntry).getEncryptions();
				PlayReadyEncryptor encryptor = null;
				PlayReadySampleData playReadySample = null;
				if (keyInfoHolder != null && !keyInfoHolder.isEmpty()) {
					IDvrEncryptionInfo keyInfo = keyInfoHolder.getEncryption(2);
					if (keyInfo != null && (keyInfo instanceof PlayReadyKeyInfo)) {
						encryptor = new PlayReadyEncryptor();
						encryptor.init((PlayReadyKeyInfo) keyInfo);
					}
				}

				if (encryptor != null) {
					playReadySample = new PlayReadySampleData();
					PacketFragmentList encryptedFragments = new PacketFragmentList();
					// get the input data packets
					{
						// Get packet data
						List<byte[]> packets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(fragment);
						for (byte[] packet : packets) {
							int packetSize = packet.length;
							PlayReadyEncryptionResult result = null;
							// 8: audio, 9: video
							if (mediaType == 8)
								result = PlayReadyUtils.encryptAudio(encryptor, packet, 0, packetSize);
							else if (mediaType == 9)
								result = PlayReadyUtils.encryptVideo(encryptor, packet, 0, packetSize,
										dvrSmoothPlayReadyH264ClearSize);

							if (result != null) {
								encryptedFragments.addPacketFragments(result.getFragments());
								playReadySample.add(result);
							}
						}
						playReadySample.flush();
					}

					fragment = encryptChunk(fragment, encryptor.getKeyInfo(), playReadySample, encryptedFragments);
				}
			}

			// Up to readaheads + 1 entries are read from the requested time on, and the first is
			// dropped as the current chunk. Example: with readaheads 2 the last two of three
			// entries become read-ahead. With one entry or none, the chunk is returned unchanged.
			if (fragment != null && readaheads > 0) {
				List<DvrManifestEntry> entries = storeContext.getRecordedEntriesWithLimit(mediaType, time,
						readaheads + 1);
				if (entries.size() > 1) {
					entries = entries.subList(1, entries.size());
					List<DvrStartDuration> others = new ArrayList<DvrStartDuration>();
					for (DvrManifestEntry entry : entries) {
						long startTime = entry.getStartTimecode();
						long stopTime = entry.getStopTimecode();
						long duration = stopTime - startTime;
						others.add(new DvrStartDuration(startTime, duration));
					}

					fragment = applyReadAhead(mediaType, storeContext.isLive(), fragment, others);
				}
			}

			// A null chunk leaves fragments null, which the debug log reports as size 0.
			if (fragment != null) {
				byte[] chunkBytes = fragment.getBytes();
				fragments = new PacketFragmentList();
				fragments.addPacketFragment(new PacketFragment(chunkBytes));
			}
		}

		if (bDebug)
			WMSLoggerFactory.getLogger(logClass).info(String
					.format(Base64.substring("", 567 / 159), logPrefix,
							storeContext.getContextStr(), (fragments == null) ? 0 : fragments.size(), fragment));

		return fragments;
	}

	// Copies the chunk and updates its chunk index, start time and read ahead data
	private final DvrChunk applyChunkAlignment(int mediaType, boolean isLive, int chunkIndex, DvrChunk chunk,
			long timeOffset, List<DvrStartDuration> others) {
		// we need to clone the chunk so we don't mess up the original
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(chunk);

		byte[] bytes = newChunk.getBytes();
		AtomBytesToTree b2t = new AtomBytesToTree();
		IAtom atomRoot = b2t.bytesToAtoms(bytes);

		// drop the DVR chunk header atoms
		IAtom atomMdat = atomRoot.getAtom(FileChunk.toString(93 + 125, ""));
		atomMdat.removeAtom(Base64.substring("", -29 - -11), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		atomMdat.removeAtom(FileChunk.toString(34 - -38, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		// write the chunk index into the chunk
		IAtom atomWCIndex = atomMdat.getAtom(FileChunk.toString(1338 / 231, ""));
		if (atomWCIndex != null) {
			byte[] wcIndexData = atomWCIndex.getData();
			// chunkIndex is written into the atom data through intToByteArray with the arguments 4
			// and 4, and the data is then set back on the atom.
			BufferUtils.intToByteArray(chunkIndex, wcIndexData, 4, 4);
			atomWCIndex.setData(wcIndexData);
		}

		IAtom atomPreamble = atomMdat.getAtom(FileChunk.toString(111 + 27, ""));
		if (timeOffset != 0) {
			// shift chunk times
			IAtom durationAtom = atomPreamble.getAtom(Base64.substring("", 43 * 47),
					MP4FragmentWriter.DURATION_GUID_BYTES);
			if (durationAtom != null) {
				byte[] data = durationAtom.getData();
				// The long read from the duration atom data (arguments 20 and 8) gains the offset
				// in ticks and is written back the same way. Example: a delta of 1500 ms adds
				// 15,000,000.
				long startTime = BufferUtils.byteArrayToLong(data, 20, 8);
				startTime += (timeOffset * 10000);
				BufferUtils.longToByteArray(startTime, data, 20, 8);
				durationAtom.setData(data);
			}
		}

		// Add in any future chunks as read ahead
		if (isLive) {
			// Update read ahead uuid with the upcoming indices
			IAtom atomRa = atomPreamble.getAtom(Base64.substring("", 5 - -63), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			// When the preamble has no read-ahead atom, the live branch leaves the chunk without
			// one.
			if (atomRa != null) {
				byte[] readAheadBytes = buildReadAheadBytes(others);
				atomRa.setData(readAheadBytes);
			}
		} else {
			// for VOD, we don't need to readahead - remove it
			atomPreamble.removeAtom(Base64.substring("", 95 + 27), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes t2b = new AtomTreeToBytes();
		byte[] newChunkBytes = t2b.toBytes(atomRoot);
		newChunk.setBytes(newChunkBytes);

		return newChunk;
	}

	/**
	 * Does the same header removal and read-ahead handling as applyChunkAlignment, without the
	 * index or time changes. A copy with no bytes is returned as is, without parsing.
	 */
	private final DvrChunk applyReadAhead(int mediaType, boolean isLive, DvrChunk chunk,
			List<DvrStartDuration> others) {
		// we need to clone the chunk so we don't mess up the original
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(chunk);

		byte[] bytes = newChunk.getBytes();
		if (bytes.length == 0)
			return newChunk;

		AtomBytesToTree b2t = new AtomBytesToTree();
		IAtom atomRoot = b2t.bytesToAtoms(bytes);

		// drop the DVR chunk header atoms
		IAtom atomMdat = atomRoot.getAtom(FileChunk.toString(45 * 25, ""));
		atomMdat.removeAtom(FileChunk.toString(-35 - -8, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		atomMdat.removeAtom(Base64.substring("", 25 * 51), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom atomPreamble = atomMdat.getAtom(FileChunk.toString(238 / 64, ""));
		if (isLive) {
			// Update read ahead uuid with the upcoming indices
			IAtom atomRa = atomPreamble.getAtom(Base64.substring("", 63 + 24), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (atomRa != null) {
				byte[] readAheadBytes = buildReadAheadBytes(others);
				atomRa.setData(readAheadBytes);
			}
		} else {
			// for VOD, we don't need to readahead - remove it
			atomPreamble.removeAtom(FileChunk.toString(39 + 74, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes t2b = new AtomTreeToBytes();
		byte[] newChunkBytes = t2b.toBytes(atomRoot);
		newChunk.setBytes(newChunkBytes);

		return newChunk;
	}

	/**
	 * Writes the encrypted fragments as the data of one top-level atom and adds the PlayReady
	 * track atom inside a nested preamble atom. Then it serializes the tree into the copy. When
	 * buildPlayReadyAtom returns null the tree is not serialized, so the copy keeps its original
	 * bytes, including the unencrypted data.
	 */
	private final DvrChunk encryptChunk(DvrChunk chunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData playReadySample,
			PacketFragmentList encryptedFragments) {
		// we need to clone the chunk so we don't mess up the original
		DvrChunk newChunk = new DvrChunk();
		newChunk.deepCopy(chunk);

		byte[] bytes = newChunk.getBytes();
		AtomBytesToTree b2t = new AtomBytesToTree();
		IAtom atomRoot = b2t.bytesToAtoms(bytes);

		IAtom atomPreamble = atomRoot.getAtom(Base64.substring("", 2 - -52))
				.getAtom(FileChunk.toString(-19 - 47, ""));

		// write encrypted fragments
		IAtom atomMdatFrags = atomRoot.getAtom(FileChunk.toString(21 * 7, ""));
		atomMdatFrags.setData(encryptedFragments.toByteArray());

		// Build the playready atom and insert it if it was created
		IAtom atomPlayReadyTrack = buildPlayReadyAtom(playReadySample);
		if (atomPlayReadyTrack != null) {

			// add the PlayReady track atom
			atomPreamble.addAtom(atomPlayReadyTrack);

			AtomTreeToBytes t2b = new AtomTreeToBytes();
			byte[] newChunkBytes = t2b.toBytes(atomRoot);
			newChunk.setBytes(newChunkBytes);
		}

		return newChunk;
	}

	/**
	 * Converts millisecond starts and durations to ticks and writes a full read-ahead atom into a
	 * buffer. It returns the buffer without its first 8 bytes, ready for setData on the existing
	 * atom. Example: 2 entries give a buffer of 29 + 32 = 61 bytes and return 53.
	 */
	private final byte[] buildReadAheadBytes(List<DvrStartDuration> others) {
		int size = others.size();
		int outputLength = 29 + (size * 16);

		// build read ahead atom
		byte[] outputBytes = new byte[outputLength];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.readAheadStartTimes = new long[size];
		media.readAheadDurations = new long[size];
		for (int i = 0; i < size; i++) {
			DvrStartDuration startDur = others.get(i);
			media.readAheadStartTimes[i] = 10000L * startDur.startTime;
			media.readAheadDurations[i] = 10000L * startDur.duration;
		}

		// A fresh writer context is enough here, as the atom is written alone from offset 0.
		MP4FragmentWriter.writeAtomUUIDReadAhead(outputBytes, 0, context, media);

		// slice off the 8 byte atom header
		byte[] readAheadBytes = new byte[outputBytes.length - 8];
		System.arraycopy(outputBytes, 8, readAheadBytes, 0, readAheadBytes.length);
		return readAheadBytes;
	}

	/**
	 * Sizes the buffer with getPlayReadySize for the given sample data, writes the track atom into
	 * it and parses the bytes back into a single atom for insertion into the tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData playReadySampleData) {
		int playReadyAtomLength = MP4FragmentWriter.getPlayReadySize(playReadySampleData);

		// build play ready atom
		byte[] outputBytes = new byte[playReadyAtomLength];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = playReadySampleData;

		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(outputBytes, 0, context, media);

		AtomBytesToTree b2t = new AtomBytesToTree();
		return b2t.bytesToAtom(outputBytes);
	}

	/**
	 * Example: a minimum of 1 gives 0, and both fragment paths then skip read-ahead.
	 */
	private final int getLookaheadChunks(IDvrStreamStore storeContext) {
		// lookahead is one less than the minimum available chunks
		return storeContext.getDvrManager().getMinimumAvailableChunks() - 1;
	}

	/**
	 * Pairs a start time with a duration, both in milliseconds, for one upcoming chunk;
	 * buildReadAheadBytes scales both by 10000. As a non-static inner class it needs an instance
	 * of the adapter to be created.
	 */
	public class DvrStartDuration {
		private long startTime = 0;
		private long duration = 0;

		public DvrStartDuration(long startTime, long duration) {
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString() {
			// Formats the start and duration for the debug logs.
			return String.format(FileChunk.toString(12 + 107, ""), startTime, duration);
		}
	}
}
