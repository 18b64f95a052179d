/*
 * Turns a live stream's audio, video and data packets into numbered segments and builds the
 * playlist text that lists the most recent ones, optionally adding a second, audio-only set of
 * segments and playlist. Packets enter through internalHandlePacket and go to a
 * CupertinoPacketHandler, which calls back into startChunk, addToChunk and endChunk through the
 * ICupertinoChunkWriter interface. Each converted holder is interleaved by timecode in sortTS,
 * encrypted one step behind in encryptTS, and appended to the open chunk. Every step is also
 * recorded as a numbered repeater item so that other components can replay the stream. Three locks
 * split the shared state: chunkLock for chunk maps, repeater items and bitrates, playlistLock for
 * published playlist strings, and encLock for key information and encryptors.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Defaults its chunk writer to itself, so the packet handler's start, add and end callbacks land
 * on this class unless setChunkWriter replaces the target.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{        
	/**
	 * Values stored in streamMode; they pick which tsPacketizer conversion addToChunk uses and are
	 * stored on each chunk for its file extension.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";

	/**
	 * Compile-time defaults; each is copied into the matching instance field below and can then be
	 * overridden by init from the packetizer and application properties.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	public static final int CHUNKDURATIONTARGET = 10000;		// default in milliseconds
	public static final int CHUNKDURATIONTOLERANCE = 500;		// default in milliseconds
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;			// default in milliseconds
	
	/**
	 * Upper bound on chunks kept in each chunk map; trimVideoChunks and trimAudioChunks drop the
	 * lowest indices above it.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	/**
	 * Zero logs every ended chunk; otherwise only chunks with an index up to this value are
	 * logged.
	 */
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	/**
	 * Number of newest chunks written into each playlist.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * How many chunk indices back from the newest chunk repeater items are kept when trimming.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile = false;
	private boolean audioOnlyRendition = false;
	/**
	 * Negative means no forced profile; init logs the profile only when it is zero or more.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Used only by being handed to the packet handler in applyChunkSettings.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	private String encryptionUrlPrefix = null;
	private boolean liveEncryptionEnabled = false;
	private String repeaterKeyString = null;
	private boolean useExtInf = true;
	private boolean logChunkSizes = false;
	private String titleStr = "";
	private boolean cacheable = false;
	private boolean enableDataEvents = true; 
	
	/**
	 * Guards both chunk maps, repeaterItems and the bitrate calculators; the playlist builders are
	 * called while it is held.
	 */
	private Object chunkLock = new Object();
	/**
	 * Keyed by chunk index; TreeMap ordering makes firstKey the oldest chunk, which trimming
	 * removes and the playlist builders start from.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented before each chunk starts, so the first chunk gets index 1.
	 */
	private int currentChunkIndex = 0;
	private int endedChunkCount = 0;
	
	/**
	 * Initial playlist text, replaced as a whole by buildVideoPlaylist under playlistLock.
	 */
	String playlistStr = FileChunk.toString(-47 - 16, "");
	String codecsStr = null;
	String resolutionStr = null;
	String audioPlaylistStr = Base64.substring("", 1669 / 242);
	String audioCodecsStr = null;
	/**
	 * Guards the published playlist strings so a reader never sees the playlist, codecs and
	 * resolution from different builds.
	 */
	private Object playlistLock = new Object();
	/**
	 * Set once the key-recovery step in startChunkTS or startChunkAudioTS has run, so it runs at
	 * most once per instance.
	 */
	private boolean encKeyLoaded = false;

	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	
	/**
	 * Next sequence number for a repeater item; every add to repeaterItems increments it, so
	 * sequences in the list run without gaps, which getRepeaterItems relies on.
	 */
	private long repeaterSequence = 0;
	/**
	 * Ordered log of chunk starts, data blocks, chunk ends, codec changes and resets; trimmed from
	 * the front in trimVideoChunks.
	 */
	private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();
	
	/**
	 * All three stay at -1 until the first startChunk; sortTS treats a codec id of -1 as a
	 * single-track stream and skips interleaving.
	 */
	private int streamMode = -1;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	/**
	 * Open chunks; both are null between endChunk and the next startChunk.
	 */
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	
	/**
	 * Codec info of the previous ended chunk, compared with the current one to set the chunk's
	 * new-codec flag; cleared by resetStream so the first chunk after a reset is never flagged.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioChunkCodecInfo = null;

	/**
	 * Guards encInfo and both encryptors; refreshEncryption, initEncryptors and the encrypt
	 * methods all take it.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private CupertinoEncryptor videoEncryptor = null;
	private CupertinoEncryptor audioEncryptor = null;

	/**
	 * Each holds one holder back so that, when the next holder or a flush arrives, the encryptor
	 * can be told whether the held block is the last of the chunk.
	 */
	private CupertinoTSHolder currentVideoHolder = null;
	private CupertinoTSHolder currentAudioHolder = null;

	/**
	 * Queues used by sortTS to merge audio and video holders in timecode order when both codecs
	 * are known.
	 */
	private List<CupertinoTSHolder> pendingAudioHolders	= new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> pendingVideoHolders	= new ArrayList<CupertinoTSHolder>();
	
	/**
	 * Fed with each ended chunk's size and duration; getCalculatedBitrate and
	 * getCalculatedAudioBitrate read them under chunkLock.
	 */
	private BitrateCalculator videoBitrateCalculator = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalculator = new BitrateCalculator();

	/**
	 * Filled by outside code through the getters; startChunk serializes the header frames and
	 * endChunk the footer frames into every chunk when data events are enabled.
	 */
	private ID3Frames headerID3Frames = new ID3Frames();
	private ID3Frames footerID3Frames = new ID3Frames();

	private ID3Frames headerAudioID3Frames = new ID3Frames();
	private ID3Frames footerAudioID3Frames = new ID3Frames();

	private ICupertinoChunkWriter chunkWriter = this;
	/**
	 * Optional; addToChunk asks it to turn data packets into ID3 frames, and without it data
	 * packets add nothing.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Largest chunk duration used in each playlist's target-duration line; it persists across
	 * builds and is reset only when negative or above five times the target.
	 */
	private long videoMaxDuration = -1;
	private long audioMaxDuration = -1;

	private IHTTPStreamerApplicationContext appContext = null;
	/**
	 * Name put into segment entries; init replaces it with a random name when the randomization
	 * setting is on.
	 */
	private String mediaName = FileChunk.toString(37 * 63, "");
	
	/**
	 * Works out the chunk duration a stream will get without creating a packetizer. Starting from
	 * the default constant, it reads the packetizer definition, then the application's packetizer
	 * properties, then the definition again, and finally the application properties, each read
	 * using the previous result as its default. A value found in a later read wins, so the
	 * application's last key takes priority over everything.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		int defaultDuration = CHUNKDURATIONTARGET;
		WMSProperties customDataProperties = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties liveStreamPacketizerProperties = null;
		// The definition lookup may return null; then only the application's packetizer properties
		// are read.
		LiveStreamPacketizerItem liveStreamPacketizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (liveStreamPacketizerDef != null)
			liveStreamPacketizerProperties = liveStreamPacketizerDef.getProperties();

		if (liveStreamPacketizerProperties != null)
			defaultDuration  = liveStreamPacketizerProperties.getPropertyInt(Base64.substring("", 1053 / 225), defaultDuration);		

		int chunkDurationTarget = customDataProperties.getPropertyInt(FileChunk.toString(-35 - 37, ""), defaultDuration);	
		
		if (liveStreamPacketizerProperties != null)
		{
			chunkDurationTarget = liveStreamPacketizerProperties.getPropertyInt(Base64.substring("", 917 / 165), chunkDurationTarget);			
		}
		
		return customDataProperties.getPropertyInt(Base64.substring("", 99 + 114), chunkDurationTarget);	
	}

	/**
	 * Loads settings, pushes them into the packet handler and TS packetizer, logs the chunk
	 * settings, and then resolves the encryption info. Call it before any packet arrives, because
	 * applyChunkSettings and encInfo are set up only here.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance inAppInstance, LiveStreamPacketizerItem inPacketizerDef)
	{
		super.init(streamName, packetizerName, inAppInstance, inPacketizerDef);
		// Kept for the playlist builders, which read the version number from it when it is the
		// cupertino application context.
		appContext = inAppInstance.getHTTPStreamerApplicationContext(Base64.substring("", 31 - 25), true);
		
		WMSProperties properties = getProperties();
		
		WMSProperties appInstanceProperties = inAppInstance.getProperties();
		WMSProperties httpStreamerProperties = inAppInstance.getHTTPStreamerProperties();
		
		// Most settings below are read twice, each read passing the previous value as the default,
		// so the second key wins when both are present and the field default applies when neither
		// is.
		titleStr = properties.getPropertyStr(FileChunk.toString(422 / 62, ""), titleStr);
		
		useExtInf = properties.getPropertyBoolean(Base64.substring("", 183 / 49), useExtInf);
		useExtInf = properties.getPropertyBoolean(Base64.substring("", 1456 / 209), useExtInf);
		// Application instance properties are read after the packetizer properties, so for this
		// setting the application level overrides the packetizer level.
		useExtInf = appInstanceProperties.getPropertyBoolean(Base64.substring("", 38 + 49), useExtInf);		
		useExtInf = appInstanceProperties.getPropertyBoolean(Base64.substring("", 560 / 126), useExtInf);

		maxChunkCount = properties.getPropertyInt(Base64.substring("", -57 - -4), maxChunkCount);	
		maxChunkCount = properties.getPropertyInt(Base64.substring("", 687 / 115), maxChunkCount);	
		
		maxChunkLogCount = properties.getPropertyInt(FileChunk.toString(-49 - 40, ""), maxChunkLogCount);
		maxChunkLogCount = properties.getPropertyInt(Base64.substring("", 679 / 149), maxChunkLogCount);
		
		playlistChunkCount = properties.getPropertyInt(Base64.substring("", 59 * 55), playlistChunkCount);
		playlistChunkCount = properties.getPropertyInt(FileChunk.toString(29 * 21, ""), playlistChunkCount);
		
		repeaterChunkCount = properties.getPropertyInt(Base64.substring("", 75 - 4), repeaterChunkCount);
		repeaterChunkCount = properties.getPropertyInt(FileChunk.toString(507 / 124, ""), repeaterChunkCount);
		
		chunkDurationTarget = properties.getPropertyInt(FileChunk.toString(1427 / 233, ""), chunkDurationTarget);
		chunkDurationTarget = properties.getPropertyInt(Base64.substring("", 726 / 120), chunkDurationTarget);
		
		chunkDurationTolerance = properties.getPropertyInt(Base64.substring("", 565 / 138), chunkDurationTolerance);
		chunkDurationTolerance = properties.getPropertyInt(Base64.substring("", 950 / 146), chunkDurationTolerance);
		
		waitForCodecTime = properties.getPropertyInt(Base64.substring("", 118 - 37), waitForCodecTime);
		waitForCodecTime = properties.getPropertyInt(FileChunk.toString(17 + 61, ""), waitForCodecTime);
		
		maxSaveHolderSize = properties.getPropertyInt(FileChunk.toString(437 / 117, ""), maxSaveHolderSize);
		maxSaveHolderSize = properties.getPropertyInt(FileChunk.toString(33 - -1, ""), maxSaveHolderSize);
	
		maxChunkKeyCount = properties.getPropertyInt(Base64.substring("", -54 - -6), maxChunkKeyCount);
		maxChunkKeyCount = properties.getPropertyInt(FileChunk.toString(29 * 15, ""), maxChunkKeyCount);
		
		chunkBreakOnPTS = properties.getPropertyBoolean(Base64.substring("", -42 - -11), chunkBreakOnPTS);
		chunkBreakOnPTS = properties.getPropertyBoolean(Base64.substring("", -27 - 51), chunkBreakOnPTS);
		
		packetSortTime = properties.getPropertyInt(FileChunk.toString(483 / 74, ""), packetSortTime);
		packetSortTime = properties.getPropertyInt(FileChunk.toString(47 * 3, ""), packetSortTime);
		
		forceH264BaselineProfile = properties.getPropertyBoolean(Base64.substring("", 101 - 59), forceH264BaselineProfile);
		forceH264BaselineProfile = properties.getPropertyBoolean(Base64.substring("", 47 - 29), forceH264BaselineProfile);
		// The HTTP streamer properties are read last, so they override both packetizer reads of
		// this flag.
		forceH264BaselineProfile = httpStreamerProperties.getPropertyBoolean(FileChunk.toString(51 * 25, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = httpStreamerProperties.getPropertyBoolean(Base64.substring("", 61 * 3), forceH264BaselineProfile);
		
		audioOnlyRendition = properties.getPropertyBoolean(FileChunk.toString(31 - -7, ""), audioOnlyRendition);
		// The HTTP streamer properties override the packetizer property for the audio-only
		// rendition flag.
		audioOnlyRendition = httpStreamerProperties.getPropertyBoolean(Base64.substring("", 3 * 61), audioOnlyRendition);
						
		forceAACProfile = properties.getPropertyInt(Base64.substring("", 33 * 9), forceAACProfile);
		forceAACProfile = properties.getPropertyInt(Base64.substring("", 106 - 61), forceAACProfile);
		
		debugAACTimecodes = properties.getPropertyBoolean(FileChunk.toString(59 * 61, ""), debugAACTimecodes);
		debugAACTimecodes = properties.getPropertyBoolean(Base64.substring("", 86 + 96), debugAACTimecodes);
		
		debugMP3Timecodes = properties.getPropertyBoolean(FileChunk.toString(33 * 53, ""), debugMP3Timecodes);
		debugMP3Timecodes = properties.getPropertyBoolean(FileChunk.toString(60 - 40, ""), debugMP3Timecodes);
		
		logChunkSizes = properties.getPropertyBoolean(FileChunk.toString(26 - 34, ""), logChunkSizes);
		cacheable = properties.getPropertyBoolean(Base64.substring("", 87 - 14), cacheable);
		cacheable = properties.getPropertyBoolean(FileChunk.toString(17 * 55, ""), cacheable);
		
		audioGroupCount = properties.getPropertyInt(FileChunk.toString(1600 / 246, ""), audioGroupCount);	
		audioGroupCount = properties.getPropertyInt(Base64.substring("", -42 - 23), audioGroupCount);	

		
		encryptionUrlPrefix = properties.getPropertyStr(FileChunk.toString(59 * 61, ""), encryptionUrlPrefix);
		// Like the settings below, the prefix from the application instance properties replaces
		// the packetizer's when set.
		encryptionUrlPrefix = appInstanceProperties.getPropertyStr(FileChunk.toString(20 + 121, ""), encryptionUrlPrefix);
		
		liveEncryptionEnabled = properties.getPropertyBoolean(Base64.substring("", 35 * 23), liveEncryptionEnabled);
		liveEncryptionEnabled = appInstanceProperties.getPropertyBoolean(Base64.substring("", 32 - 39), liveEncryptionEnabled);
		
		repeaterKeyString = properties.getPropertyStr(FileChunk.toString(39 + 8, ""), repeaterKeyString);
		repeaterKeyString = appInstanceProperties.getPropertyStr(Base64.substring("", 109 - 1), repeaterKeyString);
		
		enableDataEvents = properties.getPropertyBoolean(Base64.substring("", 51 + 87), enableDataEvents);
		enableDataEvents = appInstanceProperties.getPropertyBoolean(Base64.substring("", 479 / 112), enableDataEvents);
		
		// disable playlist randomization by default
		boolean randomize3gpPlaylist = properties.getPropertyBoolean(FileChunk.toString(32 - 57, ""), false);
		if (randomize3gpPlaylist)
		{
			mediaName = LiveStreamPacketizerCupertinoUtils.getRandomMediaName(8);
		}
		
		// Must run after all settings are read, because it copies the current field values into
		// the packet handler.
		applyChunkSettings();

		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		tsPacketizer.setEnableDataEvents(enableDataEvents);
		
		// Used only to tag the log lines that follow.
		String streamNameStr = getContextStr();
	
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", -17 - 51) + streamNameStr + FileChunk.toString(-26 - 63, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(98 - 81, "") + streamNameStr + Base64.substring("", 29 * 57) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 39 * 45) + streamNameStr + Base64.substring("", 78 + 76) + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", -30 - 34) + streamNameStr + Base64.substring("", 25 * 55) + playlistChunkCount);

		if (forceH264BaselineProfile)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 63 + 42) + streamNameStr + FileChunk.toString(517 / 78, ""));
		}

		if (forceAACProfile >= 0)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(66 - 37, "") + streamNameStr + Base64.substring("", 656 / 157) + AACUtils.profileObjectTypeToString(forceAACProfile));
		}

		if (randomize3gpPlaylist)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", -25 - 59) + streamNameStr + Base64.substring("", 9 + 114) + mediaName);
		}

		CupertinoEncInfo modInfo = null;
		// Exactly one of three sources sets encInfo: a module callback when live encryption is on,
		// a key from the virtual host's streamer context plus the URL prefix when a prefix is set,
		// or the default info from the utils otherwise.
		if (liveEncryptionEnabled)
		{
			modInfo = new CupertinoEncInfo();
			// chunk type 1: initial key request
			inAppInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, modInfo, -1, 1);
			// The callback fills modInfo in place; an invalid result leaves encInfo null, so no
			// encryptors are created later.
			if (modInfo.isValid())
			{
				synchronized (encLock) {
					encInfo = modInfo;	
				}
			}
		}
		else
		if (encryptionUrlPrefix != null)
		{
			// A null key leaves encInfo unset even though a prefix was configured.
			byte[] encKey = inAppInstance.getVHost().getHTTPStreamerContext().getEncKey(inAppInstance, streamName);
			if (encKey != null)
			{
				inAppInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(inAppInstance, streamName, encKey);				
				String encUrlStr = encryptionUrlPrefix;
				if (!encUrlStr.endsWith(""))
					encUrlStr += "";
				// The key URL is the prefix followed by the application name, the instance name
				// and the URL-encoded stream name.
				encUrlStr += inAppInstance.getApplication().getName() + "" + inAppInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + FileChunk.toString(35 + 88, "");
				synchronized (encLock) {
					// The key is stored both as raw bytes and as a hex string.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrlStr);
					encInfo.setInternal(true);
				}
			}
		}
		else		
		{
			CupertinoEncInfo defaultInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(inAppInstance, streamName);
			if (defaultInfo != null)
			{
				synchronized (encLock) {
					encInfo = defaultInfo;						
				}	
			}
		}
		
		// Reads encInfo under the lock once and works on the local reference so the checks and
		// logs below use the same object.
		CupertinoEncInfo cloneInfo = null;
		synchronized (encLock) {
			cloneInfo = encInfo;
		}
	
		if (cloneInfo != null)
		{
			// Runs only when some encryption info exists; it derives repeater bytes when a
			// repeater key string is configured.
			applyRepeaterKey();
			if (cloneInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(362 / 76, "") + streamNameStr + FileChunk.toString(63 * 7, "") + cloneInfo.getEncKey().substring(28));
			if (cloneInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(30 - 8, "") + streamNameStr + Base64.substring("", 61 * 9) + cloneInfo.getEncUrl());
		}
		
	}
	
	/**
	 * Derives the repeater form of the current encryption key from repeaterKeyString and stores it
	 * on encInfo, so startChunk can hand it to each chunk and repeater item. It does nothing when
	 * no repeater key string is set or the derivation returns null.
	 */
	private final void applyRepeaterKey()
	{
		byte[] repeaterBytes = null;
		synchronized (encLock) 
		{
			if (repeaterKeyString != null)
				repeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyString);
			
			if (repeaterBytes != null)
				encInfo.setEncRepeaterBytes(repeaterBytes);
		}
	}
	
	/**
	 * Closes and drops both encryptors; endChunk calls it after each chunk and resetStream on
	 * reset, so encryptors never span two chunks.
	 */
	private final void closeEncryptors()
	{
		synchronized (encLock) {
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}		
	}

	/**
	 * Creates a fresh encryptor for the given chunk index when the current encInfo is valid; the
	 * audio encryptor exists only for the audio-only rendition. With no valid info both stay null
	 * and the encrypt methods pass blocks through unchanged.
	 */
	private final void initEncryptors(long chunkIndex)
	{
		synchronized (encLock) {
			if (encInfo != null && encInfo.isValid())
			{
				videoEncryptor = new CupertinoEncryptor();
				// The index is narrowed to int for the encryptor.
				videoEncryptor.init(encInfo, (int)chunkIndex);
				
				if (audioOnlyRendition)
				{
					audioEncryptor = new CupertinoEncryptor();
					audioEncryptor.init(encInfo, (int)chunkIndex);
				}
			}
		}	
	}

	/**
	 * Before each chunk, gives the module callback a copy of the current info, or a new empty one,
	 * to change for this chunk index. A valid result that differs from the current info replaces
	 * it and re-derives the repeater bytes; otherwise encInfo is left alone.
	 */
	private final void refreshEncryption(long chunkIndex)
	{
		CupertinoEncInfo modInfo = null;
		if (liveEncryptionEnabled)
		{
			synchronized (encLock) {
				if (encInfo == null)
					modInfo = new CupertinoEncInfo();
				else
					modInfo = encInfo.clone();
			}
			// chunk type 3: before the chunk starts
			super.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, super.streamName, modInfo, chunkIndex, 3);
			if (modInfo.isValid())
			{
				synchronized (encLock)
				{
					if (!modInfo.equals(encInfo))
					{
						encInfo = modInfo;
						applyRepeaterKey();
					}
				}
			}
			
		}
	}
	
	/**
	 * Copies the current settings into whichever packet handler is installed; called from init and
	 * again after internalResetStream creates a new handler with its own defaults.
	 */
	private final void applyChunkSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
	}
	
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized (encLock) {
			return encInfo;
		}
	}

	/**
	 * Hands the stream to the packet handler, which later drives the chunk callbacks.
	 */
	public void internalStartStream(IMediaStream inStream)
	{
		packetHandler.startStream(inStream);
	}
	
	public void internalResetStream(IMediaStream inStream)
	{
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.substring("", 33 * 31) + inStream.getContextStr() + "");
		// A new handler drops whatever packets and timing the old one held; the settings must be
		// applied again before it handles packets.
		packetHandler = new CupertinoPacketHandler();
		applyChunkSettings();
		resetStream();
	}
	
    /**
     * Drops open chunks, held and queued holders, codec history and encryptors, then empties both
     * chunk maps. Only the video playlist is rebuilt here, so it becomes the empty form while the
     * audio playlist keeps its last text until the next audio chunk ends.
     */
    public void resetStream()
    {
    	videoChunk = null;
    	audioChunk = null;
    	
    	currentVideoHolder = null;
    	currentAudioHolder = null;
    	
    	pendingAudioHolders.clear();
    	pendingVideoHolders.clear();

    	lastVideoCodecInfo = null;
    	lastAudioCodecInfo = null;
    	lastAudioChunkCodecInfo = null;
        
		closeEncryptors();
    	
    	// The maps are cleared and the playlist rebuilt under the same lock so a reader never
    	// finds chunks the playlist no longer lists.
    	synchronized (chunkLock)
    	{
    		videoChunkMap.clear();
    		audioChunkMap.clear();
        	buildVideoPlaylist();
    	}
    	
    	synchronized (chunkLock)
    	{
    		// end the previous list of items with a stream reset repeater item unless it already ends with one
    		boolean addNew = true;
    		int repeaterCount = repeaterItems.size();
    		if (repeaterCount > 0)
    		{
    			CupertinoRepeaterHolder lastRepeaterHolder = repeaterItems.get(repeaterCount-1);
    			// repeater type 4: stream reset
    			if (lastRepeaterHolder.getRepeaterType() == 4)
    				addNew = false;    			
    		}
    	
    		// Avoids stacking reset markers when several resets happen with no chunk in between.
    		if (addNew)
    		{
    			CupertinoRepeaterHolder resetRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
    			repeaterSequence++;
    			repeaterItems.add(resetRepeaterHolder);
    		}
    	}
    }

	/**
	 * Marks the packetizer as active before the handler processes the packet.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Opens the next chunk for the main stream and, in an audio-only rendition, the matching audio
	 * chunk. The order matters: the index is bumped, encryption is refreshed for that index, the
	 * chunks are created with the current key URL and repeater bytes, the encryptors are
	 * initialized for the index, and only then are the header holders queued so they are encrypted
	 * with this chunk's key.
	 */
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long timecode)
	{
		this.currentChunkIndex++;
		this.streamMode = streamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		
		refreshEncryption(this.currentChunkIndex);
		
		String chunkEncUrl = "";
		byte[] chunkEncrypBytes = null;
		synchronized (encLock)
		{
			if (encInfo != null)
			{
				chunkEncUrl 		= encInfo.getEncUrl();
				chunkEncrypBytes 	= encInfo.getEncRepeaterBytes();
			}
		}
		
		startChunkTS(this.currentChunkIndex, false, streamMode, videoCodecId, audioCodecId, timecode, chunkEncUrl, chunkEncrypBytes);
		if (audioOnlyRendition)
		{
			// For the audio-only chunk the mode follows the audio codec rather than the main
			// stream mode.
			int audioStreamMode = STREAMMODE_AAC;
			// audio codec id 2 is MP3
			if (this.audioCodecId == 2)
				audioStreamMode = STREAMMODE_MP3;
			// Both chunks share the same index, so the audio playlist numbers segments the same
			// way as the main one.
			startChunkAudioTS(this.currentChunkIndex, false, audioStreamMode, videoCodecId, audioCodecId, timecode, chunkEncUrl, chunkEncrypBytes);
		}
		
		initEncryptors(this.currentChunkIndex);

		// holder type 18 carries data (headers and ID3 tags)
    	if (streamMode == STREAMMODE_TS)
    	{
        	// Timecodes are in milliseconds and multiplied by 90 for the second clock value, so a
        	// chunk starting at 2000 ms gets 180000.
        	byte[] tsHeader = tsPacketizer.getTSHeader(7, this.audioCodecId);
         	CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode*90);
         	// With both codecs known this holder is not audio or video, so sortTS passes it
         	// straight to encryptTS, ahead of any queued media.
         	sortTS(tsHolder, false);
    	}
    	else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
    	{
    		byte[] tagHeader = tsPacketizer.getAudioID3TagHeader(timecode*90);
         	CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tagHeader, 0, tagHeader.length, timecode, timecode*90);
         	sortTS(tsHolder, false);
     	}
        
        // Header frames are serialized anew for every chunk, so frames changed through
        // getID3FramesHeader affect the next chunk started.
        if (enableDataEvents && !headerID3Frames.isEmpty())
        {
        	byte[] id3Header = headerID3Frames.serialize(true, true, 0);
         	CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3Header, 0, id3Header.length, timecode, timecode*90);
         	sortTS(tsHolder, false);
        }

        // The audio chunk gets its own tag header and the audio-specific header frames, queued
        // through sortAudioTS.
        if (audioOnlyRendition)
        {
	        {
	    		byte[] tagHeader = tsPacketizer.getAudioID3TagHeader(timecode*90);
	         	CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tagHeader, 0, tagHeader.length, timecode, timecode*90);
	         	sortAudioTS(tsHolder, false);
	     	}
	        
	        if (enableDataEvents && !headerAudioID3Frames.isEmpty())
	        {
	        	byte[] id3Header = headerAudioID3Frames.serialize(true, true, 0);
	         	CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3Header, 0, id3Header.length, timecode, timecode*90);
	         	sortAudioTS(tsHolder, false);
	        }
        }
	}
	
	class FlushResults
	{
		
	}
	
	/**
	 * Closes the current chunk. The footer frames are queued first and both sort queues flushed
	 * before endChunkTS and endChunkAudioTS run, because those set the open chunks to null and any
	 * holder added afterwards would have no chunk to go into.
	 */
	public void endChunk(long timecode)
	{	
		// add the id3 footer tags at the end of the chunk
		if (enableDataEvents && !footerID3Frames.isEmpty())
		{
        	byte[] id3Footer = footerID3Frames.serialize(true, true, 0);
	       	CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3Footer, 0, id3Footer.length, timecode, timecode*90);
	       	sortTS(tsHolder, false);
		}
		
		if (enableDataEvents && audioOnlyRendition && !footerAudioID3Frames.isEmpty())
		{
        	byte[] id3Footer = footerAudioID3Frames.serialize(true, true, 0);
	       	CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3Footer, 0, id3Footer.length, timecode, timecode*90);
	       	sortAudioTS(tsHolder, false);
		}
	       	
       	// A flush drains both pending queues in timecode order and then releases the last held
       	// holder with the final-block flag set for the encryptor.
       	sortTS(null, true);		
       	sortAudioTS(null, true);

		endChunkTS(timecode);
		if (audioOnlyRendition)
		{
			endChunkAudioTS(timecode);
		}
		
		// The encryptors belong to this chunk only; startChunk creates new ones.
		closeEncryptors();
	}
	
	// only used for audio renditions
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean isFlush)
	{
		// No interleaving is needed here; the holder goes straight to the one-step-behind
		// encryption stage.
		if (tsHolder != null)
			encryptAudioTS(tsHolder);
		
        if (isFlush)
        {
        	encryptAudioTS(null);
        }
	}
	
	/**
	 * Merges audio and video holders into the main chunk in timecode order. Without a flush it
	 * emits only while both queues are non-empty, because a later holder of the missing kind could
	 * still have an earlier timecode. For example, with audio at 0 and 23 ms and video at 10 ms
	 * queued, it emits audio 0, then video 10, and keeps audio 23 waiting.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean isFlush)
	{
		// pass all data directly to encryptTS for these 2 conditions
		if (videoCodecId == -1 || audioCodecId == -1)
		{
			if (tsHolder != null)
			{
				encryptTS(tsHolder);
			}
			
			if (isFlush)
				encryptTS(null);
			return;
		}
		
		if (tsHolder != null)
		{
			// Only audio and video holders are queued; header, ID3 and data holders go out
			// immediately, ahead of any media still waiting in the queues.
			int holderType = tsHolder.getType();
			// holder type 8: audio, 9: video
			switch(holderType)
			{
				case 8:
					pendingAudioHolders.add(tsHolder);
					break;
				case 9:
					pendingVideoHolders.add(tsHolder);
					break;
				default:
					encryptTS(tsHolder);
					break;
			}			
		}

		// once a video and audio holder are available, handle the data in timecode order
		boolean flush = false;
    	// A flush keeps going while either queue has items, so nothing is left behind at the end
    	// of a chunk.
    	if (isFlush)
    	{
    		flush = pendingAudioHolders.size() > 0 || pendingVideoHolders.size() > 0;
    	}
    	else
    	{
    		flush = pendingAudioHolders.size() > 0 && pendingVideoHolders.size() > 0;    			
    	}
    	
		while (flush)
		{
			// A missing side counts as the largest possible timecode, so during a flush the
			// non-empty queue always wins.
			Long audioTC = Long.MAX_VALUE;
			Long videoTC = Long.MAX_VALUE;
			if (pendingAudioHolders.size() > 0)
				audioTC = pendingAudioHolders.get(0).getTimecode();
			if (pendingVideoHolders.size() > 0)
				videoTC = pendingVideoHolders.get(0).getTimecode();

			// Video is taken only when strictly earlier, so equal timecodes put the audio holder
			// first.
			if (videoTC < audioTC)
				encryptTS(pendingVideoHolders.remove(0));
			else
				encryptTS(pendingAudioHolders.remove(0));

			if (isFlush)
				flush = pendingAudioHolders.size() > 0 || pendingVideoHolders.size() > 0;    			
			else
				flush = pendingAudioHolders.size() > 0 && pendingVideoHolders.size() > 0;
		}
		
    	// Pushes out the last held holder with the final-block flag.
    	if (isFlush)
    	{
    		encryptTS(null);
    	}
    }
	
	// encrypts the previously queued holder of the main chunk and adds it; a null holder marks the last block
	public void encryptTS(CupertinoTSHolder tsHolder)
    {
    	// Works one holder behind: the incoming holder is only stored, and the one stored before
    	// it is encrypted and added. Passing null tells the encryptor the stored block is the
    	// chunk's last and leaves nothing held.
    	if (currentVideoHolder != null)
    	{
    		synchronized (encLock)
    		{
    			if (videoEncryptor != null)
    			{
    		    	byte[] tsBlock = currentVideoHolder.getBlock();
    				int tsOffset = currentVideoHolder.getOffset();
    				int tsLen = currentVideoHolder.getLen();
    				
    		        // The encryptor may return null, in which case the holder keeps its original
    		        // bytes.
    		        byte[] encBlock = videoEncryptor.encryptChunk(tsBlock, tsOffset, tsLen, tsHolder == null);
    		        if (encBlock != null)
    		        {
    		            // The holder now points at the whole encrypted array, so offset resets to
    		            // zero and length follows the new array.
    		            currentVideoHolder.setBlock(encBlock);
    		            currentVideoHolder.setOffset(0);
    		            currentVideoHolder.setLen(encBlock.length);
    		        }
    			}
    		}
    		
    		// Added outside encLock; the chunk and repeater updates do not need the encryption
    		// lock.
    		addToChunkTS(currentVideoHolder);
    		currentVideoHolder = null;
    	}
    	
    	currentVideoHolder = tsHolder;
    }

	// encrypts the previously queued holder of the audio chunk and adds it; a null holder marks the last block
	// only used for audio renditions
    public void encryptAudioTS(CupertinoTSHolder tsHolder)
    {
    	// Same one-behind scheme as encryptTS, using the audio encryptor and adding to the audio
    	// chunk.
    	if (currentAudioHolder != null)
    	{
    		synchronized (encLock) {
    			if (audioEncryptor != null)
    			{
    		    	byte[] tsBlock = currentAudioHolder.getBlock();
    				int tsOffset = currentAudioHolder.getOffset();
    				int tsLen = currentAudioHolder.getLen();
    				
    		        byte[] encBlock = audioEncryptor.encryptChunk(tsBlock, tsOffset, tsLen, tsHolder == null);
    		        if (encBlock != null)
    		        {
    		            currentAudioHolder.setBlock(encBlock);
    		            currentAudioHolder.setOffset(0);
    		            currentAudioHolder.setLen(encBlock.length);
    		        }
    			}
    		}
    		
    		addToChunkAudioTS(currentAudioHolder);
    		currentAudioHolder = null;
    	}
    	
    	currentAudioHolder = tsHolder;
    }

    // addToChunk is called by the packethandler in order to add audio/video/data frames
    // all frames go to the main chunk; audio and data frames are also added to the audio chunk
    // when producing an audio-only rendition
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		// Holders for the main chunk and the audio chunk are built separately because their byte
		// formats can differ.
		byte[] tsData = null;
		CupertinoTSHolder tsHolder = null;
		byte[] audioTSData = null;
		CupertinoTSHolder audioTSHolder = null;
		
		// Audio conversion follows the stream mode for the main chunk; TS is used for any mode
		// other than MP3 and AAC.
		if (packetHolder.getType() == 8)
		{
			if (streamMode == STREAMMODE_MP3)
			{
				tsData = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			}
			else
			if (streamMode == STREAMMODE_AAC)
			{
				tsData = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());				
			}
			else
			{
				tsData = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());			
			}
			// A null conversion result adds nothing for this packet.
			if (tsData != null)
			{
				tsHolder = new CupertinoTSHolder(packetHolder.getType(), packetHolder.getCodec(), tsData, 0, tsData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				tsHolder.setDataLen(packetHolder.getDataLen());
			}

			// The audio chunk is converted by codec instead of stream mode; an audio codec other
			// than MP3 or AAC produces no audio-chunk holder.
			if (audioOnlyRendition)
			{
				// audio codec id 2 is MP3, 10 is AAC
				if (packetHolder.getCodec() == 2)
				{
					audioTSData = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				}
				else
				if (packetHolder.getCodec() == 10)
				{
					audioTSData = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());					
				}

				if (audioTSData != null)
				{
					audioTSHolder = new CupertinoTSHolder(packetHolder.getType(), packetHolder.getCodec(), audioTSData, 0, audioTSData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					audioTSHolder.setDataLen(packetHolder.getDataLen());
				}
			}
		}
		else
		if (packetHolder.getType() == 9)
		{
			// A codec config packet only updates the packetizer's state and produces no holder.
			if (packetHolder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				tsData = tsPacketizer.videoPacketToTS(packetHolder); 
				if (tsData != null)
				{
					tsHolder = new CupertinoTSHolder(packetHolder.getType(), packetHolder.getCodec(), tsData, 0, tsData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					// The key flag is kept so the chunk can count key frames.
					tsHolder.setKey(packetHolder.isKey());
				}
			}
		}
		else
		if ((		packetHolder.getType() == 18 
				|| 	packetHolder.getType() == 15
				) && enableDataEvents)
		{
			// Data packets add nothing without a data handler or when the handler fills no frames,
			// since id3Frames stays or becomes null.
			ID3Frames id3Frames = null;
			// Read once into a local so the null check and the call use the same handler even if
			// setDataHandler runs meanwhile.
			IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
			if (dataHandler != null)
			{
				id3Frames = new ID3Frames();
				dataHandler.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), id3Frames);
				if (id3Frames.getSize() <= 0)
					id3Frames = null;
			}
			
			if (id3Frames != null)
			{
				if (streamMode == STREAMMODE_MP3)
				{
					tsData = tsPacketizer.dataPacketsToMP3(id3Frames);
				}
				else
				if (streamMode == STREAMMODE_AAC)
				{
					tsData = tsPacketizer.dataPacketsToAAC(id3Frames);				
				}
				else
				{
	    			// Only the TS form needs the packet's timecode passed in.
	    			tsData = tsPacketizer.dataPacketsToTS(id3Frames, packetHolder.getTimecode90());
				}
				
				if (tsData != null)
				{
					// The holder type is set to 18 for both incoming data types, so later stages
					// treat them alike.
					tsHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), tsData, 0, tsData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
				}
				
				if (audioOnlyRendition)
				{
					if (packetHolder.getCodec() == 2)
						audioTSData = tsPacketizer.dataPacketsToMP3(id3Frames);
					else
					if (packetHolder.getCodec() == 10)
						audioTSData = tsPacketizer.dataPacketsToAAC(id3Frames);					

					if (audioTSData != null)
					{
						audioTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), audioTSData, 0, audioTSData.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						audioTSHolder.setDataLen(packetHolder.getDataLen());
					}
				}
			}
		}
		
		// queue the holders for the main chunk and the audio-only chunk
		if (tsHolder != null)
		{
			// Each holder goes through its own ordering and encryption path: the main one may wait
			// in the interleave queues, the audio one only one step.
			sortTS(tsHolder, false);
		}
		
		if (audioTSHolder != null)
		{
			sortAudioTS(audioTSHolder, false);
		}
	}
	
    /**
     * Stores the new audio codec info on whichever chunks are open and records it as a repeater
     * item, so a replay sees the change at the same point in the item sequence.
     */
    public void setCodecInfoAudio(MediaCodecInfoAudio audio)
    {
    	touch(System.currentTimeMillis());
    	
    	if (audioChunk != null)
    		audioChunk.setCodecInfoAudio(audio);
    	if (videoChunk != null)
    		videoChunk.setCodecInfoAudio(audio);
    	
		CupertinoRepeaterHolder repeaterChunkAudioCodec = new CupertinoRepeaterHolder(repeaterSequence);
		// repeater type 6: audio codec info
		repeaterChunkAudioCodec.setRepeaterType(6);
		repeaterChunkAudioCodec.setCodecInfoAudio(audio);
		// The sequence is taken and increased before the lock, while the item is added under it.
		repeaterSequence++;    
		
    	synchronized (chunkLock)
    	{
    		repeaterItems.add(repeaterChunkAudioCodec);
    	}
    }

    /**
     * Video counterpart of setCodecInfoAudio; it marks the change on both open chunks.
     */
    public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
    {
    	touch(System.currentTimeMillis());
    	if (audioChunk != null)
    		audioChunk.setCodecInfoVideo(videoCodecInfo);
    	if (videoChunk != null)
    		videoChunk.setCodecInfoVideo(videoCodecInfo);
    	
		CupertinoRepeaterHolder repeaterChunkVideoCodec = new CupertinoRepeaterHolder(repeaterSequence);
		// repeater type 5: video codec info
		repeaterChunkVideoCodec.setRepeaterType(5);
		repeaterChunkVideoCodec.setCodecInfoVideo(videoCodecInfo);
		repeaterSequence++;    
		
    	synchronized (chunkLock)
    	{
    		repeaterItems.add(repeaterChunkVideoCodec);
    	}
    }

	/**
	 * Opens the audio-only chunk and records its start as a repeater item. When isVideo is true
	 * and no key has been loaded yet, it first recovers the encryption key from the repeater bytes
	 * with repeaterKeyString and stores it on encInfo. startChunk passes false, so that branch
	 * runs only for callers that pass true.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean isVideo, int streamMode, int videoCodecId, int audioCodecId, long timecode, String chunkEncUrl, byte[] repeaterKeyBytes)
	{
    	touch(System.currentTimeMillis());
    	if (isVideo && !encKeyLoaded)
    	{
    		synchronized (encLock)
	    	{
		    	if (repeaterKeyBytes != null && repeaterKeyString != null)
		    	{
		    		if (encInfo != null)
		    		{
		        		byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(repeaterKeyBytes, repeaterKeyString);    
		        		if (encKeyBytes != null)
		        		{
		        			encInfo.setEncKeyBytes(encKeyBytes);			
		        			encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));	
		        			encInfo.setEncRepeaterBytes(repeaterKeyBytes);
		        		}
		    		}
		    	}
	    	}
	    	// Set even when recovery did not produce a key, so it is tried only once.
	    	encKeyLoaded = true;
    	}
    	
    	// The new chunk replaces any open one without ending it; endChunkAudioTS must be called
    	// first to keep the previous chunk.
    	audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
    	audioChunk.setStartTimecode(timecode);
    	audioChunk.setCacheable(cacheable);
    	audioChunk.setEncUrl(chunkEncUrl);
    	audioChunk.setEncRepeaterBytes(repeaterKeyBytes);
    	audioChunk.setStreamMode(streamMode);

    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, chunkEncUrl, timecode, repeaterKeyBytes);
    	// repeater type 11: audio chunk start
    	repeaterHolder.setRepeaterType(11);
    	repeaterSequence++;    
    	
    	synchronized (chunkLock)
    	{
    		repeaterItems.add(repeaterHolder);
    	}	        
	}
    
	/**
	 * Opens the main chunk with the given index, start timecode, caching flag, key URL, repeater
	 * bytes and stream mode, and records a repeater item for the start. The key-recovery branch
	 * works like the one in startChunkAudioTS and shares its encKeyLoaded flag.
	 */
	public void startChunkTS(int chunkIndex, boolean isVideo, int streamMode, int videoCodecId, int audioCodecId, long timecode, String chunkEncUrl, byte[] repeaterKeyBytes)
	{
    	touch(System.currentTimeMillis());
    	if (isVideo && !encKeyLoaded)
    	{
    		synchronized (encLock)
	    	{
		    	if (repeaterKeyBytes != null && repeaterKeyString != null)
		    	{
		    		if (encInfo != null)
		    		{
		        		byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(repeaterKeyBytes, repeaterKeyString);    
		        		if (encKeyBytes != null)
		        		{
		        			encInfo.setEncKeyBytes(encKeyBytes);			
		        			encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));	
		        			encInfo.setEncRepeaterBytes(repeaterKeyBytes);
		        		}
		    		}
		    	}
	    	}
	    	encKeyLoaded = true;
    	}
    	
    	videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
    	videoChunk.setStartTimecode(timecode);
    	videoChunk.setCacheable(cacheable);
    	videoChunk.setEncUrl(chunkEncUrl);
    	videoChunk.setEncRepeaterBytes(repeaterKeyBytes);
    	videoChunk.setStreamMode(streamMode);

    	// This repeater item keeps the default type set by the constructor, unlike the audio
    	// start, which is set to type 11.
    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, chunkEncUrl, timecode, repeaterKeyBytes);
    	repeaterSequence++;    
    	
    	synchronized (chunkLock)
    	{
    		repeaterItems.add(repeaterHolder);
    	}	        
	}
	
	/**
	 * Finishes the audio chunk in three independent try blocks, so a failure in recording,
	 * measuring or publishing is logged and the next step still runs. It records the end, sets the
	 * duration and codec-change flag, adds the chunk to the map and bitrate, trims, rebuilds the
	 * audio playlist, and finally drops the open chunk.
	 */
	public void endChunkAudioTS(long timecode)
	{
    	touch(System.currentTimeMillis());

    	// add the repeater item to the repeater list
        try
        {
        	if (audioChunk != null)
        	{
	        	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, audioChunk.getChunkIndex(), timecode);
	        	// repeater type 12: audio chunk end
	        	repeaterHolder.setRepeaterType(12);
	        	repeaterSequence++;    
	        	
	        	synchronized (chunkLock)
	        	{
					repeaterItems.add(repeaterHolder);
	        	}	        
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 568 / 100) + getContextStr() + Base64.substring("", 17 * 41) + e.toString());
		}
        
        long endChunkDuration = 0;
    	try
    	{
    		if (audioChunk != null)
        	{
    			// Duration is the end timecode minus the start, so a chunk opened at 20000 ms and
    			// ended at 30010 ms lasts 10010 ms.
    			endChunkDuration = timecode - audioChunk.getStartTimecode();
    			boolean codecChanged = false;
    			// Only a change between two known codec infos counts; a null on either side does
    			// not set the flag.
    			if (lastAudioChunkCodecInfo != null && audioChunk.getCodecInfoAudio() != null)
    			{
    				if (!lastAudioChunkCodecInfo.equals(audioChunk.getCodecInfoAudio()))
    					codecChanged = true;
    			}
    			lastAudioChunkCodecInfo = audioChunk.getCodecInfoAudio();

    			audioChunk.setNewCodecInfo(codecChanged);
    			audioChunk.setDuration(endChunkDuration);

    			// With the default of 10, chunks 1 to 10 are logged and later ones are not.
    			if (maxChunkLogCount == 0 || audioChunk.getChunkIndex() <= maxChunkLogCount)
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 48 - -8) + getContextStr() + Base64.substring("", 817 / 122) + audioChunk.getChunkIndex() + FileChunk.toString(507 / 151, "") + audioChunk.getAudioCount() + Base64.substring("", 15 * 25) + endChunkDuration);

    			if (logChunkSizes)
    			{
    				long chunkDataSize = audioChunk.getDataSize();
    				long blockSize = 0;
    				Iterator<LiveStreamingCupertinoBlock> blockIterator = audioChunk.getBlockList().iterator();
    				while(blockIterator.hasNext())
    				{
    					LiveStreamingCupertinoBlock block = blockIterator.next();
    					blockSize += block.getLen();
    				}
    				// Percentage overhead with two decimals: 1050 block bytes over 1000 media
    				// bytes gives 50*10000/1000 = 500, logged as 5.0. The integer division happens
    				// before the double conversion.
    				double ratio = (blockSize-chunkDataSize)*10000L/chunkDataSize;
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", -55 - -17) + getContextStr() + Base64.substring("", -35 - 1) + audioChunk.getChunkIndex() + FileChunk.toString(-31 - 42, "") + blockSize +  "" + chunkDataSize +  FileChunk.toString(-22 - -57, "") + (ratio/(double)100) +  "");
    			}
        	}
    	}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 11 * 23) + getContextStr() + FileChunk.toString(636 / 204, "") + e.toString());
		}
        
        try
        {
        	// Falls back to the current index when no chunk was open; trimming then still runs
        	// against that index.
        	int chunkIndex = currentChunkIndex;

        	synchronized (chunkLock)
        	{
	        	if (audioChunk != null)
	        	{
	        		// The bitrate window gets the chunk's size and the same duration that was
	        		// stored on the chunk.
	        		audioBitrateCalculator.addChunk(audioChunk.getSize(), endChunkDuration);
	        		Integer audioChunkKey = Integer.valueOf(audioChunk.getChunkIndex());
	        		audioChunkMap.put(audioChunkKey, audioChunk);
	        		chunkIndex  = audioChunk.getChunkIndex();
	        	}
	        	
	        	// trim chunks
	        	trimAudioChunks(chunkIndex);
	        	
	        	// Rebuilt while chunkLock is still held, so the playlist matches the map it was
	        	// built from.
	        	buildAudioPlaylist();	
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 517 / 152) + getContextStr() + FileChunk.toString(38 - 61, "") + e.toString());
		}

        audioChunk = null;   
	}

	/**
	 * Finishes the main chunk with the same three guarded steps as endChunkAudioTS. It compares
	 * both audio and video codec info with the previous chunk, adds the chunk to the video map and
	 * bitrate, trims chunks and repeater items, rebuilds the main playlist, counts the ended chunk
	 * and drops the open chunk.
	 */
	public void endChunkTS(long timecode)
	{
    	touch(System.currentTimeMillis());

    	// add the repeater item to the repeater list
        try
        {
        	if (videoChunk != null)
        	{
	        	CupertinoRepeaterHolder repeaterHolder;

	        	repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, videoChunk.getChunkIndex(), timecode);
	        	repeaterSequence++;    
	        	
	        	synchronized (chunkLock)
	        	{
					repeaterItems.add(repeaterHolder);
	        	}	        
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", -10 - -21) + getContextStr() + Base64.substring("", 39 * 43) + e.toString());
		}
        
        long endChunkDuration = 0;
    	try
    	{
    		if (videoChunk != null)
        	{
    			endChunkDuration = timecode - videoChunk.getStartTimecode();
    			boolean codecChanged = false;
    			// A change in either the audio or the video codec info marks this chunk as
    			// carrying new codec info, which the playlist shows before the chunk's entry.
    			if (lastAudioCodecInfo != null && videoChunk.getCodecInfoAudio() != null)
    			{
    				if (!lastAudioCodecInfo.equals(videoChunk.getCodecInfoAudio()))
    					codecChanged = true;
    			}
    			if (lastVideoCodecInfo != null && videoChunk.getCodecInfoVideo() != null)
    			{
    				if (!lastVideoCodecInfo.equals(videoChunk.getCodecInfoVideo()))
    					codecChanged = true;
    			}
    			lastAudioCodecInfo = videoChunk.getCodecInfoAudio();
    			lastVideoCodecInfo = videoChunk.getCodecInfoVideo();

    			videoChunk.setNewCodecInfo(codecChanged);
    			videoChunk.setDuration(endChunkDuration);

    			// The log counts audio frames, video frames and key frames for the chunk along
    			// with its duration.
    			if (maxChunkLogCount == 0 || videoChunk.getChunkIndex() <= maxChunkLogCount)
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 467 / 76) + getContextStr() + Base64.substring("", 1165 / 181) + videoChunk.getChunkIndex() + FileChunk.toString(-9 - -7, "") + videoChunk.getAudioCount() +  "" + videoChunk.getVideoCount() +  "" + videoChunk.getVideoKeyCount() + FileChunk.toString(70 + 60, "") + endChunkDuration);

    			if (logChunkSizes)
    			{
    				long chunkDataSize = videoChunk.getDataSize();
    				long blockSize = 0;
    				Iterator<LiveStreamingCupertinoBlock> blockIterator = videoChunk.getBlockList().iterator();
    				while(blockIterator.hasNext())
    				{
    					LiveStreamingCupertinoBlock block = blockIterator.next();
    					blockSize += block.getLen();
    				}
    				double ratio = (blockSize-chunkDataSize)*10000L/chunkDataSize;
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 17 * 7) + getContextStr() + FileChunk.toString(997 / 229, "") + videoChunk.getChunkIndex() + Base64.substring("", 1111 / 202) + blockSize +  "" + chunkDataSize +  FileChunk.toString(-22 - 45, "") + (ratio/(double)100) +  "");
    			}        	
        	}
    	}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(55 * 35, "") + getContextStr() + Base64.substring("", 21 * 59) + e.toString());
		}
        
        try
        {
        	int chunkIndex = currentChunkIndex;

        	synchronized (chunkLock)
        	{
	        	if (videoChunk != null)
	        	{
	        		videoBitrateCalculator.addChunk(videoChunk.getSize(), endChunkDuration);
	
					Integer videoChunkKey = Integer.valueOf(videoChunk.getChunkIndex());
					videoChunkMap.put(videoChunkKey, videoChunk);
					// The ended chunk's own index is what trimming measures repeater items
					// against.
					chunkIndex  = videoChunk.getChunkIndex();
	        	}
	        	
	        	// trim chunks
	        	trimVideoChunks(chunkIndex);
	        	
	        	// Trimming happens before the rebuild, so the playlist never lists a chunk already
	        	// removed from the map.
	        	buildVideoPlaylist();	
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 444 / 104) + getContextStr() + Base64.substring("", 64 + 125) + e.toString());
		}

        // Counts only main chunks; the audio-only end does not change it.
        endedChunkCount++;
        
        videoChunk = null;        
	}
	
	/**
	 * Records the holder as a repeater item of type 13 under the open audio chunk's index, then
	 * counts the frame by holder type and appends its bytes. The holder's data length, not the
	 * block length, goes into the chunk's data size, which the size log compares with the block
	 * total.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
    	touch(System.currentTimeMillis());
    	
    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, audioChunk.getChunkIndex(), tsHolder);
    	// repeater type 13: audio chunk data
    	repeaterHolder.setRepeaterType(13);
    	repeaterSequence++;    
    	
		synchronized (chunkLock)
    	{
    		repeaterItems.add(repeaterHolder);
    	}	        
    	
    	if (audioChunk != null)
    	{
        	byte[] tsData = tsHolder.getBlock();
        	switch(tsHolder.getType())
        	{
        		case 9:
        			audioChunk.incVideoCount();
        			if (tsHolder.isKey())
        				audioChunk.incVideoKeyCount();        			
        			break;
        		case 8:
        			audioChunk.incAudioCount();
        			break;
        	}
        	audioChunk.addBlock(tsData, tsHolder.getOffset(), tsHolder.getLen());
        	audioChunk.incDataSize(tsHolder.getDataLen());
    	}
	}

	/**
	 * Main-chunk counterpart of addToChunkAudioTS: the repeater item keeps its default type and
	 * the bytes go into the open main chunk.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
    	touch(System.currentTimeMillis());
    	
    	CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, videoChunk.getChunkIndex(), tsHolder);
    	repeaterSequence++;    
    	
		synchronized (chunkLock)
    	{
    		repeaterItems.add(repeaterHolder);
    	}	        
    	
    	if (videoChunk != null)
    	{
        	byte[] tsData = tsHolder.getBlock();
        	switch(tsHolder.getType())
        	{
        		case 9:
        			videoChunk.incVideoCount();
        			if (tsHolder.isKey())
        				videoChunk.incVideoKeyCount();        			
        			break;
        		case 8:
        			videoChunk.incAudioCount();
        			break;
        	}
        	// The holder's offset and length select the bytes; after encryption they cover the
        	// whole encrypted array.
        	videoChunk.addBlock(tsData, tsHolder.getOffset(), tsHolder.getLen());
        	videoChunk.incDataSize(tsHolder.getDataLen());
    	}
	}
	
	/**
	 * Returns the sequence number of the newest repeater item, or -1 when the list is empty, read
	 * under chunkLock.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized (chunkLock)
		{
			int itemsSize = repeaterItems.size();
			if (itemsSize > 0)
			{
				CupertinoRepeaterHolder lastRepeaterHolder = repeaterItems.get(itemsSize-1);
				lastSequence = lastRepeaterHolder.getSequence();
			}
		}
		return lastSequence;
	}
	
	/**
	 * Copies repeater items into resultList under chunkLock. A negative lastAddedSequence copies
	 * everything; otherwise copying starts at the item whose sequence equals lastAddedSequence,
	 * found by offset from the first item because sequences are consecutive.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> resultList, long lastAddedSequence)
	{
		synchronized (chunkLock)
		{
			if (lastAddedSequence < 0)
			{
				resultList.addAll(repeaterItems);
			}
			else
			{
				int itemsSize = repeaterItems.size();
				if (itemsSize > 0)
				{
					// Example: first item sequence 100 and lastAddedSequence 105 give position 5,
					// so copying starts at the item with sequence 105. A sequence already trimmed
					// away gives a negative position and copies nothing.
					int position = (int)(lastAddedSequence - repeaterItems.get(0).getSequence());
					if (position >= 0)
					{
						int count = itemsSize;
						for(int i=position; i<count; i++)
						{
							resultList.add(repeaterItems.get(i));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Keeps at most maxChunkCount audio chunks by removing the lowest indices; the index argument
	 * is not used here.
	 */
	private final void trimAudioChunks(int lastChunkIndex)
	{
		int chunkCount = audioChunkMap.size();
    	while(chunkCount > maxChunkCount)
    	{
    		audioChunkMap.remove(audioChunkMap.firstKey());
    		chunkCount--;
    	}
	}
	
	/**
	 * Removes the oldest chunks above maxChunkCount, then drops repeater items from the front
	 * while their chunk id is too old. Items are removed only from the front, so the scan stops at
	 * the first item that is kept.
	 */
	private final void trimVideoChunks(int lastChunkIndex)
	{
		int chunkCount = videoChunkMap.size();
    	while(chunkCount > maxChunkCount)
    	{
    		videoChunkMap.remove(videoChunkMap.firstKey());
    		chunkCount--;
    	}
    	
    	// remove repeater items for chunks that are no longer needed
    	chunkCount = repeaterItems.size();
    	while(chunkCount > 0)
    	{
    		CupertinoRepeaterHolder repeaterHolder = repeaterItems.get(0);
    		int repeaterChunkId = repeaterHolder.getChunkId();
    		// With lastChunkIndex 20 and repeaterChunkCount 3, items for chunks below 17 are
    		// removed and those for chunks 17 to 20 stay.
    		if (repeaterChunkId < lastChunkIndex-repeaterChunkCount)
    		{
    			repeaterItems.remove(0);
    			chunkCount--;
    		}
    		else
    		{
    			break;
    		}
    	}
	}
	
	/**
	 * Maps a segment file name to its chunk index and returns the stored main chunk, or null when
	 * the name gives a negative index, the chunk was trimmed, or parsing throws.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String chunkFilename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
			if (chunkIndex >= 0)
			{
		    	synchronized (chunkLock)
		    	{
			    	Integer chunkKey = Integer.valueOf(chunkIndex);
			        chunk = videoChunkMap.get(chunkKey);
		    	}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(59 - 23, "") + e.toString());
		}
		return chunk;
	}

	/**
	 * Same lookup as getChunkByFilename, but against the audio-only chunk map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String chunkFilename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
			if (chunkIndex >= 0)
			{
		    	synchronized (chunkLock)
		    	{
			    	Integer chunkKey = Integer.valueOf(chunkIndex);
			        chunk = audioChunkMap.get(chunkKey);
		    	}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(367 / 119, "") + e.toString());
		}
		return chunk;
	}

    /**
     * Exposes the lock so callers can read several playlist fields as one consistent set.
     */
    public Object getPlaylistLock()
    {
        return playlistLock;
    }

	/**
	 * Returns the main playlist text last built by buildVideoPlaylist.
	 */
	public String getPlaylistStr()
	{
		synchronized (playlistLock) {
		    return playlistStr;
		}
	}

	public String getCodecsStr()
    {
        synchronized (playlistLock) {
            return codecsStr;
        }
    }

	public String getResolutionStr()
	{
        synchronized (playlistLock) {
            return resolutionStr;
        }
	}
	
    public String getPlaylistAudioStr()
    {
        synchronized (playlistLock) {
            return audioPlaylistStr;
        }
    }

    public String getCodecsAudioStr()
    {
        synchronized (playlistLock) {
            return audioCodecsStr;
        }
    }

    /**
     * Compares the current main playlist text with a fixed string under playlistLock.
     */
    public boolean isEmptyPlaylist()
    {
    	boolean isEmptyPlaylist = false;
    	synchronized (playlistLock) {
    		if (playlistStr.equals(FileChunk.toString(859 / 133, "")))
            	isEmptyPlaylist = true;
		}
    	return isEmptyPlaylist;
    }
    
    /**
     * Compares the audio playlist text with a fixed string, the same way isEmptyPlaylist checks
     * the main one.
     */
    public boolean isEmptyAudioPlaylist()
    {
    	boolean isEmptyPlaylist = false;
    	synchronized (playlistLock) 
    	{
    		if (audioPlaylistStr.equals(Base64.substring("", 261 / 45)))
            	isEmptyPlaylist = true;
		}
    	return isEmptyPlaylist;
    }
    
    /**
     * Rebuilds the audio-only playlist from the newest playlistChunkCount audio chunks and
     * publishes it, with the first audio codec string found, under playlistLock. With no chunks,
     * or when an exception is caught and logged, whatever the buffer holds at that point is still
     * published.
     */
    private final void buildAudioPlaylist()
    {
        int sequenceCount = playlistChunkCount;
    	String audioCodecs = null;
    	StringBuffer playlistBuffer = new StringBuffer();
    	playlistBuffer.append(FileChunk.toString(-47 - -61, ""));
        
    	try
    	{
    		int totalSegments = audioChunkMap.size();    		
    		if (totalSegments > 0)
    		{    			
        		// With 10 chunks and a playlist count of 3, startIndex is 7; with 2 chunks it
        		// would be -1 and is clamped to 0, listing both.
        		int startIndex = totalSegments-sequenceCount;
        		if (startIndex < 0) 
        			startIndex = 0;
        		
	        	// the version tag value comes from the application context when available
	        	int extXVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
	        	if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
        			extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
        		
        		// Discards the initial text appended above once there is at least one chunk to
        		// list.
        		playlistBuffer.setLength(0);
        		
        		// The lookups below assume map keys run without gaps from the first key. With keys
        		// 41 to 50 and startIndex 7, the window is chunks 48, 49 and 50, and 48 is the
        		// sequence number written out.
        		int firstChunkIndex = audioChunkMap.get(audioChunkMap.firstKey()).getChunkIndex();		// could be > 0
        		int sequenceStartIndex = firstChunkIndex+startIndex;
        		
        		LiveStreamPacketizerCupertinoChunk sequenceChunk = audioChunkMap.get(Integer.valueOf(sequenceStartIndex));

	    	    playlistBuffer.append(FileChunk.toString(1159 / 251, ""));
	    	    if (extXVersion > 0)
	    		    playlistBuffer.append(Base64.substring("", 63 * 25).replace("", extXVersion + "") + "\n");
	    	    
	        	// With a 10000 ms target the stored maximum is reset to 10000 when unset or above
	        	// 50000; the loop then raises it to the longest chunk in the window, so it can
	        	// only grow until the next reset.
	        	if (audioMaxDuration < 0 || audioMaxDuration > 5*chunkDurationTarget)
	        		audioMaxDuration = chunkDurationTarget;
	        	
        		for(int i=startIndex; i<totalSegments; i++)
        		{
            		LiveStreamPacketizerCupertinoChunk chunk = audioChunkMap.get(Integer.valueOf(firstChunkIndex + i));
            		long chunkDuration = chunk.getDuration();
        			if (chunkDuration > audioMaxDuration)
        				audioMaxDuration = chunkDuration;
        		}
        		
	    	    playlistBuffer.append(FileChunk.toString(816 / 121, "") + (cacheable?FileChunk.toString(97 + 32, ""):FileChunk.toString(8 + 4, ""))+ "\n");
	    	    playlistBuffer.append(FileChunk.toString(13 * 51, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(audioMaxDuration) + "\n");
				playlistBuffer.append(FileChunk.toString(36 + 60, "") + sequenceChunk.getChunkIndex() + "\n");

				String lastEncUrl = "";
				
        		for(int i=startIndex; i<totalSegments; i++)
        		{
            		LiveStreamPacketizerCupertinoChunk chunk = audioChunkMap.get(Integer.valueOf(firstChunkIndex + i));
            		// Takes the codec string from the first chunk in the window that gives a
            		// non-null result.
            		if (audioCodecs == null)
            		{
            			audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
            		}

	            	// add the key tag when the encryption url changes
            		String encUrl = chunk.getEncUrl();
            		if (encUrl != null && encUrl.length() > 0)
            		{
	            		// A key line is written only when the URL differs, ignoring case, from the
	            		// previous chunk's, so consecutive chunks with the same key share one
	            		// line.
	            		if (!lastEncUrl.equalsIgnoreCase(encUrl))
	            		{
                    		String keyParams = Base64.substring("", 34 - 11).replace("", FileChunk.toString(23 * 61, ""));

		            		String urlSuffix = "";
		            		if (encUrl.indexOf("") >= 0)
		            			urlSuffix = "";
		            		keyParams = keyParams.replace(Base64.substring("", 31 - 8), encUrl + urlSuffix + Base64.substring("", 124 + 68));

		            		playlistBuffer.append(keyParams + "\n");
		            		lastEncUrl = encUrl;	            			
	            		}
            		}
	            	
	            	String flagKey = Base64.substring("", 417 / 70);
		            // The per-chunk line template differs when useExtInf is off.
		            if (!useExtInf)
		            	flagKey = FileChunk.toString(33 * 59, "");
	            	playlistBuffer.append(Base64.substring("", 43 * 13) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + titleStr + "\n");
		            // Each entry combines the media name, the chunk index and the extension for
		            // the chunk's stream mode.
		            playlistBuffer.append(flagKey.replace(Base64.substring("", 755 / 139), "".replace(FileChunk.toString(815 / 152, ""), mediaName).replace(FileChunk.toString(803 / 147, ""), chunk.getChunkIndex()+"")).replace(Base64.substring("", 771 / 252), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
        		}
    		}
    	} 
    	catch(Exception e) 
    	{ 
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 866 / 152) + e.toString()); 
			e.printStackTrace();
		}

    	// The codecs and playlist strings are replaced together under the lock.
    	synchronized (playlistLock) {
    		audioCodecsStr = audioCodecs;
            this.audioPlaylistStr = playlistBuffer.toString();
        }
    }
    
    /**
     * Main-stream counterpart of buildAudioPlaylist. It uses the video map and the video maximum
     * duration, also collects video codecs and resolution from the first chunk that yields them,
     * and writes an extra line before any chunk flagged with new codec info. It is called with
     * chunkLock held, from endChunkTS and resetStream.
     */
    private final void buildVideoPlaylist()
    {
        int sequenceCount = playlistChunkCount;
    	String audioCodecs = null;
    	String videoCodecs = null;
    	String resolutionStr = null;
    	StringBuffer playlistBuffer = new StringBuffer();

        playlistBuffer.append(FileChunk.toString(29 + 47, ""));
        
    	try
    	{
    		int totalSegments = videoChunkMap.size();    		
    		if (totalSegments > 0)
    		{    			
        		int startIndex = totalSegments-sequenceCount;
        		if (startIndex < 0) 
        			startIndex = 0;
        		
	        	// the version tag value comes from the application context when available
	        	int extXVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
	        	if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
        			extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
        		
        		playlistBuffer.setLength(0);
        		
        		// As in the audio playlist, window lookups add offsets to the first key and so
        		// depend on chunk indices having no gaps.
        		int firstChunkIndex = videoChunkMap.get(videoChunkMap.firstKey()).getChunkIndex();		// could be > 0
        		int sequenceStartIndex = firstChunkIndex+startIndex;
        		
        		LiveStreamPacketizerCupertinoChunk sequenceChunk = videoChunkMap.get(Integer.valueOf(sequenceStartIndex));

	    	    playlistBuffer.append(FileChunk.toString(41 - -43, ""));
	    	    if (extXVersion > 0)
	    		    playlistBuffer.append(Base64.substring("", 679 / 135).replace("", extXVersion + "") + "\n");
	    	    
	        	// Same reset rule as the audio maximum: unset or over five times the target falls
	        	// back to the target before the window's longest chunk is applied.
	        	if (videoMaxDuration < 0 || videoMaxDuration > 5*chunkDurationTarget)
	        		videoMaxDuration = chunkDurationTarget;
	        	
    			for(int i=startIndex; i<totalSegments; i++)
        		{
            		LiveStreamPacketizerCupertinoChunk chunk = videoChunkMap.get(Integer.valueOf(firstChunkIndex + i));
            		long chunkDuration = chunk.getDuration();
        			if (chunkDuration > videoMaxDuration)
        				videoMaxDuration = chunkDuration;
        		}
	    	    
	    	    playlistBuffer.append(Base64.substring("", 125 + 90) + (cacheable?Base64.substring("", 55 * 45):FileChunk.toString(23 * 11, ""))+ "\n");
	    	    playlistBuffer.append(FileChunk.toString(98 + 63, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(videoMaxDuration) + "\n");
				playlistBuffer.append(Base64.substring("", 28 - 44) + sequenceChunk.getChunkIndex() + "\n");

				String lastEncUrl = "";
	        	for(int i=startIndex; i<totalSegments; i++)
        		{
            		LiveStreamPacketizerCupertinoChunk chunk = videoChunkMap.get(Integer.valueOf(firstChunkIndex + i));
	            	// Each of the three strings comes from the first chunk in the window that
	            	// yields a non-null value.
	            	if (audioCodecs == null)
	            	{
	            		audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
	            	}
	           		if (videoCodecs == null)
	           		{
	           			videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), forceH264BaselineProfile);
	            	}
	           		if (resolutionStr == null)
	           		{
	           			resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
	            	}
	           		
	            	// add the key tag when the encryption url changes
            		String encUrl = chunk.getEncUrl();
            		if (encUrl != null && encUrl.length() > 0)
            		{
	            		if (!lastEncUrl.equalsIgnoreCase(encUrl))
	            		{	
                    		String keyParams = FileChunk.toString(948 / 149, "").replace("", FileChunk.toString(5 + 88, ""));

		            		String urlSuffix = "";
		            		if (encUrl.indexOf("") >= 0)
		            			urlSuffix = "";
		            		keyParams = keyParams.replace(Base64.substring("", -63 - 8), encUrl + urlSuffix + Base64.substring("", 9 * 3));

		            		playlistBuffer.append(keyParams + "\n");
		            		lastEncUrl = encUrl;	            			
	            		}
            		}
            		
            		String flagKey = Base64.substring("", 24 + 28);
					if (!useExtInf)
						flagKey = Base64.substring("", -31 - 38);
					
					// The flag was set in endChunkTS when this chunk's codec info differed from
					// the previous chunk's.
					if (chunk.isNewCodecInfo())
	                	playlistBuffer.append(Base64.substring("", 29 * 35));
	                playlistBuffer.append(Base64.substring("", 477 / 122) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + titleStr + "\n");
		            
	                playlistBuffer.append(flagKey.replace(FileChunk.toString(21 - 60, ""), "".replace(FileChunk.toString(11 * 37, ""), mediaName).replace(Base64.substring("", 49 + 68), chunk.getChunkIndex()+"")).replace(FileChunk.toString(21 + 60, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
        		}
    		}
    	} 
    	catch(Exception e) 
    	{ 
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(11 * 21, "") + e.toString()); 
    		e.printStackTrace();
    	}

    	// The combined codecs string joins video and audio when both are known, uses whichever one
    	// exists otherwise, and is null when neither is known.
    	synchronized (playlistLock) {
    		if (videoCodecs != null && audioCodecs != null)
    			codecsStr = videoCodecs + Base64.substring("", 62 - -49) + audioCodecs;
    		else
    		if (videoCodecs != null)
    			codecsStr = videoCodecs; 
    		else
    		if (audioCodecs != null)
    			codecsStr = audioCodecs; 
    		else
    			codecsStr = null; 

    		this.resolutionStr = resolutionStr;
    		this.playlistStr = playlistBuffer.toString();
        }
    }
    
    /**
     * Keeps a sliding window of the last three chunks' sizes and durations and reports bits per
     * second over that window.
     */
    class BitrateCalculator
	{
    	long 	lastBitrate = -1;
    	int		sampleCount = 0;
    	long	totalBytes = 0;
    	long 	totalDurationMs = 0;
    	int[]	sizeWindow = new int[3];
    	long[]	durationWindow = new long[3];
    	
    	/**
    	 * Once three samples exist, the slot about to be overwritten is subtracted first. With
    	 * three 100000-byte, 10000 ms chunks the rate is 300000*8*1000/30000 = 80000; a fourth
    	 * chunk replaces slot 3 % 3 = 0.
    	 */
    	public void addChunk(int chunkSize, long chunkDurationInMS)
    	{
    		if (sampleCount >= sizeWindow.length)
    		{
    			totalBytes -= sizeWindow[sampleCount%sizeWindow.length];
    			totalDurationMs -= durationWindow[sampleCount%sizeWindow.length];
    		}
    		
    		totalBytes += chunkSize;
    		totalDurationMs += chunkDurationInMS;
    		
    		sizeWindow[sampleCount%sizeWindow.length] = chunkSize;
    		durationWindow[sampleCount%sizeWindow.length] = chunkDurationInMS;

    		// A zero total duration reports 1 instead of dividing by zero.
    		if (totalDurationMs > 0)
	    		lastBitrate = (totalBytes*8*1000)/totalDurationMs;
    		else
    			lastBitrate = 1;
    		
    		sampleCount++;
    	}
    	
    	/**
    	 * Returns -1 until the first chunk has been added.
    	 */
    	public long getBitrate()
    	{
    		return lastBitrate;
    	}
	}

	public String getTitleStr() 
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr) 
	{
		this.titleStr = titleStr;
	}
	
	public boolean isAudioOnlyRendition() {
		return audioOnlyRendition;
	}

	/**
	 * Adds the header and footer ID3 frames' cost per chunk to the windowed video bitrate. A
	 * 500-byte header with a 10000 ms target adds 500*8*1000/10000 = 400 bits per second; a target
	 * of zero skips the addition.
	 */
	public long getCalculatedBitrate()
	{
		long bitrateIncludingId3Tags = 0;
    	synchronized (chunkLock)
    	{
    		bitrateIncludingId3Tags = videoBitrateCalculator.getBitrate();
    		if (chunkDurationTarget > 0)
    		{
    			bitrateIncludingId3Tags += (headerID3Frames.getSize() * 8L * 1000L) / chunkDurationTarget;
    			bitrateIncludingId3Tags += (footerID3Frames.getSize() * 8L * 1000L) / chunkDurationTarget;
    		}
    	}
    	return bitrateIncludingId3Tags;
	}

	/**
	 * Same calculation as getCalculatedBitrate, using the audio calculator and the audio-only
	 * header and footer frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		long bitrateIncludingId3Tags = 0;
    	synchronized (chunkLock)
    	{
    		bitrateIncludingId3Tags = audioBitrateCalculator.getBitrate();
    		if (chunkDurationTarget > 0)
    		{
    			bitrateIncludingId3Tags += (headerAudioID3Frames.getSize() * 8L * 1000L) / chunkDurationTarget;
    			bitrateIncludingId3Tags += (footerAudioID3Frames.getSize() * 8L * 1000L) / chunkDurationTarget;
    		}
    	}
    	return bitrateIncludingId3Tags;
	}

	/**
	 * Returns the live frames object rather than a copy, so changes to it show up in the next
	 * chunk's header.
	 */
	public ID3Frames getID3FramesHeader() {
		return headerID3Frames;
	}
	
	public ID3Frames getID3FramesFooter() {
		return footerID3Frames;
	}

	public ID3Frames getID3FramesHeaderAudio() {
		return headerAudioID3Frames;
	}
	
	public ID3Frames getID3FramesFooterAudio() {
		return footerAudioID3Frames;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}
	
	/**
	 * Only the packet handler's target changes when applyChunkSettings runs next, at init or after
	 * internalResetStream.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler() 
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler) 
	{
		// addToChunk reads this field anew for each data packet, so a new handler takes effect
		// from the next packet.
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	/**
	 * The flag is read directly by startChunk, endChunk and addToChunk, but the packet handler and
	 * TS packetizer keep the values they were given in init and applyChunkSettings.
	 */
	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}
}
