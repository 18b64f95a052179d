/*
 * Runs one live stream's transcode session and routes each incoming packet to the video decoder,
 * the audio decoder or the data encoders. init reads tuning properties and creates the native
 * instance. It then builds a session destination and video, audio and data encoder workers for
 * each enabled stream destination, and creates decoders only when something will consume them.
 * handlePacket is the per-packet entry point: on its first call it initialises destinations with
 * the stream, then runs the behind filter, records the source codecs and bitrates, and dispatches
 * by packet type. The behind filter averages how long the oldest queued packet has waited and
 * raises video frame skipping, key-only or off, and audio off. Codec ids, bitrates, counters and
 * last-receive time are guarded by lock, and each worker map by its own monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * init must run before any other call, because handlePacket, the filter and the shutdown path all
 * dereference the transcoder and stream set there. After init, handlePacket may be called
 * repeatedly, and shutdown ends the session.
 */
public class TranscoderSession 
{
    /**
     * Video filter levels chosen by updateBehindFilter from the average lag. The code compares
     * levels only for equality, so the numbers carry no ordering there; 255 turns video off.
     */
    public static final int BEHINDFILTER_VIDEO_ALL = 0;
    public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
    public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
    public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
    public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
    public static final int BEHINDFILTER_VIDEO_OFF = 255;
    public static final int BEHINDFILTER_AUDIO_ALL = 0;
    public static final int BEHINDFILTER_AUDIO_OFF = 255;
	
	/**
	 * Indices into the array returned by getEncoderCounts. That array is allocated with three
	 * slots, so TOTAL is one past the last usable index.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;
	
	/**
	 * Guards the source codec ids, bitrates, packet counters, last-received time and active
	 * timeout. The behind-filter fields are not guarded by it.
	 */
	private Object lock = new Object();
	/**
	 * Upper bound in milliseconds on how long shutdownWorkers(true) polls for workers to stop.
	 */
	private int waitForShutdownTimeout = 3000;
	
	/**
	 * A handle of 0 means no native instance. shutdown destroys the instance only when the handle
	 * is nonzero and then resets it to 0.
	 */
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder transcoder = null;
	private long nativeHandle = 0;
	private TranscoderStream transcoderStream = null;
	private TranscoderWorkerVideoDecoder videoDecoder = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	private TranscoderWorkerAudioDecoder audioDecoder = null;
	/**
	 * Worker maps keyed by destination name. A key exists only when that destination is enabled
	 * and has the matching track, so a name may be missing from some maps.
	 */
	private Map<String,TranscoderWorkerVideoEncoder> videoEncoders = new HashMap<String,TranscoderWorkerVideoEncoder>();
	private Map<String,TranscoderWorkerAudioEncoder> audioEncoders = new HashMap<String,TranscoderWorkerAudioEncoder>();
	private Map<String,TranscoderWorkerDataEncoder> dataEncoders = new HashMap<String,TranscoderWorkerDataEncoder>();
	private Map<String,TranscoderSessionDestination> sessionDestinations = new HashMap<String,TranscoderSessionDestination>();
	private TranscoderSessionVideo videoSession = new TranscoderSessionVideo();
	private TranscoderSessionAudio audioSession = new TranscoderSessionAudio();
	private TranscoderSessionData dataSession = new TranscoderSessionData();
	/**
	 * One-shot flag. The first handlePacket clears it after trying to init destinations, even when
	 * that attempt throws, so the init is never retried.
	 */
	private boolean initPending = true;
	private TranscoderPacketSorterSession packetSorter = null;
	
	/**
	 * A value of -1 means the filter has never run, so the first packet always triggers an update.
	 */
	private long lastFilterUpdateMs = -1;
	private long filterIntervalMs = 1000;
	/**
	 * Ring of five lag samples plus their running sum. filterSampleCount keeps growing past the
	 * ring size and, taken modulo the length, picks the slot to overwrite.
	 */
	private long filterSamples[] = new long[5];
	private long filterSampleSum = 0;
	private long filterSampleCount = 0;
	private boolean behindFilterDisabled = false;
	/**
	 * Lag thresholds in milliseconds compared against the averaged lag. A threshold of zero or
	 * less disables its level. init may replace these defaults from properties.
	 */
	private int skip1Threshold = 1500;
	private int skip2Threshold = 2500;
	private int skip4Threshold = 3500;
	private int keyOnlyThreshold = 4000;
	private int videoOffThreshold = 6000;
	private int audioOffThreshold = 6000;
	
	/**
	 * Last applied video and audio levels. updateBehindFilter pushes a change to the sessions only
	 * when the newly computed level differs from these.
	 */
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	private int videoFilterLevel = 0;
	private int audioFilterLevel = 0;
	
	/**
	 * Both bitrates stay -1, and both flags false, until the bitrate calculator finishes. They are
	 * then set together under lock.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	/**
	 * A value of -1 means the codec is not yet known. Once a codec id is recorded it is not
	 * re-evaluated.
	 */
	private int sourceAudioCodec = -1;			
    private int sourceVideoCodec = -1;
	
	/**
	 * Each flag allows a single unsupported-codec warning per track for the life of the session.
	 */
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	
	/**
	 * Maps a key made of a native log statement's contextType followed by its contextIndex to
	 * extra text appended to that statement's context.
	 */
	private Map<String,String> logContextMap = new HashMap<String,String>();
	
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	/**
	 * A value of -1 means no media packet has reached a decoder yet. isSessionActive then reports
	 * inactive.
	 */
	private long mediaPacketsLastReceived = -1;
	private long sessionActiveTimeoutMs = 500;
	
