/*
 * Records a live stream into DVR chunks. Incoming packets go to a DvrPacketHandler that is
 * configured from application properties. The recorder is also that handler's chunk writer:
 * startChunk opens one pending holder each for audio, video and data, addToChunk fills them, and
 * endChunk checks their durations, stores them through the inherited DVR manager and clears them.
 * Stored chunks and metadata are written under the inherited lock. Packets and metadata are
 * dropped while the license holder is not valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The chunk methods rely on order: addToChunk and endChunk dereference the pending audio holder
 * without a null check, so startChunk must have run for the current chunk first.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> recorderClass = LiveStreamDvrRecorder.class;
	
	/**
	 * Static, so it gates the verbose logs in sendOnMetadata and startChunk for every recorder at
	 * once.
	 */
	private static boolean debugLogging = false;
	
	// configurable properties
	private int chunkLogLimit = 10;
	/**
	 * Like the other handler settings below, this value goes only to the packet handler through
	 * configureHandler; it is not read elsewhere in this class.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	/**
	 * Used in endChunk: a measured track duration above this many milliseconds (60000 by default)
	 * is treated as unreliable and recomputed from the packets.
	 */
	private int chunkMaxDuration = 60000;
	/**
	 * Largest allowed gap, in milliseconds, between the audio end timecode and the next chunk's
	 * video start before endChunk recomputes both durations. With the default 500, an audio end of
	 * 12600 against a video start of 12000 (gap 600) triggers recomputation.
	 */
	private int timecodeDriftTolerance = 500;
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;
	private int packetSortTime = 0;
	
	// internal vars
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	/**
	 * Counts the chunks logged after a successful store; compared with chunkLogLimit in endChunk.
	 */
	private int loggedChunkCount = 0;
	/**
	 * The writer passed to the packet handler; by default this recorder itself.
	 */
	private IDvrPacketWriter chunkWriter = this;
	
	/**
	 * The pending holders are null between endChunk and the next startChunk, and also after
	 * resetStream.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Cleared after the first endChunk and never set again in this class, so codec details are
	 * logged only once per recorder, even after a stream reset.
	 */
	private boolean needsInitialCodecLog = true;
	private LicenseHolder licenseHolder = new LicenseHolder();	
	/**
	 * Passed to the handler as its chunk-break-on-PTS setting. It is read from two property keys
	 * in turn, so the second key wins when both are present.
	 */
	private boolean chunkBreakOnPts = true;
	
	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}
	
	@Override
	public void init(String streamName, String fileName, IApplicationInstance appInstance, DvrRecorderItem recorder)
	{
		// The base init runs first; every setting after it is read with the field's current value
		// as the default, so absent keys keep the initial values.
		super.init(streamName, fileName, appInstance, recorder);

		WMSProperties props = getProperties();
		
		// initialize configurable properties
		chunkLogLimit = props.getPropertyInt(Base64.substring("", 13 * 39), chunkLogLimit);
		packetSortTime = props.getPropertyInt(FileChunk.toString(86 - 37, ""), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(FileChunk.toString(-65 - 3, ""), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(Base64.substring("", 78 - 74), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(Base64.substring("", 25 - 8), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(Base64.substring("", 47 * 3), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.substring("", 124 + 63), maxSaveHolderSize);
		chunkMaxDuration = props.getPropertyInt(FileChunk.toString(49 * 39, ""), chunkMaxDuration);
		timecodeDriftTolerance = props.getPropertyInt(FileChunk.toString(29 - 10, ""), timecodeDriftTolerance);
		
		// These audio, video and data switches are inherited fields, and they also feed
		// initCapabilities in configureHandler.
		canRecordAudio = props.getPropertyBoolean(FileChunk.toString(11 * 55, ""), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(FileChunk.toString(454 / 67, ""), canRecordVideo);
		canRecordData = props.getPropertyBoolean(FileChunk.toString(-7 - 52, ""), canRecordData);
		
		// Having neither audio nor video is only logged as an error; initialisation goes on
		// regardless.
		if (!canRecordAudio && !canRecordVideo) {
			WMSLoggerFactory.getLogger(recorderClass).error(String.format(Base64.substring("", 765 / 129), getContextStr()));
		}
		String debugStreamPattern = props.getPropertyStr(FileChunk.toString(13 * 55, ""), null); 
		debugRawPackets = props.getPropertyBoolean(FileChunk.toString(37 * 13, ""), debugRawPackets);
		// When a stream pattern is configured, raw-packet debugging stays on only for streams
		// whose name matches it.
		if (debugRawPackets && !StringUtils.isEmpty(debugStreamPattern))
			debugRawPackets = streamNameMatches(streamName, debugStreamPattern);
		debugRawPacketLimit = props.getPropertyInt(Base64.substring("", 23 + 31), debugRawPacketLimit);
		debugTossedHolders = props.getPropertyBoolean(Base64.substring("", 5 * 57), debugTossedHolders);
		chunkBreakOnPts = props.getPropertyBoolean(FileChunk.toString(-5 - 55, ""), chunkBreakOnPts);
		chunkBreakOnPts = props.getPropertyBoolean(Base64.substring("", 21 * 43), chunkBreakOnPts);
		audioGroupCount = props.getPropertyInt(FileChunk.toString(86 - 80, ""), audioGroupCount);
		
		// initialize the packet handler
		configureHandler();
		
		// log config
		WMSLogger logger = WMSLoggerFactory.getLogger(recorderClass);
		if (packetSortTime > 0)
			logger.info(FileChunk.toString(-31 - -39, "")+getContextStr()+FileChunk.toString(55 * 43, "")+packetSortTime+Base64.substring("", 758 / 202));
		logger.info(Base64.substring("", 45 * 17)+getContextStr()+Base64.substring("", 47 + 125)+chunkTargetDuration+FileChunk.toString(53 * 11, ""));
		logger.info(Base64.substring("", 43 * 53)+getContextStr()+Base64.substring("", 59 * 21)+waitForCodecTime+FileChunk.toString(57 * 59, ""));
		logger.info(Base64.substring("", 31 * 63)+getContextStr()+FileChunk.toString(47 * 33, "")+canRecordAudio());
		logger.info(FileChunk.toString(31 * 35, "")+getContextStr()+Base64.substring("", 61 + 12)+canRecordVideo());
	}
	
	/**
	 * An empty or null pattern matches everything, and an exact string match wins before any
	 * regex. Otherwise the whole name must match the pattern as a Java regex. An invalid pattern,
	 * or a null stream name, throws inside the try and yields false instead of propagating.
	 */
	private final boolean streamNameMatches(String streamName, String streamPattern)
	{
		if (StringUtils.isEmpty(streamPattern))
			return true;
		
		if (streamPattern.equals(streamName))
			return true;
		
		try
		{
			if (!streamName.matches(streamPattern))
				return false;
		}
		catch(Exception e)
		{
			return false;
		}
		
		return true;
	}

	private final void configureHandler()
	{
		// Copies every setting from this recorder's fields into the current handler.
		// internalResetStream calls it again on a fresh handler, so the reset handler keeps the
		// configuration read in init.
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(recorderClass).info(FileChunk.toString(53 * 51, "")+stream.getContextStr()+"");
		packetHandler.startStream(stream);
		// The base startStream receives the inherited stream field, not the parameter handed to
		// the packet handler.
		startStream(super.stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(recorderClass).info(Base64.substring("", 25 * 17)+stream.getContextStr()+"");
		// Replaces the handler instead of clearing it, so no state from the old stream carries
		// over; configureHandler must follow before any packet arrives.
		packetHandler = new DvrPacketHandler();
		configureHandler();
		resetStream();
	}
	
	public void resetStream()
	{
		// Clearing under the lock keeps this from interleaving with endChunk, which stores and
		// clears the same holders under that lock.
		synchronized(super.lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			
			if (super.dvrManager != null)
				super.dvrManager.resetStream();
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		
		// Records activity with the wall-clock time before handing the packet to the handler.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	public void sendOnMetadata(long packetTimecode, AMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		
		long utcTimecode = System.currentTimeMillis();
		// The activity time is recorded even when the packet turns out to be null and is dropped
		// just below.
		touch(utcTimecode);

		if (debugLogging)
			WMSLoggerFactory.getLogger(recorderClass).info(FileChunk.toString(-22 - -26, "")+packetTimecode+Base64.substring("", 9 * 31)+packet);
		
		if (packet == null)
			return;
		
		synchronized(super.lock)
		{
			if (super.dvrManager != null)
			{
				// Metadata can start recording itself when the base class says recording should
				// begin on startup. It is stored only once recording is active, paired with both
				// the stream timecode and the wall-clock time.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
				
				if (isRecording())
					super.dvrManager.storeOnMetadata(packetTimecode, utcTimecode, packet);
			}
		}
	}
	
	public void startChunk(int keyFramePosition, int videoCodecId, int audioCodecId, long startTimecode, long packetTimecode)
	{
		long utcTimecode = System.currentTimeMillis();
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(recorderClass).info(Base64.substring("", 57 * 55)+startTimecode+FileChunk.toString(43 * 3, "")+super.recordingStreamName+FileChunk.toString(86 + 8, "")+keyFramePosition+FileChunk.toString(50 - -49, "")+videoCodecId+Base64.substring("", 78 + 43)+audioCodecId);

		// Each holder is created only when missing, so a repeated startChunk before endChunk keeps
		// the existing holders, their codecs and their start times.
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodecId);
		}
		
		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodecId);
		}
		
		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utcTimecode);
			pendingDataPackets.setType(18);
			// Only the data holder gets its start here. The audio and video starts stay at -1
			// until addToChunk sees their first packet with a non-zero timecode.
			pendingDataPackets.setPacketTimecode(startTimecode);
		}
	}
	
	private final void logCodecInfo(DvrPacketHolder pendingAudioHolder, DvrPacketHolder pendingVideoHolder)
	{
		// A codec of -1 means that track had no holder; that value selects the "missing" messages
		// and warnings below.
		int audioCodec = -1;
		MediaCodecInfoAudio audioCodecInfo = null;
		String audioCodecSubType = null;
		
		int videoCodec = -1;
		MediaCodecInfoVideo videoCodecInfo = null;
		String videoCodecSubType = null;
		
		if (pendingAudioHolder != null)
		{
			audioCodec = pendingAudioHolder.getCodec();
			audioCodecInfo = (MediaCodecInfoAudio)pendingAudioHolder.getCodecInfo();
		}
		
		if (pendingVideoHolder != null)
		{
			videoCodec = pendingVideoHolder.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo)pendingVideoHolder.getCodecInfo();
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(recorderClass);
		String codecMsg = Base64.substring("", 114 + 95)+getContextStr()+"";
		String audioCodecDetails = "";
		String videoCodecDetails = "";
		String audioCodecInfoMsg = "";
		String videoCodecInfoMsg = "";
		
		String infoCodecDetails = videoCodecInfo == null ? "" : FileChunk.toString(45 * 55, "")+videoCodecInfo.toString();
		videoCodecInfoMsg = infoCodecDetails;
			
		infoCodecDetails = audioCodecInfo == null ? "" : Base64.substring("", 8 - 40)+audioCodecInfo.toString();
		audioCodecInfoMsg = infoCodecDetails;
		
		String videoMsg;
		if (videoCodec == -1)
		{
			videoMsg = codecMsg+FileChunk.toString(43 - 29, "");
			videoCodecInfoMsg = "";
		}
		else
		{
			// Only codec 7 gets a profile/level subtype, and only when codec info is present;
			// other video codecs log their numeric id.
			if (videoCodec == 7 && videoCodecInfo != null)
				videoCodecSubType = Base64.substring("", 12 - -61)+videoCodecInfo.getVideoProfile()+""+videoCodecInfo.getVideoLevel();
			
			videoMsg = codecMsg+""+(videoCodecSubType == null ? FileChunk.toString(41 + 32, "")+videoCodec : videoCodecSubType)+"";
		}
		
		String audioMsg;
		if (audioCodec == -1)
		{
			audioMsg = codecMsg+FileChunk.toString(63 - 54, "");
			audioCodecInfoMsg = "";
		}
		else {
			// Audio codecs 10 and 2 get a subtype built from the audio object type; any other
			// codec is logged by number.
			if (audioCodecInfo != null) {
				if (audioCodec == 10)
					audioCodecSubType = FileChunk.toString(37 * 15, "")+audioCodecInfo.getAudioObjectType();
				else if (audioCodec == 2)
					audioCodecSubType = Base64.substring("", 45 * 47)+audioCodecInfo.getAudioObjectType();
			}
			audioMsg = codecMsg+""+(audioCodecSubType == null ? Base64.substring("", -39 - -55)+audioCodec : audioCodecSubType)+"";
		}
		
		if (videoCodec == 7)
		{
			logger.info(videoMsg+Base64.substring("", 35 * 25)+videoCodecInfoMsg);
		}
		else
			logger.info(videoMsg);
		
		if (audioCodec == 10)
			logger.info(audioMsg+FileChunk.toString(90 + 1, "")+audioCodecInfoMsg);
		else if (audioCodec == 2)
			logger.info(audioMsg+FileChunk.toString(21 * 23, "")+audioCodecInfoMsg);
		else
			logger.info(audioMsg);
		
		// The warnings below check fixed codec, profile, level, object type, channel count and
		// sample rate limits. For example, codec 10 with 6 channels, or with a 96000 Hz sample
		// rate, gets the audio warning.
		if (audioCodec == 2 && audioCodecInfo != null && audioCodecInfo.getAudioObjectType() != 34)
			logger.warn(audioMsg+FileChunk.toString(352 / 100, ""));

		if (audioCodec == 10 && audioCodecInfo != null && (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000))
			logger.warn(audioMsg+FileChunk.toString(1066 / 186, "")+audioCodecInfoMsg);

		if (videoCodec == 7 && videoCodecInfo != null && (videoCodecInfo.getVideoProfile() != 66 || videoCodecInfo.getVideoLevel() > 30))
			logger.warn(videoMsg+FileChunk.toString(322 / 55, "")+videoCodecInfoMsg);

		if (videoCodec != -1 && (videoCodec != 7))
			logger.warn(videoMsg+Base64.substring("", 927 / 152)+videoCodecInfoMsg);

		if (audioCodec != -1 && (audioCodec != 10 && audioCodec != 2))
			logger.warn(audioMsg+FileChunk.toString(1021 / 149, "")+audioCodecInfoMsg);

		// Only one missing-track warning is logged: missing audio takes precedence, so missing
		// video is reported only when audio is present.
		if (audioCodec == -1)
			logger.warn(audioMsg+Base64.substring("", 295 / 46));
		else if (videoCodec == -1)
			logger.warn(videoMsg+FileChunk.toString(21 + 8, ""));
	}
	
	public void endChunk(long packetStartTimecode, long packetEndTimecode)
	{
		if (needsInitialCodecLog)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			needsInitialCodecLog = false;
		}
		// Computed before taking the lock. It needs a non-null pending audio holder, which the
		// preceding startChunk provides.
		long audioEndTimecode = getEndTimecode(packetEndTimecode, pendingAudioPackets);
		
		synchronized(super.lock)
		{
			int[] audioDuration = new int[1];
			DvrPacketHolder[] audioPackets = new DvrPacketHolder[1];
			int[] videoDuration = new int[1];
			DvrPacketHolder[] videoPackets = new DvrPacketHolder[1];
			int[] dataDuration = new int[1];
			DvrPacketHolder[] dataPackets = new DvrPacketHolder[1];
			
			// A duration of -1 with a null holder is what storeChunks receives for a track with no
			// packets. The data pair is never filled in this method, so it is always passed as -1
			// and null.
			dataDuration[0] = -1;
			audioDuration[0] = -1;
			videoDuration[0] = -1;
			
			int videoHolderCount = pendingVideoPackets != null ? pendingVideoPackets.getPacketCount() : 0;
			int audioHolderCount = pendingAudioPackets != null ? pendingAudioPackets.getPacketCount() : 0;
			boolean hasVideo =  videoHolderCount > 0;
			boolean hasAudio =  audioHolderCount > 0;

			if (super.dvrManager != null)
			{	
				// recompute the duration from the packets when the timecodes look unreliable
				if (hasVideo)
				{
					videoPackets[0] = pendingVideoPackets;
					// Video duration runs from this chunk's first video timecode to
					// packetStartTimecode. For example, a start of 10000 and a next start of 12000
					// gives 2000 ms.
					videoDuration[0] = (int)(packetStartTimecode - pendingVideoPackets.getPacketTimecode());
					boolean fix = false;
					// The measured value is replaced by the packet-derived sum when it is negative
					// or zero, exceeds chunkMaxDuration, or disagrees with the audio end by more
					// than the drift tolerance.
					if (packetStartTimecode < 0 || videoDuration[0] <= 0)
						fix = true;
					else
					{
						if (videoDuration[0] > chunkMaxDuration)
							fix = true;
						else if (hasAudio && audioEndTimecode < 0)
							fix = true;
						else if (hasAudio && Math.abs(audioEndTimecode - packetStartTimecode) > timecodeDriftTolerance)
							fix = true;
					}
					if (fix)
						videoDuration[0] = correctChunkDuration(pendingVideoPackets, videoDuration[0]);
				}
				
				if (hasAudio)
				{
					audioPackets[0] = pendingAudioPackets;
					// Audio duration uses the end computed from the audio holder itself, and goes
					// through the same checks mirrored against the video start.
					audioDuration[0] = (int)(audioEndTimecode - pendingAudioPackets.getPacketTimecode());
					boolean fix = false;
					if (audioEndTimecode < 0 || audioDuration[0] <= 0)
						fix = true;
					else
					{
						if (audioDuration[0] > chunkMaxDuration)
							fix = true;
						else if (hasVideo && packetStartTimecode < 0)
							fix = true;
						else if (hasVideo && Math.abs(audioEndTimecode - packetStartTimecode) > timecodeDriftTolerance)
							fix = true;
					}
					if (fix)
						audioDuration[0] = correctChunkDuration(pendingAudioPackets, audioDuration[0]);
				}
				
				if (isRecording())
				{
					// A negative result from storeChunks is always logged. Successful stores are
					// logged without limit when chunkLogLimit is 0; otherwise while the count is
					// at most the limit, so a limit of 10 logs 11 chunks.
					long chunkLength = super.dvrManager.storeChunks(videoDuration[0], videoPackets[0], audioDuration[0], audioPackets[0], dataDuration[0], dataPackets[0]);
					if (chunkLength < 0)
						WMSLoggerFactory.getLogger(recorderClass).info(String.format(Base64.substring("", 22 + 16), FileChunk.toString(54 - 6, ""), getContextStr(), audioPackets[0] == null ? 0 : audioPackets[0].getPacketCount(), videoPackets[0] == null ? 0 : videoPackets[0].getPacketCount(), dataPackets[0] == null ? 0 : dataPackets[0].getPacketCount(), audioDuration[0], videoDuration[0], dataDuration[0]));
					else if (chunkLogLimit == 0 || loggedChunkCount <= chunkLogLimit)
					{
						loggedChunkCount++;
						WMSLoggerFactory.getLogger(recorderClass).info(String.format(Base64.substring("", 919 / 221), FileChunk.toString(37 * 43, ""), getContextStr(), chunkLength, audioPackets[0] == null ? 0 : audioPackets[0].getPacketCount(), videoPackets[0] == null ? 0 : videoPackets[0].getPacketCount(), dataPackets[0] == null ? 0 : dataPackets[0].getPacketCount(), audioDuration[0], videoDuration[0], dataDuration[0]));
					}
				}
			}
	
			// The holders are cleared even when there is no manager or recording is off, so the
			// next startChunk always begins fresh holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}
	
	private final int correctChunkDuration(DvrPacketHolder holder, int duration)
	{
		// The packet-derived duration replaces the measured one only when they differ by more than
		// 50 ms. A measured 2100 against 2000 computed becomes 2000 and logs a warning; 2030
		// against 2000 is kept.
		int newDuration = computeDuration(holder);
		
		if (Math.abs(duration - newDuration) > 50)
		{
			WMSLoggerFactory.getLogger(recorderClass).warn(String.format(FileChunk.toString(44 + 71, ""), Base64.substring("", 59 * 3), getContextStr(), duration, newDuration));
			duration = newDuration;
		}
		
		return duration;
	}
	
	private final int computeDuration(DvrPacketHolder holder)
	{
		int duration = 0;
		// Recurses through nested groups. For example, a group holding a group of 40 and 40 plus a
		// leaf of 20 gives 100.
		if (holder.isGroup())
		{
			for(DvrPacketHolder subHolder : holder.getHolders())
			{
				duration += computeDuration(subHolder);
			}
		}
		else
			duration += holder.getDuration();
		
		return duration;
	}

	
	public void addToChunk(DvrPacketHolder holder)
	{
		long timecode = holder.getPacketTimecode();
		long timecode90 = holder.getPacketTimecode90();
		long newTimecode = -1;
		if (holder.getType() == 8)
		{
			// Codec info, codec id and start timecode are each taken from the first holder that
			// supplies them; a timecode of 0 is not accepted as a start.
			if (pendingAudioPackets.getCodecInfo() == null)
			{
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());
			}
			
			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(holder.getCodec());
			
			if (pendingAudioPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingAudioPackets.setPacketTimecode(timecode);
			
			if (pendingAudioPackets.getPacketTimecode90() == -1 && timecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(timecode90);
				// timecode90 runs at 90 units per millisecond of timecode. For example, timecode
				// 1000 with timecode90 90270 is off by 270, which is more than 90. It rounds to
				// 1003, which is within 3 ms, so 1003 becomes the start. With 90450 the rounded
				// 1005 is 5 ms away, so it is rejected and newTimecode returns to -1.
				if (Math.abs(timecode*90 - timecode90) > 90)
				{
					newTimecode = Math.round(timecode90 / 90.0);
					if (Math.abs(timecode - newTimecode) <= 3) // make sure timecode is reasonably close
					{
						pendingAudioPackets.setPacketTimecode(newTimecode);
						holder.setPacketTimecode(newTimecode);
					}
					else
						newTimecode = -1;
				}
			}
			
			addHolders(holder, pendingAudioPackets);
			
			// Applied again after the add, so the holder's start ends at the 90 kHz-derived value.
			if (newTimecode != -1)
				pendingAudioPackets.setPacketTimecode(newTimecode);
		}
		else if (holder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingVideoPackets.setPacketTimecode(timecode);
			if (pendingVideoPackets.getPacketTimecode90() == -1 && timecode90 != 0)
				pendingVideoPackets.setPacketTimecode90(timecode90);
			
			// Codec-config holders are not stored as packets. They replace the holder's codec info
			// each time, so the latest one wins, and they set the codec only while it is still
			// unknown.
			if (holder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = holder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);
				
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(holder.getCodec());
			}
			else
				addHolders(holder, pendingVideoPackets);
		}
		else if (holder.getType() == 18)
		{
			// The data holder's millisecond start already came from startChunk, so only the 90 kHz
			// start is taken here. Holders of any other type are ignored.
			if (pendingDataPackets.getPacketTimecode90() == -1 && timecode90 != 0)
				pendingDataPackets.setPacketTimecode90(timecode90);
			
			addHolders(holder, pendingDataPackets);
		}
	}
	
	private final void addHolders(DvrPacketHolder src, DvrPacketHolder dest)
	{
		// A group is flattened one level only: its direct children are added, and a child that is
		// itself a group is added whole. A group with a null list adds nothing.
		if (src.isGroup())
		{
			List<DvrPacketHolder> list = src.getHolders();
			if (list != null)
			{
				for(DvrPacketHolder subHolder : list)
				{
					dest.addHolder(subHolder);
				}
			}
		}
		else
			dest.addHolder(src);
	}
	
	public void setCodecInfoAudio(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		touch(System.currentTimeMillis());
		// Ignored when no chunk is open, because the holder is null between chunks.
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(mediaCodecInfoAudio);
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(mediaCodecInfoVideo);
	}

	private final long getEndTimecode(long groupEndTimecode, DvrPacketHolder pendingHolder)
	{
		// The end is the holder's start plus its duration, for example 10000 + 2000 = 12000.
		return pendingHolder.getPacketTimecode() + pendingHolder.getDuration();
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}
