/*
 * Base store for one DVR stream. It checks incoming groups of audio, video and data chunks and
 * maps their packet timecodes onto a continuous DVR timeline. Each chunk is written as a file
 * artifact, and the resulting manifest entries go to the stream manager; chunks are later served
 * back by time or by index. init must run first: it reads configuration, lets the subclass set up
 * storage and purging, builds the chunker and manifest, and seeds the time mapper from the
 * manifest's latest channel time. The recording flags gate storeChunks and storeOnMetadata, each
 * state change is reported to the manager, and registered listeners hear about every chunk add and
 * purge.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Subclasses supply the storage system, the purge controller, the manifest, reads from their own
 * store and artifact removal. This class owns validation, time mapping, artifact naming and the
 * order in which reads fall back from one source to the next.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Every log call in this class obtains its logger through this class key.
	 */
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

	/**
	 * Read in initProperties; when false, logState writes nothing.
	 */
	private boolean logStateChanges = false;
	/**
	 * When set, each retrieval that finds a chunk logs which source served it, along with the
	 * entry and chunk.
	 */
	private boolean logRetrievals = false;
	/**
	 * When set, a retrieval that fails at every source logs the entry together with the first and
	 * last recorded entries of its type.
	 */
	private boolean logFailedRetrievals = false;
	
	// Dependencies
	
	protected IDvrPacketConverter packetConverter;
	
	/**
	 * Created only at the end of init, so it is null before then; resetTimeMap returns early in
	 * that case.
	 */
	private DvrTimeMapper timeMapper;
	
	/**
	 * Largest accepted gap, in packet timecode units, between the audio and video start times of
	 * one group and between their durations; data start times are only warned about. Defaults to
	 * 2000 and can be overridden in initProperties.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Upper bound on a single audio or video chunk duration: 2 * 60 * 1000 = 120000. Longer chunks
	 * cause the whole group to be rejected.
	 */
	protected int allowableMaximumChunkDuration = 2 * 60 * 1000;
	
	/**
	 * Invalid-chunk detail logging: numInvalidChunksLogged counts up to maxInvalidChunksLogged,
	 * and a maximum of 0 removes the cap.
	 */
	protected boolean logInvalidChunkDetails = false;
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;

	/**
	 * Same counting scheme as the invalid-chunk fields, applied to accepted chunks.
	 */
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;
	
	/**
	 * If the expected next packet time and the actual packet time differ by more than this, the
	 * time map is reset. Beyond packetDeltaToNotify, the manager is also told about the reset.
	 * With both at 200, every reset is also notified.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	protected int packetDeltaToNotify = 200;

	protected long maxRecordingLengthSeconds = 30 * 60 * 60; // default to 30 hours
	
	/**
	 * Optional hook that can replace the reference UTC time in determineUtcTimes. Created only
	 * when the configured class name is non-empty.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;
	
	/**
	 * Store-level settings laid over the manager's properties in initProperties, so a key set here
	 * wins over the manager's value.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	protected IDvrManifest manifest;

	/**
	 * Passed to the DvrArtifactChunker built in init; defaults to 10 * 60 = 600 unless configured.
	 */
	protected int chunkGroupingSeconds = 10 * 60;

	/**
	 * Class name handed to DvrMemoryCacheFactory. initProperties overwrites it with the configured
	 * value, or an empty string.
	 */
	protected String chunkMemoryCacheClass = FileChunk.toString(27 * 45, "");
	protected String purgeControlClass = FileChunk.toString(32 - 14, "");

	protected IDvrPurgeController purgeController;
	
	protected DvrArtifactChunker chunker;
	
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;

	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	
	/**
	 * Returned by isLoaded; this class only reads it.
	 */
	protected boolean isManifestLoaded = false;
	
	protected String contextString = "";									// Used to give context to log messages
	
	/**
	 * Guarded by its own monitor rather than by this, so listener registration never waits on
	 * chunk storage.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

	/**
	 * -1 means no chunk of that kind has been accepted yet, which forces a time-map reset and a
	 * reset notice on the next one. Otherwise each holds the previous packet time plus its
	 * duration.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;
	
	protected IDvrChunkMemoryCache chunkCache;
	
	protected IDvrStreamManager dvrManager;
	/**
	 * Origin used to find repeater URLs. It comes from the DVR application context, or from the
	 * application instance when that is null or empty.
	 */
	protected String repeaterChunkOriginUrl;

	/**
	 * Keep the "no repeater" and "media cache miss" warnings to one occurrence per store.
	 */
	private boolean repeaterWarned = false;
	private boolean mediaCacheWarned = false;
	
	/**
	 * When true and audio is present, determineUtcTimes takes the audio holder's UTC as the
	 * reference; otherwise it takes video's.
	 */
	private boolean useVideoTimeBase = true;
	/**
	 * When true, the reference UTC comes from the first packet's own UTC time instead of the
	 * holder-level value.
	 */
	private boolean useFirstPacketUtc = false;
	/**
	 * Gates the media-cache step in retrieveChunk; off by default.
	 */
	private boolean mediaCacheEnabled = false;
	private String randomAccessReaderClass = FileChunk.toString(914 / 180, "");
	
	/**
	 * Replaced by a random eight-character name when the cupertino option is enabled in
	 * initProperties.
	 */
	String cupertinoMediaName = FileChunk.toString(101 + 112, "");

	/**
	 * Starts as the manager's storage window and can be overridden by this store's properties.
	 */
	protected int dvrWindowSeconds = 0;
	
	// ------------------------------------------------------------------------
	
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		// Only stores the references; all configuration and collaborators wait for init.
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}
	
	// ---------------------------------------
	// IDvrStreamStore
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#init()
	 */
	@Override
	public void init()
	{
		// The whole set-up runs under this store's lock, which storeChunks and the readers also
		// take, so they never see a half-built chunker or time mapper.
		synchronized(this)
		{
			// Prefix for every log line of this store: the manager's context followed by the
			// stream name.
			contextString = "" + this.dvrManager.getContextStr() + "" + this.streamName;
			logState(Base64.substring("", 881/160));
			
			// Must run first, because it sets chunkGroupingSeconds and chunkMemoryCacheClass,
			// which the chunk cache and chunker built below depend on.
			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
			
			// Uses the grouping seconds read by initProperties to decide which container each
			// chunk file goes into.
			chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
		
			// The manifest must exist before the mapper. The mapper starts at the manifest's
			// latest channel time, so a reloaded recording continues after what is already stored.
			createManifest();
			
			long nextDvrTimeFromManifest = getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(nextDvrTimeFromManifest);
		}
	}
	
	protected abstract void initializeStorageSystem();
	protected abstract void initPurgeController();
	
	protected void initPacketConverter()
	{
		// Default converter from packet holders to DvrChunk; subclasses may override this method
		// to supply another.
		packetConverter = new DvrPacketConverter();
	}
	
	protected void initChunkCaching()
	{
		// The factory is given this store and the configured class name, which is an empty string
		// when no class is configured.
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}
	
	protected void initProperties()
	{
		// Read first so the repeater origin can be taken from it further down; with no application
		// instance this is a context built with null.
		DvrApplicationContext context = getDvrApplicationContext();

		// Get our base manager props as our starter configuration
		WMSProperties dvrProbs = new WMSProperties();
		// Copy the manager's properties into a fresh map, so that laying this store's settings on
		// top never changes the manager's own map.
		dvrProbs.putAll(dvrManager.getProperties());

        // s_prop is the same object as dvrProbs. putAll lets this store's own properties overwrite
        // any manager key of the same name.
        WMSProperties s_prop = dvrProbs;
        s_prop.putAll(properties);
        
        // Each setting below falls back to the field's default when the key is absent, for example
        // 600 grouping seconds or a 2000 AV delta.
        chunkGroupingSeconds = s_prop.getPropertyInt(FileChunk.toString(3 * 57, ""), 10 * 60);
        allowableAVPacketDelta = s_prop.getPropertyInt(FileChunk.toString(21 * 3, ""), 2000);
        allowableMaximumChunkDuration = s_prop.getPropertyInt(Base64.substring("", 509 / 149), 2 * 60 * 1000);
        
        packetDeltaToTriggerTimeReset = s_prop.getPropertyInt(FileChunk.toString(556 / 168, ""), 200);
        packetDeltaToNotify = s_prop.getPropertyInt(Base64.substring("", 57 * 3), 200);
        
        maxInvalidChunksLogged = s_prop.getPropertyInt(FileChunk.toString(1184 / 195, ""), 10);
        logInvalidChunkDetails = s_prop.getPropertyBoolean(FileChunk.toString(874 / 144, ""), logInvalidChunkDetails);
        
        // restrict invalid chunk logging to matching stream names
		String streamnametolog = s_prop.getPropertyStr(Base64.substring("", 11 * 27), null);
        // A stream-name filter can only switch detail logging off for streams that do not match;
        // it never switches it on.
        if (logInvalidChunkDetails && !StringUtils.isEmpty(streamnametolog))
        {
        	logInvalidChunkDetails = streamNameMatches(dvrManager.getStreamBaseName(), streamnametolog);
        }

        maxValidChunksLogged = s_prop.getPropertyInt(Base64.substring("", 60 + 120), 10);
        logValidChunkDetails = s_prop.getPropertyBoolean(Base64.substring("", 307 / 102), logValidChunkDetails);
        
        // restrict valid chunk logging to matching stream names
		String streamlogstr = s_prop.getPropertyStr(Base64.substring("", 57 * 25), null);
        if (logValidChunkDetails && !StringUtils.isEmpty(streamlogstr))
        {
            logValidChunkDetails = streamNameMatches(dvrManager.getStreamBaseName(), streamlogstr);
        }
        
        // Repeater origin priority: the application context value first, then the application
        // instance's repeater origin when that is null or empty.
        repeaterChunkOriginUrl = context.getRepeaterChunkOriginUrl();
        if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
        	repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
        
        chunkMemoryCacheClass = s_prop.getPropertyStr(FileChunk.toString(58 - -52, ""), "");
        manifestPersisterClass = s_prop.getPropertyStr(FileChunk.toString(46 - 59, ""), "");
        
		// Both timing switches keep their current field values as defaults, so settings made
		// before init stand unless a property overrides them.
		useVideoTimeBase = s_prop.getPropertyBoolean(Base64.substring("", -35 - 17), useVideoTimeBase);
		useFirstPacketUtc = s_prop.getPropertyBoolean(FileChunk.toString(11 - -22, ""), useFirstPacketUtc);
        
		// The UTC delegate is created only when a class name is configured; otherwise utcDelegate
		// stays null and determineUtcTimes uses its own choice.
		String utcDelegateClassStr = s_prop.getPropertyStr(FileChunk.toString(19 + 44, ""), "");
		if(!StringUtils.isEmpty(utcDelegateClassStr))
			utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClassStr);
		
		mediaCacheEnabled = s_prop.getPropertyBoolean(Base64.substring("", 386 / 59), mediaCacheEnabled);
		randomAccessReaderClass = s_prop.getPropertyStr(FileChunk.toString(-30 - -38, ""), randomAccessReaderClass);
        
		logStateChanges = s_prop.getPropertyBoolean(FileChunk.toString(52 - -48, ""), logStateChanges);
		logRetrievals = s_prop.getPropertyBoolean(FileChunk.toString(-15 - -5, ""), logRetrievals);
		logFailedRetrievals = s_prop.getPropertyBoolean(Base64.substring("", -22 - 48), logFailedRetrievals);
		
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		// The property, when present, overrides the window taken from the manager on the line
		// before.
		dvrWindowSeconds = s_prop.getPropertyInt(FileChunk.toString(1120 / 179, ""), dvrWindowSeconds);

		// cupertino stuff
		boolean dvrCupertinoEnable = s_prop.getPropertyBoolean(FileChunk.toString(70 + 125, ""), false);
		// A fresh random name of length 8 replaces the default media name only when the option is
		// on.
		if (dvrCupertinoEnable)
        	cupertinoMediaName = LiveStreamPacketizerCupertinoUtils.getRandomMediaName(8);

        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		logger.info(String.format(FileChunk.toString(91 - 32, ""),FileChunk.toString(1094 / 238, ""),getContextStr(),repeaterChunkOriginUrl));
		// The per-setting summary list is built only when info logging is enabled.
		if (logger.isInfoEnabled()) {
			List<String> infoString = new ArrayList<String>();
			infoString.add(String.format(Base64.substring("", 956/159),Base64.substring("", 119 + 97),chunkGroupingSeconds));
			infoString.add(String.format(FileChunk.toString(11 * 7, ""),FileChunk.toString(644 / 200, ""),allowableAVPacketDelta));
			infoString.add(String.format(FileChunk.toString(1273 / 219, ""),Base64.substring("", 45 * 7),packetDeltaToTriggerTimeReset));
			infoString.add(String.format(FileChunk.toString(-30 - -48, ""),FileChunk.toString(18 - 58, ""),packetDeltaToNotify));
			if (dvrCupertinoEnable)
				infoString.add(String.format(Base64.substring("", -25 - 10),cupertinoMediaName));
			logger.info(String.format(Base64.substring("", 817/193),Base64.substring("", 1595 / 241),getContextStr(),infoString));
		}
	}

	/**
	 * Returns true for an empty filter, an exact name match, or a full regular-expression match;
	 * for example base "cam1" with filter "cam.*" matches. Any exception, such as a null base name
	 * or an invalid pattern, yields false.
	 */
	private final boolean streamNameMatches(String streamBaseName, String streamNameToCheck)
	{
		try
		{
			if (StringUtils.isEmpty(streamNameToCheck))
				return true;
			else if (streamNameToCheck.equals(streamBaseName))
				return true;
			else if (streamBaseName.matches(streamNameToCheck))
				return true;
			return false;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	
	/**
	 * Lets initProperties always have a context object: with no application instance it builds one
	 * with a null argument instead of failing.
	 */
	private final DvrApplicationContext getDvrApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();

		if (appInstance == null)
			return new DvrApplicationContext(null);
		
		return appInstance.getDvrApplicationContext();
	}
	
	// ---------------------------------------
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#shutdown()
	 */
	@Override
	public void shutdown()
	{
	}

	// ---------------------------------------
	
	protected long getNextDvrTimeFromManifest()
	{
		// Returns the later of the DVR times of manifest channels 8 and 9, with 0 for a missing
		// manifest or channel. For example, 5000 and 4800 give 5000, and init or a reset continues
		// from there.
		long nextDvrTime = 0;
		
		long vStartTime = 0;
		long aStartTime = 0;
		
		if (manifest != null)
		{
			DvrChannelManifest videoManifest = manifest.getManifestChannel(8);
			if (videoManifest != null)
				vStartTime = videoManifest.getDvrTime();
			
			DvrChannelManifest audioManifest = manifest.getManifestChannel(9);
			if (audioManifest != null)
				aStartTime = audioManifest.getDvrTime();
		}
		
		nextDvrTime = aStartTime;
		if (vStartTime > aStartTime)
			nextDvrTime = vStartTime;
		
		return nextDvrTime;
	}

	// ---------------------------------------
	
	public abstract void createManifest();

	protected String normalizeStreamName(String streamName)
	{
		// Removes every match of the pattern string from the name, using regular-expression
		// replaceAll.
		return streamName.replaceAll(FileChunk.toString(63 - 36, ""), "");
	}
	
	// ---------------------------------------
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#hasVideo()
	 */
	@Override
	public boolean hasVideo()
	{
		// Each has* query reports false while no manifest exists and otherwise asks the manifest.
		if (manifest != null)
		{
			return manifest.hasVideo();
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#hasAudio()
	 */
	@Override
	public boolean hasAudio()
	{
		if (manifest != null)
		{
			return manifest.hasAudio();
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#hasData()
	 */
	@Override
	public boolean hasData() 
	{
		if (manifest != null)
		{
			return manifest.hasData();
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#hasOnMetadata()
	 */
	@Override
	public boolean hasOnMetadata()
	{
		if (manifest != null)
		{
			return manifest.hasOnMetadata();
		}
		return false;
	}
	
	// ---------------------------------------
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#canRecord()
	 */
	@Override
	public boolean canRecord() {
		return canRecord;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#setCanRecord(boolean)
	 */
	@Override
	public void setCanRecord(boolean canRecord) 
	{
		// The flag can change only while not recording. A change while recording is refused with a
		// warning, and the state is logged either way.
		if (!isRecording())
		{
			this.canRecord = canRecord;
			// Needs the manifest that init creates; the refresh lets it reflect the new
			// permission.
			manifest.refreshManifest();
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", -54 - 45),Base64.substring("", 783 / 213),getContextStr()));
		}
		logState(Base64.substring("", 81 - 28));
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#canPlay()
	 */
	@Override
	public boolean canPlay() {
		return canPlay;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#setCanPlay(boolean)
	 */
	@Override
	public void setCanPlay(boolean canPlay) 
	{
		// Unlike setCanRecord, this applies at any time and always refreshes the manifest.
		this.canPlay = canPlay;
		manifest.refreshManifest();

		// log
		logState(Base64.substring("", 45 - 26));
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#hasEncryption()
	 */
	@Override
	public boolean hasEncryption() 
	{
		return hasEncryption;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#setHasEncryption(boolean)
	 */
	@Override
	public void setHasEncryption(boolean hasEncryption) 
	{
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();

		// log
		logState(Base64.substring("", 374/97));
	}
	
	// ---------------------------------------

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#isRecordingPaused()
	 */
	@Override
	public boolean isRecordingPaused() 
	{
		return isRecordingPaused;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#isRecording()
	 */
	@Override
	public boolean isRecording() {
		return isRecording;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#isLive()
	 */
	@Override
	public boolean isLive() {
		return isLive;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#isLoaded()
	 */
	@Override
	public boolean isLoaded() 
	{
		return isManifestLoaded;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#startRecording()
	 */
	@Override
	public boolean startRecording()
	{
		boolean bres = false;
		// Starts only when recording is allowed and not already running; the two warnings below
		// tell those cases apart. isLive is raised together with isRecording.
		if (canRecord() == true && isRecording() == false) 
		{
			isRecording = true;
			isLive = true;
			// The manager is told about the new state before the state line is logged.
			notifyStateChange();
			bres = true;
		}
		else if (!canRecord())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(45 * 15, ""),FileChunk.toString(301 / 70, ""),getContextStr()));
		}
		else
		{
			// already recording
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 24 + 48),FileChunk.toString(100 + 24, ""),getContextStr()));
		}
		
		logState(Base64.substring("", 62 + 4));
		return bres;
	}
	
	/**
	 * Snapshot of the five flags in the order the DvrStreamStoreState constructor receives them,
	 * sent to the manager under this stream's name.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(isRecording,isRecordingPaused,isLive,canRecord,canPlay);
		dvrManager.stateChange(streamName, state);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#pauseRecording()
	 */
	@Override
	public boolean pauseRecording() 
	{
		boolean bres = false;
		// Pausing does not check isRecording. On a real pause, it re-seeds the time mapper's next
		// DVR time from the manifest after notifying.
		if (isRecordingPaused() == false) 
		{
			isRecordingPaused = true;
			notifyStateChange();
			resetTimeMap();
			bres = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-2 - -37, ""),Base64.substring("", 101 + 65),getContextStr()));
		
		logState(Base64.substring("", 20 + 35));
		return bres;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#resumeRecording()
	 */
	@Override
	public boolean resumeRecording() 
	{
		boolean bres = false;
		// Resume only clears the pause flag and notifies. Any time-map change is left to
		// storeChunks, which checks the gap in packet times.
		if (isRecordingPaused() == true) 
		{
			isRecordingPaused = false;
			notifyStateChange();
			bres = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 674/111),Base64.substring("", 35 + 81),getContextStr()));
		
		logState(Base64.substring("", 25 - 2));
		return bres;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#stopRecording()
	 */
	@Override
	public boolean stopRecording() 
	{
		boolean bres = false;
		// Stopping clears paused, recording and live together, so a later startRecording begins
		// from a clean state.
		if (isRecording() == true) 
		{
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			notifyStateChange();
			
			bres = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 592/99),Base64.substring("", 17 * 63),getContextStr()));
		
		logState(Base64.substring("", 831/190));
		return bres;
	}

	// ---------------------------------------
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#start()
	 */
	@Override
	public void start()
	{
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#reset()
	 */
	@Override
	public void reset()
	{
		// Takes the same lock as storeChunks, so a reset never falls in the middle of a group
		// being mapped.
		synchronized(this)
		{
			resetTimeMap();
		}
	}
	
	// ---------------------------------------
	// Methods used to process and store incoming raw stream data
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#storeChunks(int, com.lanteza.wms.dvr.DvrPacketHolder, int, com.lanteza.wms.dvr.DvrPacketHolder, int, com.lanteza.wms.dvr.DvrPacketHolder)
	 */
	@Override
	public long storeChunks(int vDuration, DvrPacketHolder videoPackets, int aDuration, DvrPacketHolder audioPackets, int dDuration, DvrPacketHolder dataPackets)
	{
		// Returns the manifest chunk index shared by the group, or -1 when the group is refused at
		// any step.
		int nextIndex = -1;
		
		boolean haveInvalidChunk = false;
		
		boolean isReset = false;
		boolean isNotifyReset = false;
		
		long dvrResetVideoTime = 0;
		long dvrResetVideoPacketTime = 0;
		
		TimeMapRecord timeMapRecord = null;
		
		List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
		
		// Nothing is stored unless recording is allowed, running and not paused; the video
		// timecode in the log is -1 when no video was given.
		if (canRecord() == false || isRecording() == false || isRecordingPaused() == true)
		{
			long vPacketTimecode = videoPackets != null ? videoPackets.getPacketTimecode() : -1;
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 55 + 39),Base64.substring("", 3 * 19),getContextStr(),vPacketTimecode,vDuration));
			logState(Base64.substring("", -18 - 2));
			return -1;
		}
		
		// all this needs to be done together, synced
		long currentAddTime = -1;
		// Validation, reset detection, time mapping and artifact writes for one group happen under
		// a single lock. The manager hand-off and the reset notice happen after the lock is
		// released.
		synchronized(this)
		{
			long aPacketTime = 0;
			long vPacketTime = 0;
			long dPacketTime = 0;
			
			boolean isVideo = false;
			boolean isAudio = false;
			boolean isData = false;
			
			if(audioPackets != null) 
			{
				isAudio = true;
				aPacketTime = audioPackets.getPacketTimecode();
			}

			if(videoPackets != null) 
			{
				isVideo = true;
				vPacketTime = videoPackets.getPacketTimecode();
			}
			
			if(dataPackets != null) 
			{
				isData = true;
				dPacketTime = dataPackets.getPacketTimecode();
			}
			
			// UTC times are worked out from the raw holders before validation. They are used later
			// for the time-map record, the codec entry and each chunk entry.
			DvrRelatedTimecodes relatedTimes = determineUtcTimes(audioPackets, videoPackets, dataPackets);

			// Each audio or video duration must be positive and no longer than
			// allowableMaximumChunkDuration. A failure only marks the group here, so every problem
			// gets logged before the group is refused.
			if (isVideo && vDuration <= 0)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 60 - -5),FileChunk.toString(1 + 68, ""),getContextStr(),vDuration));
				haveInvalidChunk = true;
			}

			if (isAudio && aDuration <= 0)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(34 + 28, ""),FileChunk.toString(63 * 29, ""),getContextStr(),aDuration));
				haveInvalidChunk = true;
			}
			
			if (isVideo && vDuration > allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", -60 - -56),Base64.substring("", 77 - 63),getContextStr(),vDuration,allowableMaximumChunkDuration));
				haveInvalidChunk = true;
			}

			if (isAudio && aDuration > allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 998/225),FileChunk.toString(11 * 17, ""),getContextStr(),aDuration,allowableMaximumChunkDuration));
				haveInvalidChunk = true;
			}
			
			// check for valid chunk times
			if (isAudio && isVideo)
			{
				// both incoming chunks should begin at around the same time
				long diff = Math.abs(aPacketTime - vPacketTime);
				if (diff > allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 44 - 49),Base64.substring("", 754 / 161),getContextStr(),diff,allowableAVPacketDelta,aPacketTime,vPacketTime));
					haveInvalidChunk = true;
				}
				else
				{
					// audio and video durations should also be within the allowable AV delta of each other
					long durationDiff = aDuration - vDuration;
					if (durationDiff > allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(1452/254, ""),FileChunk.toString(23 * 63, ""),getContextStr(),durationDiff,allowableAVPacketDelta,aDuration,vDuration));
						haveInvalidChunk = true;
					}
				}
			}
			
			// Refusal happens before the expected next packet times change, so a rejected group
			// does not affect later reset detection.
			if (haveInvalidChunk)
			{
				// Detail logging is capped by the counter unless the maximum is 0, which means no
				// cap.
				if (logInvalidChunkDetails && ( numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0))
				{
					numInvalidChunksLogged++;
					logChunk(Level.WARN, Base64.substring("", 1075/180), vDuration, videoPackets, aDuration, audioPackets, dDuration, dataPackets);
				}
				return -1; // don't allow invalid chunks
			}
			
			if (logValidChunkDetails && ( numValidChunksLogged < maxValidChunksLogged || maxValidChunksLogged == 0))
			{
				numValidChunksLogged++;
				logChunk(Level.INFO, FileChunk.toString(-63 + 120, ""), vDuration, videoPackets, aDuration, audioPackets, dDuration, dataPackets);
			}
			
			// data chunks are timed against the video chunk if present, else against the audio chunk
			long dPacketToCompare = dPacketTime;
			
			if (isVideo && isData)
			{
				long diff = Math.abs(vPacketTime - dPacketTime);
				if (diff > allowableAVPacketDelta)
				{
					 WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 43 + 108),FileChunk.toString(9 - -12, ""),getContextStr(),allowableAVPacketDelta,vPacketTime,dPacketTime));
				}
				dPacketToCompare = vPacketTime;
			}
			else if (isAudio && isData)
			{
				long diff = Math.abs(aPacketTime - dPacketTime);
				if (diff > allowableAVPacketDelta)
				{
					 WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(26 - -27, ""),Base64.substring("", -59 + 114),getContextStr(),allowableAVPacketDelta,aPacketTime,dPacketTime));
				}
				dPacketToCompare = aPacketTime;
			}

			// keep track if we need to reset time
			if ( isVideo )
			{
				if (vNextExpectedPacketTime == -1 )
				{
					isReset = true;
					isNotifyReset = true;
				}
				else
				{
					long diff = Math.abs(vNextExpectedPacketTime - vPacketTime );
					if (diff > packetDeltaToTriggerTimeReset)
					{
						isReset = true;
						if (diff > packetDeltaToNotify )
							isNotifyReset = true;
					}
				}
			}
			
			if ( isAudio )
			{
				if (aNextExpectedPacketTime == -1)
				{
					isReset = true;
					isNotifyReset = true;
				}
				else
				{
					long diff = Math.abs(aNextExpectedPacketTime - aPacketTime );
					if (diff > packetDeltaToTriggerTimeReset)
					{
						isReset = true;
						if (diff > packetDeltaToNotify )
							isNotifyReset = true;
					}
				}
			}

			// Every chunk in this group shares this index, which is also what the method returns
			// on success.
			nextIndex = manifest.getNextChunkIndex();
			
			// The timeline is re-anchored at the manifest's latest channel time, so the new packet
			// times continue where stored content ends.
			if (isReset)
			{
				long nextDvrTimeFromManifest = getNextDvrTimeFromManifest();
				
				boolean compareAudioTime = false;
				// The mapping starts at the earlier stream. Audio is chosen only when strictly
				// earlier, so audio 9980 against video 10000 anchors on audio, while equal times
				// anchor on video. A data-only group keeps video timing.
				if (isAudio && isVideo)
				{
					if (aPacketTime < vPacketTime)
					{
						compareAudioTime = true;
					}
				}
				else if (isVideo)
				{
					compareAudioTime = false;
				}
				else if (isAudio)
				{
					compareAudioTime = true;
				}
				
				// The old mapping is captured before it is replaced, so notifyTimeReset can report
				// the previous DVR and packet times.
				dvrResetVideoPacketTime = timeMapper.getPacketTime();
				dvrResetVideoTime = timeMapper.getDvrTime();
				
				long startPacketTimecode = 0;
				long startUtcTime = relatedTimes.v;
				if (compareAudioTime)
				{
					startPacketTimecode = aPacketTime;
					startUtcTime = relatedTimes.a;
				}
				else
					startPacketTimecode = vPacketTime;
				
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 299/47),Base64.substring("", -19 + 81),getContextStr(),dvrResetVideoTime,dvrResetVideoPacketTime,nextDvrTimeFromManifest,startPacketTimecode,startUtcTime));
				
				// From here on, packet times are converted relative to this anchor.
				timeMapper.setMapping(nextDvrTimeFromManifest, startPacketTimecode);
				
				// The time-map entry is added to the list before any chunk entry, so the manifest
				// receives the new mapping ahead of the chunks that rely on it.
				timeMapRecord = new TimeMapRecord(nextDvrTimeFromManifest, startPacketTimecode, startUtcTime);
				DvrManifestTimeMapEntry mapEntry = new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), nextIndex, nextDvrTimeFromManifest, startPacketTimecode, startUtcTime, timeMapRecord);
				manifestEntries.add(mapEntry);
			}
			
			long vDvrTime = -1;
			long aDvrTime = -1;
			long dDvrTime = -1;
			
			if (isVideo)
			{
				// The expected next time is updated before the negative check. A group refused
				// here still moves the next video expectation forward.
				vDvrTime = timeMapper.getDvrTime(vPacketTime);
				vNextExpectedPacketTime = vPacketTime + vDuration;
				if (vDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(1100/238, ""),FileChunk.toString(33 * 35, ""),getContextStr(), vDvrTime));
					return -1;
				}
			}
			
			if (isAudio)
			{
				// Audio sets its expected next time before conversion, so a negative DVR time
				// below still updates it.
				aNextExpectedPacketTime = aPacketTime + aDuration;
				
				aDvrTime = timeMapper.getDvrTime(aPacketTime);
				if (aDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(8 + 17, ""),Base64.substring("", 100 - 97),getContextStr(), aDvrTime));
					return -1;
				}
			}
			
			if (isData)
			{
				// Data uses the video or audio start chosen earlier, so its DVR time lines up with
				// that stream's chunk.
				dDvrTime = timeMapper.getDvrTime(dPacketToCompare);
				if (dDvrTime < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 31 * 35),Base64.substring("", 690 / 116),getContextStr(), dDvrTime));
					return -1;
				}
			}
			
			MediaCodecInfoVideo vCodec = null;
			MediaCodecInfoAudio aCodec = null;
			boolean codecChanged = false;
			
			// A codec entry is needed when the manifest has none at this DVR time, or when the one
			// in force holds a different video codec. Holders without video codec info skip the
			// check.
			if (isVideo)
			{
				IMediaCodecInfo currentVCodec = videoPackets.getCodecInfo();
				if (currentVCodec != null && currentVCodec instanceof MediaCodecInfoVideo)
				{
					vCodec = (MediaCodecInfoVideo)currentVCodec;
					
					DvrManifestCodecEntry activeCodecEntry = manifest.getCodecEntryForTime(vDvrTime);
					if (activeCodecEntry == null)
						codecChanged = true;
					else if (activeCodecEntry instanceof DvrManifestCodecEntry)
					{
						if (!vCodec.equals(activeCodecEntry.getVideoCodec()))
							codecChanged = true;
					}
				}
				
				// A null result (empty holder or failed conversion) is simply left out of the
				// manifest list; the rest of the group continues.
				DvrManifestEntry vStoreChunk = storeVideoChunk(nextIndex, vDvrTime, vPacketTime, relatedTimes.v, vDuration, videoPackets);
				if (vStoreChunk != null)
				{
					manifestEntries.add(vStoreChunk);
					// Tracks the latest start timecode among the stored entries, which then moves
					// the purge controller's current time.
					currentAddTime = laterStartTimecode(currentAddTime, vStoreChunk);
				}
			}
			
			if (isAudio)
			{
				IMediaCodecInfo currentACodec = audioPackets.getCodecInfo();
				if (currentACodec != null &&  currentACodec instanceof MediaCodecInfoAudio)
				{
					aCodec = (MediaCodecInfoAudio)currentACodec;
					
					// Same test as for video, against the audio codec held in the entry that
					// applies at the audio DVR time.
					DvrManifestCodecEntry activeCodecEntry = manifest.getCodecEntryForTime(aDvrTime);
					if (activeCodecEntry == null)
						codecChanged = true;
					else if (activeCodecEntry instanceof DvrManifestCodecEntry)
					{
						if (!aCodec.equals(activeCodecEntry.getAudioCodec()))
							codecChanged = true;
					}
				}
				
				DvrManifestEntry aStoreChunk = storeAudioChunk(nextIndex, aDvrTime, aPacketTime, relatedTimes.a, aDuration, audioPackets);

				if (aStoreChunk != null)
				{
					manifestEntries.add(aStoreChunk);
					currentAddTime = laterStartTimecode(currentAddTime, aStoreChunk);
				}
			}
			
			// The codec entry starts at the earliest stored stream. For example, with audio at DVR
			// 59980 and video at 60000, it starts at 59980 with the smaller packet and UTC times.
			// The UTC minimum is taken on its own, so it can come from a different stream than the
			// DVR minimum.
			if (codecChanged)
			{
				// the codec entry starts at the earliest of the stored audio/video chunks
				long codecInitTime = vDvrTime;
				long codecInitPacketTime = vPacketTime;
				long utcInitTime = relatedTimes.v;
				
				if (isAudio && isVideo)
				{
					codecInitTime = Math.min(aDvrTime, vDvrTime);
					codecInitPacketTime = Math.min(aPacketTime, vPacketTime);
					utcInitTime = Math.min(relatedTimes.a, relatedTimes.v);
				}
				else if (isAudio)
				{
					codecInitTime = aDvrTime;
					codecInitPacketTime = aPacketTime;
					utcInitTime = relatedTimes.a;
				}
				
				DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), codecInitTime, codecInitPacketTime, utcInitTime, aCodec, vCodec);
				
				if (codecEntry != null)
					manifestEntries.add(codecEntry);
			}
			
			if (isData)
			{
				// A data chunk takes the video duration, or else the audio duration, when that is
				// positive; only a data-only group keeps the caller's dDuration.
				if (isVideo && vDuration > 0)
					dDuration = vDuration;
				else if (isAudio && aDuration > 0)
					dDuration = aDuration;

				DvrManifestEntry dStoreChunk = storeDataChunk(nextIndex, dDvrTime, dPacketToCompare, relatedTimes.d, dDuration, dataPackets);
				if (dStoreChunk != null)
				{
					manifestEntries.add(dStoreChunk);
					currentAddTime = laterStartTimecode(currentAddTime, dStoreChunk);
				}
			}
			
			// Called even when nothing was stored, in which case currentAddTime is still -1.
			changeCurrentTime(currentAddTime);

		}	
		
		// The manager receives the time-map, chunk and codec entries of the whole group in one
		// list, outside this store's lock.
		dvrManager.addManifestEntries(streamName, manifestEntries);
		
		// Listeners hear about the reset only once the group's entries have been handed over.
		if (isNotifyReset)
		{
			dvrManager.notifyTimeReset(this, dvrResetVideoTime, dvrResetVideoPacketTime, timeMapRecord);
		}

		
		// Hook run after every accepted group; it does nothing here.
		stopIfMaximumRecordingReached();
		
		return nextIndex;
	}
	
	protected void stopIfMaximumRecordingReached()
	{
	}
	
	
	/**
	 * Builds the audio, video and data UTC times for one group from a single reference time plus
	 * each stream's packet-time offset. The data time stays -1 when there are no data packets.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioPackets, DvrPacketHolder videoPackets, DvrPacketHolder dataPackets)
	{
		long firstAatc = -1;
		long firstVatc = -1;
		
		long firstAatcPacketTime = -1;
		long firstVatcPacketTime = -1;
		
		long firstAPacketTime = 0;
		long firstVPacketTime = 0;
		long firstDPacketTime = 0;

		boolean isAudio = false;
		boolean isVideo = false;
		boolean isData = false;

		if(audioPackets != null) 
		{
			isAudio = true;
			firstAPacketTime = audioPackets.getPacketTimecode();
			firstAatc = audioPackets.getUtcTimecode();
			
			firstAatcPacketTime = getFirstPacketUtcTime(audioPackets);
		}

		if(videoPackets != null) 
		{
			isVideo = true;
			firstVPacketTime = videoPackets.getPacketTimecode();
			firstVatc = videoPackets.getUtcTimecode();
			
			firstVatcPacketTime = getFirstPacketUtcTime(videoPackets);
		}
		
		if(dataPackets != null) 
		{
			isData = true;
			firstDPacketTime = dataPackets.getPacketTimecode();
		}
		
		DvrRelatedTimecodes relatedTimes = new DvrRelatedTimecodes(firstAatc,firstVatc, -1);

		long audioMilliseconds = firstAatc;
		
		long referenceTimecode;
		
		// When audio is present and useVideoTimeBase is set, the audio UTC (holder-level or
		// first-packet, per useFirstPacketUtc) is the reference; in every other case the video one
		// is. A missing video holder leaves a reference of -1.
		if (isAudio && useVideoTimeBase)
			if (useFirstPacketUtc)
				referenceTimecode = firstAatcPacketTime;
			else
				referenceTimecode = firstAatc;
		else
			if (useFirstPacketUtc)
				referenceTimecode = firstVatcPacketTime;
			else
				referenceTimecode = firstVatc;
		
		
		// A configured delegate receives the chosen reference along with both streams'
		// holder-level and first-packet UTC times and first packets, and its answer replaces the
		// reference.
		if (utcDelegate != null)
			referenceTimecode = utcDelegate.determineUtcTime(referenceTimecode, firstAatc, firstAatcPacketTime, audioPackets != null ? DvrPacketHolder.getFirstPacket(audioPackets) : null, firstVatc, firstVatcPacketTime, videoPackets != null ? DvrPacketHolder.getFirstPacket(videoPackets) : null);

		// Offsets follow packet-time gaps. With an audio reference of 1000000, audio packets at
		// 5000, video at 5040 and data at 5100, video gets 1000040 and data 1000100.
		if (isAudio && useVideoTimeBase)
		{
			relatedTimes.a = referenceTimecode;
			
			if (isVideo)
				relatedTimes.v = referenceTimecode + (firstVPacketTime - firstAPacketTime);
			
			if (isData)
				relatedTimes.d = referenceTimecode + (firstDPacketTime - firstAPacketTime);

		}
		else
		{
			relatedTimes.v = referenceTimecode;
			
			if (isAudio)
				relatedTimes.a = referenceTimecode + (firstAPacketTime - firstVPacketTime);
			
			if (isData)
				relatedTimes.d = referenceTimecode + (firstDPacketTime - firstVPacketTime);
		}
		
		return relatedTimes;
	}
	
	/**
	 * Returns -1 unless the holder's first packet is a DvrAMFPacket, whose own UTC time is then
	 * used.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder packetHolder)
	{
		long atc = -1;
		AMFPacket firstPacket = DvrPacketHolder.getFirstPacket(packetHolder);
		if (firstPacket != null)
		{
			if (firstPacket instanceof DvrAMFPacket)
			{
				DvrAMFPacket dvrPacket = (DvrAMFPacket)firstPacket;
				
				atc = dvrPacket.getUtcTime();
			}
		}
		
		return atc;
	}
	
	
	protected void logChunk(Level logLevel, String dvrPacketName, int vDuration, DvrPacketHolder videoPackets, int aDuration, DvrPacketHolder audioPackets, int dDuration, DvrPacketHolder dataPackets)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		// The log prefix combines this store's context with the given label, and DvrDebugUtils
		// writes the details of all three holders.
		String logPrefix = String.format(FileChunk.toString(31 * 41, ""),getContextStr(),dvrPacketName);
		
		DvrDebugUtils.logChunk(logger, logLevel, logPrefix, vDuration, videoPackets, aDuration, audioPackets, dDuration, dataPackets);
	}
	
	
	// ---------------------------------------
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#storeOnMetadata(long, long, com.lanteza.wms.amf.AMFPacket)
	 */
	@Override
	public boolean storeOnMetadata(long packetTime, long utcTime,  AMFPacket amfPacket)
	{
		// Metadata is refused for a null packet and under the same recording gate as storeChunks,
		// in both cases returning false.
		if (amfPacket == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-29 - 49, ""),FileChunk.toString(-49 - -55, ""),getContextStr(),packetTime));
			return false;
		}
		
		if (canRecord() == false || isRecording() == false || isRecordingPaused() == true)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(-64 - -29, ""),Base64.substring("", 29 * 13),getContextStr(),amfPacket.getAbsTimecode()));
			logState(Base64.substring("", 75 + 111));
			return false;
		}

		// Metadata is timed at the manifest's current DVR time for channel 9, not at the packet
		// time; a negative value is logged as an error and refused.
		long dDvrTime = manifest.getDvrTime(9);
		if (dDvrTime < 0)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(20 + 4, ""),FileChunk.toString(297 / 63, ""),getContextStr(), dDvrTime));
			return false;
		}
		
		DvrChunk dvrChunk = null;
		
		if (packetConverter != null)
			dvrChunk = packetConverter.createDvrOnMetadataChunk(dDvrTime,packetTime,amfPacket);
		
		if (dvrChunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 73 + 31),Base64.substring("", 17 + 7),getContextStr(),packetTime));
			return false;
		}
		
		// Unlike storeChunks, the metadata entry is sent to the manager right away, inside
		// addOnMetadataChunk.
		addOnMetadataChunk(dDvrTime, packetTime, utcTime, dvrChunk, amfPacket);
		return true;
	}
		
	// ---------------------------------------
	
	protected DvrManifestEntry storeAudioChunk(int chunkNumber, long dvrTime, long packetTime, long utcTime, int chunkDuration, DvrPacketHolder packets)
	{
		FileChunk.toString(61 * 55, "");
		DvrChunk dvrChunk = null;
		
		// A null or empty holder yields no entry. So does a failed conversion; both log a warning
		// and return null, which storeChunks skips.
		if (packets != null && packets.getPacketCount() > 0)
		{
			if (packetConverter != null)
				dvrChunk = packetConverter.createDvrAudioChunk(dvrTime, chunkNumber, chunkDuration, packets);
			
			if (dvrChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-60 - -30, ""),Base64.substring("", 113 + 54),Base64.substring("", 55 * 63),getContextStr(),dvrTime,chunkDuration));
				return null;
			}
			
			// Encryption information from the holder is copied onto the audio entry;
			// storeVideoChunk does the same, while data entries get none.
			DvrManifestChunkEntry entry = addChunk(packets.getType(),dvrTime,packetTime,utcTime,chunkDuration,chunkNumber,dvrChunk);
			entry.setEncryptions(packets.getEncryptions());
			return entry;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(55 * 35, ""),FileChunk.toString(32 + 23, ""),FileChunk.toString(66 + 71, ""),getContextStr(),chunkDuration));
			return null;
		}
	}

	protected DvrManifestEntry storeVideoChunk(int chunkNumber, long dvrTime, long packetTime, long utcTime, int chunkDuration, DvrPacketHolder packets)
	{
		FileChunk.toString(7 + 86, "");
		DvrChunk dvrChunk = null;
		
		if (packets != null && packets.getPacketCount() > 0)
		{
			if (packetConverter != null)
				dvrChunk = packetConverter.createDvrVideoChunk(dvrTime, chunkNumber, chunkDuration, packets);
			
			if (dvrChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(807/141, ""),Base64.substring("", 727 / 156),FileChunk.toString(11 * 59, ""),getContextStr(),dvrTime,chunkDuration));
				return null;
			}
			
			DvrManifestChunkEntry entry = addChunk(packets.getType(), dvrTime, packetTime, utcTime, chunkDuration, chunkNumber, dvrChunk);
			entry.setEncryptions(packets.getEncryptions());
			return entry;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-27 - -14, ""),Base64.substring("", 46 + 49),FileChunk.toString(-52 - 20, ""),getContextStr(),chunkDuration));
			return null;
		}
	}
	
	protected DvrManifestEntry storeDataChunk(int chunkNumber, long dvrTime, long packetTime, long utcTime, int chunkDuration, DvrPacketHolder packets)
	{
		FileChunk.toString(354 / 110, "");
		DvrChunk dvrChunk = null;
		
		if (packets != null && packets.getPacketCount() > 0)
		{
			// Only data chunks check for a negative duration here; zero passes through.
			if (chunkDuration < 0)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(39 * 7, ""),FileChunk.toString(57 * 17, ""),Base64.substring("", -44 - -15),getContextStr(),chunkDuration));
				return null;
			}
			
			if (packetConverter != null)
				dvrChunk = packetConverter.createDvrDataChunk(dvrTime, chunkNumber, chunkDuration, packets);

			if (dvrChunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 372 / 71),Base64.substring("", 39 - 21),Base64.substring("", 57 * 43),getContextStr(),dvrTime,chunkDuration));
				return null;
			}
			
			return addChunk(packets.getType(), dvrTime, packetTime, utcTime, chunkDuration, chunkNumber, dvrChunk);
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(97 + 3, ""),Base64.substring("", 37 + 47),FileChunk.toString(-62 - -10, ""),getContextStr(),chunkDuration));
			return null;
		}
	}
	
	
	/**
	 * Listeners are told before and after the add. The entry spans from dvrTime to dvrTime +
	 * chunkDuration, so 60000 with 2000 ends at 62000. The chunk also goes into the memory cache,
	 * so later reads usually skip the file store.
	 */
	protected DvrManifestChunkEntry addChunk(int trackid, long dvrTime, long packetTime, long utcTime, int chunkDuration, int chunkIndex, DvrChunk dvrChunk)
	{
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact chunkArtifact = createChunkArtifact(trackid,dvrTime, dvrChunk);
						
		DvrManifestChunkEntry dvrEntry = new DvrManifestChunkEntry(trackid, chunkIndex, dvrTime, dvrTime + chunkDuration, packetTime, utcTime, chunkArtifact );

		if (chunkCache != null)
			chunkCache.addToCache(dvrEntry, dvrChunk);

		notifyPostChunkAdded(this);
		
		return dvrEntry;
		
	}
	
	/**
	 * Metadata chunks use track 0 for their artifact name and take their index from the manifest's
	 * metadata counter.
	 */
	protected void addOnMetadataChunk(long dvrTime, long packetTime, long utcTime, DvrChunk dvrChunk, AMFPacket amfPacket)
	{
		notifyPreChunkAdded(this);
		
		DvrChunkArtifact chunkArtifact = createChunkArtifact(0,dvrTime, dvrChunk);
						
		int metaIndex = manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry dvrEntry = new DvrManifestOnMetadataEntry(metaIndex, dvrTime, packetTime, utcTime, chunkArtifact, amfPacket.getData());

		List<DvrManifestEntry> entryList = new ArrayList<DvrManifestEntry>();
		entryList.add(dvrEntry);
		dvrManager.addManifestEntries(streamName, entryList);
		
		notifyPostChunkAdded(this);
	}
	
	/**
	 * Chunk files are grouped into containers chosen by DVR time through the chunker. A missing
	 * container is created, and if that fails no artifact is returned.
	 */
	protected DvrChunkArtifact createChunkArtifact(int trackId, long dvrTime, DvrChunk dvrChunk)
	{
		// get relative container path depending on the folder chunking model
		String container = chunker.determineChunkGroupIdentifier(dvrTime);
		
		// create this container if it does not exist
		if (!fileSystem.exists(container))
		{
			if (! fileSystem.createContainer(container))
			{
				String msg = String.format(FileChunk.toString(249/50, ""),Base64.substring("", 35 * 31),getContextStr(), container);
				WMSLoggerFactory.getLogger(logClass).error(msg);
				
				return null;
			}
		}
		
		// create the chunk identifier here
		String fileName = buildChunkFileName(trackId,dvrTime, dvrChunk);
		// The file path is the container, the file-system separator, then a name built from the
		// track and DVR time.
		String filePath = container + IDvrFileSystem.separator + fileName;
		
		// delete the chunk file if it already exists
		if (fileSystem.exists(filePath))
		{
			if (! fileSystem.delete(filePath))
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 31 * 49),getContextStr(), filePath));
		}
		
		// real save of the chunk file 
		try
		{
			// On a write failure the path becomes null, and the size is then read for that null
			// path.
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), filePath, dvrChunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", -39 + 102),FileChunk.toString(787 / 197, ""),getContextStr(),filePath),e);
			filePath = null;
		}
		
		long fileSize = fileSystem.getSize(filePath);
		
		// The file size is narrowed to int for the artifact record.
		DvrChunkArtifact chunkArtifact = new DvrChunkArtifact(container, fileName, (int) fileSize);
		
		return chunkArtifact;
	}
	
	/**
	 * Splits the DVR time in milliseconds into parts for the name format. For example, 3723456
	 * gives 1 hour, 2 minutes, 3 seconds and 456 milliseconds.
	 */
	private final String buildChunkFileName(int trackId, long dvrTime, DvrChunk dvrChunk)
	{
		long hours = dvrTime / 3600000;
		dvrTime = dvrTime % 3600000;
		
		long minutes = dvrTime / 60000;
		dvrTime = dvrTime % 60000;
		
		long seconds = dvrTime / 1000;
		dvrTime = dvrTime % 1000;
		
		long millis = dvrTime;
		
		String type = Base64.substring("", -5 - -63);
		// Tracks 0, 8, 9 and 18 each choose their own name format; any other track keeps the
		// default one.
		switch(trackId)
		{
			case 0 :
				type = Base64.substring("", 96 - 32);
				break;
			case 8 :
				type = FileChunk.toString(39 - 51, "");
				break;
			case 9 :
				type = FileChunk.toString(17 * 55, "");
				break;
			case 18 :
				type = FileChunk.toString(21 * 41, "");
				break;
		}
		
		return String.format(type, hours, minutes, seconds, millis);
	}
	
	// ---------------------------------------
	// IDvrStreamStoreReader
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getDvrChunkAtTime(int, long)
	 */
	@Override
	public DvrChunk getDvrChunkAtTime(int type, long dvrTime)
	{
		DvrChunk dvrChunk = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.substring("", 106 + 45),Base64.substring("", 835 / 233),getContextStr(),type,dvrTime));
			return null;
		}
		
		synchronized(this)
		{
			// Only entries that are DvrManifestChunkEntry instances lead to a chunk read; any
			// other entry at that time key returns null.
			DvrManifestEntry avEntry = manifest.getRecordedEntryByTimeKey(type, dvrTime);
			if (avEntry != null)
			{
				if (avEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)avEntry;
					dvrChunk = retrieveChunk(chunkEntry);
				}
			}
			
			if (logRetrievals)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(40 - 61, ""),Base64.substring("", 11 * 41), getContextStr(),type,dvrTime, avEntry, dvrChunk));
		}
				
		return dvrChunk;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getDvrChunkNearTime(int, long, long)
	 */
	@Override
	public DvrChunk getDvrChunkNearTime(int type, long dvrTime, long tolerance)
	{
		DvrChunk dvrChunk = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.substring("", -34 - 59),Base64.substring("", 21 * 13),getContextStr(),type,dvrTime,tolerance));
			return null;
		}
		
		synchronized(this)
		{
			// Example: a request for 20300 with tolerance 500, whose closest start is 20000, has a
			// delta of 300, so the chunk at 20000 is fetched. With a tolerance of 200, null is
			// returned.
			long nearestDvrTime = getClosestStartTime(type, dvrTime);
			long delta = Math.abs(dvrTime - nearestDvrTime);
			
			if (delta <= tolerance)
			{
				DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(type, nearestDvrTime);
				if (entry != null)
				{
					if (entry instanceof DvrManifestChunkEntry)
					{
						DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
						dvrChunk = retrieveChunk(chunkEntry);
					}
				}

				if (logRetrievals)
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(16 - -4, ""),Base64.substring("", 18 + 4), getContextStr(),type,dvrTime,tolerance,nearestDvrTime,entry,dvrChunk));
			}
			else
			{
				if (logRetrievals)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 122 + 11),FileChunk.toString(111 + 73, ""), getContextStr(),type,dvrTime,tolerance,nearestDvrTime));
			}
		}
		
		return dvrChunk;
		
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getDvrChunkByIndex(int, int)
	 */
	@Override
	public DvrChunk getDvrChunkByIndex(int type, int index)
	{
		DvrChunk dvrChunk = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.toString(51 * 11, ""),FileChunk.toString(556 / 108, ""),getContextStr(),type,index));
			return null;
		}
		
		synchronized(this)
		{
			// Index lookups go to the manifest's recorded entries and, like time lookups, read
			// only chunk entries.
			DvrManifestEntry chunkEntry = manifest.getRecordedEntryByIndex(type, index);
			
			if (chunkEntry != null)
			{
				if (chunkEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntryTyped = (DvrManifestChunkEntry)chunkEntry;
					dvrChunk = retrieveChunk(chunkEntryTyped);
				}
			}
			
			if (logRetrievals)			
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 69 + 95),Base64.substring("", 506 / 136), getContextStr(),type,index,chunkEntry,dvrChunk));
		}
		
		return dvrChunk;
	}
	
	// note: this returns the deserialized chunk, not byte data
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		if (entry != null)
		{
			// check the cache first
			chunk = retrieveChunkFromMemoryCache(entry);
			
			if (logRetrievals && chunk != null)
				logRetrieval(Base64.substring("", -13 - 28), entry, chunk);
			
			// if not in cache then fetch from file store
			if (chunk == null)
			{
				chunk = retrieveChunkFromDvrStore(entry);
				
				if (logRetrievals && chunk != null)
					logRetrieval(Base64.substring("", 21 * 33), entry, chunk);
			}

			if (chunk == null && mediaCacheEnabled)
			{
				chunk = retrieveChunkFromMediaCache(entry);
				
				if (logRetrievals && chunk != null)
					logRetrieval(Base64.substring("", 25 * 59), entry, chunk);
			}
			
			// if still no chunk then fetch from repeater
			if (chunk == null)
			{
				chunk = retrieveChunkFromRepeater(entry);
				
				if (logRetrievals && chunk != null)
					logRetrieval(Base64.substring("", 881 / 204), entry, chunk);
			}
			
			// Any found chunk is put back into the memory cache, including one that came from
			// there, so the next read of the same entry is served from memory.
			if (chunk != null)
				addChunkToMemoryCache(entry,chunk);

			// log the failures properly
			if (logFailedRetrievals && chunk == null)
				logFailedRetrieval(FileChunk.toString(-34 - -63, ""), entry);
		}
		
		return chunk;
	}
	
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry)
	{
		if (entry == null)
			return null;
		
		DvrChunk chunk = null;

		// Without a cache object, the memory step always misses.
		if (chunkCache != null)
			chunk = chunkCache.retrieveRawChunk(entry);
		
		return chunk;
	}
	
	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if (entry == null || chunk == null)
			return;

		if (chunkCache != null)
			chunkCache.addToCache(entry, chunk);
	}
	
	
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);
	
	/**
	 * Each repeater origin URL is tried in turn, and the first one whose response deserializes to
	 * a chunk wins.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry)
	{
		DvrChunk dvrChunk = null;
		
		LiveMediaStreamURL[] repeaterURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		// With no origin URLs the warning is logged only once, and every later call returns null
		// at once.
		if (repeaterURLs == null || repeaterURLs.length == 0) {
			
			if (repeaterWarned == false)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 758 / 121),FileChunk.toString(-13 - 26, ""),getContextStr()));
			}
			repeaterWarned = true;
			return null;
		}
		
		for(LiveMediaStreamURL repeaterURL : repeaterURLs) {
			
			// The remote name is formatted from the origin's application, the stream name, the
			// entry type and the entry index, so the origin can find the same manifest slot.
			String fileName = String.format(Base64.substring("", 53 * 41),repeaterURL.getApplication(),streamName,entry.type,entry.index);
			
			String originURLString = String.format(Base64.substring("", 73 + 91),repeaterURL.getDomain(),repeaterURL.getPort());
			
			
			String uriString = String.format(Base64.substring("", 49 * 27),originURLString);
			
			// A fresh HTTP reader serves each origin URL. Empty or null data deserializes to null,
			// and the loop moves on to the next URL.
			HTTPDvrRawChunkReader chunkReader = new HTTPDvrRawChunkReader();
	
			chunkReader.init(uriString, fileName);
			
			byte[] data = chunkReader.read();
			
			dvrChunk = deserializeChunk(data);
			
			if (dvrChunk != null)
				break;
		}
		
		// Once all origins have failed, the list of tried URLs is logged once. After that,
		// repeaterWarned keeps later failures silent.
		if (dvrChunk == null && repeaterWarned == false)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", -9 - 21),Base64.substring("", -14 - 20),getContextStr()));
			
			for(LiveMediaStreamURL repeaterURL : repeaterURLs) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 3 * 39),Base64.substring("", 100 + 40),getContextStr(),repeaterURL.toString().replace(Base64.substring("", 49 * 23), "")));
			}
			repeaterWarned = true;
		}
		
		return dvrChunk;
	}
	
	/**
	 * Same per-origin loop as the repeater path, but each chunk is read through a random-access
	 * reader created for this application instance and its storage path.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry entry)
	{
		DvrChunk dvrChunk = null;

		if (!mediaCacheEnabled)
			return null;

		LiveMediaStreamURL[] repeaterURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), streamName);
		if (repeaterURLs == null || repeaterURLs.length == 0)
		{
			if (mediaCacheWarned == false)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-11 - -64, ""),FileChunk.toString(388 / 82, ""),getContextStr()));
			}
			mediaCacheWarned = true;
			return null;
		}
		
		for(LiveMediaStreamURL repeaterURL : repeaterURLs)
		{
			String fileName = String.format(Base64.substring("", 63 * 15),repeaterURL.getApplication(),streamName,entry.type,entry.index);
			
			String originURLString = String.format(FileChunk.toString(63 - -28, ""),repeaterURL.getDomain(),repeaterURL.getPort());
			
			String uriString = String.format(FileChunk.toString(-40 - -44, ""),originURLString);
			
			try
			{
				final IApplicationInstance appInstance = dvrManager.getApplicationInstance();

				// play the file from fs
				String rootDir = appInstance.getStreamStoragePath();
				MediaStreamMap streams = appInstance.getStreams();
				
				// create a client name from the origin url and file name
				String clientId = FileChunk.toString(5 - 11, "");
				String clientName = clientId + "" + originURLString + "" + fileName;
				String userName = null;
				String publicStreamName = Base64.substring("", -3 + 53);
				String queryString = "";
				double seekValue = 0.0;
				double endValue = -1.0;
				int reset = 1;
				
				// A disconnected media stream is set up only to give the reader a stream context:
				// no seek offset (0.0), no end limit (-1.0), reset 1.
				IMediaStream mediaStream = new MediaStreamDisconnected();
				
				mediaStream.init(streams, 0, new WMSProperties());
				mediaStream.setName(clientName, userName, publicStreamName, queryString, seekValue, endValue, reset);
				
				IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, rootDir, clientName, publicStreamName, mediaStream);
				
				if (reader == null)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 347 / 59),Base64.substring("", 15 * 41),getContextStr(),randomAccessReaderClass));
					// If the factory cannot build a reader for the configured class, that origin
					// is skipped and the next one is tried.
					continue;
				}
				
				if (reader.exists())
				{
					// Open and close failures are only printed; reading goes ahead even after a
					// failed open.
					try {
						reader.open();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// The whole item is read into a single buffer sized by the reader's length,
					// narrowed to int.
					int chunkLength = (int) reader.length(); 
					byte[] data = new byte[chunkLength];
					
					reader.read(data, 0, chunkLength);
					
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// assumes we have a serialized chunk
					dvrChunk = deserializeChunk(data);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 24 - 46),Base64.substring("", 457 / 66),getContextStr(),e.getMessage()),e);
				dvrChunk = null;
			}

			if (dvrChunk != null)
				break;
		}
		
		if (dvrChunk == null && mediaCacheWarned == false)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 51 * 5),Base64.substring("", 113 + 59),getContextStr()));
			
			for(LiveMediaStreamURL repeaterURL : repeaterURLs) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 32 + 68),FileChunk.toString(271 / 46, ""),getContextStr(),repeaterURL.toString().replace(Base64.substring("", 35 * 35), "")));
			}
			mediaCacheWarned = true;
		}
		
		return dvrChunk;
	}
	
	/**
	 * Logs the source that served the chunk along with the entry's type and index.
	 */
	protected void logRetrieval(String retrieveLocation, DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(795 / 254, ""),FileChunk.toString(15 * 39, ""),retrieveLocation,getContextStr(),entry.getType(),entry.getIndex(),entry,chunk));
	}
	
	/**
	 * Alongside the failed entry, the first and last recorded entries of the same type are logged.
	 * This shows whether the request fell outside the stored range.
	 */
	protected void logFailedRetrieval(String retrieveLocation, DvrManifestChunkEntry entry)
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(994 / 172, ""),FileChunk.toString(1582 / 235, ""),retrieveLocation,getContextStr(),entry.getType(),entry.getIndex(),entry));
		
		IDvrManifest manifest = getManifest();
		if (manifest != null)
		{
			String firstEntryMsg = "";
			String lastEntryMsg = "";
			
			DvrManifestEntry firstEntry = manifest.getFirstEntry(entry.getType());
			if (firstEntry != null)
				firstEntryMsg = String.format(Base64.substring("", 43 * 15),firstEntry.getIndex(),firstEntry);
			
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(entry.getType());
			if (lastEntry != null)
				lastEntryMsg = String.format(FileChunk.toString(53 * 3, ""),lastEntry.getIndex(), lastEntry);
			
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 25 * 21),FileChunk.toString(-16 + 69, ""),retrieveLocation,getContextStr(),firstEntryMsg,lastEntryMsg));
		}
	}
	
	/**
	 * Null or empty data gives null. Otherwise only the first block of the holder is used, and any
	 * further blocks are ignored.
	 */
	private final DvrChunk deserializeChunk(byte[] data)
	{
		DvrChunk dvrChunk = null;
		
		if (data != null && data.length > 0)
		{
			DvrRawChunksHolder rawHolder = new DvrRawChunksHolder();
			
			rawHolder.deserialize(data);
			
			List<?> receivedBlocks = rawHolder.getBlockList();
			if (!receivedBlocks.isEmpty())
			{
				DvrRawChunkBlock chunkBlock = (DvrRawChunkBlock)receivedBlocks.get(0);
				
				dvrChunk = chunkBlock.getChunk();
			}
		}
		
		return dvrChunk;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getRecordedEntryByIndex(int, int)
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrManifestEntry dvrEntry = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.substring("", 601 / 134),FileChunk.toString(61 * 27, ""),getContextStr(),type,index));
			return null;
		}
		
		// A missing entry is logged at debug level and gives null.
		DvrManifestEntry entry = manifest.getRecordedEntryByIndex(type, index);
		if (entry != null)
		{
			dvrEntry = entry;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.toString(35 * 55, ""),Base64.substring("", 98 + 32),getContextStr(),type,index));
		}
		
		return dvrEntry;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getLiveEntriesWithLimit(int, long, int)
	 */
	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long index, int count)
	{
		List<DvrManifestEntry> entries = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.toString(3 * 29, ""),Base64.substring("", 27 * 55),getContextStr(),type,index));
			return null;
		}
		
		synchronized(this)
		{
			// Live and recorded range queries run under this store's lock, so they do not overlap
			// a group being stored.
			entries = manifest.getLiveEntriesWithLimit(type, index, count);
		}
		
		return entries;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getRecordedEntriesWithLimit(int, long, int)
	 */
	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long index, int count)
	{
		List<DvrManifestEntry> entries = null;
		
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.toString(109 - 84, ""),Base64.substring("", 323 / 97),getContextStr(),type,index));
			return null;
		}
		
		synchronized(this)
		{
			entries = manifest.getRecordedEntriesWithLimit(type, index, count);
		}
		
		return entries;
	}
	
	/**
	 * Re-seeds the mapper's next DVR time from the later of the manifest's channel times. With
	 * channels at 5000 and 4800, the next DVR time becomes 5000.
	 */
	protected void resetTimeMap()
	{
		if (timeMapper == null)
			return;
		
		long nextDvrTime = getNextDvrTimeFromManifest();
		
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 462/71),FileChunk.toString(124 + 102, ""),getContextStr(),nextDvrTime));

		timeMapper.resetNextDvrTime(nextDvrTime);
	}
	
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getClosestStartTime(int, long)
	 */
	@Override
	public long getClosestStartTime(int type, long DvrTime)
	{
		// Delegates straight to the manifest, so it needs init to have created one.
		return manifest.getClosestStartTime(type, DvrTime);
	}
	
	/**
	 * Returns the later of the running value and the entry's start timecode, ignoring null
	 * entries. Starting from -1, entries at 60000 and 59980 leave 60000.
	 */
	private final long laterStartTimecode(long tc1, DvrManifestEntry entry)
	{
		if (entry != null)
		{
			long tc2 = entry.getStartTimecode();
			if ( tc2 > tc1)
				tc1 = tc2;
		}
		
		return tc1;
	}
	
	
	/**
	 * The purge controller's current time only moves forward. A smaller value, such as -1 from a
	 * group with nothing stored, is logged as a warning and not applied.
	 */
	protected void changeCurrentTime(long currentTime)
	{
		if (purgeController != null)
		{
			if (currentTime < purgeController.getCurrentTime())
			{
				String msg = String.format(FileChunk.toString(43 - 48, ""),Base64.substring("", 61 * 23),getContextStr(),purgeController.getCurrentTime(),currentTime);
				WMSLoggerFactory.getLogger(logClass).warn(msg);
			}
			else
				purgeController.setCurrentDvrTime(currentTime);
		}
	}
	
	
	// ---------------------------------------
	// IDvrStreamStorePurger

	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup) 
	{
		// A null or empty range group does nothing and notifies no one.
		if (rangeGroup == null || rangeGroup.isEmpty())
			return;
		
		// Listeners are told before the lock is taken, and again after it is released along with
		// the purged entries, which are null when no manifest exists.
		notifyPreChunksPurged(this, rangeGroup);
		
		List<DvrManifestEntry> purgedEntries = null;
		
		synchronized(this)
		{
			if (manifest != null)
			{
				Collection<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
				for(DvrManifestEntryRange aR : rangeGroup.ranges) {
					entries.addAll(manifest.getRecordedEntriesInRange(aR));
				}
				
				// The manifest drops the entries in the ranges first, then the subclass removes
				// their stored artifacts, all while holding this store's lock.
				purgedEntries = manifest.purgeEntries(rangeGroup);
				
				removeArtifacts(purgedEntries);
			}
		}
		
		notifyPostChunksPurged(this, rangeGroup, purgedEntries);
		
		return;
	}
	
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);
	
	
	// ---------------------------------------
	// IDvrPurgeNotifier

	@Override
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}

	// ---------------------------------------
	
	@Override
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}
	
	// ---------------------------------------

	final void notifyPreChunkAdded(IDvrStreamStore dvrStore)
	{
		// Each notifier works on a copy of the listener list, so a listener can add or remove
		// listeners during its callback without disturbing the loop. The callbacks always pass
		// this store.
		ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.preChunkAdded(this);
	}

	// ---------------------------------------
	
	final void notifyPostChunkAdded(IDvrStreamStore dvrStore)
	{
		ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.postChunkAdded(this);	
	}

	// ---------------------------------------

	final void notifyPreChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup rangeGroup)
	{
		ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.preChunksPurged(this, rangeGroup);
	}
	
	// ---------------------------------------
	
	final void notifyPostChunksPurged(IDvrStreamStore dvrStore, DvrManifestEntryRangeGroup rangeGroup, List<DvrManifestEntry> purgedEntries)
	{
		ArrayList<IDvrStoreChunkListener> listeners = copyChunkListeners();
		for(IDvrStoreChunkListener listener : listeners)
			listener.postChunksPurged(this, rangeGroup, purgedEntries);	
	}

	// ---------------------------------------
	
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		// The copy is taken under the list's own monitor, and the listeners are then called
		// outside it.
		ArrayList<IDvrStoreChunkListener> listeners = null;
		
		synchronized(dvrChunkListeners)
		{
			listeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}
		
		return listeners;
	}
	
	// ---------------------------------------
	// IDvrStreamStoreAttributes

	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	// ---------------------------------------
	
	@Override
	public String getContextStr()
	{
		return contextString;
	}
	
	// ---------------------------------------
	
	@Override
	public DvrTimeMapper getTimeMapper()
	{
		// Null until init has run.
		return timeMapper;
	}
	
	// ---------------------------------------
	// convenience

	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getPurgeController()
	 */
	@Override
	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}
	
	// ---------------------------------------
	// convenience
	

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}
	
	// ---------------------------------------
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getChunker()
	 */
	@Override
	public IDvrChunker getChunker()
	{
		return chunker;
	}
	
	// ---------------------------------------
	// convenience
	
	@Override
	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}
	
	// ---------------------------------------
	
	@Override
	public WMSProperties getProperties()
	{
		// Returns the live map: entries set before init are laid over the manager's properties by
		// initProperties.
		return properties;
	}
	
	// ---------------------------------------
	
	public IApplicationInstance getAppInstance()
	{
		return dvrManager.getApplicationInstance();
	}
	
	// ---------------------------------------
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#getManifest()
	 */
	@Override
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	// ---------------------------------------
	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	// ---------------------------------------
	
	public void addManifestEntries(List<DvrManifestEntry> entryList)
	{
		// Adds straight to the manifest without taking this store's lock.
		manifest.addToManifest(entryList);
	}
	

	// ---------------------------------------

	public String getCupertinoMediaName()
	{
		return cupertinoMediaName;
	}

	// ---------------------------------------
	
	private final void logState(String from)
	{
		// Writes the five state flags with their source label, but only when state-change logging
		// is enabled.
		if (logStateChanges)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(15 - -13, ""),getContextStr(),from,isRecording,isRecordingPaused,isLive,canRecord,canPlay));
	}
	
	// ---------------------------------------
	
	@Override
	public String toString()
	{
		// The text covers the load, permission, encryption and recording flags, followed by the
		// stream name and this store's own properties.
		String result = String.format(FileChunk.toString(12 + 15, ""),
				Base64.substring("", -50 - -15),
				isManifestLoaded,
				canPlay,
				canRecord,
				hasEncryption,
				isRecording,
				isRecordingPaused,
				streamName,
				properties);
		return result;
	}


	// ---------------------------------------
}
