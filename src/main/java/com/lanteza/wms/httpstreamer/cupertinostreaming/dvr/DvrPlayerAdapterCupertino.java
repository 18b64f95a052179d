/*
 * Builds playlist text for a span of stored DVR manifest entries, and converts one stored audio
 * and/or video DVR chunk into a LiveStreamPacketizerCupertinoChunk of packetized, optionally
 * encrypted blocks. On the playlist path, the request is converted to the DVR time scale and
 * entries are fetched from the store and turned into shifted entries. Header lines are written,
 * then a duration line and a URL line for each entry, with a key line inserted whenever the
 * encryption URL changes. On the chunk path, stored chunks are parsed into AMF packets and sorted
 * by time. Audio is grouped and retimed, packets are packetized, and the blocks are queued one
 * behind so the encryptor learns which block is last. The packetizer, encryptor and pending holder
 * are instance fields reused across calls, so one adapter must not convert two chunks at the same
 * time.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Adapter between the DVR stream store and the Cupertino packetizer; conversion state is kept in
 * fields, so each convertDvrChunks call must finish before the next starts on the same instance.
 */
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase {

    private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;

    /**
     * Created once per adapter and kept across conversions; video codec config ingested here is
     * what later videoPacketToTS calls rely on.
     */
    private CupertinoTSPacketizer packetizer = null;
    /**
     * Reset to null at the start of each convertDvrChunks call and only set when the store yields
     * a CupertinoEncInfo; a null encryptor means queued blocks are added unencrypted.
     */
    private CupertinoEncryptor encryptor = null;

    /**
     * Shared first argument of every log format string in this class.
     */
    private static final Object logPrefix = FileChunk.toString(13 * 25, "");

    /**
     * Holds the most recently queued TS block until the next one arrives, so that queueTSHolder
     * can tell the encryptor whether the block it encrypts is the final one.
     */
    private CupertinoTSHolder pendingHolder = null;

    /**
     * The packetizer is created eagerly so that header, audio and video packetizing calls never
     * see a null packetizer.
     */
    public DvrPlayerAdapterCupertino() {
        packetizer = new CupertinoTSPacketizer();
    }

    @Override
    protected boolean isDebug(IHTTPStreamerApplicationContext appCtx) {

        if (super.isDebug(appCtx))
            return true;

        WMSProperties props = appCtx.getProperties();
        boolean debug = props.getPropertyBoolean(FileChunk.toString(152 / 31, ""), super.debug);
        return debug;
    }

    /**
     * Single-stream entry point: validates inputs, converts the request to the store's DVR time
     * scale, fetches manifest entries with the true flag, and delegates to the list-based
     * overload; any exception is logged and yields null.
     */
    public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, boolean bandwidthBytesEnabled, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment dvrPlaylistAlignments) {
        if (dvrStreamStore == null) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 43 - -58), logPrefix, dvrStreamStore));
            return null;
        }

        if (isDebug(appCtx))
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(-15 - 14, ""), logPrefix, dvrStreamStore.getContextStr(), request));

        // A null request is rejected here, after the debug log, so the conversion below never
        // receives null.
        if (request == null) {
            return null;
        }

        // Request times must be in the DVR time scale before getEntries can match them against
        // manifest timecodes.
        request = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);
        try {
            List<DvrManifestEntry> manifestEntries = getEntries(dvrStreamStore, request, true);
            if (manifestEntries == null || manifestEntries.isEmpty())
                return null;

            return getAbsolutePlaylist(appCtx, dvrStreamStore, bandwidthBytesEnabled, manifestEntries, request, dvrPlaylistAlignments);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(818 / 170, ""), logPrefix, dvrStreamStore.getContextStr()), e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Multi-bitrate entry point: same flow as getAbsolutePlaylist, but entries are fetched with
     * the false flag, and through the overload taking 8 when bandwidthBytesEnabled is set; unlike
     * the single-stream variant there is no separate null check on request.
     */
    public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, boolean bandwidthBytesEnabled, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment dvrPlaylistAlignments) {
        if (dvrStreamStore == null) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 30 + 46), logPrefix, dvrStreamStore));
            return null;
        }

        if (isDebug(appCtx))
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 78 + 68), logPrefix, dvrStreamStore.getContextStr(), request));

        request = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), request);
        try {
            List<DvrManifestEntry> manifestEntries = null;
            // Both branches return null on an empty result, so the delegate call always receives
            // at least one entry.
            if (bandwidthBytesEnabled) {
                manifestEntries = getEntries(8, dvrStreamStore, request, false);
                if (manifestEntries == null || manifestEntries.isEmpty())
                    return null;
            } else {
                manifestEntries = getEntries(dvrStreamStore, request, false);
                if (manifestEntries == null || manifestEntries.isEmpty())
                    return null;
            }
            return getAbsolutePlaylist(appCtx, dvrStreamStore, bandwidthBytesEnabled, manifestEntries, request, dvrPlaylistAlignments);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 41 - -37), logPrefix, dvrStreamStore.getContextStr()), e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Assembles the playlist text: a header with the optional version line, the maximum segment
     * duration in seconds and msn, plus an extra line when not live; then the per-entry lines from
     * buildChunkEntries. The text is returned as bytes in the platform default charset, or null
     * when there are no entries or on any exception.
     */
    public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, boolean bandwidthBytesEnabled, List<DvrManifestEntry> entries, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment dvrPlaylistAlignments) {
        try {
            if (entries == null || entries.isEmpty()) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(25 * 29, ""), logPrefix));
                return null;
            }

            if (request == null)
                return null;

            // Live only if both the request and the store report live; with a null store the
            // request alone decides.
            boolean isLive = request.isLiveRequest();

            DvrPlaylistAlignmentEntry alignmentEntry = null;

            if (dvrStreamStore != null) {
                isLive = isLive && dvrStreamStore.isLive();
                if (dvrPlaylistAlignments != null)
                    alignmentEntry = dvrPlaylistAlignments.get(dvrStreamStore.getStreamName());
            }

            DvrPlayerAdapterContextCupertino playerAdapterContext = createContext(appCtx);

            // Context flags override the computed live state, and primaryFlag wins when both are
            // set. Example: a live request with fallbackFlag set still ends up non-live, so the
            // closing line below is appended.
            if (playerAdapterContext.primaryFlag) {
                isLive = true;
            } else if (playerAdapterContext.fallbackFlag) {
                isLive = false;
            }

            // Shifting applies the alignment entry for this stream name, if any; an empty result
            // means nothing can be listed, so null is returned.
            List<DvrMbrShiftedEntry> sortedDvrEntries = dvrEntriesToShiftedEntries(appCtx, dvrStreamStore, entries, request, alignmentEntry);

            if (CollectionUtils.isEmpty(sortedDvrEntries))
                return null;

            int msn = 0;
            // msn is taken from the first shifted entry's index, so the number written in the
            // header matches the index used in that entry's URL line; it stays 0 if the first
            // element is null.
            DvrMbrShiftedEntry firstMbrEntry = sortedDvrEntries.get(0); // get first entry
            if (firstMbrEntry != null)
                msn = (int) firstMbrEntry.index;

            int maxDurationSeconds = getMaxDurationSeconds(sortedDvrEntries);

            // The default version is used unless the context is the Cupertino streamer context;
            // the version line is written only when the value is positive.
            int extXVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
            if (appCtx != null && appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer) {
                HTTPStreamerApplicationContextCupertinoStreamer appCtxCoup = (HTTPStreamerApplicationContextCupertinoStreamer) appCtx;
                extXVersion = appCtxCoup.getExtXVersion();
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append(Base64.substring("", 1433 / 239));
            if (extXVersion > 0) {
                buffer.append(FileChunk.toString(41 + 117, "").replace("", extXVersion + "") + "\n");
            }
            buffer.append(Base64.substring("", 61 - -59));
            // The target duration comes from the longest shifted entry; see getMaxDurationSeconds
            // for the rounding.
            buffer.append(Base64.substring("", 29 * 23) + maxDurationSeconds + "\n");
            buffer.append(Base64.substring("", -2 - 4) + msn + "\n");
            if (!isLive)
                buffer.append(FileChunk.toString(39 * 45, ""));

            String iPhoneTag = Base64.substring("", 5 + 55);

            // With bandwidthBytesEnabled, the packet-type token defaults to one value and switches
            // to another when the codec entry at the playlist start has audio codec id 2;
            // otherwise iPhoneTag is used for every entry.
            if (bandwidthBytesEnabled) {
                String pktType = Base64.substring("", 2 + 85);
                DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(request.getPlaylistStart());
                if (codecEntry != null) {
                    if (codecEntry instanceof DvrManifestCodecEntry) {
                        MediaCodecInfoAudio audioInfo = codecEntry.getAudioCodec();
                        // codec id 2: MP3
                        if (audioInfo.getCodecId() == 2)
                            pktType = FileChunk.toString(1183 / 189, "");
                    }
                }
                buffer.append(buildChunkEntries(pktType, appCtx, dvrStreamStore, sortedDvrEntries, alignmentEntry));
            } else {
                buffer.append(buildChunkEntries(iPhoneTag, appCtx, dvrStreamStore, sortedDvrEntries, alignmentEntry));
            }

            if (isDebug(appCtx)) {
                WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(-16 - -64, ""), logPrefix, dvrStreamStore.getContextStr(), buffer.toString()));
            }

            return buffer.toString().getBytes();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 7 - 32), logPrefix, dvrStreamStore.getContextStr()), e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the longest entry duration in seconds, computed as Math.round(ms / 1000.0 + 0.5), or
     * 2 for an empty list. Example: a longest entry of 5400 ms gives round(5.9) = 6, and 6000 ms
     * gives round(6.5) = 7.
     */
    private final int getMaxDurationSeconds(List<DvrMbrShiftedEntry> dvrManifstEntries) {
        int maxDurationSeconds = 2;
        if (!dvrManifstEntries.isEmpty()) {
            long maxStartTime = 0L;
            for (DvrMbrShiftedEntry entry : dvrManifstEntries) {
                // Although named maxStartTime, this tracks the largest stop minus start among the
                // entries, in milliseconds.
                long duration = entry.stop - entry.start;
                if (duration > maxStartTime) {
                    maxStartTime = duration;
                }
            }
            maxDurationSeconds = (int) Math.round((maxStartTime / 1000.0) + 0.5);
        }
        return maxDurationSeconds;
    }

    /**
     * Converts one holder to TS bytes and queues it. Audio holders (type 8) are a group of packets
     * packetized as MP3 when the id is 2, as AAC when it is 3, otherwise as TS. Video holders
     * (type 9) are either codec config, which is fed to the packetizer and queues nothing, or a
     * frame, which becomes a TS holder keeping its key flag. Type 18 is ignored.
     */
    private final void ingestPacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder holder, int chunkAudioCodecId) {

        CupertinoTSHolder tsHolder = null;
        if (holder.getType() == 8) {
            byte[] tsData = null;
            if (chunkAudioCodecId == 2) {
                tsData = packetizer.audioPacketsToMP3(holder.getHolders());
            } else if (chunkAudioCodecId == 3) {
                tsData = packetizer.audioPacketsToAAC(holder.getHolders());
            } else {
                List<CupertinoPacketHolder> audioPackets = holder.getHolders();
                tsData = packetizer.audioPacketsToTS(audioPackets);
            }

            // When the packetizer returns null, tsHolder stays null and queueTSHolder discards it,
            // so the pending block is left unchanged.
            if (tsData != null) {
                tsHolder = new CupertinoTSHolder(8, holder.getCodec(), tsData, 0, tsData.length, holder.getTimecode(), holder.getTimecode90());
                // The data length of the source holder is carried over so that chunk data size
                // counts media bytes rather than TS output bytes.
                tsHolder.setDataLen(holder.getDataLen());
            }
            queueTSHolder(chunk, tsHolder, false);
        } else if (holder.getType() == 9) {
            if (holder.isCodecConfig()) {
                packetizer.videoCodecConfigIngest(holder.getPacket());
            } else {
                byte[] tsData = packetizer.videoPacketToTS(holder);
                if (tsData != null) {
                    tsHolder = new CupertinoTSHolder(9, holder.getCodec(), tsData, 0, tsData.length, holder.getTimecode(), holder.getTimecode90());
                    tsHolder.setDataLen(holder.getDataLen());
                    tsHolder.setKey(holder.isKey());
                }
                queueTSHolder(chunk, tsHolder, false);
            }
        } else if (holder.getType() == 18) {
        }

    }

    /**
     * Writes a duration line and a URL line for each shifted entry, in list order. The URL is
     * formatted from the media name, the shifted index, pktType and a fixed suffix; the duration
     * is the shifted stop minus start.
     */
    private final String buildChunkEntries(String pktType, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> dvrManifstEntries, DvrPlaylistAlignmentEntry alignmentEntry) {
        StringBuffer buffer = new StringBuffer();

        // save the last unique encryption url so we don't repeat identical keys in the playlist
        String lastEncUrl = "";
        int numItems = dvrManifstEntries.size();

        String mediaName = resolveMediaName(dvrStreamStore);
        int numPrecedingEntries = 0;

        // Resolved once per playlist; a null delegate means no entry gets a key line.
        DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);

        if (numItems > 0) {
            for (int n = numPrecedingEntries; n < numItems; n++) {

                DvrMbrShiftedEntry mbrShiftEntry = dvrManifstEntries.get(n);
                DvrManifestEntry manifestEntry = mbrShiftEntry.entry;
                long duration = mbrShiftEntry.stop - mbrShiftEntry.start;
                String encUrl = null;

                long index = manifestEntry.getIndex();
                IDvrEncryptionInfo encInfoTmp = null;
                // Encryption info is looked up only for DvrManifestChunkEntry entries; any other
                // entry leaves encUrl null and is written without a key line.
                if (encryptionInfoDelegate != null) {
                    if (manifestEntry instanceof DvrManifestChunkEntry) {
                        encInfoTmp = encryptionInfoDelegate.getEncryptionInfo(1, (int) index, manifestEntry, appCtx, dvrStreamStore);

                        // Only CupertinoEncInfo carries an encryption URL; any other info type is
                        // logged and treated as unencrypted.
                        if (encInfoTmp != null && !(encInfoTmp instanceof CupertinoEncInfo)) {
                            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 57 - -54), logPrefix, encInfoTmp));
                            encInfoTmp = null;
                        }

                        if (encInfoTmp != null)
                            encUrl = ((CupertinoEncInfo) encInfoTmp).getEncUrl();
                    }
                }

                // Since lastEncUrl starts empty and encUrl must be non-empty, the first encrypted
                // entry always gets a key line; after that, a line is written only when the URL
                // changes, compared case-insensitively.
                if (encUrl != null && encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl)) {
                    String keyTag = Base64.substring("", -55 - -36).replace("", Base64.substring("", 1103 / 158));

                    String encQueryString = "";
                    if (encUrl.indexOf("") >= 0) {
                        encQueryString = "";
                    }
                    String keyLine = keyTag.replace(Base64.substring("", -61 - -9), encUrl + encQueryString + FileChunk.toString(61 * 15, ""));
                    buffer.append(keyLine + "\n");
                    lastEncUrl = encUrl;

                }

                // Duration is converted from milliseconds by
                // LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration.
                buffer.append(Base64.substring("", 802 / 166) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration) + "" + "\n");
                buffer.append(String.format(FileChunk.toString(63 + 115, ""), mediaName, mbrShiftEntry.index, pktType, FileChunk.toString(109 - 100, ""))).append("\n");

            }
        }
        return buffer.toString();
    }

    /**
     * Falls back to a fixed name when there is no store; otherwise the store is cast to
     * DvrStreamStoreBase, so any other IDvrStreamStore implementation would throw
     * ClassCastException here.
     */
    private final String resolveMediaName(IDvrStreamStore dvrStreamStore) {
        String mediaName = Base64.substring("", 123 - 76);
        if (dvrStreamStore != null)
            mediaName = ((DvrStreamStoreBase) dvrStreamStore).getCupertinoMediaName();
        return mediaName;
    }

    /**
     * Builds one chunk. It picks the audio and video sources and resolves codec info and
     * encryption, then queues a container header. Next it merges and time-sorts the parsed
     * packets. Audio is grouped into parents of packetCountPerSegment packets and video is
     * packetized one frame at a time, with a final flush so the last block is encrypted as final.
     * Returns null on no usable input or any exception.
     */
    public Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, int streamMode, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, long ptsOffset) {

        try {

            boolean isDebug = isDebug(appCtx);

            if (isDebug)
                WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(35 * 35, ""), logPrefix, dvrStreamStore.getContextStr(), streamMode, videoEntry, audioEntry, ptsOffset));

            // Video is used only in TS stream mode; audio is used whenever both its entry and
            // chunk are present.
            boolean isVideo = videoEntry != null && videoChunk != null && streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS;
            boolean isAudio = audioEntry != null && audioChunk != null;

            if (!isVideo && !isAudio) {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(3 * 49, ""), logPrefix, dvrStreamStore.getContextStr(), audioEntry, videoEntry));
                return null;
            }

            // Number of audio packets grouped into one packetized audio holder; the store property
            // can override the default of 3.
            int packetCountPerSegment = 3;

            if (dvrStreamStore != null) {
                WMSProperties props = dvrStreamStore.getProperties();
                packetCountPerSegment = props.getPropertyInt(Base64.substring("", 31 * 51), packetCountPerSegment);
            }

            long chunkTimecodeSegmentStart = 0;
            long chunkDurationMs = 0;
            int chunkIndex = 0;

            // Index, start and stop come from the video entry when video is present, otherwise
            // from the audio entry.
            if (isVideo) {
                chunkTimecodeSegmentStart = videoEntry.getStartTimecode();
                chunkDurationMs = videoEntry.getStopTimecode();
                chunkIndex = videoEntry.getIndex();
            } else {
                chunkTimecodeSegmentStart = audioEntry.getStartTimecode();
                chunkDurationMs = audioEntry.getStopTimecode();
                chunkIndex = audioEntry.getIndex();
            }

            // All chunk times are shifted by ptsOffset, the same offset passed to the packet
            // parser below.
            long ts = chunkTimecodeSegmentStart + ptsOffset;

            MediaCodecInfoAudio mediaInfoAudio = null;
            MediaCodecInfoVideo mediaInfoVideo = null;

            int audioCodecId = -1;
            int videoCodecId = -1;

            int audioSampleFrequency = -1;
            int audioSamplesPerFrame = -1;

            // Codec ids default to 10 for audio and 7 for video when the chunk has no media info;
            // sample frequency and samples per frame stay -1 until found.
            if (isAudio) {
                audioCodecId = 10;
                mediaInfoAudio = audioChunk.getMediaInfoAudio();
                if (mediaInfoAudio != null) {
                    audioCodecId = mediaInfoAudio.getCodecId();
                    audioSampleFrequency = mediaInfoAudio.getAudioSampleFrequency();
                    audioSamplesPerFrame = mediaInfoAudio.getAudioSamplesPerFrame();
                }
            }

            if (isVideo) {
                videoCodecId = 7;
                mediaInfoVideo = videoChunk.getMediaInfoVideo();
                if (mediaInfoVideo != null) {
                    videoCodecId = mediaInfoVideo.getCodecId();
                }
            }

            long absTimecode90 = ts * 90;
            encryptor = null;
            String encUrl = null;
            byte[] encRepeaterBytes = null;

            DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);

            if (encryptionInfoDelegate != null) {
                IDvrEncryptionInfo encInfoTmp = null;

                // When video is present, the video entry's encryption info is used; the audio
                // entry is consulted only for audio-only chunks.
                if (isVideo && videoEntry instanceof DvrManifestChunkEntry) {
                    encInfoTmp = encryptionInfoDelegate.getEncryptionInfo(1, chunkIndex, videoEntry, appCtx, dvrStreamStore);
                } else if (isAudio && audioEntry instanceof DvrManifestChunkEntry) {
                    encInfoTmp = encryptionInfoDelegate.getEncryptionInfo(1, chunkIndex, audioEntry, appCtx, dvrStreamStore);
                }

                if (encInfoTmp != null && !(encInfoTmp instanceof CupertinoEncInfo)) {
                    WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(30 + 27, ""), logPrefix, encInfoTmp));
                    encInfoTmp = null;
                }

                // The encryptor is initialized with the chunk index, and the key URL and repeater
                // bytes are stored on the chunk alongside it.
                if (encInfoTmp != null && encInfoTmp instanceof CupertinoEncInfo) {
                    encryptor = new CupertinoEncryptor();
                    encryptor.init((CupertinoEncInfo) encInfoTmp, chunkIndex);
                    encUrl = ((CupertinoEncInfo) encInfoTmp).getEncUrl();
                    encRepeaterBytes = ((CupertinoEncInfo) encInfoTmp).getEncRepeaterBytes();
                } 
            }

            LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
            chunk.setStartTimecode(ts);
            chunk.setCacheable(false);
            chunk.setEncUrl(encUrl);
            chunk.setEncRepeaterBytes(encRepeaterBytes);
            chunk.setStreamMode(streamMode);
            // Duration is the stored stop timecode minus the offset start ts.
            chunk.setDuration(chunkDurationMs - ts);

            if (isAudio) {
                chunk.setCodecInfoAudio(mediaInfoAudio);
            }
            if (isVideo) {
                chunk.setCodecInfoVideo(mediaInfoVideo);
            }

            // The header is queued first, so it becomes the chunk's first block; in stream modes
            // other than TS, AAC and MP3, no header is built and nothing is queued.
            byte[] hb = buildHeaderBytes(streamMode, videoCodecId, audioCodecId, ts);

            if (hb != null) {
                CupertinoTSHolder headerHolder = new CupertinoTSHolder(18, -1, hb, 0, hb.length, ts, ts * 90L);
                queueTSHolder(chunk, headerHolder, false);
            }

            DvrChunkToAMFPacketParser amfParser = new DvrChunkToAMFPacketParser();

            List<AMFPacket> videoPackets = null;
            if (isVideo) {
                videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, ptsOffset);
            }

            long audioPtsAlignment90kHz = 0;
            List<AMFPacket> audioPackets = null;
            if (isAudio) {
                audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, ptsOffset);

                // Extract the offset between the actual PTS and calculated PTS at the start of the chunk.
                // (+/-) value adjusted to align audio clock to 90kHz video clock.
                UUIDDvrHeaderData dvrHeader = amfParser.extractHeaderInfo(audioChunk);
                if (dvrHeader != null) {
                    // Difference between the stored 90 kHz start and the millisecond start scaled
                    // by 90, kept only within ±180 ticks (2 ms). Example: packetStart 1000 and
                    // packetStart90 90045 give 45; a gap of 200 ticks resets it to 0.
                    audioPtsAlignment90kHz = dvrHeader.packetStart90 - dvrHeader.packetStart * 90;
                    if (Math.abs(audioPtsAlignment90kHz) > 180) {
                        audioPtsAlignment90kHz = 0;
                    }
                }
            }

            // Falls back to decoding the first audio packet as codec config; this happens before
            // the MP3 first-packet drop below, so it reads the packet that is dropped.
            if (isAudio && audioPackets != null && (audioSampleFrequency == -1 || audioSamplesPerFrame == -1)) {
                // if audio codec values are not present, extract from the packets
                MediaCodecInfoAudio sinfo = extractAudioInfoFromPacket(audioCodecId, audioPackets.get(0));
                if (sinfo != null) {
                    audioSampleFrequency = sinfo.getAudioSampleFrequency();
                    audioSamplesPerFrame = sinfo.getAudioSamplesPerFrame();
                }
            }

            List<AMFPacket> packets = new ArrayList<AMFPacket>();

            if (audioPackets != null && !audioPackets.isEmpty()) {
                if (audioCodecId == 2) // MP3: drop the first packet
                {
                    AMFPacket p = audioPackets.remove(0);
                }
                packets.addAll(audioPackets);
            }

            if (videoPackets != null && !videoPackets.isEmpty()) {
                packets.addAll(videoPackets);
            }

            // Collections.sort is stable, so audio and video packets with equal timecodes keep
            // audio first, since audio was added first.
            Collections.sort(packets, new PacketTimeComparator());

            long tc90 = 0;
            CupertinoPacketHolder parentAudioHolder = null;
            long samplePts90kHz = 0;
            int lastSampleFrequency = -1;
            int audioHolderCount = 0;

            for (AMFPacket packet : packets) {
                int type = packet.getType();

                CupertinoPacketHolder packetHolder = packetToHolder(packet);
                // Writes back the same absolute timecode the holder was built from.
                packet.setAbsTimecode(packetHolder.getTimecode());

                // Audio is processed only once both sample frequency and samples per frame are
                // positive; otherwise audio packets match neither branch and are left out of the
                // chunk.
                if ((type == 8) && (audioSampleFrequency > 0 && audioSamplesPerFrame > 0)) {
                    long timeCode = packetHolder.getTimecode();
                    tc90 = timeCode * 90 + audioPtsAlignment90kHz;

                    // For codec ids 2 and 10, samplePts90kHz holds a running count of audio
                    // samples. Each packet is expected to start samplesPerFrame later. If that
                    // prediction lands within 1 ms of the packet's timecode, tc90 is derived from
                    // the sample count; otherwise the count is resynced from the timecode.
                    if (audioCodecId == 2 || audioCodecId == 10) {
                        if (lastSampleFrequency == -1 || lastSampleFrequency != audioSampleFrequency) {
                            lastSampleFrequency = audioSampleFrequency;
                            // Resync: converts milliseconds to 90 kHz ticks, applies the
                            // alignment, then scales to samples. Example: 1000 ms at 44100 Hz with
                            // 0 alignment gives 90000 × 44100 / 90000 = 44100.
                            samplePts90kHz = Math.round(((timeCode * 90) + audioPtsAlignment90kHz) * lastSampleFrequency / 90000d);
                        } else {
                            long tmpSamplePts90kHz = samplePts90kHz + audioSamplesPerFrame;
                            long tmpTimeCode = (int) Math.abs(Math.round(tmpSamplePts90kHz * 1000d / lastSampleFrequency) - timeCode);

                            // Example: from 44100 samples plus 1024, the predicted time is
                            // round(45124 × 1000 / 44100) = 1023 ms. A packet at 1023 ms passes,
                            // and tc90 = round(45124 × 90000 / 44100) = 92090 instead of 92070.
                            if (tmpTimeCode <= 1) {
                                samplePts90kHz = tmpSamplePts90kHz;
                                tc90 = Math.round((double) (samplePts90kHz * 90000L) / lastSampleFrequency);
                            } else {
                                samplePts90kHz = Math.round(((timeCode * 90) + audioPtsAlignment90kHz) * lastSampleFrequency / 90000d);
                                tc90 = timeCode * 90 + audioPtsAlignment90kHz;
                            }
                        }
                    }

                    packetHolder.setTimecode90(tc90);

                    if (parentAudioHolder == null) {
                        parentAudioHolder = new CupertinoPacketHolder();
                        parentAudioHolder.setType(8);
                        parentAudioHolder.setCodecInfo(mediaInfoAudio);
                        parentAudioHolder.setTimecode(timeCode);
                        parentAudioHolder.setTimecode90(tc90);
                    }

                    parentAudioHolder.addHolder(packetHolder);

                    // A full group is packetized and cleared; a partial group is left for the next
                    // audio packet or the flush after the loop.
                    if (parentAudioHolder.getHolders().size() == packetCountPerSegment) {
                        // rebuild parentHolder into TS packets
                        ingestPacketHolder(chunk, parentAudioHolder, streamMode);
                        audioHolderCount++;
                        parentAudioHolder = null;
                    }
                } else if (type == 9) {
                    // Video holders take the chunk's video codec info and are packetized one at a
                    // time, in sorted order relative to the audio groups.
                    packetHolder.setCodecInfo(mediaInfoVideo);
                    ingestPacketHolder(chunk, packetHolder, streamMode);
                }
            }

            // Flushes any partial audio group, so no trailing audio packets are lost.
            if (parentAudioHolder != null) {
                ingestPacketHolder(chunk, parentAudioHolder, streamMode);
                audioHolderCount++;
            }
            chunk.setAudioCount(audioHolderCount);

            // Flush call: the last pending holder is encrypted as the final block and added to the
            // chunk.
            queueTSHolder(chunk, null, true);

            if (isDebug)
                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", -16 - 15), logPrefix, dvrStreamStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));

            return chunk;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 110 - 95), logPrefix, dvrStreamStore.getContextStr()), e);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Reads audio parameters from a packet. For id 10, it decodes AAC codec config after a 2-byte
     * prefix and keeps those remaining bytes as codec config. For id 2, it syncs an MP3 header
     * from the 4 bytes after the first byte. Returns null for other ids, packets that are too
     * short, or a failed sync.
     */
    public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket codecConfigPacket) {
        MediaCodecInfoAudio sinfo = null;

        if (audioCodecId == 10) {
            AACFrame aacFrame = null;
            if (codecConfigPacket.getSize() >= 4)
                aacFrame = AACUtils.decodeAACCodecConfig(codecConfigPacket.getData(), 2);

            if (aacFrame != null) {
                // The copy excludes the same 2-byte prefix that was skipped when decoding.
                byte[] bytes = new byte[codecConfigPacket.getSize() - 2];
                System.arraycopy(codecConfigPacket.getData(), 2, bytes, 0, bytes.length);
                sinfo = new MediaCodecInfoAudio();
                sinfo.setCodecId(10);
                sinfo.setAudioObjectType(aacFrame.getProfileObjectType());
                sinfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
                sinfo.setAudioChannels(aacFrame.getChannels());
                sinfo.setAudioSampleFrequency(aacFrame.getSampleRate());
                sinfo.setCodecConfig(bytes);
            }
        } else if (audioCodecId == 2) {
            if (codecConfigPacket.getSize() >= 5) {
                byte[] header = new byte[4];
                MP3HeaderData headerData = new MP3HeaderData();
                System.arraycopy(codecConfigPacket.getData(), 1, header, 0, 4);
                int res = MP3BufferedDecoder.syncHeader((byte) 0x00, header, headerData);
                if (res != 0) {
                    MP3BufferedDecoder.decodeHeader(res, 0, headerData);
                    int channels = 2;
                    // Header mode 3 is the only mode mapped to one channel; every other value,
                    // including unknown ones, gives two.
                    switch (headerData.h_mode) {
                        case 0:
                            channels = 2;
                            break;
                        case 1:
                            channels = 2;
                            break;
                        case 2:
                            channels = 2;
                            break;
                        case 3:
                            channels = 1;
                            break;
                        default:
                            break;
                    }

                    sinfo = new MediaCodecInfoAudio();
                    sinfo.setCodecId(2);
                    sinfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
                    sinfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
                    sinfo.setAudioChannels(channels);
                    sinfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
                }
            }
        }

        return sinfo;
    }

    /**
     * Wraps a packet with its type, codec id from the FLV helpers, codec-config flag and absolute
     * timecode, with the 90 kHz timecode set to the milliseconds times 90; video holders also get
     * the key-frame flag.
     */
    public CupertinoPacketHolder packetToHolder(AMFPacket packet) {
        long tc = packet.getAbsTimecode();
        boolean codecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
        int type = packet.getType();
        int codec = 0;

        if (type == 8)
            codec = FLVUtils.getAudioCodec(packet);
        else if (type == 9)
            codec = FLVUtils.getVideoCodec(packet);

        CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, codec, codecConfig, tc, tc * 90L);

        if (type == 9) {
            boolean isKey = FLVUtils.isVideoKeyFrame(packet);
            holder.setKey(isKey);
        }
        return holder;
    }

    /**
     * The TS stream mode gets a TS header built from both codec ids; the AAC and MP3 modes get an
     * audio ID3 header stamped at tc × 90; any other mode returns null.
     */
    private final byte[] buildHeaderBytes(int streamMode, int videoCodecId, int audioCodecId, long tc) {
        byte[] hb = null;
        if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS) {
            hb = packetizer.getTSHeader(videoCodecId, audioCodecId);
        } else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC || streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3) {
            hb = packetizer.getAudioID3TagHeader(tc * 90L);
        }
        return hb;
    }

    /**
     * Keeps exactly one block pending: each new holder releases the previous one into the chunk,
     * after encrypting it with last-block set only when this is the flush call. A null holder
     * outside a flush is ignored.
     */
    private final void queueTSHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder nextHolder, boolean isFlush) {
        // a holder the packetizer gave no data for keeps the pending block; only the flush marks the last block
        if (nextHolder == null && !isFlush)
            return;
        if (pendingHolder != null) {
            if (encryptor != null) {
                byte[] block = pendingHolder.getBlock();
                int offset = pendingHolder.getOffset();
                int len = pendingHolder.getLen();

                byte[] encb = encryptor.encryptChunk(block, offset, len, (nextHolder == null));
                // When the encryptor returns null, the original unencrypted bytes are added
                // unchanged.
                if (encb != null) {
                    pendingHolder.setBlock(encb);
                    pendingHolder.setOffset(0);
                    pendingHolder.setLen(encb.length);
                }
            }

            addHolderToChunk(chunk, pendingHolder);
            pendingHolder = null;
        }

        // After a flush nextHolder is null, so the pending slot is empty for the next conversion.
        pendingHolder = nextHolder;
    }

    /**
     * Counts audio, video and video key blocks by holder type; header holders (type 18) add only
     * their bytes. Data size grows by the holder's media data length, not by the block length. A
     * null chunk is ignored.
     */
    private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoTSHolder holder) {
        if (chunk != null) {
            byte[] block = holder.getBlock();

            switch (holder.getType()) {
                case 8:
                    chunk.incAudioCount();
                    break;
                case 9:
                    chunk.incVideoCount();
                    if (holder.isKey())
                        chunk.incVideoKeyCount();
                    break;
                default:
                    break;
            }

            chunk.addBlock(block, holder.getOffset(), holder.getLen());
            chunk.incDataSize(holder.getDataLen());
        }
    }

    /**
     * Orders packets by absolute timecode, returning only the sign of the difference.
     */
    private final class PacketTimeComparator implements Comparator<AMFPacket> {
        @Override
        public int compare(AMFPacket o1, AMFPacket o2) {
            long diff = o1.getAbsTimecode() - o2.getAbsTimecode();
            if (diff < 0L)
                return -1;
            else if (diff > 0L)
                return 1;
            return 0;
        }
    }

    /**
     * Builds a new context from the DVR properties on each playlist call, so property changes take
     * effect on the next request.
     */
    private final DvrPlayerAdapterContextCupertino createContext(IHTTPStreamerApplicationContext appCtx) {
        WMSProperties adapterProperties = getDvrProperties(appCtx);
        return new DvrPlayerAdapterContextCupertino(adapterProperties, appCtx);
    }
}
