/*
 * Builds live fragmented audio and video for HTTP delivery. A packet handler receives each
 * incoming packet and calls back into per-track start, add-packet, end and header methods. Those
 * methods assemble pending fragments keyed by start timecode and commit them into per-track
 * fragment sets. Every step is also posted as a typed item to an audio or video repeater list,
 * under one shared lock with a combined sequence counter. Each commit or clear rebuilds an XML
 * manifest whose time window is chosen from both tracks, publishing its pieces together under
 * ismcXMLLock. init must run first; per fragment the expected order is start, packets, end, then
 * header.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Scale between configured durations and fragment timecodes: manifest target durations are
	 * multiplied by it before being compared with fragment times, and fragment durations are
	 * divided by it for logging and in getPlaylistDuration.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	/**
	 * Committed fragments per track; the constructor arguments match the type codes this class
	 * stamps on repeater holders, 9 for video and 8 for audio.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);

	/**
	 * Fragments still being built, keyed by start timecode. startFragment creates an entry,
	 * add...MediaPacket fills it, endFragment sets its duration, and setFragment...Header removes
	 * and commits it. A second start with an equal timecode replaces the earlier entry.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Last full manifest published by updateISMCXML; until the first publish it holds a fixed
	 * string.
	 */
	protected String xmlISMC = Base64.substring("", 92 + 26);

	/**
	 * The fields from here to the protection flag are snapshots of the manifest sections from the
	 * last build. All are written and read under ismcXMLLock, so a reader sees one consistent
	 * build.
	 */
	protected String xmlSmoothStreamingMedia = "";
	
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	
	protected boolean xmlIsData = false;
	protected String xmlData = "";

	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";

	/**
	 * Guards the manifest snapshot fields; it is also handed to dataTracks, so the data tracks
	 * work with the same monitor.
	 */
	protected Object ismcXMLLock = new Object();
	
	/**
	 * Receives every packet from internalHandlePacket and drives the fragment callbacks; a stream
	 * reset replaces it with a fresh instance.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	/**
	 * Written into the manifest header next to the two version numbers.
	 */
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	/**
	 * These buffer and manifest limits are copied into both fragment sets only during init, so
	 * changing the fields later does not reach the sets.
	 */
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;
		
	/**
	 * Limits passed to the repeater lists' trim whenever an end-of-fragment item is added.
	 */
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	
	protected int smoothPlayReadyH264ClearSize = 5;
	
	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;
	
	/**
	 * Per-track fragment ids, taken and then incremented on each startFragment call. Clearing a
	 * track does not reset them, so ids keep growing across resets.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	
	/**
	 * Committed fragments with ids above this count are not logged; zero logs every one.
	 */
	protected int maxChunkLogCount = 10;

	protected int packetSortTime = 0;

	protected boolean alignAudioWithVideo = false;

	/**
	 * Shared by both repeater lists, repeaterSeq and the PlayReady key and encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts items added to either repeater list, so it grows by one for every audio or video
	 * item.
	 */
	protected long repeaterSeq = 0L;

	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected String contextStr = "";
	
    protected IHTTPStreamerApplicationContext appContext = null;

	/**
	 * Exposes the monitor that guards the manifest snapshot, for callers that must read several
	 * pieces as one set.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}
	
    /**
     * Both repeater lists are built on the same lock, so repeaterSeq and their contents change
     * together.
     */
    public LiveStreamPacketizerSmoothStreaming()
	{
    	repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
	    repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

    /**
     * Loads configuration, sets up both fragment sets, the manifest version and optional PlayReady
     * protection. packetHandler.init runs last, after every field it could read from this object
     * has been set.
     */
    @Override
	public void init(String uniqueId, String uniqueName, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketizerItem)
	{
		super.init(uniqueId, uniqueName, appInstance, streamPacketizerItem);

		// Looks up the HTTP streamer application context under a fixed name; updateISMCXML later
		// uses it to substitute the H.264 codec id in the video quality level.
		appContext = appInstance.getHTTPStreamerApplicationContext(FileChunk.toString(-9 - 25, ""), true);
		contextStr = appInstance.getContextStr() + "" + uniqueId;
		
		WMSProperties props = getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();

		// Each property falls back to the field's current value when its key is absent.
		readAheadSize = props.getPropertyInt(Base64.substring("", 13 * 29), readAheadSize);

		
		smoothBufferTargetDuration = props.getPropertyInt(Base64.substring("", 7 * 61), smoothBufferTargetDuration);
		
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(FileChunk.toString(3 * 15, ""), smoothMinimumVideoFragmentDuration);

		smoothManifestTargetDuration = props.getPropertyInt(FileChunk.toString(396 / 76, ""), smoothManifestTargetDuration);
		
		smoothRepeaterTargetDuration = props.getPropertyInt(FileChunk.toString(25 * 7, ""), smoothRepeaterTargetDuration);

		smoothBufferMinFragmentCount = props.getPropertyInt(FileChunk.toString(13 + 35, ""), smoothBufferMinFragmentCount);
		
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.substring("", 34 + 89), smoothManifestMinFragmentCount);

		smoothRepeaterMinFragmentCount = props.getPropertyInt(Base64.substring("", 54 + 126), smoothRepeaterMinFragmentCount);
		
		smoothPlayReadyH264ClearSize = props.getPropertyInt(FileChunk.toString(49 * 29, ""), smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(FileChunk.toString(125 + 37, ""), smoothFragmentTargetAudioDuration);

		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.substring("", 21 * 21), smoothFragmentMaximumAudioDuration);

		
		alignAudioWithVideo = props.getPropertyBoolean(FileChunk.toString(-8 + 29, ""), alignAudioWithVideo);
		
		// When one field is read under two keys, the second read overrides the first whenever its
		// key is set.
		maxChunkLogCount = props.getPropertyInt(Base64.substring("", 21 + 82), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(FileChunk.toString(441 / 90, ""), maxChunkLogCount);

		packetSortTime = props.getPropertyInt(Base64.substring("", 41 * 63), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.substring("", 69 + 13), packetSortTime);

		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		
		videoFragments.setContextStr(this.contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		
		audioFragments.setContextStr(this.contextStr);
		
		// Packetizer properties supply the manifest version first; application instance properties
		// are read afterwards and win when set.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(FileChunk.toString(125 - 89, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.toString(-1 - -64, ""), smoothStreamingMediaMinorVersion);
		
		smoothStreamingMediaMajorVersion = appInstanceProps.getPropertyInt(Base64.substring("", 101 - 87), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProps.getPropertyInt(Base64.substring("", 69 + 38), smoothStreamingMediaMinorVersion);
		
		// A missing key info is replaced by an empty one so mod functions can fill it in. Only a
		// complete result is installed; otherwise protection stays off.
		PlayReadyKeyInfo enc = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, uniqueId);
		
		// Update for any Mod Functions
		if (enc == null)
			enc = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, uniqueId, enc);
		if (!enc.isComplete()) 
			enc = null;
		
		if (enc != null)
			setPlayReadKeyInfo(enc);
		
		packetHandler.init(this);
	}

	/**
	 * A non-null key gets separate audio and video encryptors, each initialised from it; null
	 * drops both. The lock keeps the key and encryptors changing together, while the log line is
	 * written outside it.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (playReadyKeyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);
				
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		
		if (playReadyKeyInfo != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 54 - 17)+contextStr+Base64.substring("", 49 * 13)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.toString(64 + 87, "")+playReadyKeyInfo.getKeyIdAsString());
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return this.playReadyKeyInfo;
		}
	}

	/**
	 * Passes the stream start on to the current packet handler.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Swaps in a fresh packet handler and clears both tracks. Each clear also rebuilds the
	 * manifest and posts a clear item to its repeater list. Fragment id counters carry on.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.substring("", 688 / 106) + stream.getContextStr()+"");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		
		clearFragmentAudio();
		clearFragmentVideo();
		
	}
	
	/**
	 * Stamps the packetizer with wall-clock time through touch, then gives the same time and the
	 * packet to the handler.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long curTimecode = System.currentTimeMillis();
		touch(curTimecode);
		packetHandler.handlePacket(curTimecode, stream, packet);
	}

	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}
	
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> itemsList, long startAtSeq)
	{
		repeaterListAudio.getRepeaterItems(itemsList, startAtSeq);
	}
	
	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	/**
	 * Combined count for both lists, read under the repeater lock so it matches the lists'
	 * contents at that moment.
	 */
	public long getRepeaterLastSeqence()
	{
		long repeaterLastSeqence = -1;
		synchronized(reapeaterItemsLock)
		{
			repeaterLastSeqence = repeaterSeq;
		}
		return repeaterLastSeqence;
	}
	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> itemsList, long startAtSeq)
	{
		repeaterListVideo.getRepeaterItems(itemsList, startAtSeq);
	}
	
	/**
	 * Adds the item and bumps the shared sequence in one locked step. Trimming runs only when
	 * doTrim is set, which this class does for end-of-fragment items. The limit passed in is the
	 * earlier of the two tracks' last start timecodes.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder, boolean doTrim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			
			if (doTrim)
			{
				long trimLimitTimecode = getLatestStartTimecode();
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, trimLimitTimecode);
			}
		}
	}

	/**
	 * Video counterpart of addAudioRepeaterItem, using the same lock and counter.
	 */
	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder, boolean doTrim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterHolder);
			repeaterSeq++;
			
			if (doTrim)
			{
				long trimLimitTimecode = getLatestStartTimecode();
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, trimLimitTimecode);
			}
		}
	}
	
	/**
	 * The stop timecode is start plus duration. The byte list holds the header first, then every
	 * frame's fragments in arrival order. The caller computes the trim limit before this fragment
	 * is added, so it reflects the previous last start timecodes. The method ends by rebuilding
	 * the manifest.
	 */
	private final void commitPendingFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long trimLimitTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime+pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);

		PacketFragmentList packetFragmentList = fragment.getFragmentList();
		packetFragmentList.addPacketFragment(fragmentHeader.getHeaderData());
		for(IMP4MediaPacket mediaPacket : pendingFragment.frames)
			packetFragmentList.addPacketFragments(mediaPacket.getFragmentList());
	
		fragments.addFragment(fragment.getStartTimecode(), fragment);
		fragments.trim(trimLimitTimecode);

		updateISMCXML();
	}
	
	/**
	 * Drops pending and committed audio and rebuilds the manifest. It then posts a type 5 repeater
	 * item that carries only the audio type and no fragment id.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);
		addAudioRepeaterItem(repeaterHolder, false);
	}

	/**
	 * Opens a pending audio fragment with the next id and posts a type 1 repeater item for it.
	 */
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTime), pendingFragment);
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTime);
		addAudioRepeaterItem(repeaterHolder, false);
	}
	
	/**
	 * A null packet is ignored, and a packet for a start time with no pending fragment is dropped
	 * with a warning. Otherwise the packet is kept for the commit and also posted as a type 2
	 * repeater item.
	 */
	public void addFragmentAudioMediaPacket(long startTime,SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);
				
				// Add audio packet to repeater
				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(8);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTime);
				repeaterHolder.setMediaPacket(mediaPacket);
				addAudioRepeaterItem(repeaterHolder, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(35 + 113, "")+getContextStr()+Base64.substring("", 43 * 29)+startTime);
		}
	}

	/**
	 * A last start timecode of 0 or less counts as absent. Audio 5000 and video 4000 give 4000;
	 * audio 0 and video 4000 give 4000; both absent give -1.
	 */
	private final long getLatestStartTimecode()
	{
		long audioTimecode = audioFragments.getLastStartTimecode();
		long videoTimecode = videoFragments.getLastStartTimecode();
		if ((audioTimecode > 0) && (videoTimecode > 0))
			return Math.min(audioTimecode, videoTimecode);
		
		if (audioTimecode > 0)
			return audioTimecode;

		if (videoTimecode > 0)
			return videoTimecode;

		return -1;
	}

	/**
	 * Removes and commits the pending fragment, so the duration from endFragmentAudio must already
	 * be set. An end call after this finds nothing and only logs a warning. A header for an
	 * unknown start time is ignored silently.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
			commitPendingFragment(audioFragments, pendingFragment, fragmentHeader, getLatestStartTimecode());
	
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoAudio(mediaInfoAudio);
			addAudioRepeaterItem(repeaterHolder, false);

			// With maxChunkLogCount 10, fragments with ids 0 to 10 are logged and later ones are
			// not.
			if (maxChunkLogCount!=0 && pendingFragment.fragmentId>maxChunkLogCount)
				return;
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.toString(1056 / 166, "") + getContextStr()+FileChunk.toString(817 / 228, "")+pendingFragment.fragmentId+FileChunk.toString(519 / 104, "")+pendingFragment.frames.size()+Base64.substring("", 228 / 74)+(pendingFragment.duration/MILLISTOSILVERLIGHT));
		}
	}
	
	/**
	 * Sums the gaps between consecutive frame timecodes, plus the gap from the last frame to
	 * endTime. A negative gap reuses the previous non-negative gap, or 0 if there is none yet.
	 * Frames at 0, 400 and 300 with endTime 700 give 400 + 400 + 400 = 1200. No frames give 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTime)
	{
		// Try to get improved duration by using next startTimecode
		// and timecode of individual frames.
		long duration = 0;
		long lastDuration = 0;
		long timecode;
		long lastTimecode = -1;
		for(IMP4MediaPacket mediaPacket : pendingFragment.frames)
		{
			timecode = mediaPacket.getTimecode();
			if (lastTimecode >= 0)
			{
				long frameDuration = timecode - lastTimecode;
				if (frameDuration < 0)
					frameDuration = lastDuration;
				else
					lastDuration = frameDuration;
				duration += frameDuration;
			}
			lastTimecode = timecode;
		}
		if (lastTimecode >= 0)
		{
			long frameDuration = endTime - lastTimecode;
			if (frameDuration < 0)
				frameDuration = lastDuration;
			duration += frameDuration;
		}

		return duration;
	}
	
	/**
	 * Sets the duration from the two timecodes and leaves the entry pending. Only a negative span
	 * falls back to recalculateDuration. This type 4 item is the only audio item that triggers a
	 * repeater trim.
	 */
	public void endFragmentAudio(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTime - startTime;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setEndTime(endTime);
			addAudioRepeaterItem(repeaterHolder, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(120 + 33, "")+getContextStr()+Base64.substring("", 39 * 51)+startTime);
	}
	
	/**
	 * Video counterpart of clearFragmentAudio, posting a type 5 item with type 9.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);
		addVideoRepeaterItem(repeaterHolder, false);
	}
	
	/**
	 * Opens a pending video fragment with the next video id and posts a type 1 item.
	 */
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTime), pendingFragment);
		
		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(pendingFragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTime);
		addVideoRepeaterItem(repeaterHolder, false);
	}

	/**
	 * Same rules as the audio version: null is ignored, an unknown start time only warns, and
	 * otherwise the packet is posted as a type 2 item.
	 */
	public void addFragmentVideoMediaPacket(long startTime,SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);

				// Add video packet to repeater
				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(9);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTime);
				repeaterHolder.setMediaPacket(mediaPacket);
				addVideoRepeaterItem(repeaterHolder, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.toString(14 + 25, "")+getContextStr()+Base64.substring("", 43 * 63)+startTime);
		}
	}
	
	/**
	 * Commits the pending video fragment with its media info; it relies on endFragmentVideo having
	 * set the duration first.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			commitPendingFragment(videoFragments, pendingFragment, fragmentHeader, getLatestStartTimecode());
	
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoVideo(mediaInfoVideo);
			addVideoRepeaterItem(repeaterHolder, false);
			
			if (maxChunkLogCount!=0 && pendingFragment.fragmentId>maxChunkLogCount)
				return;
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.substring("", 21 * 37)+getContextStr()+Base64.substring("", 507 / 108)+pendingFragment.fragmentId+Base64.substring("", 39 - 52)+pendingFragment.frames.size()+Base64.substring("", -61 - -47)+(pendingFragment.duration/MILLISTOSILVERLIGHT));
		}
	}
	
	/**
	 * Video counterpart of endFragmentAudio; its type 4 item triggers the video repeater trim.
	 */
	public void endFragmentVideo(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTime - startTime;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, endTime);
			
			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setEndTime(endTime);
			addVideoRepeaterItem(repeaterHolder, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.substring("", 35 * 23)+getContextStr()+Base64.substring("", -29 - -22)+startTime);
	}
	
	/**
	 * Picks a time window, formats each section into local buffers, then publishes all sections
	 * and the full manifest together under ismcXMLLock. When neither track has fragments nothing
	 * is published and the previous snapshot stays. Any exception is logged and also leaves the
	 * previous snapshot in place.
	 */
	public void updateISMCXML()
	{
		try
		{
			String nl = "\n";
			String streamIndexVideo = "";
			String qualityLevelVideo = "";
			StringBuffer samplesVideo = new StringBuffer();
			String streamIndexAudio = "";
			String qualityLevelAudio = "";
			StringBuffer samplesAudio = new StringBuffer();
			StringBuffer dataTracksBuffer = new StringBuffer();
			StringBuffer securityBuffer = new StringBuffer();
	
			int videoFragmentCount = videoFragments.size();
			int audioFragmentCount = audioFragments.size();
			int dataTrackCount = dataTracks.getDataTrackCount();
			
			if ((videoFragmentCount > 0) || (audioFragmentCount > 0))
			{
				// Calculate the right stop-time for the manifest
				long stopManifestTime = -1;
				long startManifestTime = -1;
				// Each array's first two entries are used as a track's start and stop, and its
				// third entry as a lower bound on the window length. A null array means that track
				// offers no window.
				long audioManifestStartStop[] = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long videoManifestStartStop[] = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				
				// With the default target of 24000 this is 240,000,000 in fragment timecode units.
				long minDuration = smoothManifestTargetDuration * MILLISTOSILVERLIGHT;
				if (audioManifestStartStop != null)
					minDuration = Math.max(minDuration, audioManifestStartStop[2]);
				if (videoManifestStartStop != null)
					minDuration = Math.max(minDuration, videoManifestStartStop[2]);

				// Worked case: audio 0..300,000,000, video 10,000,000..290,000,000 and minDuration
				// 240,000,000. The overlap 10M..290M lasts 280M, so the window becomes 50M..290M.
				if ((audioManifestStartStop != null) && (videoManifestStartStop != null))
				{
					
					long validSegmentStartTime = Math.max(audioManifestStartStop[0], videoManifestStartStop[0]);
					long validSegmentStopTime = Math.min(audioManifestStartStop[1], videoManifestStartStop[1]);
					
					
					long validSegmentDuration = validSegmentStopTime - validSegmentStartTime;
					if (validSegmentDuration >= minDuration)
					{
						stopManifestTime = validSegmentStopTime;
						startManifestTime = stopManifestTime - minDuration;
						// Any window that would start before 0 is pinned to 0..minDuration, so it
						// can extend past the tracks' stop times.
						if (startManifestTime < 0)
						{
							startManifestTime = 0;
							stopManifestTime = startManifestTime + minDuration;
						}
					}
					// Audio and video overlap, but for less than the target duration
					else if (validSegmentDuration > 0)
					{
						// An overlap of 100M..200M with minDuration 240M starts the window at 100M
						// and ends it at 340M. If the later track stops at 300M, the window shifts
						// to 60M..300M.
						startManifestTime = validSegmentStartTime;
						stopManifestTime = startManifestTime + minDuration;
						
						if (stopManifestTime > Math.max(audioManifestStartStop[1], videoManifestStartStop[1]))
						{
							stopManifestTime = Math.max(audioManifestStartStop[1], videoManifestStartStop[1]);
							startManifestTime = stopManifestTime - minDuration;
							if (startManifestTime < 0)
							{
								startManifestTime = 0;
								stopManifestTime = startManifestTime + minDuration;
							}
						}
					}
					else
					{
						// No overlap: align on the stream that ends last
						stopManifestTime = Math.max(audioManifestStartStop[1], videoManifestStartStop[1]);
						startManifestTime = stopManifestTime - minDuration;
						if (startManifestTime < 0)
						{
							startManifestTime = 0;
							stopManifestTime = startManifestTime + minDuration;
						}
					}
				}
				else if (audioManifestStartStop != null)
				{
					stopManifestTime = audioManifestStartStop[1];
					startManifestTime = stopManifestTime - minDuration;
					if (startManifestTime < 0)
					{
						startManifestTime = 0;
						stopManifestTime = startManifestTime + minDuration;
					}
				}
				else if (videoManifestStartStop != null)
				{
					stopManifestTime = videoManifestStartStop[1];
					startManifestTime = stopManifestTime - minDuration;
					if (startManifestTime < 0)
					{
						startManifestTime = 0;
						stopManifestTime = startManifestTime + minDuration;
					}
				}
				
				// Header with both version numbers and readAheadSize, built outside the lock like
				// every other section.
				String smoothStreamingMedia = FileChunk.toString(13 * 5, "")
						+ smoothStreamingMediaMajorVersion + FileChunk.toString(828 / 223, "")
						+ smoothStreamingMediaMinorVersion + FileChunk.toString(63 * 49, "")
						+ readAheadSize + FileChunk.toString(31 * 13, "")
						+ nl;
				
				// Add audio section
				if (audioFragmentCount > 0)
				{
					// The fragment set's own lock keeps the media info and the time list from the
					// same state of the audio fragments.
					synchronized (audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio smiHolderAudio = audioFragments.getMediaInfoAudio();
						
						streamIndexAudio = Base64.substring("", 85 - 3);
						
						String csd="";
						if (smiHolderAudio.getAudioWaveFormatEx() != null)
							csd = Base64.substring("", 1167 / 234)+BufferUtils.encodeHexString(smiHolderAudio.getAudioWaveFormatEx())+"";
						String fourCC = smiHolderAudio.getAudioFourCC();
						qualityLevelAudio = Base64.substring("", -48 - -29)+fourCC+FileChunk.toString(65 + 116, "") +
								smiHolderAudio.getAudioSamplingRate()+FileChunk.toString(47 * 53, "") +
								smiHolderAudio.getAudioChannels()+Base64.substring("", 644 / 169) +
								smiHolderAudio.getAudioBitsPerSample()+FileChunk.toString(39 - -24, "") +
								smiHolderAudio.getAudioPacketSize()+Base64.substring("", 2 + 92) +
								smiHolderAudio.getAudioTag()+""+csd+Base64.substring("", 19 - 1)+nl;
						
						// One entry per fragment in the window. Only the last sample carries a
						// duration, its stop minus its start; earlier samples give only their
						// start.
						List<long[]> chunkInfo = audioFragments.getTimeInfo(startManifestTime, stopManifestTime, smoothManifestMinFragmentCount);
	
						int pos = 0;
						for(long time[]:chunkInfo)
						{
							pos++;
							String duration = "";
							if (pos == chunkInfo.size())
								duration = FileChunk.toString(35 - 28, "")+(time[1]-time[0])+"";
							samplesAudio.append(FileChunk.toString(97 + 78, "")+time[0]+""+duration+Base64.substring("", 31 * 19)+nl);
				    	}
					}
				}
				
				// Add video section
				if (videoFragmentCount > 0)
				{
					synchronized (videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo smiHolderVideo = videoFragments.getMediaInfoVideo();
	
						streamIndexVideo = FileChunk.toString(21 * 15, "")+smiHolderVideo.getVideoWidth()+Base64.substring("", -58 - -54)+smiHolderVideo.getVideoHeight() +
								Base64.substring("", 17 * 35)+smiHolderVideo.getDisplayWidth()+FileChunk.toString(57 * 51, "")+smiHolderVideo.getDisplayHeight()+FileChunk.toString(14 - -63, "") +
								Base64.substring("", 382 / 115)+Base64.substring("", 72 - 63)+FileChunk.toString(52 - 39, "")+Base64.substring("", 53 * 13)+nl;
						
						String csd="";
						if (smiHolderVideo.getVideoCodecPrivateData() != null)
							csd = Base64.substring("", 15 * 55)+BufferUtils.encodeHexString(smiHolderVideo.getVideoCodecPrivateData())+"";
						String fourCC = smiHolderVideo.getVideoFourCC();
						
						// When an application context exists and the FourCC equals a fixed string,
						// the context's H.264 codec id replaces it. The cast expects the context
						// to be the smooth streamer type.
						if (appContext!=null && Base64.substring("", -63 - 3).equals(fourCC))
							fourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
						
						qualityLevelVideo = FileChunk.toString(51 + 27, "")+fourCC+Base64.substring("", -25 - 31) +
								smiHolderVideo.getVideoWidth()+FileChunk.toString(436 / 81, "")+smiHolderVideo.getVideoHeight()+"" +
								csd+Base64.substring("", 27 * 59)+nl;
				
						// Same windowed time list as for audio, so both tracks cover the same
						// start and stop bounds.
						List<long[]> chunkInfo = videoFragments.getTimeInfo(startManifestTime, stopManifestTime, smoothManifestMinFragmentCount);
						
						int pos = 0;
		    			for(long time[]:chunkInfo)
		    			{
		    				pos++;
		    				String duration = "";
		    				if (pos == chunkInfo.size())
		    					duration = Base64.substring("", 51 * 9)+(time[1]-time[0])+"";
		    				samplesVideo.append(Base64.substring("", 8 + 19)+time[0]+""+duration+FileChunk.toString(27 * 19, "")+nl);
		    			}
					}
				}
							
				// Add data sections
				if (dataTrackCount > 0)
				{
					// Data tracks are formatted only when at least one exists.
					LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(dataTracksBuffer, dataTracks);
				}

				// Add security section
				if (playReadyKeyInfo != null)
				{
					String xmlb64 = "";
					byte[] playreadyHeaderRecord = playReadyKeyInfo.getProtectionHeaderBytes();
					if (playreadyHeaderRecord != null)
						xmlb64 = Base64.encodeBytes(playreadyHeaderRecord, 8);
				
					securityBuffer.append(FileChunk.toString(-55 - 61, ""));
					securityBuffer.append(Base64.substring("", 23 + 29)+xmlb64+FileChunk.toString(1141 / 167, "")+nl);
					securityBuffer.append(FileChunk.toString(127 - 92, ""));
				}

				StringBuffer xmlFragment = new StringBuffer();
				// Everything below is published in one locked block, so the getters never mix
				// pieces from two builds.
				synchronized(ismcXMLLock)
				{
					xmlFragment.append(FileChunk.toString(13 * 21, ""));
					xmlFragment.append(smoothStreamingMedia);
					xmlSmoothStreamingMedia = smoothStreamingMedia.toString();
					
					// Audio is placed before video in the full manifest.
					xmlIsAudio = (audioFragmentCount > 0);
					if (xmlIsAudio)
					{
						xmlFragment.append(streamIndexAudio);
						xmlFragment.append(qualityLevelAudio);
						xmlFragment.append(samplesAudio);
						xmlFragment.append(FileChunk.toString(74 + 27, ""));
					}
					
					xmlIsVideo = (videoFragmentCount > 0);
					if (xmlIsVideo)
					{
						// The full manifest gets the video stream index with a fixed substring
						// removed, while xmlStreamIndexVideo keeps the unmodified text.
						xmlFragment.append(streamIndexVideo.toString().replace(FileChunk.toString(18 - -53, ""), ""));
						xmlFragment.append(qualityLevelVideo);
						xmlFragment.append(samplesVideo);
						xmlFragment.append(FileChunk.toString(25 * 55, ""));
					}
					// Section fields are refreshed even for an absent track, in which case they
					// hold empty strings.
					xmlStreamIndexVideo = streamIndexVideo.toString();
					xmlQualityLevelVideo = qualityLevelVideo.toString();
					xmlSamplesVideo = samplesVideo.toString();
					xmlStreamIndexAudio = streamIndexAudio.toString();
					xmlQualityLevelAudio = qualityLevelAudio.toString();
					xmlSamplesAudio = samplesAudio.toString();
					
					xmlIsData = dataTrackCount > 0;
					if (xmlIsData)
					{
						xmlFragment.append(dataTracksBuffer);
					}						
					xmlData = dataTracksBuffer.toString();
					
					// Protection is flagged from the formatted buffer, so the flag follows the
					// section actually written.
					xmlIsProtection = securityBuffer.length() > 0;
					if (xmlIsProtection)
					{
						xmlFragment.append(securityBuffer);
					}
					xmlProtection = securityBuffer.toString();

					xmlFragment.append(Base64.substring("", 1275 / 238));
					
					xmlISMC = xmlFragment.toString();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.toString(5 - 1, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 when the video fragment set has no media info.
	 */
	public int getVideoBitrate()
	{
		int videoBitrate = 0;
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo videoInfo = videoFragments.getMediaInfoVideo();
			if (videoInfo != null)
				videoBitrate = videoInfo.getVideoBitrate();
		}
		return videoBitrate;
	}
	
	/**
	 * Returns 0 when the audio fragment set has no media info.
	 */
	public int getAudioBitrate()
	{
		int audioBitrate = 0;
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio audioInfo = audioFragments.getMediaInfoAudio();
			if (audioInfo != null)
				audioBitrate = audioInfo.getAudioBitrate();
		}
		return audioBitrate;
	}
	
	public PacketFragmentList getAudioPacket(long startTimecode, boolean includeMeta)
	{
		return audioFragments.getFragmentBytes(startTimecode, includeMeta);
	}
	
	/**
	 * Same as the three-argument form with a read-ahead count of 0.
	 */
	public PacketFragmentList getVideoPacket(long startTimecode, boolean includeMeta)
	{
		return getVideoPacket(startTimecode, includeMeta, 0);
	}
	
	public PacketFragmentList getVideoPacket(long startTimecode, boolean includeMeta, int readAheadCount)
	{
		return videoFragments.getFragmentBytes(startTimecode, includeMeta, readAheadCount);
	}
	
	/**
	 * Each getter reads under ismcXMLLock, but separate calls can return pieces from different
	 * builds. Hold getManifestLock around several calls to read one set.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}
	
	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}
	
	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	/**
	 * The complete manifest text from the last successful build.
	 */
	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}
	
	/**
	 * Takes the longer of the two tracks' durations and divides it by MILLISTOSILVERLIGHT with
	 * integer division. Video 245,000,000 and audio 240,000,000 give 24500.
	 */
	public long getPlaylistDuration()
	{
		long vduration = videoFragments.getDuration();
		long aduration = audioFragments.getDuration();
		return Math.max(vduration, aduration) / MILLISTOSILVERLIGHT;
	}
	
	/**
	 * A minDuration of 0 always passes; otherwise the playlist must be at least that long.
	 */
	public boolean testPlaylistDuration(long minDuration)
	{
		long duration = getPlaylistDuration();
		if ((minDuration == 0) || (duration >= minDuration))
			return true;
			
		return false;
	}
	
	/**
	 * The returned tracks were built with ismcXMLLock, the same monitor that guards the manifest
	 * snapshot.
	 */
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}

}