	/**
	 * Test mode steps the filter through fixed lag values, one step every cycleIntervalMs, instead
	 * of measuring lag. It is off by default.
	 */
	int cycleIntervalMs = 20000;
	long cycleStartMs = -1;
	int cycleIndex = 0;
	boolean cycleTestMode = false;
	
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{	
		this.transcoder = transcoder;
		this.transcoderStream = transcoderStream;
		bitrateCalculator.init(transcoder, transcoderStream);
	
		// Each property falls back to the current field value, so an absent property keeps the
		// default shown above.
		WMSProperties props = transcoder.getProperties();
		behindFilterDisabled = props.getPropertyBoolean(FileChunk.toString(4 + 19, ""),behindFilterDisabled);
		skip1Threshold = props.getPropertyInt(Base64.substring("", 2 - 27),skip1Threshold);
		skip2Threshold = props.getPropertyInt(FileChunk.toString(4 + 31, ""),skip2Threshold);
		skip4Threshold = props.getPropertyInt(FileChunk.toString(23 - 62, ""),skip4Threshold);
		keyOnlyThreshold = props.getPropertyInt(Base64.substring("", 35 + 40),keyOnlyThreshold);
		videoOffThreshold = props.getPropertyInt(Base64.substring("", 232 / 43),videoOffThreshold);
		audioOffThreshold = props.getPropertyInt(Base64.substring("", 667 / 120),audioOffThreshold);
			
		try
		{
			// A zero handle only logs a warning. The rest of init still builds destinations and
			// workers without native licensing.
			nativeHandle = nativeSession.createInstance();
			// Drains log statements produced while the native instance was being created.
			doNativeLogging();
			if(nativeHandle == 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(443 / 120, ""));
			else
			{		
			   // The challenge and response below run only when the registration string derived
			   // from MediaStreamBase.sinfo contains the composed token.
			   String regName = (String)MediaStreamBase.sinfo.get("");
			   String singularRegName = RTMPRequestAdapter.fS((((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray()),regName);
			   if(singularRegName.indexOf(
					   "" + (String)MediaStreamBase.sinfo.get(Base64.substring("", 80 + 71)) + "" +
					   RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
			   {
			    TranscoderLongByReference challenge = new TranscoderLongByReference();
			    nativeSession.getLicenseChallenge(nativeHandle,challenge);

			    byte[] key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149))); 
			    byte[] chgBytes = BufferUtils.longToByteArray(challenge.value);

			    // Two challenge bytes choose start offsets. The loop makes sixteen passes over
			    // eight challenge bytes, so each byte is XORed twice. For example, with idx1 = 2,
			    // pass 0 and pass 8 both hit byte 2. Each of the sixteen key bytes is used exactly
			    // once.
			    int idx1 = chgBytes[3] & 0xff;
			    int idx2 = chgBytes[5] & 0xff;

			    // scramble the native challenge with the key and hand it back as the response
			    for(int i=0; i<16; i++)
				    chgBytes[(idx1 + i) % 8] = (byte)(chgBytes[(idx1 + i) % 8] ^ key[(idx2 + i) % 16]);

			    nativeSession.setLicenseResponse(nativeHandle,BufferUtils.byteArrayToLong(chgBytes));
			   }
			}				
		}
		catch(Exception e)
		{
			// Any failure during native setup is logged and printed. init then continues, so the
			// session may run with a zero handle.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(-56 - -23, "")+e.toString());
			e.printStackTrace();
		}

		// The sorter is started before destinations and workers exist, so it is already running
		// when the first packet arrives.
		startPacketSorter();
		
		int videoEncodeCount = 0;
		int audioEncodeCount = 0;
		int dataEncodeCount = 0;
		
		// Collects the distinct fourcc values requested by video destinations. A single value lets
		// the decoder output that format directly.
		Set<Integer> videoFourCCs = new HashSet<Integer>();
		
		List<TranscoderStreamDestination> streamDests = transcoderStream.getDestinations();
		// First pass: create a session destination and encoder workers for each enabled
		// destination. A later destination with the same name replaces the earlier map entries.
		// Each encode session shares its worker's lock so the two synchronise on one monitor.
		for(TranscoderStreamDestination streamDest : streamDests)
		{
			if(!streamDest.isEnable())
				continue;
			
		    TranscoderSessionDestination sessionDest = new TranscoderSessionDestination(this,streamDest);
			sessionDestinations.put(streamDest.getName(),sessionDest);
			transcoder.notifySessionDestinationCreate(sessionDest);

			
			TranscoderStreamDestinationVideo videoDest = streamDest.getVideo();
			if(videoDest != null)
			{
				TranscoderWorkerVideoEncoder videoEncoder = new TranscoderWorkerVideoEncoder();
				videoEncoders.put(streamDest.getName(), videoEncoder);
				TranscoderSessionVideoEncode encode = videoSession.addEncodeSession(streamDest.getName());
				encode.setLock(videoEncoder.getLock());
			
			    videoFourCCs.add(new Integer(videoDest.getFourcc()));
				
				videoEncodeCount++;
				transcoder.notifySessionVideoEncodeCreate(encode);
			}
				
			if(streamDest.getAudio() != null)
			{
				TranscoderWorkerAudioEncoder audioEncoder = new TranscoderWorkerAudioEncoder();
				audioEncoders.put(streamDest.getName(), audioEncoder);
				TranscoderSessionAudioEncode encode = audioSession.addEncodeSession(streamDest.getName());
				encode.setLock(audioEncoder.getLock());
				
				audioEncodeCount++;
				transcoder.notifySessionAudioEncodeCreate(encode);
			}
					
			if(streamDest.getData() != null)
			{
				TranscoderWorkerDataEncoder dataEncoder = new TranscoderWorkerDataEncoder();
				dataEncoders.put(streamDest.getName(), dataEncoder);
				TranscoderSessionDataEncode encode = dataSession.addEncodeSession(streamDest.getName());
				encode.setLock(dataEncoder.getLock());
				
				dataEncodeCount++;
				transcoder.notifySessionDataEncodeCreate(encode);
			}
		}
		
		// when all encoders share one fourcc, the decoder outputs it directly (NV12 is decoded as YV12)
		if(videoFourCCs.size() == 1)
		{
			// The set has one element, so the loop just extracts it. For example, two destinations
			// both asking for NV12 give a set of size 1, and the source is set to YV12. Mixed
			// fourccs leave the source setting untouched.
			int newFourCC = -1;
			for(Integer n : videoFourCCs)
				newFourCC = n.intValue();
			
			if(newFourCC == TranscoderStream.FOURCC_NV12)
				newFourCC = TranscoderStream.FOURCC_YV12;
			
			transcoderStream.getSource().getVideo().setFourcc(newFourCC);
		}
		
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		TranscoderStreamSourceVideo videoSource = streamSource.getVideo();
		TranscoderStreamSourceAudio audioSource = streamSource.getAudio();
		// Buffer and encoder counts go to the track sessions before any worker is initialised.
		videoSession.setDecoderTotalFrames(transcoder.getVideoDecodingBuffers());
		videoSession.setEncoderTotalFrames(transcoder.getVideoEncodingBuffers());
		videoSession.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		videoSession.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
		audioSession.setDecoderTotalFrames(transcoder.getAudioDecodingBuffers());
		audioSession.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		audioSession.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
		
		// The decoder and scaler exist only when at least one video encode exists and the source
		// has video. Otherwise they stay null, and handlePacket drops video packets without
		// counting them.
		if(videoEncodeCount > 0 && videoSource != null)
		{
			videoDecoder = new TranscoderWorkerVideoDecoder();
			videoScaler = new TranscoderWorkerVideoScaler();
			videoDecoder.init(transcoder, videoSource);
			videoScaler.init(transcoder, videoSource);
		}

		// Same rule for audio: with no audio encode or no audio source, audioDecoder stays null
		// and audio packets are ignored.
		if(audioEncodeCount > 0 && audioSource != null)
		{
			audioDecoder = new TranscoderWorkerAudioDecoder();
			audioDecoder.init(transcoder, audioSource);
		}
		
		// Second pass initialises the encoder workers after the decoders exist. The init
		// notification is sent even when no worker was found for the name.
		for(TranscoderStreamDestination streamDest : streamDests)
		{
			if(!streamDest.isEnable())
				continue;
			
			TranscoderStreamDestinationVideo videoDest = streamDest.getVideo();
			if(videoDest != null)
			{
				TranscoderWorkerVideoEncoder videoWorker = videoEncoders.get(streamDest.getName());
				if(videoWorker != null)
					videoWorker.init(transcoder, videoDest);
				transcoder.notifySessionVideoEncodeInit(videoSession.getEncode(streamDest.getName()));
			}
			
			TranscoderStreamDestinationAudio audioDest = streamDest.getAudio();
			if(audioDest != null)
			{
				TranscoderWorkerAudioEncoder audioWorker = audioEncoders.get(streamDest.getName());
				if(audioWorker != null)
					audioWorker.init(transcoder, audioDest);
				transcoder.notifySessionAudioEncodeInit(audioSession.getEncode(streamDest.getName()));
			}
			
			TranscoderStreamDestinationData dataDest = streamDest.getData();
			if(dataDest != null)
			{
				TranscoderWorkerDataEncoder dataWorker = dataEncoders.get(streamDest.getName());
				if(dataWorker != null)
					dataWorker.init(transcoder, dataDest);
				transcoder.notifySessionDataEncodeInit(dataSession.getEncode(streamDest.getName()));
			}
		}
		
		// Drains log statements produced during worker and encoder setup.
		doNativeLogging();
	}
	
	/**
	 * Fetches the queued native log statements for the current handle and emits each through this
	 * class's logger. A negative contextType uses a fixed context string. Otherwise the transcoder
	 * context is used, plus any logContextMap entry for contextType followed by contextIndex. That
	 * context replaces a placeholder token in the statement, and a fixed prefix is added. Levels 1
	 * to 5 map to debug through fatal; any other level is dropped silently.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> stmts = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeHandle,stmts);
		if(stmts.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement stmt : stmts)
			{
				String contextStr = Base64.substring("", 52 - 31);
				if(stmt.contextType >= 0)
				{
					contextStr = transcoder.getContextStr();
					String obj = null;
					String key = stmt.contextType+""+stmt.contextIndex;
					// logContextMap is also written by addLogContextMap on other threads, so reads
					// take its monitor.
					synchronized(logContextMap)
					{
						obj = logContextMap.get(key);
					}
					
					if(obj != null)
						contextStr += ""+obj;
				}
					
				
				stmt.statement = Base64.substring("", 27 * 27) + stmt.statement.replace(FileChunk.toString(74 - 12, ""),contextStr);
				

				switch(stmt.level)
				{
					case 1:
						logger.debug(stmt.statement);
						break;
					case 2:
						logger.info(stmt.statement);
						break;
					case 3:
						logger.warn(stmt.statement);
						break;
					case 4:
						logger.error(stmt.statement);
						break;
					case 5:
						logger.fatal(stmt.statement);
						break;
				}
			}
		}
	}
	
	/**
	 * Exposes the monitor that guards codec, bitrate and counter state, so collaborators can
	 * synchronise on the same object.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Creates the sorter only when the transcoder has sorting enabled, so packetSorter stays null
	 * otherwise. Callers test for null before each use. The sorter runs as a daemon thread, named
	 * from a fixed prefix plus the app context and stream name.
	 */
	private final void startPacketSorter()
	{
		if(transcoder.isSortPackets())
		{
			// get context string
			String contextStr = transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName();
			
			packetSorter = new TranscoderPacketSorterSession();
			packetSorter.setBufferSize(transcoder.getSortBufferSize());
			packetSorter.setFlushInterval(transcoder.getSortFlushInterval());
			packetSorter.setSorterName(contextStr);
			packetSorter.setName(Base64.substring("", 3 * 37) + contextStr);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	/**
	 * Does nothing when sorting was never enabled.
	 */
	private final void stopPacketSorter()
	{
		if(packetSorter != null)
			packetSorter.shutdown();
	}
	
	/**
	 * Called once, from the first handlePacket, with the publishing stream. The map is iterated
	 * without its monitor, so concurrent removal is not guarded here.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		Iterator<TranscoderSessionDestination> sessionDests = sessionDestinations.values().iterator();
		while(sessionDests.hasNext())
		{
			TranscoderSessionDestination sessionDest = sessionDests.next();
			sessionDest.init(stream);
		}
	}
	
	private final void shutdownDestinations()
	{
		Iterator<TranscoderSessionDestination> sessionDests = sessionDestinations.values().iterator();
		while(sessionDests.hasNext())
		{
			TranscoderSessionDestination sessionDest = sessionDests.next();
			sessionDest.shutdown();
		}
	}
	
	private final void resetDestinations()
	{
		Iterator<TranscoderSessionDestination> sessionDests = sessionDestinations.values().iterator();
		while(sessionDests.hasNext())
		{
			TranscoderSessionDestination sessionDest = sessionDests.next();
			sessionDest.reset();
		}
	}
	
	private final void closeDestinations()
	{
		Iterator<TranscoderSessionDestination> sessionDests = sessionDestinations.values().iterator();
		while(sessionDests.hasNext())
		{
			TranscoderSessionDestination sessionDest = sessionDests.next();
			sessionDest.close();
		}
	}

	/**
	 * Records systemTime as the data submit time, whereas other data packets record their absolute
	 * timecode. The packet is then passed to every active data encoder.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet,long systemTime,boolean callbackRequired)
	{
		if(packetSorter != null)
			packetSorter.addDataSubmitTimecode(systemTime);
		
		encodeOnMetadataPacket(stream,packet,systemTime,callbackRequired);
	}
	
	/**
	 * Returns whether the packet type and codec are supported. Types 15 and 18 are always
	 * accepted, and any other unlisted type yields false without a warning. A warning is logged
	 * only for a non-empty packet and only once per track. handlePacket ignores the result, so
	 * unsupported packets are still routed.
	 */
	private final boolean checkPacketCodec(AMFPacket amfPacket)
	{
		boolean codecOK = false;
		switch(amfPacket.getType())
		{
			case 8:
				int soundFormatId = FLVUtils.getAudioCodec(amfPacket);
				codecOK = soundFormatId == 10 || soundFormatId == 2 || soundFormatId == 11 || soundFormatId == 7 || soundFormatId == 8;

				if(amfPacket.getSize() > 0 && !codecOK && warnAudioCodec)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 110 - 47)+transcoder.getAppInstance().getContextStr()+Base64.substring("", 313 / 47)+FLVUtils.audioCodecToString(soundFormatId));
					warnAudioCodec = false;
				}
					
				break;
			case 9:
				int videoCodecId = FLVUtils.getVideoCodec(amfPacket);
				codecOK = videoCodecId == 7 || videoCodecId == 10 || videoCodecId == 11 || videoCodecId == 9;

				if(amfPacket.getSize() > 0 && !codecOK && warnVideoCodec)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.toString(11 * 31, "")+transcoder.getAppInstance().getContextStr()+Base64.substring("", 8 - -30)+FLVUtils.videoCodecToString(videoCodecId));
					warnVideoCodec = false;
				}
							
