/*
 * Models one RTP/RTSP stream: its tracks, the server media stream it feeds or reads, and the
 * DESCRIBE, PLAY/RECORD, PAUSE, idle and teardown steps on it. getAppInstance resolves the
 * application instance through the session's vhost and loads RTP settings from it the first time,
 * so a session and app names must be set first. createStream must have made the media stream
 * before startPlayback does anything. describe reads the latest audio and video packets from the
 * live stream or the VOD reader, creates one track per media type (or one MPEG-TS stream track)
 * with a packetizer, and returns the SDP; startPlayback then seeks the reader, builds RTP-Info and
 * starts publishing or playing. The track maps, the stream reference and the playback flags are
 * guarded by streamLock, which is also handed to the RTP player, while inactivity tracking uses
 * timeoutLock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	
	/**
	 * Raw target values that describe compares RTSPExtraLine.target against: 0 lines go into the
	 * session-level part of the SDP, 1 into the audio media section, and 2 into both the video
	 * media section and the single MPEG-TS stream section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;	
	
	/**
	 * The mode is fixed by the first startPlayback call while it is still MODE_UNKNOWN.
	 * isModePublish then decides the stream type chosen in createStream, the publish branch of
	 * startPlayback and whether idle pumps the player.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;		
	
	/**
	 * Selectors for avSyncMethod. Sender report is the default, createStream replaces it with the
	 * application instance's setting, and startPlayback switches to the system clock on first
	 * start when at most one public track exists; isAVSyncNonSR is true for the clock and timecode
	 * methods.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	/**
	 * Key constants for streamInfo entries. Whatever is stored through addStreamInfo is copied,
	 * skipping null values, into a nested object of the metadata packet built by
	 * getMetadataPacket.
	 */
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION		="";
	public static final String STREAMINFO_SESSIONPORIGIN			="";
	public static final String STREAMINFO_SESSIONNAME			="";
	public static final String STREAMINFO_SESSIONINFORMATION			="";
	public static final String STREAMINFO_SESSIONURI				= "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS			="";
	public static final String STREAMINFO_SESSIONPHONENUMBER			="";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA			="";
	public static final String STREAMINFO_SESSIONBANDWIDTH				="";
	public static final String STREAMINFO_SESSIONTIMING					="";
	public static final String STREAMINFO_SESSIONREPEATTIMES			="";
	public static final String STREAMINFO_SESSIONTIMEZONES				="";
	public static final String STREAMINFO_SESSIONATTRIBUTES			= "";

	
	
	/**
	 * One extra SDP line kept by putRTSPSessionExtraLine. target selects the SDP section it is
	 * written into (see the SDPLOCATION values) and text is appended as given.
	 */
	class RTSPExtraLine
	{
		String text=null;
		int target = 0;
		
		public RTSPExtraLine(int target, String text)
		{
			this.target = target;
			this.text = text;
		}
	}
	
	/**
	 * Result of getRTPInfo: the RTP-Info header text plus the sequence numbers of the audio and
	 * video packets it was derived from. -1 means no packet was found; startPlayback passes only
	 * non-negative values on to the RTP player as target sequences.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
	/**
	 * Public tracks keyed by track id. describe and switchSetupToMPEGTS fill it, formatRTPInfo,
	 * pause, announce and shutdown iterate it, and addTrack replaces any track already stored
	 * under the same id.
	 */
	private Map<String, RTPTrack> tracks=new HashMap<String, RTPTrack>();
	/**
	 * Tracks registered apart from the public map. getMetadataPacket describes these instead of
	 * the public tracks whenever at least one exists, and neither shutdown nor clearTracks touches
	 * this map.
	 */
	private Map<String, RTPTrack> internalTracks=new HashMap<String, RTPTrack>();
	/**
	 * Maps a sequence string to a track id, filled by addTrackId and read by getTrackId.
	 */
	private Map<String, String> trackIds=new HashMap<String, String>();
	
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream=null;
	private String streamId=null;
	/**
	 * Monitor guarding the track maps, the media stream reference, playback flags and VOD
	 * timecodes. createStream hands it to the RTP player as well, so the player and this object
	 * serialize on one lock; startPlayback takes the media stream's own monitor only while holding
	 * this one.
	 */
	private Object streamLock=new Object();
	private boolean resyncAudioVideoOnSR=false;
    
    private Map<String, String> streamInfo = new HashMap<String, String>();
    private Map<String, String> streamAttributes = new HashMap<String, String>();
    /**
     * Ids of tracks for which checkSendMetadata has already written a metadata packet;
     * resetSentMetadataFlag clears it so the next packet on each track sends metadata again.
     */
    private Set<String> sentMetadataTracks = new HashSet<String>();
    
    private String streamType = null;
    private String host = null;
    private String outHost = null;
    
    private String appName = Base64.substring("", 44 + 58);
    private String appInstanceName = Base64.substring("", 45 * 57);
    private String streamName = FileChunk.toString(522 / 90, "");
    private String streamNameLogging = Base64.substring("", 75 - 31);
    private String streamExt = FileChunk.toString(53 * 5, "");
    private String streamQueryStr = "";
	
    private String rtspBindIpAddress = null;
    private String rtspConnectionIpAddress = FileChunk.toString(60 - -40, "");
    private String rtspConnectionAddressType = Base64.substring("", 47 * 37);
    private String rtspOriginIpAddress = Base64.substring("", -65 - -17);
    private String rtspOriginAddressType = Base64.substring("", 31 + 36);
    private boolean rtspAlwaysUseSDPPorts = false;
    
    /**
     * Both the session id and the version start at -1 and change only through their setters.
     */
    private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;

	private boolean checkSSRC = true;
	private boolean checkIpAddr = false; 
	
	private IUDPTransport udpTransport = null;
	
	/**
	 * Starting value only; createStream overwrites it with the application instance's A/V sync
	 * setting before any playback.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10000;
	
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
    
	private boolean rtsp = false;
	private boolean rtspPull = false;
	
	private int mode = MODE_UNKNOWN;
	
	private String transportMode = null;
	
	/**
	 * Wall clock at construction. getNormalizedNTPTimecode adds media timecode offsets to this
	 * value, so NTP times start near the moment the object was created.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	/**
	 * First media timecode passed to getNormalizedNTPTimecode; -1 until that first call, after
	 * which it is the fixed base all later offsets are measured from.
	 */
	private long ntpBaseTimecode = -1;

	private List<String> repeaterStreamNames = new ArrayList<String>();
	private List<MediaCasterStreamItem> repeaterItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * One-shot flag: lockRepeaterStreams does its work only on the first call and sets this to
	 * true, and no code here sets it back; unlockRepeaterStreams releases items only when it is
	 * true.
	 */
	private boolean repeaterStreamsLocked = false;
	/**
	 * Set at the end of the first complete property load in getAppInstance so that load runs once;
	 * an exception during the load leaves it false and the next call tries again.
	 */
	private boolean appInstanceLoaded = false;
	/**
	 * Limit that isPublishStreamReady compares with the live stream's elapsed time. Once exceeded,
	 * the stream counts as ready even without the awaited packets; zero or less means readiness
	 * always depends on the packets.
	 */
	private int publishTimeout = 10000;
	private String metadataProviderClassName = null;
	private boolean mpegtsOut = false;
	private boolean forceMPEGTSOut = false;
	
	private boolean forceRTSPInterleaved = false;

	/**
	 * Whether readiness of a repeater stream requires an audio or a video packet;
	 * lockRepeaterStreams may override both from media caster properties.
	 */
	private boolean waitForAudio = true;
	private boolean waitForVideo = true;
	
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTPStream.RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;
	/**
	 * Next interleaved channel number handed out by getAutoAllocateInterleavePorts; it advances by
	 * two on each call.
	 */
	private int interleavePortCounter = 0;
	private boolean live = false;
	
	private IMediaReader mediaReader = null;
	/**
	 * When true and the stream is not live, createStream opens a media reader right away so
	 * describe and playback can read packets from it.
	 */
	private boolean openReaderOnCreate = true;
	
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;
	private int rtspMaximumPendingWriteBytes = 0;
	/**
	 * Incremented by touch on activity; isTimeout compares it with lastTouchCount to detect
	 * inactivity. This field and the two timeout fields below are guarded by timeoutLock, not
	 * streamLock.
	 */
	private long touchCount = 0;
	
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long timeoutLastTime = -1;
	/**
	 * Starts true; startPlayback clears it and pause sets it again, both under streamLock.
	 */
	private boolean paused = true;
	/**
	 * Set by startPlayback when a PLAY arrives after the stream has already started and is not a
	 * reposition; read through isResetPlayStream and cleared with setResetPlayStream.
	 */
	private boolean resetPlayStream = false;
	/**
	 * Becomes true at the end of the first startPlayback. Later calls skip stream setup, treat VOD
	 * plays as seeks and do not register the RTP session again.
	 */
	private boolean streamStarted = false;
	/**
	 * VOD positions in milliseconds: vodStartTimeTC is the timecode startPlayback seeked to,
	 * vodLastTimeTC starts equal to it, and vodPlayLen holds the requested end only when it
	 * matches the reader duration within 2 ms, else 0.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	/**
	 * When set, media goes to a fixed destination. describe then takes the MPEG-TS choice,
	 * multicast addresses and ports from it, startPlayback skips the VOD seek and RTP-Info work,
	 * and idle does not pump the player.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = FileChunk.toString(80 + 47, "");
	/**
	 * Both are read from the RTP properties in getAppInstance and only stored here for callers of
	 * the getters.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	/**
	 * Read from the RTP properties in getAppInstance; only stored and returned here.
	 */
	private boolean blockUDPOut=false;
	
	/**
	 * Stores only the context and id. Every other field keeps its default until setters or
	 * getAppInstance run, and getAppInstance returns null until a session with a vhost is set.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Sets the track's back-reference to this stream before storing it, so a track found in the
	 * map always points here; a track with the same id replaces the earlier one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}
	
	/**
	 * Returns the removed track, or null when no track had that id.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}
	
	/**
	 * Same as addTrack but for the internal map, which getMetadataPacket prefers and shutdown does
	 * not clear.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}
	
	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}
	
	/**
	 * Clears only the public track map; internal tracks and sequence-to-id entries stay.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}
	
	/**
	 * Ignores the count while no media stream exists, such as before createStream or after
	 * shutdown.
	 */
	public void incrementMediaInBytes(long packetSize)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(packetSize);	        			
		}	
	}
	
	/**
	 * Returns the first track whose id is a suffix of, or equal ignoring case to, the control name
	 * from a request; a control name ending in "track2" matches a track with id "track2".
	 * Iteration follows HashMap order, so when ids "1" and "11" both suffix-match a name ending in
	 * "11", either may be returned.
	 */
	public RTPTrack sloppyGetTrack(String controlTrackName)
	{
		RTPTrack track = null;
		
		synchronized(streamLock)
		{
			for (RTPTrack t : tracks.values())
			{
				if (controlTrackName.endsWith(t.getTrackId()))
					track = t;
				else if (controlTrackName.equalsIgnoreCase(t.getTrackId()))
					track = t;
				
				if (track != null)
					break;
			}
		}
		
		return track;
	}
	
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}
	
	public void addTrackId(String sequence, String trackId)
	{
		synchronized(streamLock)
		{
			trackIds.put(sequence, trackId);
		}
	}
	
	public String getTrackId(String sequence)
	{
		String trackId = null;
		synchronized(streamLock)
		{
			trackId = trackIds.get(sequence);
		}
		return trackId;			
	}
	
	/**
	 * Returns a copy of the ids taken under the lock, so callers can iterate it while tracks
	 * change.
	 */
	public List<String> getTrackNames()
	{
		List<String> list = new ArrayList<String>();
		synchronized(streamLock)
		{
			list.addAll(tracks.keySet());
		}
		return list;
	}
	
	public RTPSession getSession()
	{
		return session;
	}
	
	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	
	public String getStreamId()
	{
		return streamId;
	}
	
	/**
	 * Reads the reference under streamLock; it is null before createStream and after shutdown.
	 */
	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		return stream;
	}
	
	/**
	 * Returns the first audio track in HashMap iteration order, which is not insertion order, or
	 * null when there is none. getVideoTrack and getStreamTrack follow the same pattern for their
	 * track kinds.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack selectedTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isAudio())
				{
					selectedTrack = track;
					break;
				}
			}
		}
		return selectedTrack;
	}
	
	public RTPTrack getVideoTrack()
	{
		RTPTrack selectedTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isVideo())
				{
					selectedTrack = track;
					break;
				}
			}
		}
		return selectedTrack;
	}
	
	public RTPTrack getStreamTrack()
	{
		RTPTrack selectedTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isStreamTrack())
				{
					selectedTrack = track;
					break;
				}
			}
		}
		return selectedTrack;
	}	
	
	public void addStreamInfo(String key, String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(key, value);
		}
	}
	
	public String getStreamInfo(String key)
	{
		String value = null;
		synchronized(streamLock)
		{
			value = streamInfo.get(key);
		}
		return value;
	}
	
	public void addStreamAttribute(String key, String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(key, value);
		}
	}
	
	/**
	 * Copies the session reference under the lock and asks it for the vhost; null when no session
	 * is set, which also makes getAppInstance return null.
	 */
	public IVHost getVHost()
	{
		RTPSession session = null; 
		synchronized(streamLock)
		{
			session = this.session;
		}
		
		if (session != null)
			return session.getVHost();
		
		return null;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Reads the field without taking streamLock.
	 */
	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * Decides whether a live repeater stream has enough data to be described. No media caster type
	 * means ready at once, a missing application instance means not ready, and VOD is always
	 * ready. For live, the stream must already be in the stream map; within publishTimeout (or
	 * with it disabled) the stream must report ready and the latest packets must include each
	 * awaited type, while past the timeout it is ready anyway. Example: timeout 10000, elapsed
	 * 12000 and no video yet gives true.
	 */
	public boolean isPublishStreamReady()
	{
		boolean retv = false;
		
		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
			retv = true;
		else
		{
        	IApplicationInstance appInstance = getAppInstance();
        	if (appInstance == null)
        		return retv;

        	boolean live = isLive();
        	if (!live)
        	{
        		retv = true;
        	}
        	else
        	{
        		IMediaStream stream = null;
        		if (live)
        		{
        			stream = appInstance.getStreams().getStream(getStreamName());
        			if (stream == null)
        				return retv;
        		}
        		else if (mediaReader == null)
        			return retv;
        		
	        	// Elapsed time beyond a positive publishTimeout falls to the else branch, which
	        	// reports ready so a stream lacking one media type can still be described.
	        	if (publishTimeout <= 0 || stream.getElapsedTime().getTime() <= publishTimeout)
	        	{
	        		if (stream.isPublishStreamReady(waitForAudio, waitForVideo))
	        		{
	        			// Index 0 is the newest usable audio packet and index 1 the newest usable
	        			// video packet; a type that is not awaited counts as present.
	        			AMFPacket[] packets = getLastPacketsByType(stream);
	        			
	        			AMFPacket audioPacket = packets[0];
	        			AMFPacket videoPacket = packets[1];
	        			
	        			boolean hasAudio = waitForAudio ? audioPacket != null : true;
	        			boolean hasVideo = waitForVideo ? videoPacket != null : true;
	        			
	        			retv = hasAudio && hasVideo;
	        		}
	        	}
	        	else
	        		retv = true;
        	}
		}
		
		return retv;
	}
	
	/**
	 * Acquires media caster streams once per object, under the monitor of the field list (the
	 * parameter shadows it), which unlockRepeaterStreams also uses so the two never interleave. A
	 * non-null caster type implies getAppInstance found an instance. A missing caster definition
	 * only logs a warning. Each name, mapped first when name mapping is on, is acquired under the
	 * caster map's write lock and each non-null item is kept for release; an exception stops
	 * acquisition but keeps the items already acquired.
	 */
	public void lockRepeaterStreams(List<String> repeaterStreamNames)
	{
		synchronized(this.repeaterStreamNames)
		{
			if (!repeaterStreamsLocked)
			{
				repeaterStreamsLocked = true;
				
				String mediaCasterType = getMediaCasterType();
				if (mediaCasterType != null)
				{
					IApplicationInstance appInstance = getAppInstance();
		        	IVHost vhost = appInstance.getVHost();
		        	MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
						        	
		        	MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
		            // Name mapping is off unless the caster definition exists and its boolean
		            // property is set.
		            boolean mapStreamNames = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.toString(51 * 49, ""), false);
		        	if (mediaCasterDef == null)
		        		WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.substring("", 62 - -17)+mediaCasterType);
		        	else
		        	{
		        		// Each flag is read from the caster definition first and then from the
		        		// application-level caster properties, each read defaulting to the current
		        		// value, so the application value wins when both are present.
		        		waitForAudio = mediaCasterDef.getProperties().getPropertyBoolean(Base64.substring("", -4 - 56), waitForAudio);
		        		waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.toString(-51 - 40, ""), waitForAudio);
		        		waitForVideo = mediaCasterDef.getProperties().getPropertyBoolean(Base64.substring("", 29 * 39), waitForVideo);
		        		waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.toString(7 * 29, ""), waitForVideo);
	
		        		// Held as a write lock around all acquisitions and released in finally
		        		// even when acquire throws.
		        		ReadWriteLock lock = mediaCasterStreams.getLock();
		        		lock.writeLock().lock();
		        		try
		        		{
			        		for(String repeaterStreamName : repeaterStreamNames)
			        		{
			        			// With mapping on, the stream's own name is replaced by each
			        			// mapped name in turn, so with several names the last one becomes
			        			// the stream name.
			        			if (mapStreamNames)
			        			{
			        				repeaterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, repeaterStreamName);
			        				setStreamName(repeaterStreamName);
			        			}
			        			MediaCasterStreamItem mediaCasterItem = mediaCasterStreams.acquire(repeaterStreamName, mediaCasterDef);
			        			if (mediaCasterItem != null)
			        				repeaterItems.add(mediaCasterItem);
			        		}
		        		}
		        		catch(Exception e)
		        		{
		        			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(-37 + 54, "") + e.toString());
		        		}
		        		finally
		        		{
		        			lock.writeLock().unlock();
		        		}
			        	
		        		for(String repeaterStreamName : repeaterStreamNames)
		        			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.substring("", 35 - -26)+repeaterStreamName);
		        	}
				}
			}
		}
	}
	
	/**
	 * Releases every kept caster item under the caster map's write lock and then logs each
	 * released caster id. Nothing happens when the streams were never locked, nothing was
	 * acquired, or no application instance is found. The item list and the locked flag are left as
	 * they are.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterStreamNames)
		{
			if (repeaterStreamsLocked && repeaterItems.size() > 0)
			{
	        	IApplicationInstance appInstance = getAppInstance();
	        	if (appInstance != null)
	        	{
	        		List<String> unlockedRepeaterStreamNames = new ArrayList<String>();
	        		ReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
	        		lock.writeLock().lock();
	        		try
	        		{
		        		for(MediaCasterStreamItem mediaCasterItem : repeaterItems)
		        		{
		        			if (mediaCasterItem == null)
		        				continue;
		        			mediaCasterItem.release();
		        			unlockedRepeaterStreamNames.add(mediaCasterItem.getMediaCasterId());
		        		}
	        		}
	        		catch(Exception e)
	        		{
	        			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.substring("", 970 / 180) + e.toString());
	        		}
	        		finally
	        		{
	        			lock.writeLock().unlock();
	        		}
		        	
		        	for(String repeaterStreamName : unlockedRepeaterStreamNames)
		        		WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.substring("", 2 - 16)+repeaterStreamName);

	        	}
			}
		}
	}
	
	/**
	 * Resolves the stream type (own value, else the application default), looks up its definition
	 * on the vhost and reads the caster type property from it, then lets the application's stream
	 * properties override that. Returns null without an application instance, without a
	 * definition, or when neither source sets the property; a null result makes repeater handling
	 * skip.
	 */
	public String getMediaCasterType()
	{
		String returnValue = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			
			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
			{
				returnValue = streamDef.getProperties().getPropertyStr(FileChunk.toString(-34 - -23, ""), returnValue);
				returnValue = appInstance.getStreamProperties().getPropertyStr(Base64.substring("", 55 * 47), returnValue);
			}
		}
		return returnValue;
	}

	/**
	 * Picks a reader by file extension from the vhost's reader list, initializes it with the
	 * storage path and name, and opens it only when asked. An exception is logged and the instance
	 * obtained so far is returned, so a reader that failed in init or open can still come back
	 * non-null.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean openReader)
	{
		IMediaReader mediaReader = null;
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, streamStoragePath, streamName);
				if (openReader)
					mediaReader.open(streamStoragePath, streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 750 / 246) + e.toString());
		}		
		return mediaReader;
	}

	/**
	 * Creates the server media stream once. Returns true only when this call created it; when a
	 * stream already exists, or no application instance or stream can be had, it returns false.
	 * The work runs under streamLock so two concurrent calls cannot both create a stream.
	 */
	public boolean createStream(RTPRequestStatus requestStatus) 
	{
		boolean streamExists = false;
		try
		{
			synchronized(streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();		
					if (appInstance != null)
					{
						// The sync method and RTCP wait time are refreshed from the application
						// instance each time a stream is created.
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
						
						MediaStreamMap streamMap = appInstance.getStreams();
						int streamIndex = streamMap.getNextStreamIndex();
						
						String streamType = getStreamType();
							
						if (streamType == null)
							streamType = appInstance.getStreamType();
						
						// Anything other than publish mode uses a fixed stream type for the
						// clientless playback stream, ignoring the configured type.
						if (!isModePublish())
							streamType = Base64.substring("", -43 - 9);
										
						stream = streamMap.getStreamClientless(streamIndex, streamType);
						
						if (stream != null)
						{
							// Back-reference so the media stream can reach this RTP stream.
							stream.setRTPStream(this);
							
							// force the stream.player to use the stream lock
							RTPPlayer rtpPlayer = getRTPPlayer();
							// The player is null when the stream's player is not an RTP play
							// implementation.
							if (rtpPlayer != null)
								rtpPlayer.setLock(streamLock);
							
					        appInstance.getModFunctions();
							
					        // Global log values are set before the create log entry so it carries
					        // the vhost, application and instance names.
					        WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1067 / 192), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(99 + 106, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1023 / 253), appInstance.getName());
							
							WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.toString(87 + 69, ""), "", 200, Base64.substring("", 43 * 19)+streamType+Base64.substring("", 41 * 3)+streamIndex);

							
							// Live streams never get a reader here; VOD gets one opened at once
							// unless the RTP properties turned openReaderOnCreate off.
							if (openReaderOnCreate && !isLive())
								mediaReader = createMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
							
							streamExists = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 49 * 35) + e.toString());
			e.printStackTrace();
		}
		
		return streamExists;
	}
	
	/**
	 * Tears the stream down step by step, each in its own try so one failure does not skip the
	 * rest: repeater streams are unlocked first (outside streamLock), then every public track is
	 * shut down, the reader closed, the media stream closed and unregistered, and the UDP
	 * transport unbound. The fields are cleared at the end, so a second call finds no tracks,
	 * reader, stream or transport.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		unlockRepeaterStreams();
		
		try
		{
			synchronized(streamLock)
			{
				// Tracks are copied so each one can be shut down while the map itself stays
				// unchanged until the end.
				List<RTPTrack> tracks = new ArrayList<RTPTrack>();
				tracks.addAll(this.tracks.values());
				
				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();		
				// Context string built once from the current resources and appended to every error
				// logged below.
				String warnStr = Base64.substring("", 35 * 13)+mediaReader+FileChunk.toString(-16 - 30, "")+stream+FileChunk.toString(127 + 97, "")+udpTransport+Base64.substring("", 87 - 57)+appInstance+"";
				
				for(RTPTrack track : tracks)
				{
					try
					{
						track.shutdown(requestStatus);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 959 / 240)+warnStr+FileChunk.toString(46 + 68, "")+e.toString());
					}
				}
					
				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 55 * 31)+warnStr+Base64.substring("", 44 - 17)+e.toString());
					}
				}

				if (stream != null)
				{
					try
					{
						if (appInstance != null)
						{
					        WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 14 - 55), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(174 / 36, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-49 - -20, ""), appInstance.getName());
						}
						if (stream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 460 / 149), "", 200, stream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", -29 - -28), "", 200, stream.getName());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(8 - 4, "")+warnStr+Base64.substring("", 47 * 29)+e.toString());
					}

					try
					{
						// After close, published streams get publish and then stopPublishing,
						// while played streams are removed from the application's play-stream
						// list.
						stream.close();
						if (!stream.isPlay())
						{
							stream.publish();
							stream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(stream);
						}
						// The stop event is sent at most once per play, because the flag set in
						// startPlayback is cleared before notifying.
						if (stream.isPlay())
						{
							if (stream.isSendPlayStopLogEvent())
							{
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						}
						else
							stream.notifyActionUnPublish(stream.getName(),stream.isRecord(),stream.isAppend());
					}
					catch(Exception e)
					{
						// Logs the class, method, file and line of the first stack frame of the
						// cause, or of the exception itself when it has no cause.
						Throwable causeException = (e.getCause() != null)?e.getCause():e;
						String stackLocation=Base64.substring("", 27 * 21);
						StackTraceElement[] stackTraceElements = causeException.getStackTrace();
						if (stackTraceElements != null && stackTraceElements.length > 0)
							stackLocation=stackTraceElements[0].getClassName()+""+stackTraceElements[0].getMethodName()+""+stackTraceElements[0].getFileName()+""+stackTraceElements[0].getLineNumber()+"";
						
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 422 / 129)+warnStr+""+stackLocation+FileChunk.toString(-13 - 47, "")+e.toString());
					}

					// Removal is by the stream's source and only happens when an application
					// instance was found.
					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(stream.getSrc());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 81 + 51)+warnStr+FileChunk.toString(39 * 45, "")+e.toString());
					}
				}
				
				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(903 / 137, "")+warnStr+Base64.substring("", 57 * 19)+e.toString());
				}
				
				// Cleared after all steps so getStream and getMediaReader no longer return the
				// shut-down objects; getUDPTransport builds a new transport if called again.
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				this.tracks.clear();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(-45 - 36, "")+e.toString());
		}
	}
	
	/**
	 * Returns null without a vhost or app names; otherwise looks up the application and its named
	 * instance while holding the vhost's application write lock. The first time an instance is
	 * found, RTP settings are loaded under streamLock with a second check of appInstanceLoaded, so
	 * only one thread loads them. Later calls only do the lookup.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = getVHost();
		if (vhost != null)
		{
			if (appName != null && appInstanceName != null)
			{
				ReadWriteLock applicationLock = vhost.getApplicationLock();
				applicationLock.writeLock().lock();
				try
				{
			       	IApplication app = vhost.getApplication(appName);
			        if (app != null)
			        	appInstance = app.getAppInstance(appInstanceName);
			        else
			        	WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.substring("", -33 - -19) + appName + FileChunk.toString(1051 / 184, ""));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.substring("", 1441 / 214)+e.toString());
				}
				finally 
				{
					applicationLock.writeLock().unlock();            		
				}
			}
		}
		
		if (appInstance != null && !appInstanceLoaded)
		{
			try
			{
				synchronized (streamLock)
				{
					if (!appInstanceLoaded)
					{
						// Settings come first from the instance's own accessors and then from its
						// RTP properties, each property read defaulting to the value just set, so
						// a property overrides the instance setting only when present.
						WMSProperties appProperties = appInstance.getRTPProperties();
						
			        	setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());

			        	setRTSPBindIpAddress(appProperties.getPropertyStr(FileChunk.toString(822 / 180, ""), getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(appProperties.getPropertyStr(Base64.substring("", 77 + 106), getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(appProperties.getPropertyStr(Base64.substring("", 62 + 74), getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(appProperties.getPropertyStr(FileChunk.toString(28 + 53, ""), getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(appProperties.getPropertyStr(FileChunk.toString(511 / 135, ""), getRTSPOriginAddressType()));
						
						publishTimeout = appProperties.getPropertyInt(FileChunk.toString(29 * 21, ""), publishTimeout);
						metadataProviderClassName = appProperties.getPropertyStr(FileChunk.toString(-62 - -47, ""), metadataProviderClassName);
						forceMPEGTSOut = appProperties.getPropertyBoolean(Base64.substring("", 11 * 11), forceMPEGTSOut);
						forceRTSPInterleaved = appProperties.getPropertyBoolean(FileChunk.toString(110 - 1, ""), forceRTSPInterleaved);
						udpManagedDeliveryDelay = appProperties.getPropertyInt(Base64.substring("", 26 + 125), udpManagedDeliveryDelay);
						udpManagedDeliveryCount = appProperties.getPropertyInt(FileChunk.toString(19 * 5, ""), udpManagedDeliveryCount);
						rtspSessionName = appProperties.getPropertyStr(FileChunk.toString(39 - -28, ""), rtspSessionName);
						rtspSessionDescription = appProperties.getPropertyStr(Base64.substring("", 35 * 27), rtspSessionDescription);
						sendSDESEvents = appProperties.getPropertyBoolean(FileChunk.toString(-44 - -11, ""), sendSDESEvents);
						openReaderOnCreate = appProperties.getPropertyBoolean(Base64.substring("", -42 - -27), openReaderOnCreate);
						rtspAlwaysUseSDPPorts = appProperties.getPropertyBoolean(FileChunk.toString(36 + 5, ""), rtspAlwaysUseSDPPorts);
						rtpIgnoreProfileLevelId = appProperties.getPropertyBoolean(Base64.substring("", 5 + 84), rtpIgnoreProfileLevelId);
						resyncAudioVideoOnSR = appProperties.getPropertyBoolean(Base64.substring("", -49 - -63), resyncAudioVideoOnSR);
						blockUDPOut = appProperties.getPropertyBoolean(FileChunk.toString(-13 - 17, ""), blockUDPOut);
						
			        	setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
			        	setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
			        	
			        	String streamType = getStreamType();
			        	if (streamType == null)
			        		streamType = appInstance.getStreamType();
			        		
						// live changes only when the stream type's definition explicitly contains
						// its key; otherwise it keeps its current value, false unless setLive was
						// called.
						StreamItem streamDef = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
						if (streamDef != null)
						{
							WMSProperties props = streamDef.getProperties();
							if (props.containsKey(FileChunk.toString(-16 - 56, "")))
								live = props.getPropertyBoolean(FileChunk.toString(108 + 117, ""), live);
						}
						
						// Set last, inside the lock, so a thread that waited on the lock sees the
						// loaded values before it skips the load.
						appInstanceLoaded = true;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(9 - -10, "") + e.toString());
				e.printStackTrace();
			}
		}
		return appInstance;
	}
	
	public boolean isPaused()
	{
		boolean paused = false;
		synchronized(streamLock)
		{
			paused = this.paused;
		}
		return paused;
	}
	
	/**
	 * Returns the reader's duration in seconds, e.g. 90500 ms gives 90.5; -1 without a reader or
	 * when the reader reports zero or less.
	 */
	public double getDuration()
	{
		double duration = -1;
		
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long durationMillis = mediaReader.getDuration();
				if (durationMillis > 0)
					duration = durationMillis / 1000.0;
			}
		}
		
		return duration;
	}
	
	public boolean isResetPlayStream()
	{
		boolean resetPlayStream = false;
		synchronized(streamLock)
		{
			resetPlayStream = this.resetPlayStream;
		}
		return resetPlayStream;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Dereferences stream, so it needs a non-null stream; returns the internal player only when
	 * the stream's player is an RTP play implementation, else null.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay player = stream.getPlayer();
		if (player != null && player instanceof MediaStreamRTPPlay)
			rtpPlayer = ((MediaStreamRTPPlay)player).getInternalPlayer();
		return rtpPlayer;
	}
	
	/**
	 * Shared body of play and record. Fixes the mode on first use, works out the range and, for
	 * play without a fixed destination, the VOD seek position and RTP-Info; on first start it
	 * opens the media stream for publishing or playing, then logs and notifies publish, play or
	 * seek. Returns the effective range and RTP-Info; after an exception the result keeps whatever
	 * was set before it.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus requestStatus, int mode, double rangeStart, double rangeStop)
	{
		RTPStreamPlayResult ret = new RTPStreamPlayResult();
		ret.setRangeStart(rangeStart);
		ret.setRangeStop(rangeStop);
		
		// Without a stream from createStream the result just echoes the requested range.
		if (stream == null)
			return ret;
		
		try
		{
			String rtpInfoStr = null;
			RTPInfo rtpInfo = null;
			
			synchronized(streamLock)
			{
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;
				
				// A PLAY with no start time on VOD is a reposition: the reader is not moved and
				// the reported start comes from the next queued audio or video packet. Live
				// streams never reposition.
				boolean reposition = (rangeStart < 0 && !isLive()) ? true : false;
				
				paused = false;
				// A repeated PLAY that is not a reposition flags the player stream for reset.
				if (streamStarted && !reposition)
					resetPlayStream = true;
				
				IApplicationInstance appInstance = getAppInstance();		
				MediaStreamMap streams = appInstance.getStreams();
	
				RTPSession rtpSession = getSession();
				// A negative start means no range was given, so the range stored on the RTP
				// session is reported; a given range is stored on the session for later calls.
				if (rangeStart < 0)
				{
					ret.setRangeStart(rtpSession.getRTSPPlayRangeStart());
					ret.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				}
				else
				{
					rtpSession.setRTSPPlayRangeStart(rangeStart);
					rtpSession.setRTSPPlayRangeStop(rangeStop);
				}
				
				boolean record = false;
				boolean append = stream.isAppend(); 
				
				String subscribeName = null;
				
				if (this.mode == RTPStream.MODE_PLAY && rtpDestination == null)
				{
					if (!isLive() && !reposition)
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;
						
						IMediaReader mediaReader = getMediaReader();
						if (mediaReader != null)
						{
							if (rangeStart >= 0)
							{
								// Seconds are rounded to milliseconds, e.g. 12.3456 gives 12346.
								long msStart = Math.round(rangeStart * 1000);
								long msEnd = Math.round(rangeStop * 1000);
								// The end sets vodPlayLen only when within 2 ms of the reader's
								// duration: with duration 60000, a stop of 59.999 gives 59999 and
								// disparity 1, so vodPlayLen becomes 59999; a stop of 30 leaves it
								// 0.
								if (msEnd > 0)
								{
									long readerDuration = mediaReader.getDuration();
									long durationDisparity = Math.abs(readerDuration-msEnd);
									if (durationDisparity <= 2)
										vodPlayLen = msEnd;
								}
								
								if (msStart > 0)
								{
									// A null seek result makes playback start from the beginning
									// with timecode 0.
									PlaylistSeekResult resSeek = mediaReader.seek(msStart, 3);
									if (resSeek == null)
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long resTime = 0;
										// Case 1 is the one taken: it moves the reader to the
										// video position and uses the video timecode when that
										// position is valid, and uses the general position and
										// timecode otherwise; the timecode becomes vodStartTimeTC.
										switch(1)
										{
											case 1:
												if (resSeek.getVideoStreamPos() != null && resSeek.getVideoStreamPos().isValid())
												{
													resTime = resSeek.getResultVideoTimecode();
													mediaReader.setStreamPosition(resSeek.getVideoStreamPos());
												}
												else
												{
													resTime = resSeek.getResultTimecode();
													mediaReader.setStreamPosition(resSeek.getStreamPos());
												}
												break;
											case 3:
												resTime = resSeek.getResultTimecode();
												mediaReader.setStreamPosition(resSeek.getStreamPos());
												break;
											case 4:
												resTime = resSeek.getResultTimecode();
												mediaReader.setStreamPosition(resSeek.getStreamPos());
												break;
											default:
												break;
										}
										
										vodStartTimeTC = resTime;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}
						// vodLastTimeTC starts at the seek point, or 0 after a rewind.
						vodLastTimeTC = vodStartTimeTC;
					}
					
					// Sequence numbers default to 1 when the stream has no RTP player.
					int videoSeq = 1;
					int audioSeq = 1;
					
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						videoSeq = rtpPlayer.getNextVideoSequence();
						audioSeq = rtpPlayer.getNextAudioSequence();
					}
						
					if (reposition)
					{
						long aframeTime = -1;
						AMFPacket aframePacket = null;
						
						// look ahead in growing windows for the first audio or video packet
						int retryCount = 8;
						for(int r=0;r<retryCount;r++)
						{
							// Window sizes are 1000, 2000, up to 8000 packets over eight tries;
							// types 8 and 9 are the FLV audio and video tag types, so data and
							// other packets are passed over.
							int pcount = 1000+r*1000;
							List<AMFPacket> packetList = (List<AMFPacket>)(List)rtpPlayer.peekVODPackets(this, pcount);
							for(int i=0;i<packetList.size();i++)
							{
								AMFPacket packet = packetList.get(i);
								
								int packetType = packet.getType();
								if (packetType == 8 || packetType == 9)
								{
									aframePacket = packet;
									break;
								}
							}
							
							if (aframePacket != null)
							{
								aframeTime = aframePacket.getAbsTimecode();
								break;
							}
						}
						
						// When found, the reported start is that packet's timecode in seconds
						// (45200 gives 45.2), RTP-Info is formatted at that time and VOD
						// throttling restarts from it; when none is found, the range and RTP-Info
						// stay as set before.
						if (aframeTime >= 0)
						{
							ret.setRangeStart(aframeTime / 1000.0);
							rtpInfoStr = formatRTPInfo(aframeTime, videoSeq, audioSeq);			
							
							rtpPlayer.resetVODThrottling(aframeTime);
						}
					}
					else
					{
						// Otherwise RTP-Info comes from the first packets at or after rangeStart
						// (VOD) or the newest ones (live); it stays null when a stream track
						// exists or nothing is found.
						rtpInfo = getRTPInfo(rangeStart, videoSeq, audioSeq);			
						if (rtpInfo != null)
							rtpInfoStr = rtpInfo.rtpInfo;
					}
					
					ret.setRTPInfo(rtpInfoStr);
				}
				
				// Taken inside streamLock, so the lock order is streamLock then the media stream;
				// other code locking both has to keep that order to avoid deadlock.
				synchronized (stream) 
				{
					// Setup runs only on the first start; later calls only log and notify.
					if (!streamStarted)
					{
						// Publishing opens the stream with name, extension and query string,
						// notifies the stream map and starts publishing.
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, subscribeName, streamExt, streamQueryStr, 0.0, -1.0, 1);
							stream.setIsPlaying(true);
							IMediaStreamPlay streamPlayer = stream.getPlayer();
							if (streamPlayer != null)
							{
								// The player is reset, any running play is interrupted and play
								// starts again.
								streamPlayer.reset(true);
								streamPlayer.interruptPlay();
								streamPlayer.startPlay();
							}
						}
					}
					
			        WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(54 + 80, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 106 - 65), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 168 / 40), appInstance.getName());
					
					if (isModePublish())
					{
						this.getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", -29 - 29), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(322 / 86, ""), "", 200, streamName);
						this.getSession().clearLoggingValues();
							
						stream.notifyActionPublish(streamName, record, append);		        	
					}
					else
					{
						// A seek is any play after the first on a VOD stream; live streams never
						// count as seeks.
						boolean isSeek = streamStarted ? (isLive() ? false : true) : false;
						this.getSession().updateLoggingValues();
						if (reposition)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 205 / 46), "", 200, streamName);
						else if (isSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(876 / 214, ""), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(-65 - 26, ""), "", 200, streamName);
						this.getSession().clearLoggingValues();
						
						stream.setSendPlayStopLogEvent(true);
				        
						// The RTP session is registered with the application only on the first
						// play.
						if (rtpSession != null && !streamStarted)
							appInstance.registerPlayRTPSession(rtpSession);
				        
	
				        if (isSeek)
				        	stream.notifyActionSeek(vodStartTimeTC);
				        else
							stream.notifyActionPlay(streamName, 0.0, -1.0, 1);
					}
				}
				
				// Re-read through getStream; this local hides the field for the rest of the block.
				IMediaStream stream = getStream();
				if (rtpInfo != null && stream != null)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null && player instanceof MediaStreamRTPPlay)
					{
						// Target sequences come from the packets found by getRTPInfo, so only
						// plays that went through getRTPInfo set them.
						if (rtpInfo.audioSeq >= 0)
							((MediaStreamRTPPlay)player).setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);
						if (rtpInfo.videoSeq >= 0)
							((MediaStreamRTPPlay)player).setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
					}
				}
				
				// if one track, use systemclock
				if (tracks.size() <= 1 && !streamStarted)
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				
				// Set last so every check above still saw the previous start state.
				streamStarted = true;
			}
		}	
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 488 / 95) + e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}

	public RTPStreamPlayResult record(RTPRequestStatus requestStatus)
	{
		// -1 for both ends means no range; see startPlayback for how a negative start is handled.
		return record(requestStatus, -1, -1);
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus requestStatus, double rangeStart, double rangeStop)
	{
		// Record follows the same path as play with MODE_PUBLISH, which only takes effect while
		// the mode is still unknown.
		return startPlayback(requestStatus, RTPStream.MODE_PUBLISH, rangeStart, rangeStop);
	}

	public RTPStreamPlayResult play(RTPRequestStatus requestStatus) 
	{
		return play(requestStatus, -1, -1);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus requestStatus, double rangeStart, double rangeStop)
	{
		return startPlayback(requestStatus, RTPStream.MODE_PLAY, rangeStart, rangeStop);
	}
	
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
				track.attachToWMSSession(rtmpSessionInfo);
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
				track.detachFromWMSSession(rtmpSessionInfo);
		}
	}
	
	/**
	 * Sets paused before pausing tracks and stops at the first track that leaves the request
	 * status not good, so later tracks stay unpaused. Exceptions are logged and not passed to the
	 * caller.
	 */
	public void pause(RTPRequestStatus requestStatus)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;
				
				IMediaStream stream = getStream();
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.toString(110 + 101, ""), "", 200, streamName);	        
								
				for(RTPTrack track : tracks.values())
				{
					track.pause(requestStatus);
					if (!requestStatus.isGood())
						break;
				}
			}
		}	
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 11 * 49) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same stop-on-failure loop as pause, but it runs without streamLock.
	 */
	public void announce(RTPRequestStatus requestStatus)
	{
		for(RTPTrack track : tracks.values())
		{
			track.announce(requestStatus);
			if (!requestStatus.isGood())
				break;
		}
	}
	
	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds a serialized AMF data list of a name item and a mixed array describing the tracks
	 * (internal tracks if any, else the public ones): per-track info objects, audio channels,
	 * sample rate, codec name and bitrate, video sizes, frame rate, codec name and bitrate, and
	 * the stream info and attribute maps. Returns null if building fails.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metadataBuffer = null;
        
		try
        {
        	byte[] buff = null;
        	AMFDataMixedArray metadata = new AMFDataMixedArray();
        	
        	IMediaStream stream = getStream();
        	
        	// Defaults are the FLV codec ids for AAC (10) and H.264 (7), used when no media stream
        	// exists; otherwise the stream's publish codec ids are used.
        	int audioCodecId = 10;
        	int videoCodecId = 7;
        	
        	if (stream != null)
        	{
	        	audioCodecId = stream.getPublishAudioCodecId();
	        	videoCodecId = stream.getPublishVideoCodecId();
        	}
        	
        	AMFDataArray videoTracks = new AMFDataArray();
        	
        	// Several audio or video tracks write the same top-level keys, so the last one
        	// iterated wins.
        	for(RTPTrack track : (internalTracks.size() > 0) ? internalTracks.values() : tracks.values())
    		{
        		AMFDataObj trackInfo = new AMFDataObj();

        		trackInfo.put(FileChunk.toString(-45 - -18, ""), new AMFDataItem(track.getTimescale()));
        		trackInfo.put(Base64.substring("", 58 + 117), new AMFDataItem(Base64.substring("", 501 / 75)));
        		
        		AMFDataArray sampleDescriptionTable = new AMFDataArray();
        		
        		AMFDataObj entry = new AMFDataObj();
        		entry.put(Base64.substring("", 34 - 16), new AMFDataItem(track.getSampleType()));
        		sampleDescriptionTable.add(entry);
        		trackInfo.put(FileChunk.toString(51 * 39, ""), sampleDescriptionTable);

        		int bitrate = track.getBitrate();
        		buff = track.getCodecConfig();
	
	        	if (track.isAudio())
        		{
		        	trackInfo.put(FileChunk.toString(23 * 35, ""), "");
        			
        			int channels = track.getChannelCount();
	        		int audioSamplerate = track.getTimescale();

	        		// The raw codec config is added as hex; for AAC it is also decoded, and the
	        		// decoded channel count and sample rate replace the track's values.
	        		if (buff != null)
	        		{
	        			trackInfo.put(Base64.substring("", 1118 / 253), BufferUtils.encodeHexString(buff));
	        			
	        			if (audioCodecId == 10)
	        			{
	        				AACFrame frame = AACUtils.decodeAACCodecConfig(buff, 0);
	        				if (frame != null)
	        				{
	        					trackInfo.put(Base64.substring("", 33 * 31), frame.toString());
	        					channels = frame.getChannels();
	        					audioSamplerate = frame.getSampleRate();
	        				}
	        			}
	        		}

	        		String codecName = FLVUtils.audioCodecToMetaDataString(audioCodecId);

	    			metadata.put(FileChunk.toString(60 - -14, ""), new AMFDataItem(channels));
	    	        metadata.put(Base64.substring("", 19 * 9), new AMFDataItem(audioSamplerate));
		        		   	    
	    	        metadata.put(FileChunk.toString(97 + 61, ""), new AMFDataItem(codecName));
	    	        		
	        		// Bitrate is divided by 1024 with integer division, e.g. 128000 gives 125;
	        		// zero or negative bitrates are left out.
	        		if (bitrate > 0)
	        			metadata.put(FileChunk.toString(255 / 46, ""), new AMFDataItem(bitrate / 1024));
	        	}
	
	        	if (track.isVideo())
	        	{
		        	trackInfo.put(Base64.substring("", 121 - 116), "");	        		

	        		// Display size falls back to the codec config values only when both track
	        		// display width and height are zero or less; frame size follows the same
	        		// fallback.
	        		int rtpPacketWidth = track.getDisplayWidth();
	        		int rtpPacketHeight = track.getDisplayHeight();
	        		
	        		int width = track.getFrameWidth();
	        		int height = track.getFrameHeight();
	        		
	        		int streamWidth = track.getDisplayWidth();
	        		int streamHeight = track.getDisplayHeight();
	
	        		double frameRate = 0;
	        		
	        		if (buff != null)
	        		{
	        			H264CodecConfigParts parts = H264Utils.breakApartAVCC(buff, 0, buff.length);
	        		
	        			if (parts != null)
	        			{
	        				String profileLevelIdStr = parts.getProfileLevelIdStr();
	        				String spropParameterSetsStr = parts.getSpropParameterSetsStr();
	        				
	        				trackInfo.put(Base64.substring("", 352 / 116), profileLevelIdStr);
	        				trackInfo.put(FileChunk.toString(38 - -24, ""), spropParameterSetsStr);
	        			}
	        			
	        			ICodecConfigInfoVideo configInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, buff);
	        			if (configInfo != null)
	        			{
	        				trackInfo.put(Base64.substring("", 27 * 41), configInfo.toString());
	        				
		        			if (rtpPacketWidth <= 0 && rtpPacketHeight <= 0)
	        				{
			        			rtpPacketWidth = configInfo.getDisplayWidth();
		        				rtpPacketHeight = configInfo.getDisplayHeight();
		        				
			        			width = configInfo.getFrameWidth();
		        				height = configInfo.getFrameHeight();
			        			
			        			streamWidth = configInfo.getDisplayWidth();
		        				streamHeight = configInfo.getDisplayHeight();
	        				}

		        			frameRate = configInfo.getFrameRate();
	        			}
	        		}

	        		String codecName = FLVUtils.videoCodecToMetaDataString(videoCodecId);
	        		
	        		metadata.put(Base64.substring("", -34 - 24), new AMFDataItem(codecName));
	        		
		        	// Size keys are written only when both dimensions are positive.
		        	if (rtpPacketWidth > 0 && rtpPacketHeight > 0)
		        	{
		        		metadata.put(Base64.substring("", 1144 / 222), new AMFDataItem(rtpPacketWidth));
		        		metadata.put(Base64.substring("", 338 / 60), new AMFDataItem(rtpPacketHeight));
		        		
		        		metadata.put(FileChunk.toString(-18 - -22, ""), new AMFDataItem(width));
		        		metadata.put(Base64.substring("", 13 * 31), new AMFDataItem(height));
		        		
		        		metadata.put(Base64.substring("", 29 * 23), new AMFDataItem(streamWidth));
		        		metadata.put(FileChunk.toString(1601 / 252, ""), new AMFDataItem(streamHeight));
		        	}
	        		
		        	if (frameRate > 0)
		        		metadata.put(Base64.substring("", 1339 / 233), new AMFDataItem(frameRate));
		        	
		        	if (bitrate > 0)
		        		metadata.put(FileChunk.toString(-8 - -45, ""), new AMFDataItem(bitrate / 1024));
	        	}
	        	
	        	videoTracks.add(trackInfo);
    		}
        	
        	metadata.put(FileChunk.toString(-24 - -38, ""), videoTracks);
        	
    		AMFDataObj streamInfo = new AMFDataObj();
    		// Null values are skipped; attributes are nested inside the stream info object, which
    		// sits under its own key in the metadata.
    		for(String key: this.streamInfo.keySet())
    		{
    			String value = this.streamInfo.get(key);
    			if (value == null)
    				continue;
        		streamInfo.put(key, new AMFDataItem(value));
    		}
    		
    		AMFDataObj streamAttributes = new AMFDataObj();
    		for(String key: this.streamAttributes.keySet())
    		{
    			String value = this.streamAttributes.get(key);
    			if (value == null)
    				continue;
    			streamAttributes.put(key, new AMFDataItem(value));
    		}
    		streamInfo.put(FileChunk.toString(45 - 60, ""), streamAttributes);
    		metadata.put(FileChunk.toString(250 / 76, ""), streamInfo);
    		
        	AMFDataList dataList = new AMFDataList();
            dataList.add(new AMFDataItem(FileChunk.toString(59 * 35, "")));
            dataList.add(metadata);
            metadataBuffer = dataList.serialize();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(28 - 39, "") + e.toString());
        	e.printStackTrace();
        }
		
		return metadataBuffer;
	}
	
	/**
	 * Instantiates the configured provider class through its no-argument constructor on every
	 * call, so each metadata send gets a new instance; null when no class is configured, no
	 * application instance exists or loading fails.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider instance = null;
		IApplicationInstance appInstance = getAppInstance();
		
		if (appInstance != null && metadataProviderClassName != null)
		{
			try
			{
				Class<?> c = Class.forName(metadataProviderClassName);
				if (c != null)
				{
					instance = (IRTPMetadataProvider)c.newInstance();
					if (instance == null)
						WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.toString(471 / 70, "")+metadataProviderClassName);
				}
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.substring("", 46 - -20)+metadataProviderClassName);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.toString(89 - 77, "")+e.toString());
			}
		}
		
		return instance;
	}
	
	/**
	 * Writes the metadata packet into the media stream as a data packet of type 18, the FLV script
	 * data tag type, at the given timecode. A provider's packet is used when one is configured,
	 * else getMetadataPacket. A null stream or any failure is only logged.
	 */
	private final void sendMetadata(long timecode)
	{
        try
        {
        	IRTPMetadataProvider metadataProvider = createMetadataProvider();
        	
        	byte[] buff = null;
        	if (metadataProvider != null)
        		buff = metadataProvider.getMetadataPacket(this);
        	else
        		buff = getMetadataPacket();
	
        	if (buff != null)
        	{
        		stream.setDataType(18);
		        stream.setDataTC(timecode, true);
		        stream.setDataSize(buff.length);
		        stream.startDataPacket();
		        stream.addDataData(buff, 0, buff.length);
        	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 98 + 6) + e.toString());
        	e.printStackTrace();
        }
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTracks.clear();
		}
	}

	/**
	 * Metadata is sent at most once per track id until reset, so with an audio and a video track
	 * it is written twice, once when each track first calls this. Holding streamLock keeps two
	 * calls for the same id from both passing the check.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTracks.contains(track.getTrackId()))
			{
				sendMetadata(timecode);
				sentMetadataTracks.add(track.getTrackId());
	        }
		}
	}
	
	/**
	 * Runs without streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack track : tracks.values())
			track.extractCodecConfigFromTrackInfo();
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}
	
	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}
	
	public long getStreamSessionId()
	{
		return streamSessionId;
	}
	
	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}
	
	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}
	
	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}
	
	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}
	
	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}
	
	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}
	
	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}
	
	/**
	 * Builds the transport once and caches it, so the first call's multicast flag decides the kind
	 * for the rest of the stream. A class named in the stream's properties (one key for multicast,
	 * one for unicast) is tried first, then the server's shared port manager, then a default
	 * multicast or MINA UDP transport. The logging context is set whenever an application instance
	 * exists.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			String udpTransportClassName = null;
			IMediaStream stream = getStream();
			if (stream != null)
				udpTransportClassName = stream.getProperties().getPropertyStr(isMulticast? Base64.substring("", 7 * 61) : Base64.substring("", 2 + 37), udpTransportClassName);
			
			if (udpTransportClassName != null)
			{
				try
				{
					Class<?> c = Class.forName(udpTransportClassName);
					if (c != null)
						udpTransport = (IUDPTransport)c.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.toString(47 * 59, "")+udpTransportClassName+Base64.substring("", 159 / 48)+e.toString());
				}
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.substring("", 13 * 7)+udpTransportClassName);
			}
			
			if (udpTransport == null)
			{
				UDPPortSharingManager udpPortManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortManager != null)
					udpTransport = udpPortManager.getTransport(isMulticast);
			}
			
			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}

			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	/**
	 * True for the system clock and RTP timecode methods; false for sender report and unknown.
	 */
	public boolean isAVSyncNonSR()
	{
		return (avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}
	
	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}
	
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> map = new HashMap<String, String>();
		
		synchronized(streamLock)
		{
			map.putAll(streamInfo);
		}
		
		return map;
	}
	
	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> map = new HashMap<String, String>();
		
		synchronized(streamLock)
		{
			map.putAll(streamAttributes);
		}
		
		return map;
	}
	
	/**
	 * Case-insensitive prefix match against three names in a fixed order; anything else gives
	 * AVSYNCMETHODS_UNKNOWN. A null name throws.
	 */
	public static int avSyncNameToId(String name)
	{
		int ret = AVSYNCMETHODS_UNKNOWN;
		
		if (name.toLowerCase().startsWith(Base64.substring("", 2 + 3)))
			ret = AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(Base64.substring("", -1 - -14)))
			ret = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(Base64.substring("", 30 + 44)))
			ret = AVSYNCMETHODS_RTPTIMECODE;
		
		return ret;
	}
	
	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}
	
	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}
	
	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}
	
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}
	
	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}
	
	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}
	
	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}
	
	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}
	
	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}
	
	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}
	
	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}
	
	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Periodic work under streamLock. With an RTSP session, if no touch has happened for longer
	 * than the session timeout, the connection is closed, any tunneling POST sessions are closed
	 * and the method returns. Otherwise, for non-publish streams that are playing without a fixed
	 * destination, the player writes its next packets to the response's output stream. stepValue
	 * records how far it got for the warning logged on an exception.
	 */
	public void idle(IoSession session, RtmpResponseMessage response)
	{
		String loggingStr = FileChunk.toString(69 - 40, "");
		int stepValue = 0;
		
		try
		{
			synchronized(streamLock)
			{
				// RTSP Sessions
				if (session != null)
				{
					stepValue = 1;
					// A timeout of zero or less turns the inactivity check off.
					int timeout = getRTSPSessionTimeout();
					if (timeout > 0)
					{
						boolean doTimeout = isTimeout(System.currentTimeMillis(), timeout);
						stepValue = 2;
						if (doTimeout)
						{
				    		RTPSession rtpSession = getSession();
				    		if (rtpSession != null)
				    			loggingStr = rtpSession.getSessionId()+"";
				    		
	    					IApplicationInstance appInstance = getAppInstance();
	    					if (appInstance != null)
	    						loggingStr += appInstance.getContextStr()+"";
				    		
				    		IMediaStream stream = getStream();
							if (stream != null)
								loggingStr += stream.getName();
							
							stepValue = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.toString(298 / 76, "")+loggingStr+FileChunk.toString(86 + 54, "")+timeout);            	
							
							try
							{
								// Close failures are logged and the tunnel cleanup still runs.
								session.close();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(-9 - -22, "")+loggingStr+Base64.substring("", 33 * 55)+e.toString());            	
							}
							
							stepValue = 4;
							if (rtpSession != null)
							{
								String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
								IVHost vhost = rtpSession.getVHost();
								if (tunnelingSessionId != null && vhost != null)
								{
									RTPContext rtpContext = vhost.getRTPContext();
									RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
									if (tunnelingSession != null)
									{
										try
										{
											tunnelingSession.closeAllPOSTSessions();
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(7 * 31, "")+loggingStr+FileChunk.toString(55 * 17, "")+e.toString());            	
										}
									}
								}
							}
							stepValue = 5;
							return;
						}
					}
				}

				stepValue = 6;
				if (!isModePublish())
				{
					stepValue = 7;
					IMediaStream stream = getStream();
					if (stream != null)
					{
						stepValue = 8;
						if (stream.isPlaying())
						{
							stepValue = 9;
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								stepValue = 10;
								if (rtpDestination == null)
								{
									// Scratch timers array passed to the player.
									long[] timers = new long[8];
									player.play(response==null ? null : response.getOutputStream(), null, null, null, timers);
									stepValue = 11;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.substring("", 99 - 16)+loggingStr+""+stepValue+FileChunk.toString(1308 / 208, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/*
	 * returns packets indexed by:
	 * 0 - audio
	 * 1 - video
	 * 2 - audio codec config
	 * 3 - video codec config
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		// Scans the stream's play packet list from newest to oldest and keeps the newest audio and
		// video packet carrying media, plus the codec config packet in effect at each one's
		// timecode. For AAC (10) and H.264 (7) only packets whose second byte is 1 count, since 0
		// marks a sequence header in FLV. Packets under 2 bytes are skipped; the scan stops once
		// both are found and unfound entries stay null.
		AMFPacket[] packets = new AMFPacket[4];
		
        int audioCodecId = stream.getPublishAudioCodecId();
        int videoCodecId = stream.getPublishVideoCodecId();
        
        AMFPacket packetA = null;
        AMFPacket packetV = null;
        AMFPacket packetACC = null;
        AMFPacket packetVCC = null;
        
        List<AMFPacket> packetList = stream.getPlayPackets();
        if (packetList != null && packetList.size() > 0)
        {
        	AMFPacket packet = null;

    		for(int i=packetList.size()-1;i>=0;i--)
    		{
    			packet = packetList.get(i);
    			int packetType = packet.getType();
    			
    			if (packetType == 8)
    			{
    				if (packetA == null)
    				{
    					if (packet.getSize() >= 2)
    					{
	    					int packetSecondByte = packet.getSecondByte();
	    					
	    					if (audioCodecId != 10 || packetSecondByte == 1)
	    					{
	    						packetA = packet;
			        			packetACC = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
	    					}
    					}
    				}
    			}
    			else if (packetType == 9)
    			{
    				if (packetV == null)
    				{
    					if (packet.getSize() >= 2)
    					{
	    					int packetSecondByte = packet.getSecondByte();
	    
	    					if (videoCodecId != 7 || packetSecondByte == 1)
	    					{
	    						packetV = packet;
	    						packetVCC = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
	    					}
    					}
    				}
    			}
    			
    			if (packetV != null && packetA != null)
    				break;
    		}
        }
        
        packets[0] = packetA;
        packets[1] = packetV;
        packets[2] = packetACC;
        packets[3] = packetVCC;
        
        return packets;
	}
	
	/*
	 * returns packets indexed by:
	 * 0 - audio
	 * 1 - video
	 * 2 - audio codec config
	 * 3 - video codec config
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double rangeStart)
	{
        // Probes a VOD reader for the first audio and video media packets at or after rangeStart,
        // keeping codec config packets met before them (second byte 0). Each round asks for
        // packets up to a max timecode that grows by 1000, from fromTC+1000 to fromTC+12000, so at
        // most 12 rounds, and stops early once both types are found. The reader position is saved
        // first and restored at the end so probing does not move playback.
        AMFPacket packetACC = null;
        AMFPacket packetVCC = null;
		
        AMFPacket packetA = null;
        AMFPacket packetV = null;
        
        PlaylistCursor cursor = new PlaylistCursor();
    	long[] timers = new long[8];
    	PlaylistWriteControl writeControl = cursor.getWriteControl();
    
    	PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
    	List<AMFPacket> packetList = new ArrayList<AMFPacket>();
    	long fromTC = 0;
    	// A negative rangeStart probes from timecode 0.
    	if (rangeStart >= 0)
    		fromTC = Math.round(rangeStart * 1000);
        
        long profileTcStep = 1000;
        long profileTcCurrent = profileTcStep;
        
        long profileTcMax = 12000;
    	long profileTcMaxCurrent = fromTC + profileTcMax;
		
    	IMediaReaderStreamPosition streamPos = mediaReader.getStreamPosition();
        profileTcCurrent = fromTC + profileTcCurrent;
        
        do
        {
	    	packetList.clear();
 			
	    	writeControl.setMaxTC(profileTcCurrent);
	    	
	    	mediaReader.writePackets(packetList, cursor, writeControl, writeResults, timers, null);
	    	
	    	for(int i=0;i<packetList.size();i++)
	    	{
	    		AMFPacket packet = packetList.get(i);
	    		int packetType = packet.getType();
	    		
	    		if (packetType == 8)
	    		{
	    			if (packetA == null)
	    			{
	    				if (packet.getSize() >= 2)
	    				{
		    				int packetSecondByte = packet.getSecondByte();
		    				
		    				if (FLVUtils.getAudioCodec(packet) != 10 || packetSecondByte == 1)
		    					packetA = packet;
		    				else if (packetSecondByte == 0)
		    					packetACC = packet;
	    				}
	    			}
	    		}
	    		else if (packetType == 9)
	    		{
	    			if (packetV == null)
	    			{
	    				if (packet.getSize() >= 2)
	    				{
		    				int packetSecondByte = packet.getSecondByte();
		    				
		    				if (FLVUtils.getVideoCodec(packet) != 7 || packetSecondByte == 1)
		    					packetV = packet;
		    				else if (packetSecondByte == 0)
		    					packetVCC = packet;
	    				}
	    			}
	    		}
	    		
	    		if (packetV != null && packetA != null)
	    			break;
	    	}
	    	
	    	if (packetV != null && packetA != null)
	    		break;
	    	
	    	profileTcCurrent+=profileTcStep;
        } while(profileTcCurrent <= profileTcMaxCurrent);
        
        mediaReader.setStreamPosition(streamPos);
        	
        AMFPacket[] packets = new AMFPacket[4];
        packets[0] = packetA;
        packets[1] = packetV;
        packets[2] = packetACC;
        packets[3] = packetVCC;

        return packets;
	}
	
	public String describe(RTPSession rtpSession, RTPRequestStatus requestStatus)
	{
		return describe(rtpSession, 0, requestStatus);
	}
	
	/**
	 * Expands the configured session name with variables for vhost name and home path,
	 * application, instance and stream name. Without a configured name, or when expansion yields
	 * null, the stream name is used, so the SDP always carries a session name.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String sessionName = rtspSessionName;
		if (sessionName != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.substring("", 567 / 82), appInstance.getVHost().getName());
			vars.put(FileChunk.toString(109 - 42, ""), appInstance.getVHost().getHomePath());
			vars.put(Base64.substring("", 15 * 21), appInstance.getApplication().getName());
			vars.put(Base64.substring("", 105 + 81), appInstance.getName());
			vars.put(Base64.substring("", 196 / 42), getStreamName());
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, vars);
		}
		if (sessionName == null)
			sessionName = getStreamName();
		return sessionName;
	}
	
	/**
	 * Same variable expansion as the session name, but null stays null and describe then leaves
	 * the description line out.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String sessionDescription = rtspSessionDescription;
		if (sessionDescription != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(FileChunk.toString(61 * 53, ""), appInstance.getVHost().getName());
			vars.put(Base64.substring("", 1273 / 190), appInstance.getVHost().getHomePath());
			vars.put(FileChunk.toString(55 * 37, ""), appInstance.getApplication().getName());
			vars.put(FileChunk.toString(28 + 88, ""), appInstance.getName());
			vars.put(FileChunk.toString(-81 + 89, ""), getStreamName());
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, vars);
		}
		
		return sessionDescription;
	}

	/**
	 * Used when MPEG-TS output is on: drops the public tracks and adds one stream track of type 0
	 * whose packetizer takes stream info from both the latest audio and video packets, then takes
	 * its timescale from the packetizer's describe info. Returns quietly when MPEG-TS is off, the
	 * live stream or reader is missing, or no packetizer exists for sequence 0.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			RTPContext context = appInstance.getVHost().getRTPContext();
			
			// clear old tracks
			if (mpegtsOut)
			{
				clearTracks();

				boolean isLive = isLive();
				IMediaStream stream = null;
				IMediaReader mediaReader = null;
		    	if (isLive)
		    	{
		        	stream = appInstance.getStreams().getStream(getStreamName());
		        	if (stream == null)
		        		return;
		    	}
		    	else
		    	{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
						return;
		    	}
		    	
		    	AMFPacket[] packets = null;
		    	
		    	if (isLive)
		        	packets = getLastPacketsByType(stream);
		    	else
		        	packets = getLastPacketsByType(mediaReader, -1);
		    	
		        AMFPacket packetA = packets[0];
		        AMFPacket packetV = packets[1];
		        
		        AMFPacket packetACC = packets[2];
		        AMFPacket packetVCC = packets[3];

				int sequence = 0;
				
				RTPPacketizerItem packetizerItem = context.getStreamPacketizerItem(appInstance, sequence);
				if (packetizerItem == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.toString(-29 - -10, "")+sequence);
				else
				{
					IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, getSession());
					if (packetizer == null)
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 51 - 53)+sequence);
					else
					{
						Base64.substring("", 32 + 30);
						
						RTPTrack track = new RTPTrack(FileChunk.toString(49 * 25, ""));
						addTrack(track);
						track.setTrackType(0);
						
						packetizer.extractStreamInfo(track, packetA, packetACC);
						packetizer.extractStreamInfo(track, packetV, packetVCC);
						RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, null, null, 0, -1);

				        int packetizerVal = describeInfo.getTimescale();
						
						track.setRTPPacketizer(packetizer);
						track.setTimescale(packetizerVal);
					}
				}

			}
		}
	}

	/**
	 * Builds the SDP answer for DESCRIBE and creates the tracks it lists. Sets 403 without an
	 * application instance and 404 without the live stream or VOD reader, returning null in both
	 * cases. The session section comes first, then either one MPEG-TS stream section or separate
	 * audio and video sections, each backed by a new track with a packetizer chosen from the codec
	 * of the latest packet. Repeated calls replace tracks with the same id. Returns null when
	 * nothing was written.
	 */
	public String describe(RTPSession rtpSession, int mpegtsMode, RTPRequestStatus requestStatus)
	{
		StringBuffer sdp = new StringBuffer();
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(requestStatus, 403);
		}
		else
		{
			RTPContext context = appInstance.getVHost().getRTPContext();
			
			boolean multicast = false;

	    	String ipAddr = rtspConnectionIpAddress;
	    	String ipAddrType = rtspOriginAddressType;
	    	String audioIpHost = null;
	    	String videoIpHost = null;

	    	int audioTTL = -1;
			
	    	int streamPort = 0;
			int videoPort = 0;
			int audioPort = 0;

	    	// A destination decides MPEG-TS on or off by itself; for multicast it also supplies
	    	// the connection address and type, separate audio and video hosts, the TTL and any
	    	// positive ports. Unicast destinations leave the ports at 0.
	    	if (rtpDestination != null)
	    	{
	    		mpegtsMode = rtpDestination.isStream() ? 1 : -1;
	    		
	    		multicast = rtpDestination.isMulticast();
    			if (multicast)
    			{
    	    		ipAddrType = rtpDestination.getHostType();
    	    		ipAddr = rtpDestination.getHost();
	    			
	    			audioIpHost = rtpDestination.getAudioHost();
	    			videoIpHost = rtpDestination.getVideoHost();
	    			audioTTL = rtpDestination.getTTL();
	    			
		    		if (rtpDestination.getAudioPort() > 0)
		    			audioPort = rtpDestination.getAudioPort();
		    		if (rtpDestination.getVideoPort() > 0)
		    			videoPort = rtpDestination.getVideoPort();
		    		if (rtpDestination.getStreamPort() > 0)
		    			streamPort = rtpDestination.getStreamPort();
		    		
    			}
	    	}
	    			
	    	// A positive mode forces MPEG-TS on, a negative one forces it off and 0 uses
	    	// forceMPEGTSOut.
	    	if (mpegtsMode > 0)
	    		mpegtsOut = true;
	    	else if (mpegtsMode < 0)
	    		mpegtsOut = false;
	    	else
	    		mpegtsOut = forceMPEGTSOut;

			boolean isLive = isLive();
			IMediaStream stream = null;
			IMediaReader mediaReader = null;
	    	// The SDP is still empty here, so these early returns give null.
	    	if (isLive)
	    	{
	        	stream = appInstance.getStreams().getStream(getStreamName());
	        	if (stream == null)
	        	{
					RTSPStatics.setStatus(requestStatus, 404);
					return sdp.length() == 0 ? null : sdp.toString();
	        	}
	    	}
	    	else
	    	{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(requestStatus, 404);
					return sdp.length() == 0 ? null : sdp.toString();
				}
	    	}
	    	
	    	String channelCount = Base64.substring("", 110 + 37);
        	String audioTTLStr = "";
        	// The TTL is added to connection lines only for multicast with a positive TTL.
        	if (multicast && audioTTL > 0)
        		audioTTLStr = ""+audioTTL;

	    	String rangeLine = FileChunk.toString(-59 - 30, "");
	    	// VOD gets a range line from the reader duration in seconds; live keeps the default
	    	// range line.
	    	if (!isLive)
	    		rangeLine = Base64.substring("", 1206 / 178)+mediaReader.getDuration() / 1000.0;
	    	
	    	String sessionIdStr = rtpSession.getSessionId();
	    	String sessionName = expandSessionName(appInstance);
	    	String sessionDescription = expandSessionDescription(appInstance);
	    	
			sdp.append(FileChunk.toString(124 / 37, ""));
			// The origin line uses the session id in two places, followed by the origin address
			// type and address.
			sdp.append(Base64.substring("", 9 * 47)+sessionIdStr+" "+sessionIdStr+FileChunk.toString(582 / 132, "")+rtspOriginAddressType+" "+rtspOriginIpAddress+Base64.substring("", 13 - 60));
			sdp.append(FileChunk.toString(113 - 97, "")+sessionName+Base64.substring("", 1494 / 245));
			if (sessionDescription != null)
				sdp.append(Base64.substring("", -24 - -3)+sessionDescription+FileChunk.toString(666 / 187, ""));
			if (ipAddr != null)
				sdp.append(Base64.substring("", 57 * 3)+ipAddrType+" "+ipAddr+audioTTLStr+FileChunk.toString(49 * 5, ""));
			sdp.append(FileChunk.toString(942 / 172, ""));
			sdp.append(Base64.substring("", 55 * 57)+sdpLang+FileChunk.toString(55 - 21, ""));
			sdp.append(FileChunk.toString(38 + 25, "")+rangeLine+FileChunk.toString(549 / 100, ""));
			sdp.append(Base64.substring("", 66 - 5));

			// Target 0 lines go into the session section in insertion order.
			if (rtspExtraLines.size() > 0)
			{
				for(RTSPExtraLine extraLine : rtspExtraLines)
				{
					if (extraLine.target != 0)
						continue;
					
					sdp.append(extraLine.text+Base64.substring("", 1090 / 164));
				}
			}
			
	    	AMFPacket[] packets = null;

        	if (isLive)
	        	packets = getLastPacketsByType(stream);
	    	else
	        	packets = getLastPacketsByType(mediaReader, -1);
	    	
	        AMFPacket packetA = packets[0];
	        AMFPacket packetV = packets[1];
	        
	        AMFPacket packetACC = packets[2];
	        AMFPacket packetVCC = packets[3];
	        
	        // Codec ids come from the FLV headers of the latest packets; -1 means no packet of
	        // that type, and no section is written for it.
	        int audioPacketizerId = -1;
	        if (packetA != null)
	        	audioPacketizerId = FLVUtils.getAudioCodec(packetA);
	        
	        int videoPacketizerId = -1;
	        if (packetV != null)
	        	videoPacketizerId = FLVUtils.getVideoCodec(packetV);
			
			int sequence = 0;
			
			int packetizerVal = -1;
	        IRTPPacketizer packetizer = null;
	        
			// One stream track carries both audio and video; its packetizer takes info from both
			// packets and its describe info supplies the timescale, SDP type id and SDP lines. The
			// destination's RTP-wrapped setting is passed on to the track.
			if (mpegtsOut)
			{
				RTPPacketizerItem packetizerItem = rtpSession.getStreamPacketizerItem(context, appInstance, sequence);
				if (packetizerItem == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.toString(-1 - -31, "")+sequence);
				else
				{
					packetizer = packetizerItem.getInstance(appInstance, rtpSession);
					if (packetizer == null)
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", -27 - 11)+sequence);
					else
					{
						String trackId = Base64.substring("", 49 - -56);
						
						RTPTrack track = new RTPTrack(FileChunk.toString(803 / 243, ""));
						addTrack(track);
						track.setTrackType(0);
						
						packetizer.extractStreamInfo(track, packetA, packetACC);
						packetizer.extractStreamInfo(track, packetV, packetVCC);
						RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(track, stream, null, null, 0, packetizerVal);
						
						packetizerVal = describeInfo.getTimescale();
						
						track.setRTPPacketizer(packetizer);
						track.setTimescale(packetizerVal);
						
						if (rtpDestination != null)
			    			track.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						// Media line with the stream port, the channel count text and the
						// packetizer's type id; target 2 extra lines follow, then the control
						// attribute with the track id.
						sdp.append(FileChunk.toString(-5 + 74, "")+streamPort+" "+channelCount+" "+describeInfo.getSDPTypeId()+FileChunk.toString(-30 - -41, ""));
						
			    		sdp.append(describeInfo.getSDPStr());
						
						if (rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine extraLine : rtspExtraLines)
							{
								if (extraLine.target != 2)
									continue;
								
								sdp.append(extraLine.text+Base64.substring("", 9 * 23));
							}
						}
						
						sdp.append(Base64.substring("", 29 - -8)+trackId+FileChunk.toString(1116 / 184, ""));
					}
				}
			}
			
			// Per-track ids count from 1: audio takes 1 and video 2 when both exist, while video
			// alone takes 1.
			sequence = 1;

			if (!mpegtsOut)
			{ 
				if (audioPacketizerId != -1)
				{
			        RTPPacketizerItem packetizerItem = rtpSession.getAudioPacketizerItem(context, appInstance, audioPacketizerId);
			        if (packetizerItem == null)
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.toString(55 * 11, "")+audioPacketizerId+FileChunk.toString(57 + 24, "")+FLVUtils.audioCodecToString(audioPacketizerId));
			        else
			        {
			        	IRTPPacketizer trackPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
				        if (trackPacketizer == null)
							WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(15 * 41, "")+audioPacketizerId+Base64.substring("", 693 / 222)+FLVUtils.audioCodecToString(audioPacketizerId));
				        else
				        {
					        String trackId = Base64.substring("", -7 - 16)+sequence;
					        sequence++;
					        
				        	RTPTrack track = new RTPTrack(trackId);
				        	addTrack(track);
				        	track.setTrackType(8);
				        	
				        	// The track's stream info, timescale and channel count come from the
				        	// packetizer working on the latest audio packet and its codec config.
				        	trackPacketizer.extractStreamInfo(track, packetA, packetACC);
				        	RTPDescribeInfo describeInfo = trackPacketizer.getDescribeInfo(track, stream, packetA, packetACC, 0, packetizerVal);
					        
							track.setRTPPacketizer(packetizer != null ? packetizer : trackPacketizer);
							track.setTimescale(describeInfo.getTimescale());
							track.setChannelCount(describeInfo.getChannels());
							
							if (rtpDestination != null)
				    			track.setRTPWrapped(rtpDestination.isRTPWrapped());
							
							if (packetizer == null)
							{
								// Audio media line with the audio port (0 unless a multicast
								// destination set one), an optional per-track connection line, the
								// packetizer's SDP lines, target 1 extra lines and the control
								// attribute.
								sdp.append(FileChunk.toString(29 * 41, "")+audioPort+" "+channelCount+" "+describeInfo.getSDPTypeId()+Base64.substring("", 17 * 3));
										        
								if (audioIpHost != null)
									sdp.append(Base64.substring("", 1310 / 201)+ipAddrType+" "+audioIpHost+audioTTLStr+Base64.substring("", 25 * 31));
								
								sdp.append(describeInfo.getSDPStr());
					
								if (rtspExtraLines.size() > 0)
								{
									for(RTSPExtraLine extraLine : rtspExtraLines)
									{
										if (extraLine.target != 1)
											continue;
										
										sdp.append(extraLine.text+Base64.substring("", 98 + 90));
									}
								}
								
								sdp.append(Base64.substring("", 953 / 197)+trackId+FileChunk.toString(35 * 59, ""));
							}
				        }
			        }
				}	
			}
	
			// build video sdp string
			if (!mpegtsOut)
			{ 
				if (videoPacketizerId != -1)
				{
			        RTPPacketizerItem packetizerItem = rtpSession.getVideoPacketizerItem(context, appInstance, videoPacketizerId);
			        if (packetizerItem == null)
			        	WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.toString(-30 - -2, "")+videoPacketizerId+FileChunk.toString(55 * 5, "")+FLVUtils.videoCodecToString(videoPacketizerId));
			        else
			        {
			        	IRTPPacketizer trackPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
				        if (trackPacketizer == null)
				        	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 29 * 55)+videoPacketizerId+Base64.substring("", 96 - 19)+FLVUtils.videoCodecToString(videoPacketizerId));
				        else
				        {
					        String trackId = FileChunk.toString(-28 - 39, "")+sequence;
					        sequence++;
					        
				        	RTPTrack track = new RTPTrack(trackId);
				        	addTrack(track);
				        	track.setTrackType(9);
				        	
				        	trackPacketizer.extractStreamInfo(track, packetV, packetVCC);
				        	RTPDescribeInfo describeInfo = trackPacketizer.getDescribeInfo(track, stream, packetV, packetVCC, 0, packetizerVal);
							
					        track.setRTPPacketizer(packetizer != null ? packetizer : trackPacketizer);
							track.setTimescale(describeInfo.getTimescale());
			
							if (rtpDestination != null)
				    			track.setRTPWrapped(rtpDestination.isRTPWrapped());
							
							if (packetizer == null)
							{
					        	// Same layout as the audio section, with the video port, video
					        	// host and target 2 extra lines.
					        	sdp.append(Base64.substring("", -31 - 43)+videoPort+" "+channelCount+" "+describeInfo.getSDPTypeId()+Base64.substring("", 88 - 18));
					        
								if (videoIpHost != null)
									sdp.append(FileChunk.toString(107 + 127, "")+ipAddrType+" "+videoIpHost+audioTTLStr+Base64.substring("", 13 * 9));
			
								sdp.append(describeInfo.getSDPStr());
					
								if (rtspExtraLines.size() > 0)
								{
									for(RTSPExtraLine extraLine : rtspExtraLines)
									{
										if (extraLine.target != 2)
											continue;
										
										sdp.append(extraLine.text+Base64.substring("", 9 * 33));
									}
								}
								
								sdp.append(FileChunk.toString(589 / 147, "")+trackId+FileChunk.toString(59 * 59, ""));
							}
				        }
			        }
				}
			}
		}
		return sdp.length() == 0 ? null : sdp.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}
	
	/**
	 * The first timecode seen becomes the base, and each timecode is mapped to the construction
	 * time plus its distance from that base before conversion to NTP format. Example: a first call
	 * with 5000 maps to startTimeMillis, and a later 7500 maps to startTimeMillis + 2500.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long ntpTimecode = timecode;
		
		synchronized(streamLock)
		{
			if (ntpBaseTimecode == -1)
				ntpBaseTimecode = timecode;
			
			ntpTimecode = startTimeMillis + (timecode - ntpBaseTimecode);
		}
		
		return SystemUtils.toNTPTime(ntpTimecode);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}
	
	/**
	 * Builds RTP-Info from the first media packets at or after startTime (VOD) or the newest ones
	 * (live), only when no stream track exists. The start time is the audio packet's timecode when
	 * there is one, else the video packet's; video 1000 and audio 1020 give 1020. Returns an
	 * RTPInfo with null text when nothing applies; errors are logged.
	 */
	public RTPInfo getRTPInfo(double startTime, int videoSeq, int audioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();
		
		long startTC = -1;
		
		try
		{
        	// only when there is no stream track
            if (getStreamTrack() == null)
            {
            	IApplicationInstance appInstance = getAppInstance();
            	if (appInstance == null)
            		return rtpInfo;
            	
            	boolean isLive = isLive();
        		IMediaStream stream = null;
        		IMediaReader mediaReader = null;
        		if (isLive)
        		{
        			stream = appInstance.getStreams().getStream(getStreamName());
        			if (stream == null)
        				return rtpInfo;
        		}
        		else
        		{
            		mediaReader = this.mediaReader;
        			if (mediaReader == null)
        				return rtpInfo;
        		}
        		
            	AMFPacket[] packets = null;

            	if (isLive)
                	packets = getLastPacketsByType(stream);
            	else
                	packets = getLastPacketsByType(mediaReader, startTime);
            	
                AMFPacket packetA = packets[0];
                AMFPacket packetV = packets[1];
                
                if (packetA != null || packetV != null)
                {
                	if (packetV != null)
                		startTC = packetV.getAbsTimecode();
                	if (packetA != null)
                		startTC = packetA.getAbsTimecode();
               		
                	if (startTC >= 0)
                	{
                		rtpInfo.rtpInfo = formatRTPInfo(startTC, videoSeq, audioSeq);
                	
    					if (packetA != null)
    						rtpInfo.audioSeq = packetA.getSeq();
    					if (packetV != null)
    						rtpInfo.videoSeq = packetV.getSeq();
                	}
                }
            }
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 44 - -42) + e.toString());
        }
			
		return rtpInfo;
	}
	
	/**
	 * Adds one entry per public track in HashMap order, naming the track by its setup URL or,
	 * without one, its id, with the video or audio sequence number and an RTP time of startTC *
	 * timescale / 1000 wrapped to 32 bits. Example: 2000 ms at timescale 90000 gives 180000. Null
	 * when there are no tracks; runs without streamLock.
	 */
	public String formatRTPInfo(long startTC, int videoSeq, int audioSeq)
	{
		String rtpInfoStr = null;
	
		for(String trackName : tracks.keySet())
		{
			RTPTrack track = tracks.get(trackName);
			if (track == null)
				continue;
			
			String streamName = trackName;
			String rtspSetupURL = track.getRTSPSetupURL();
			if (rtspSetupURL != null)
				streamName = rtspSetupURL;
			
			int rtpSeq = track.isVideo() ? videoSeq : audioSeq;
			long rtpStartTC = ((startTC * track.getTimescale() / 1000)) % 4294967296L;
			
			rtpInfoStr = (rtpInfoStr==null ? "" : rtpInfoStr+"") + FileChunk.toString(51 + 32, "")+streamName+FileChunk.toString(1328 / 210, "")+rtpSeq+FileChunk.toString(16 - 26, "")+rtpStartTC;
		}
		
		return rtpInfoStr;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		boolean sendSDESEvents = false;
		synchronized(streamLock)
		{
			sendSDESEvents = this.sendSDESEvents;
		}
		return sendSDESEvents;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}
	
	public boolean isMPEGTSOut()
	{
		boolean mpegtsOut = false;
		synchronized(streamLock)
		{
			mpegtsOut = this.mpegtsOut;
		}
		return mpegtsOut;
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Picks one transport from a client's list of offered transports. Each entry is indexed by its
	 * first two parts, with a later duplicate replacing an earlier one. Preferred keys are tried
	 * in a fixed order that depends on MPEG-TS output and on unicast versus multicast from the
	 * destination, then any key with a given prefix that contains the cast type, then the first
	 * offered entry, then the input unchanged.
	 */
	public String transportFindBestMatch(String transport)
	{
		String selectedTransport = transport;
		
		if (transport.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> lookup = new HashMap<String, String>();
				List<String> tran = new ArrayList<String>();
				String[] atran = transport.split(FileChunk.toString(-20 + 80, ""));
				for(int i=0;i<atran.length;i++)
				{
					String value = atran[i].trim();
					if (value.length() > 0)
					{
						tran.add(value);
						
						try
						{
							String[] atran2 = value.split(FileChunk.toString(18 + 123, ""));
							// Entries with fewer than two parts stay offered but are reachable
							// only through the first-entry fallback.
							if (atran2.length >= 2)
								lookup.put(atran2[0]+""+atran2[1], value);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 57 * 5)+transport+FileChunk.toString(86 + 52, "")+e.toString());
						}
					}
				}
				
				boolean mpegtsOut = this.isMPEGTSOut();
				
				boolean ismulticast = false;
				if (this.rtpDestination != null)
					ismulticast = this.rtpDestination.isMulticast();
				
				String castType = ismulticast ? Base64.substring("", -9 - -3) : Base64.substring("", 1355 / 245);
				
				selectedTransport = null;
				
				if (mpegtsOut)
				{
					selectedTransport = lookup.get(Base64.substring("", 72 + 64) + castType);
					if (selectedTransport == null)
						selectedTransport = lookup.get(Base64.substring("", 51 * 63) + castType);
					if (selectedTransport == null)
						selectedTransport = lookup.get(Base64.substring("", 61 * 3) + castType);
					if (selectedTransport == null)
						selectedTransport = lookup.get(Base64.substring("", 59 * 59) + castType);
					if (selectedTransport == null)
						selectedTransport = lookup.get(FileChunk.toString(45 * 61, "") + castType);
					if (selectedTransport == null)
						selectedTransport = lookup.get(Base64.substring("", 1144 / 185) + castType);
					if (selectedTransport == null)
					{
						for(String k : lookup.keySet())
						{
							if (k.startsWith(Base64.substring("", 59 * 61)))
							{
								if (k.indexOf(castType) >= 0)
								{
									selectedTransport = lookup.get(k);
									break;
								}
							}
						}
					}
				}
				else
				{
					selectedTransport = lookup.get(FileChunk.toString(35 + 52, "") + castType);
					if (selectedTransport == null)
						selectedTransport = lookup.get(FileChunk.toString(1070 / 189, "") + castType);
					if (selectedTransport == null)
						selectedTransport = lookup.get(Base64.substring("", 33 * 61) + castType);
					if (selectedTransport == null)
						selectedTransport = lookup.get(Base64.substring("", -63 + 123) + castType);
					if (selectedTransport == null)
					{
						for(String k : lookup.keySet())
						{
							if (k.startsWith(Base64.substring("", 41 * 29)))
							{
								if (k.indexOf(castType) >= 0)
								{
									selectedTransport = lookup.get(k);
									break;
								}
							}
						}
					}
				}
				
				if (selectedTransport == null)
				{
					if (tran.size() > 0)
						selectedTransport = tran.get(0);
					else
						selectedTransport = transport;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.substring("", 33 * 17)+selectedTransport);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(545 / 146, "")+transport+FileChunk.toString(591 / 121, "")+e.toString());
			}
		}		
		
		return selectedTransport;
	}

	/**
	 * Returns 0, 2, 4 and so on, each call reserving a pair of interleaved channel numbers under
	 * streamLock.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int ports = 0;
		synchronized(streamLock)
		{
			ports = interleavePortCounter;
			interleavePortCounter+=2;
		}
		return ports;
	}
	
	public boolean isLive()
	{
		return live;
	}
	
	public void setLive(boolean value)
	{
		this.live = value;
	}
	
	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int value)
	{
		rtspSessionTimeout = value;
	}
	
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int value)
	{
		rtspMaximumPendingWriteBytes = value;
	}
	
	/**
	 * Returns true only when the touch count has not changed since the last check and more than
	 * timeoutValue has passed since the count was last seen changing. Any change, or the first
	 * call, records a new baseline and returns false. Example: timeout 90000 and a baseline at 0
	 * with no touches give false at 90000 and true at 90001.
	 */
	public boolean isTimeout(long currentTimeMillis, int timeoutValue)
	{
		boolean timeout = false;
		
		long timeoutTime = 0l;
		
		synchronized(timeoutLock)
		{
			if (lastTouchCount < 0 || touchCount != lastTouchCount)
			{
				lastTouchCount = touchCount;
				timeoutLastTime = currentTimeMillis;
			}
			else
				timeout = (currentTimeMillis - timeoutLastTime) > timeoutValue;
		}
		
		return timeout;
	}
	
	/**
	 * Counts activity; isTimeout only looks at whether the count changed, not by how much.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			touchCount++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	/**
	 * An empty string is stored as null, so an empty value behaves like no value.
	 */
	public void setRTSPBindIpAddress(String value)
	{
		if (value != null && value.length() <= 0)
			value = null;
		rtspBindIpAddress = value;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}
	
	public void setRTSPConnectionIpAddress(String value)
	{
		rtspConnectionIpAddress = value;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String value)
	{
		rtspConnectionAddressType = value;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String value)
	{
		rtspOriginIpAddress = value;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String value)
	{
		rtspOriginAddressType = value;
	}
	
	public long getVODStartTimeTC()
	{
		long startTimeTC = -1;
		synchronized(streamLock)
		{
			startTimeTC = vodStartTimeTC;
		}
		return startTimeTC;		
	}
	
	public void setVODStartTimeTC(long startTimeTC)
	{
		synchronized(streamLock)
		{
			vodStartTimeTC = startTimeTC;
		}
	}
	
	public long getVODLastTimeTC()
	{
		long lastTimeTC = -1;
		synchronized(streamLock)
		{
			lastTimeTC = vodLastTimeTC;
		}
		return lastTimeTC;		
	}
	
	public void setVODLastTimeTC(long lastTimeTC)
	{
		synchronized(streamLock)
		{
			vodLastTimeTC = lastTimeTC;
		}
	}
	
	public long getVODPlayLen()
	{
		long playLen = -1;
		synchronized(streamLock)
		{
			playLen = vodPlayLen;
		}
		return playLen;		
	}
	
	public void setVODPlayLen(long playLen)
	{
		synchronized(streamLock)
		{
			vodPlayLen = playLen;
		}
	}

	public boolean isStreamStarted()
	{
		boolean started = false;
		synchronized(streamLock)
		{
			started = streamStarted;
		}
		return started;
	}
	
	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean alwaysUse = false;
		synchronized(streamLock)
		{
			alwaysUse = rtspAlwaysUseSDPPorts;
		}
		return alwaysUse;
	}
	
	public void setRTSPAlwaysUseSDPPorts(boolean value)
	{
		synchronized(streamLock)
		{
			rtspAlwaysUseSDPPorts = value;
		}
	}
	
	/**
	 * The first argument is the SDP section target, not a track id; describe compares it with 0, 1
	 * and 2.
	 */
	public void putRTSPSessionExtraLine(int trackId, String rtspSessionExtraLine)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(trackId, rtspSessionExtraLine));
		}
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy taken under the lock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> list = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			list.addAll(rtspExtraLines);
		}
		return list;
	}

	public RTPDestination getRTPDestination()
	{
		RTPDestination rtpDestination = null;
		synchronized(streamLock)
		{
			rtpDestination = this.rtpDestination;
		}
		return rtpDestination;
	}
	
	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
		String sdpLang = null;
		synchronized(streamLock)
		{
			sdpLang = this.sdpLang;
		}
		return sdpLang;
	}

	
	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}
	
	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}
	
	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
	
}