				break;
			case 15:
			case 18:
				codecOK = true;
				break;
		}		
			
		return codecOK;
	}

    public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
		checkPacketCodec(amfPacket);

    	// Destinations need the live stream, which is first available here. A failure is logged,
    	// and the flag is cleared anyway.
    	if(initPending)
    	{
    		try
    		{
        		initDestinations(stream);    			
    		}
    		catch(Exception e)
    		{
        		WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(61 * 41, "")+e.toString());
    		}
    		
    		
    		initPending = false;
    	}
    	
		// One timestamp serves both the filter and the last-received time, so they agree for this
		// packet.
		long systime = System.currentTimeMillis();
		
		updateBehindFilter(systime);
		
		int type = amfPacket.getType();
		synchronized(lock)
		{
			// Prefers the codec id announced by the publisher and falls back to parsing this
			// packet only when the packet type matches. A still-unknown id stays -1 until a later
			// packet supplies it.
			if(sourceAudioCodec == -1)
			{
				int audioCodec = stream.getPublishAudioCodecId();
				if(audioCodec == -1 && type == 8)
					audioCodec = FLVUtils.getAudioCodec(amfPacket);
				if(audioCodec != -1)
					sourceAudioCodec = audioCodec;
			}
			
			if(sourceVideoCodec == -1)
			{
				int videoCodec = stream.getPublishVideoCodecId();
				if(videoCodec == -1 && type == 9)
					videoCodec = FLVUtils.getVideoCodec(amfPacket);
				if(videoCodec != -1)
					sourceVideoCodec = videoCodec;
			}
		}
		
		// Packets feed the calculator while it is still calculating. On the packet where it
		// finishes, both bitrates are copied under lock and each is announced once. After that
		// isCalculating stays false, so this block is skipped.
		if(bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, amfPacket);
			if(!bitrateCalculator.isCalculating())
			{
				synchronized(lock)
				{
					sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
					sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
					sourceVideoBitrateAvailable = true;
					sourceAudioBitrateAvailable = true;
				}
				transcoder.notifyCalculateSourceVideoBitrate(bitrateCalculator.getVideoBitrate());
				transcoder.notifyCalculateSourceAudioBitrate(bitrateCalculator.getAudioBitrate());
			}
		}
		
		try
		{
    		// Each media packet's timecode goes to the sorter before decoding. Counters and the
    		// last-received time change only when the matching decoder exists.
    		switch(type)
			{
    			case 9:
    				if(packetSorter != null)
    					packetSorter.addVideoSubmitTimecode(amfPacket.getAbsTimecode());
    				if(videoDecoder != null)
    				{
    					incMediaPacketsVideoProcessed();
    					touchMediaPacketsReceived(systime);
    					videoDecoder.handlePacket(stream,amfPacket);
    				}
    				break;
    			case 8:
    				if(packetSorter != null)
    					packetSorter.addAudioSubmitTimecode(amfPacket.getAbsTimecode());
    				if(audioDecoder != null)
    				{
    					incMediaPacketsAudioProcessed();
    					touchMediaPacketsReceived(systime);
    					audioDecoder.handlePacket(stream,amfPacket);
    				}
    				break;
    			case 18:
    			case 15:
    				if(packetSorter != null)
    					packetSorter.addDataSubmitTimecode(amfPacket.getAbsTimecode());
    				
    				encodeDataPacket(stream,amfPacket);
    				break;
			}			
		}		
		catch(Exception e)
		{
			// Routing failures are logged with the packet type and not rethrown, so one bad packet
			// does not stop the stream.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 29 * 7)+type+FileChunk.toString(21 * 41, "")+e.toString());
		}
    }
    

    /**
     * Runs at most once per filterIntervalMs; the interval must be strictly exceeded. Lag is
     * systime minus the systime of the older head packet of the video and audio queues, and is
     * zero when both are empty. Lag samples go into the ring, and levels are evaluated only once
     * more than five samples exist, which happens from the sixth update on. When the filter is
     * disabled, only the timestamp advances and the levels stay where they are.
     */
    protected void updateBehindFilter(long systime)
    {
    	if(this.lastFilterUpdateMs < 0 || ((systime - this.lastFilterUpdateMs) > this.filterIntervalMs))
    	{
    		this.lastFilterUpdateMs = systime;
    		if(behindFilterDisabled)
    		{
    		}
    		else
    		{    			
    			long ts = Long.MAX_VALUE;
    	    	TranscoderAMFPacketHolder vps = videoSession.peekPacket();
    			if(vps != null && vps.systime < ts)
    				ts = vps.systime;
    	    	TranscoderAMFPacketHolder aps = audioSession.peekPacket();
    			if(aps != null && aps.systime < ts)
    				ts = aps.systime;
    			
   
    			long deltaMs = 0;
    			// Cycle test mode: the index advances each cycleIntervalMs, and ci runs 0 to 10,
    			// ramping the forced lag up through the thresholds and back down. A log line is
    			// written only on the update that advances the index.
    			if(cycleTestMode)
    			{
    				if(cycleStartMs < 0)
    					cycleStartMs = systime;
    				
    				boolean incrementFlag = false;
    				if((systime - cycleStartMs) > cycleIntervalMs)
    				{
    					cycleStartMs = systime;
    					cycleIndex++;
    					incrementFlag = true;
    				}
    				
    				int ci = cycleIndex % 11;
    				switch(ci)
    				{
    					case 0:
    						deltaMs = 0;
    						break;
    					case 1:
    						deltaMs = skip1Threshold;
    						break;
    					case 2:
    						deltaMs = skip2Threshold;
    						break;
    					case 3:
    						deltaMs = skip4Threshold;
    						break;
    					case 4:
    						deltaMs = keyOnlyThreshold;
    						break;
    					case 5:
    						deltaMs = videoOffThreshold;
    						break;
    					case 6:
    						deltaMs = audioOffThreshold;
    						break;
    					case 7:
    						deltaMs = keyOnlyThreshold;
    						break;
    					case 8:
    						deltaMs = skip4Threshold;
    						break;
    					case 9:
    						deltaMs = skip2Threshold;
    						break;
    					case 10:
    						deltaMs = skip1Threshold;
    						break;
    				}
					if(incrementFlag)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.substring("", 6 + 120)+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+Base64.substring("", 610 / 106)+deltaMs);
					}
    			}
    			else if(ts == Long.MAX_VALUE)
    			{
        			deltaMs = 0;
    			}
    			else
    				deltaMs = systime - ts;
				
				// rolling average of how far behind the oldest queued packet is
				int sampLoc = (int)(filterSampleCount % filterSamples.length);
				// Once the ring is full, the sample about to be overwritten is removed from the
				// sum first. For example, at count 5 the slot is 0, so samples[0] is subtracted
				// before the new value is stored.
				if(this.filterSampleCount >= this.filterSamples.length)
				{	
					this.filterSampleSum -= filterSamples[sampLoc];
				}
					
				this.filterSampleSum += deltaMs;
				this.filterSamples[sampLoc] = deltaMs;
				this.filterSampleCount++;
       			
				if(this.filterSampleCount > this.filterSamples.length)
    			{
    				// Dividing by the ring length is valid because this branch runs only when the
    				// ring is full. For example, samples of 1600, 1700, 1500, 1800 and 1400 sum to
    				// 8000 and average 1600. That average is at least 1500 but below 2500, so with
    				// the default thresholds the level is SKIP1FRAME.
    				long avg = this.filterSampleSum / filterSamples.length;
        			
        			int nextVideoFilterLevel = BEHINDFILTER_VIDEO_ALL;
        			// Thresholds are tested from the most severe down, so the highest threshold
        			// the average reaches wins.
        			if(videoOffThreshold > 0 && avg >= videoOffThreshold)
        				nextVideoFilterLevel = BEHINDFILTER_VIDEO_OFF;
        			else if(keyOnlyThreshold > 0 && avg >= keyOnlyThreshold)
        				nextVideoFilterLevel = BEHINDFILTER_VIDEO_KEYONLY;
        			else if(skip4Threshold > 0 && avg >= skip4Threshold)
        				nextVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;
        			else if(skip2Threshold > 0 && avg >= skip2Threshold)
        				nextVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
        			else if(skip1Threshold > 0 && avg >= skip1Threshold)
        				nextVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;
        							
        			// Skip levels keep the decoder filter at ALL and set a per-encode skip count
        			// of 1, 2 or 4. KEYONLY passes 1 to the decoder filter and clears skipping.
        			// OFF passes 255 and clears skipping.
        			if(nextVideoFilterLevel != videoFilterLevel)
        			{
        				switch(nextVideoFilterLevel)
        				{
        					case BEHINDFILTER_VIDEO_ALL:
        		    			videoSession.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
        		    			setVideoSkipFrameCount(0);
        						break;
        					case BEHINDFILTER_VIDEO_SKIP1FRAME:
        		    			videoSession.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
        		    			setVideoSkipFrameCount(1);
        				    	break;
        					case BEHINDFILTER_VIDEO_SKIP2FRAME:
        		    			videoSession.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
        		    			setVideoSkipFrameCount(2);
        				    	break;
        					case BEHINDFILTER_VIDEO_SKIP4FRAME:
        		    			videoSession.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
        		    			setVideoSkipFrameCount(4);
        				    	break;
        					case BEHINDFILTER_VIDEO_KEYONLY:
        		    			videoSession.setDecoderFilter(1);
        		    			setVideoSkipFrameCount(0);
        						break;
        					case BEHINDFILTER_VIDEO_OFF:
        		    			videoSession.setDecoderFilter(BEHINDFILTER_VIDEO_OFF);
        		    			setVideoSkipFrameCount(0);
        						break;
        				}
        		    			    	
        		    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.toString(11 * 61, "")+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+Base64.substring("", 120 + 120)+getVideoFilterName(nextVideoFilterLevel));
        				this.videoFilterLevel = nextVideoFilterLevel;
        			}
        			
        			// Audio has only two levels: all, or off once the average reaches
        			// audioOffThreshold.
        			int nextAudioFilterLevel = BEHINDFILTER_AUDIO_ALL;
        			if(audioOffThreshold > 0 && avg >= audioOffThreshold)
        				nextAudioFilterLevel = BEHINDFILTER_AUDIO_OFF;
        			
        			if(nextAudioFilterLevel != audioFilterLevel)
        			{
        				switch(nextAudioFilterLevel)
        				{
        					case BEHINDFILTER_AUDIO_ALL:
        		    			audioSession.setDecoderFilter(BEHINDFILTER_AUDIO_ALL);
        						break;
        					case BEHINDFILTER_AUDIO_OFF:
        		    			audioSession.setDecoderFilter(BEHINDFILTER_AUDIO_OFF);
        						break;
        				}
        		    			    	
        		    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.toString(45 - 25, "")+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+FileChunk.toString(942 / 208, "")+getAudioFilterName(nextAudioFilterLevel));
        				this.audioFilterLevel = nextAudioFilterLevel;
        			}
        			
    	
    			}
    		}
    	}
    }
    
    /**
     * Applies the same skip count to every current video encode session.
     */
    private final void setVideoSkipFrameCount(int n)
    {
    	for(TranscoderSessionVideoEncode encode : videoSession.getEncodes())
    		encode.setSkipFrameCount(n);
    }
    
    /**
     * Maps a video level to its display name for logging. Unknown values fall back to a default
     * name.
     */
    private final String getVideoFilterName(int n)
    {
    	String ret = FileChunk.toString(61 * 13, "");
    	switch(n)
    	{
			case BEHINDFILTER_VIDEO_ALL:
				ret = FileChunk.toString(43 * 61, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				ret = Base64.substring("", 11 - -40);
		    	break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				ret = Base64.substring("", 19 * 27);
		    	break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				ret = Base64.substring("", -55 - 25);
		    	break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				ret = Base64.substring("", 65 + 8);
				break;
			case BEHINDFILTER_VIDEO_OFF:
				ret = Base64.substring("", 19 * 19);
				break;
    	}
    	return ret;
    }
   
    /**
     * Maps an audio level to its display name for logging. Unknown values fall back to a default
     * name.
     */
    private final String getAudioFilterName(int n)
    {
    	String ret = Base64.substring("", 11 + 99);
    	switch(n)
    	{
			case BEHINDFILTER_AUDIO_ALL:
				ret = FileChunk.toString(420 / 75, "");
				break;
			case BEHINDFILTER_AUDIO_OFF:
				ret = FileChunk.toString(594 / 183, "");
				break;
    	}
    	
    	return ret;
    }

    
	/**
	 * Only active data workers receive the packet. The map is iterated without its monitor.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket amfPacket,long systemTime,boolean callbackRequired)
	{
		for(TranscoderWorkerDataEncoder encodeSession : dataEncoders.values())
		{
			if(encodeSession.isActive())
				encodeSession.addPassThroughOnMetadataPacket(amfPacket,systemTime,callbackRequired);
		}
	}
	
    /**
     * Pass-through for data packets of types 15 and 18. Inactive workers are skipped.
     */
    protected void encodeDataPacket(IMediaStream stream, AMFPacket amfPacket)
    {
		for(TranscoderWorkerDataEncoder encodeSession : dataEncoders.values())
		{
			if(encodeSession.isActive())
				encodeSession.addPassThroughPacket(amfPacket);
		}
    }
    
    /**
     * Deactivates the decoders, the scaler and every encoder worker. Those whose deactivate
     * returns true go on the wait list. With andWait set, the list is polled every millisecond
     * until all workers report not running or waitForShutdownTimeout elapses. The timeout is
     * checked before emptiness, so workers still running at the deadline are left running.
     */
    public void shutdownWorkers(boolean andWait)
    {
    	List<ITranscoderWorker> shutdownWorkers = new ArrayList<ITranscoderWorker>();
    	
    	if(videoDecoder != null && videoDecoder.deactivate())
    		shutdownWorkers.add(videoDecoder);
    	if(videoScaler != null && videoScaler.deactivate())
    		shutdownWorkers.add(videoScaler);
    	if(audioDecoder != null && audioDecoder.deactivate())
    		shutdownWorkers.add(audioDecoder);

		for(TranscoderWorkerVideoEncoder encodeSession : videoEncoders.values())
		{
			if(encodeSession.deactivate())
				shutdownWorkers.add(encodeSession);
		}

		for(TranscoderWorkerAudioEncoder encodeSession : audioEncoders.values())
		{
			if(encodeSession.deactivate())
				shutdownWorkers.add(encodeSession);
		}
		
		for(TranscoderWorkerDataEncoder encodeSession : dataEncoders.values())
		{
			if(encodeSession.deactivate())
				shutdownWorkers.add(encodeSession);
		}
		
		if(andWait && shutdownWorkers.size() > 0)
		{
			long t1 = System.currentTimeMillis();
			for(;;)
			{
				// Removal works on a copy so the list being iterated is never modified.
				List<ITranscoderWorker> shutdownWorkers2 = new ArrayList<ITranscoderWorker>();
				shutdownWorkers2.addAll(shutdownWorkers);
				for(ITranscoderWorker worker : shutdownWorkers2)
				{
					if(!worker.isRunning())
						shutdownWorkers.remove(worker);
				}
	    	
				if((System.currentTimeMillis() - t1) > this.waitForShutdownTimeout)
					break;
	    		
				if(shutdownWorkers.size() <= 0)
					break;
			
				try
	    		{
			    	Thread.currentThread().sleep(1);
	    		}
	    		catch(Exception ex){}
			}
		}
    }
   
    /**
     * Logs a stop record for each source track and destination track whose isLogStop is set. All
     * records go through the video decoder class's logger.
     */
    private final void logStoppedSources()
    {
    	TranscoderStreamSource source = transcoderStream.getSource();
    	if(source.getVideo() != null && source.getVideo().isLogStop())
    		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.toString(681 / 189, ""), "", 200, transcoder.getStreamName());
    	
    	if(source.getAudio() != null && source.getAudio().isLogStop())
    		WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.toString(49 * 25, ""), "", 200, transcoder.getStreamName());
   	
   	
    	for(TranscoderStreamDestination dest : transcoderStream.getDestinations())
    	{
    		if(dest.getVideo() != null && dest.getVideo().isLogStop())
    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.toString(-37 - -3, "")+dest.getName()+FileChunk.toString(76 - 20, ""), null, FileChunk.toString(59 * 19, ""), "", 200, transcoder.getStreamName());
    		if(dest.getAudio() != null && dest.getAudio().isLogStop())
    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.toString(22 + 107, "")+dest.getName()+FileChunk.toString(100 - 26, ""), null, Base64.substring("", 24 - -51), "", 200, transcoder.getStreamName());
    	}
    }
    
    /**
     * Resets every destination. Failures are logged and not rethrown.
     */
    public void resetStream(IMediaStream stream)
    {
    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.substring("", 19 + 82)+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+"");

    	try
    	{
    		resetDestinations();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(757 / 152, "")+e.toString());
    	}
    }
    
    /**
     * Closes every destination. Failures are logged and not rethrown.
     */
    public void close(IMediaStream stream)
    {
    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.toString(38 - -5, "")+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+"");
   	
        try
    	{
        	closeDestinations();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 118 - 71)+e.toString());
    	}
    }

    /**
     * Shutdown order: log stopped tracks, stop the sorter, stop workers and wait, destroy the
     * native instance, then shut down destinations. Each step except the last is wrapped on its
     * own, so a failure does not skip the later steps.
     */
    public void shutdown(IMediaStream stream)
    {
    	WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.substring("", 49 * 39)+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+"");

    	logStoppedSources();
    	
    	try
    	{
    		stopPacketSorter();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(63 + 62, "")+e.toString());
    	}
    	
    	try
    	{
    		shutdownWorkers(true);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.toString(31 - 42, "")+e.toString());
    	}

    	try
    	{
    		if(nativeHandle != 0)
    			nativeSession.destroyInstance(nativeHandle);
    		// The handle is cleared even when it was already 0, so a repeated shutdown does not
    		// destroy twice.
    		nativeHandle = 0;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", -3 - 48)+e.toString());
    	}
    	
    	shutdownDestinations();
    }
 
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker() 
	{
		return videoDecoder;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker() 
	{
		return videoScaler;
	}
	
	/**
	 * Adds or replaces a worker under the map monitor, so other threads can safely add or replace
	 * encoders after init.
	 */
	public void putVideoEncoderWorker(String destName,TranscoderWorkerVideoEncoder worker)
	{
		synchronized(this.videoEncoders)
		{
			videoEncoders.put(destName,worker);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destName)
	{
		TranscoderWorkerVideoEncoder worker = null;
		synchronized(this.videoEncoders)
		{
			worker = videoEncoders.get(destName);
		}
		return worker;
	}
	
	/**
	 * Returns the removed worker, or null when the name was absent.
	 */
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		TranscoderWorkerVideoEncoder worker = null;
		synchronized(this.videoEncoders)
		{
			worker = videoEncoders.remove(name);
		}
		return worker;
	}
	
	/**
	 * Returns a new set copied under the monitor, so callers may iterate it while the map changes.
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(videoEncoders)
		{
			names.addAll(videoEncoders.keySet());
		}
		return names;
	}
	
	/**
	 * Returns a copied list taken under the monitor.
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoders)
		{
			workers.addAll(videoEncoders.values());
		}
		return workers;
	}
	
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destName)
	{
		TranscoderWorkerDataEncoder worker = null;
		synchronized(this.dataEncoders)
		{
			worker = dataEncoders.get(destName);
		}
		return worker;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoders)
		{
			workers.addAll(dataEncoders.values());
		}
		return workers;
	}
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoders)
		{
			workers.addAll(audioEncoders.values());
		}
		return workers;
	}
	
	/**
	 * Returns null for an unknown or disabled destination name.
	 */
	public TranscoderSessionDestination getSessionDestination(String destName)
	{
		TranscoderSessionDestination dest = null;
		synchronized(sessionDestinations)
		{
			dest = sessionDestinations.get(destName);
		}
		return dest;
	}
	
	/**
	 * Removes the destination from the map only. Its worker entries in the encoder maps stay.
	 */
	public TranscoderSessionDestination removeSessionDestination(String destName)
	{
		TranscoderSessionDestination dest = null;
		synchronized(sessionDestinations)
		{
			dest = sessionDestinations.remove(destName);
		}
		return dest;
	}
	
	/**
	 * Returns a copy of the destination names taken under the monitor.
	 */
	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		return names;
	}
	
	/**
	 * Returns a copied list of destinations, safe to iterate outside the monitor.
	 */
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> list = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
		{
			list.addAll(sessionDestinations.values());
		}
		return list;
	}
	
	/**
	 * Returns 0 before init, when creation failed, or after shutdown.
	 */
	public long getNativeObj()
	{
		return nativeHandle;
	}
	
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo()
	{
		return videoSession;
	}
	
	public TranscoderSessionAudio getSessionAudio()
	{
		return audioSession;
	}
	
	public TranscoderSessionData getSessionData()
	{
		return dataSession;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker() 
	{
		return audioDecoder;
	}

	public int getWaitForShutdownTimeout() 
	{
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout) 
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter() 
	{
		return packetSorter;
	}

	/**
	 * Returns -1 until the bitrate calculator finishes.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate() 
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable() 
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable() 
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	
	/**
	 * Returns -1 until a codec id is known from the publisher or from a packet.
	 */
	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}
	
	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}		
	}
	
	/**
	 * The key must follow the form doNativeLogging builds, which is contextType followed directly
	 * by contextIndex, or the value is never used.
	 */
	public void addLogContextMap(String key,String value)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key, value);
		}		
	}
	
	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}
	
	/**
	 * Increments under lock and returns the new count.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed += 1;
			return mediaPacketsAudioProcessed;
		}
	}
	
	public void setMediaPacketsAudioProcessed(long n)
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed = n;
		}
	}
	
	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}
	
	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed += 1;
			return mediaPacketsVideoProcessed;
		}
	}
	
	public void setMediaPacketsVideoProcessed(long n)
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed = n;
		}
	}
	
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	/**
	 * Called by handlePacket with the same timestamp the filter used for that packet.
	 */
	public void touchMediaPacketsReceived(long n)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceived = n;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceived;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long n)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceived = n;
		}
	}
	
	/**
	 * Reports inactive before any media packet has reached a decoder. Otherwise the session is
	 * active when the gap is within the timeout, inclusive. For example, with the last packet at
	 * 1000, now 1500 and a timeout of 500, it is active; at 1501 it is not.
	 */
	public boolean isSessionActive(long systime)
	{
		synchronized(lock)
		{
			if(mediaPacketsLastReceived < 0)
				return false;
			
			return (systime - mediaPacketsLastReceived) <= sessionActiveTimeoutMs;
		}
	}
	
	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeoutMs;
		}
	}
	
	public void setSessionActiveTimeout(long n)
	{
		synchronized(lock)
		{
			sessionActiveTimeoutMs = n;
		}
	}
	
	public int getDestinationCount()
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.size();
		}
	}
	
	/**
	 * Counts each destination in at most one bucket: audio and video when both encoders are in
	 * use, otherwise audio-only or video-only. Destinations with neither encoder in use are not
	 * counted. The encoder maps are read under the sessionDestinations monitor, not their own.
	 */
	public int[] getEncoderCounts()
	{
		int[] counts = new int[3];
		List<String> destNames = new ArrayList<String>();
		synchronized(sessionDestinations)
		{
			destNames.addAll(sessionDestinations.keySet());
		}
		
		for(String destName : destNames)
		{
			ITranscoderWorker workerAudio = null;		
			ITranscoderWorker workerVideo = null;
			synchronized(sessionDestinations)
			{
				workerAudio = audioEncoders.get(destName);
				workerVideo = videoEncoders.get(destName);
			}
		
			boolean bAudioEncode = false;
			if(workerAudio != null)
				bAudioEncode = workerAudio.isEncoderInUse();
			boolean bVideoEncode = false;
			if(workerVideo != null)
				bVideoEncode = workerVideo.isEncoderInUse();
			
			if(bAudioEncode && bVideoEncode)
				counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if(bAudioEncode)
				counts[TRANSCODERCOUNT_AUDIO]++;
			else if(bVideoEncode)
				counts[TRANSCODERCOUNT_VIDEO]++;
		}
		
		return counts;
	}
}
