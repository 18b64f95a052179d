/*
 * Abstract base for one stream held in a MediaStreamMap. It keeps the stream's name, per-track
 * timecodes, play, record and open state, the properties merged in init, and an optional
 * IMediaStreamPlay that most play operations are forwarded to. Its send* methods build AMF status
 * objects and, when the OutputStream is null, queue each ResponseFunction on the client's
 * ResponseFunctions; otherwise they write it straight to the stream and return the bytes written.
 * Data pushed to the client is either serialized and queued under sendDirectLock, to be replayed
 * later as data packets by processSendDirectMessages, or broadcast at once through the parent map.
 * The listener sets and the transcoder and DVR registries are guarded by their own locks and
 * copied before they are iterated or returned.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MediaStream implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";	
	public static final String MP3_STREAM_EXT = "";	
	public static final String ID3_STREAM_EXT = "";	
	public static final String MP4_STREAM_EXT = "";	
	public static final String SMIL_STREAM_EXT = "";	
	
	
	/**
	 * Action codes accepted by sendControlBytes. Each one selects the control payload sent ahead
	 * of status messages; a value not listed here, such as 2, makes sendControlBytes send nothing
	 * and return 0.
	 */
	public static final int SEND_CONTROL0 = 0;	
	public static final int SEND_CONTROL1 = 1;	
	public static final int SEND_CONTROL3 = 3;	
	public static final int SEND_CONTROL4 = 4;	
	
	
	public static final String STREAM_DEFAULTNAME = "";
		
	/**
	 * Stream id within the parent map. It is stamped on every response via setSrc, embedded in the
	 * seek descriptions and used by getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = STREAM_DEFAULTNAME;
	protected boolean isVideoBase = false;
	protected boolean isAudioBase = false;
	protected boolean isDataBase = false;
	/**
	 * Declared length of the audio, video and data packet currently being assembled. The
	 * get*Missing and add*Data methods measure progress against these values using the byte
	 * counters further down.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	
	/**
	 * Latest timecode per track. processSendDirectMessages stamps queued data with the larger of
	 * audioTC and videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	protected long baseTC = 0;
	/**
	 * Message type used for the next data packet. processSendDirectMessages switches it between 18
	 * and 15 according to each queued message's encoding.
	 */
	protected int dataType = 18;

	/**
	 * Owning stream map. Most users of parent dereference it directly, so init must have set it
	 * before setName, sendInternal, getCacheName or the file helpers run.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;

	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Play window defaults are start 0.0 and length -1.0 until setName replaces them. The one- and
	 * two-argument setName overloads pass -2 and -1 instead.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected String ext = FileChunk.toString(10 - 52, "");		// file extension
	protected int playTransition = 0;
	/**
	 * Starts true and is changed only through setIsPlaying in this class.
	 */
	protected boolean isPlaying = true; 
	/**
	 * Cleared by close and otherwise changed only through setOpen.
	 */
	protected boolean isOpen = false; 
	
	protected int bufferTime = 0; 
	/**
	 * Optional player delegate. Buffer time, name changes, switching, close, repeating setup and
	 * logging are forwarded to it when it is non-null.
	 */
	protected IMediaStreamPlay player = null;
	
	/**
	 * Per-stream properties. init copies the caller's set into it and then the application
	 * instance's stream properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = FileChunk.toString(15 * 3, "");

	/**
	 * When non-null, createPlayStartData adds the fast-play fields to every play-start body.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	
	/**
	 * Raw map from a command string to its IMediaStreamCallback. handleCallback casts the value on
	 * lookup, registerCallback replaces any earlier entry for the same name, and access is not
	 * synchronized.
	 */
	protected Map callbacks = new HashMap();
	/**
	 * The listener sets serve as their own locks. The notify methods copy a set under its lock and
	 * call the listeners outside it.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();

	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Running byte counts of the current audio, video and data packets. Each returns to 0 when it
	 * reaches the matching size exactly.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	
	protected String queryStr = "";
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Pending send-direct messages; null means nothing is queued. It is guarded by sendDirectLock,
	 * created lazily by addSendDirectMessage and set back to null when processSendDirectMessages
	 * drains it.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay=true;
	protected boolean mergeOnMetadata=true;
	protected Object transcoderLock = new Object();
	/**
	 * Transcoder registry by name, created lazily and touched only under transcoderLock. dvrMap
	 * below follows the same pattern under dvrLock.
	 */
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	protected boolean isTranscodeResult = false;
	protected long tss = 0;
	protected String dvrRecorderList = null;

	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Hook called at the end of close. It is empty here so subclasses can clear their own state
	 * after the player has closed.
	 */
	protected void reset()
	{

	}
	
	/**
	 * parent must be non-null: it is stored and asked for its application instance before any
	 * property is read.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties props)
	{
		this.parent = parent;
		this.src = src;

		// The caller's properties are copied first and the application instance's stream
		// properties second, so both end up in this stream's own set.
		WMSProperties.cloneProperties(props, properties);
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);
		
		// The append flag is read from the merged properties. When the key is absent it falls back
		// to its current value.
		isAppend = properties.getPropertyBoolean(Base64.substring("", 23 - 11), isAppend);
	}


	
	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;

		// The new value reaches a running player immediately, so the player does not wait for a
		// later call to see it.
		if (player != null)
			player.setBufferTime(bufferTime);
	}
	
    public boolean isPlaying()
    {
        return isPlaying;
    }

    public void setIsPlaying(boolean isPlaying)
    {
        this.isPlaying = isPlaying;
    }

    public int getAudioSize()
    {
    	return audioSize;
    }
    
    public int getVideoSize()
    {
    	return videoSize;
    }

    public int getDataSize()
    {
    	return dataSize;
    }

	/**
	 * Start an audio packet from the media stream.
	 */
	public void startAudioPacket()
	{
	}
	
	/**
	 * Start an video packet from the media stream.
	 */
	public void startVideoPacket()
	{
	}

	/**
	 * Start an data packet from the media stream.
	 */
	public void startDataPacket()
	{
	}
	
    /**
     * Declares the length of the next audio packet, which getAudioMissing and addAudioData measure
     * against. The video and data setters below work the same way for their tracks.
     */
    public void setAudioSize(int dataSize)
    {
    	this.audioSize = dataSize;
    }

    public void setVideoSize(int dataSize)
    {
    	this.videoSize = dataSize;
    }

    public void setDataSize(int dataSize)
    {
    	this.dataSize = dataSize;
    }

    
    /*
     *  Stream name
     */

	public int getSrc()
	{
		return src;
	}

    public void setSrc(int src)
    {
        this.src = src;
    }
    
	public String getName()
	{
		return this.name;
	}

	/**
	 * Uses a fixed default extension, no alternate name, an empty query, playStart -2, playLen -1
	 * and transition 1. It then runs the full setName, so map registration and player forwarding
	 * still happen.
	 */
	public void setName(String streamName)
	{
		setName(streamName, null, FileChunk.toString(819 / 199, ""), "", -2, -1, 1);
	}

	/**
	 * Same defaults as the one-argument form, but with the caller's extension.
	 */
	public void setName(String streamName, String fileExt)
	{
		setName(streamName, null, fileExt, "", -2, -1, 1);
	}

	/**
	 * Changes only the field. Unlike setName, it neither registers the name with the parent map
	 * nor informs the player.
	 */
	public void setJustName(String streamName)
	{
		this.name = streamName;
	}

    /**
     * Switch the stream.
     * 
     * @param streamName The name of the stream, may include path information.
     * @param altStreamName The alternate stream name or URI.
     * @param streamExt The file extension to use for file access.
     * @param playStart The start time to play.
     * @param playLen The duration to play.
     * @param playTransition The transition for when the stream is switched.
     */
    public void switchName(String streamName,String altStreamName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
    {
        // Switching is handled entirely by the player. Without one the call has no effect, and
        // none of this stream's fields change.
        if (player != null)
            player.switchName(streamName, altStreamName, streamExt, queryStr, playStart, playLen, playTransition);
    }
    
    /**
     * Like switchName, this is only forwarded to the player and does nothing when none is set.
     */
    public void stopName(String streamName,String altStreamName, String streamExt, String queryStr, double playStart, double playLen, int playTransition) {
        if (player != null)
            player.stopName(streamName, altStreamName, streamExt, queryStr, playStart, playLen, playTransition);
    }
    
	/**
	 * Set the stream name and file extension.
	 * 
	 * @param streamName The name of the stream, may include path information.
	 * @param altStreamName The alternate stream name or URI.
	 * @param streamExt The file extension to use for file access.
	 * @param playStart The start time to play.
	 * @param playLen The duration to play.
	 * @param playTransition The transition for when the stream is switched.
	 */
	public void setName(String streamName, String altStreamName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
        // Non-play streams register the new name with the parent map before the fields change.
        // Play streams skip this, which matches shutdown, where only non-play streams clear their
        // name.
        if (!isPlay)
            parent.setStreamName(this, streamName);
        
		this.name = streamName;
		this.ext = streamExt;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
		this.queryStr = queryStr;

        // The player gets the same arguments after the fields are set, so getName and getExt
        // already return the new values if it calls back into this stream.
        if (player != null)
            player.setName(streamName, altStreamName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	public void shutdown()
	{
        // The application instance drops this stream from its play streams first, while name still
        // holds the value that was registered.
        if (parent != null)
        {
            IApplicationInstance appInstance = parent.getAppInstance();
            if (appInstance != null)
                appInstance.removePlayStreamByName(this);
        }

	    // The player is shut down and released, so later forwarding calls such as setBufferTime or
	    // close do nothing.
	    if (player != null)
	        player.shutdown();
	    player = null;

        // Non-play streams release the name they registered with the parent map in setName.
        if (!isPlay)
            parent.clearStreamName(name, this);
	}
	
	
	/*
	 * Timecode
	 */	
	
	public long getAudioTC()
	{
		return audioTC;
	}

	public void setAudioTC(long value)
	{
		this.audioTC = value;
	}	

	/**
	 * When absolute is true the timecode is replaced; otherwise value is added, e.g. 1000 plus a
	 * relative 40 gives 1040. setDataTC and setVideoTC below follow the same rule.
	 */
	public void setAudioTC(long value, boolean absolute)
	{
		if (absolute)
		    this.audioTC = value;
		else
		    this.audioTC += value;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int value)
	{
		this.dataType = value;
	}	

	public long getDataTC()
	{
		return dataTC;
	}

	public void setDataTC(long value, boolean absolute)
	{
		if (absolute)
		    this.dataTC = value;
		else
		    this.dataTC += value;
	}	

	public void setDataTC(long value)
	{
		this.dataTC = value;
	}	

	public long getVideoTC()
	{
		return videoTC;
	}

	public void setVideoTC(long value, boolean absolute)
	{
		if (absolute)
		    this.videoTC = value;
		else
		    this.videoTC += value;
	}	

	public void setVideoTC(long value)
	{
		this.videoTC = value;
	}	
	
	
	public boolean isRecord()
	{
		return isRecord;
	}
	
	public void setRecord(boolean isRecord)
	{
		this.isRecord = isRecord;
	}

	
	public boolean isPlay()
	{
		return isPlay;
	}
	
	public void setPlay(boolean isPlay)
	{
		this.isPlay = isPlay;
	}

    /**
     * A base stream returns true unconditionally; subclasses with pending work can override it.
     */
    public boolean idle()
    {
        return true;
    }
    
	public IClient getClient()
	{
		return client;
	}
	
	/**
	 * -1 means no client is attached.
	 */
	public int getClientId()
	{
		if (client == null)
			return -1;
		return client.getClientId();
	}
	
	public void setClient(IClient value)
	{
		this.client = value;
	}
	
	public INetConnection getNetConnection()
	{
		return this.netConnection;
	}
	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}
	
	public MediaStreamMap getStreams()
	{
		return this.parent;
	}
	
	public void packetComplete()
	{
	}

	public int sendPlayReset(String streamName)
	{
		return sendPlayReset((OutputStream)null, streamName);
	}

	/**
	 * Builds one status body from fixed keys, a description containing streamName, and the client
	 * id. With a null out it is queued and 0 is returned; otherwise it is written using the
	 * client's send chunk size, which requires client to be a Client instance.
	 */
	public int sendPlayReset(OutputStream out, String streamName)
	{
		int nBytes = 0;
		ResponseFunction resp = null;
		AMFObj respObj = null;
		// getClient() is dereferenced here. Every send* method that builds a status body does the
		// same at entry, so a client must be attached before any of them is called.
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		double clientId = getClient().getClientId();

		resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createDefaultMessage(FileChunk.toString(27 + 103, ""), 0);
    	resp.setSrc(src);
    	AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.substring("", -43 - 35), new AMFDataItem(Base64.substring("", 96 + 27)));
		obj.put(FileChunk.toString(-38 - -5, ""), new AMFDataItem(FileChunk.toString(1112 / 186, "")));
		obj.put(Base64.substring("", -21 - -30), new AMFDataItem(Base64.substring("", 118 / 32)+streamName+""));
		obj.put(FileChunk.toString(7 - -3, ""), new AMFDataItem(clientId));
		resp.addBody(obj);
        if (out == null)
            respFunctions.add(resp);
        else
            nBytes += resp.write(out, true, ((Client)client).getSendChunkSize());

		return nBytes;
	}

	public byte[] getBurstStartStop(boolean start)
	{
		byte[] burstMessage;
		int action = 31;
		if(start)
			action = 32;

		burstMessage = new byte[]{};
		return burstMessage;
	}
	
	/**
	 * Sends the control payload for an action code. An unknown code leaves burstMessage null, so
	 * nothing is queued or written and 0 is returned.
	 */
	public int sendControlBytes(int action, OutputStream out)
	{
		byte burstMessage[] = null;
		int nBytes = 0;

		switch(action)
		{
			case SEND_CONTROL0:
				burstMessage = new byte[]{};
				break;
			case SEND_CONTROL1:
				burstMessage = new byte[]{};
				break;
			case SEND_CONTROL3:
				burstMessage = new byte[]{};
				break;			
			case SEND_CONTROL4:
				burstMessage = new byte[]{};
				break;
		}		
		
		
		if(burstMessage!=null)
		{
			ResponseFunction resp = new ResponseFunction(getClient());
	    	resp.addBytes(burstMessage);
	        // The queued path checks for a client and drops the payload if there is none. The
	        // status methods instead require a client from the start.
	        if (out == null)
	        {
	            IClient client = getClient();
	            if (client != null)
	                client.getRespFunctions().add(resp);
	        }
	        else
	            nBytes += resp.write(out, ((Client)client).getSendChunkSize());
		}

		return nBytes;
	}	
	
	
	
	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound((OutputStream)null, streamName);			
	}

	/**
	 * Reports a missing stream with one status body: a description built around streamName, the
	 * client id and the bare stream name. No control bytes come before it.
	 */
	public int sendStreamNotFound(OutputStream out, String streamName)
	{
		int nBytes = 0;
		ResponseFunction resp = null;
		AMFObj respObj = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		double clientId = getClient().getClientId();

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.substring("", 90 + 35), 0);
    	resp.setSrc(src);
					
		AMFDataObj obj = new AMFDataObj();
		obj.put(FileChunk.toString(46 - -16, ""), new AMFDataItem(Base64.substring("", 1087 / 209)));
		obj.put(Base64.substring("", 726 / 166), new AMFDataItem(Base64.substring("", 441 / 132)));
		obj.put(FileChunk.toString(3 * 25, ""), new AMFDataItem(Base64.substring("", 71 - 5)+streamName+FileChunk.toString(122 - 41, "")));
		obj.put(FileChunk.toString(82 + 58, ""), new AMFDataItem(clientId));
		obj.put(Base64.substring("", 76 - 12), new AMFDataItem(streamName));
		
	    resp.addBody(obj);

        if (out == null)
            respFunctions.add(resp);
        else
            nBytes += resp.write(out, ((Client)client).getSendChunkSize());

		return nBytes;
	}

	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop((OutputStream)null, timecode, streamName);
	}

	/**
	 * Control action 1 is sent before the stop status. On a direct write those bytes come first in
	 * out and are counted in the returned total.
	 */
	public int sendPlayStop(OutputStream out, long timecode, String streamName)
	{
		int nBytes = 0;
		ResponseFunction resp = null;
		AMFObj respObj =  null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		double clientId = getClient().getClientId();

		nBytes += sendControlBytes(SEND_CONTROL1, out);

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(FileChunk.toString(32 + 43, ""), 0);
    	resp.setSrc(src);
        
        // A negative timecode leaves the response without a timecode. The same test sets the
        // boolean passed to write further down.
        if (timecode >= 0)
        	resp.setTimecode(timecode);
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.substring("", 1073 / 193), new AMFDataItem(FileChunk.toString(-19 + 32, "")));
		obj.put(FileChunk.toString(650 / 185, ""), new AMFDataItem(FileChunk.toString(61 * 21, "")));
		obj.put(FileChunk.toString(119 - 56, ""), new AMFDataItem(FileChunk.toString(113 + 12, "")+streamName+""));
		obj.put(FileChunk.toString(11 * 13, ""), new AMFDataItem(clientId));
		obj.put(Base64.substring("", 86 - 45), new AMFDataItem(""));
		obj.put(FileChunk.toString(1347 / 241, ""), new AMFDataItem(streamName));
		
		resp.addBody(obj);

        if (out == null)
            respFunctions.add(resp);
        else
            nBytes += resp.write(out, timecode >= 0, ((Client)client).getSendChunkSize());

		return nBytes;
	}
	
	/**
	 * Builds the play-start body shared by the start, seek, unpause and switch responses: four
	 * fixed entries, then a fast-play flag. Multiplier, start timecode and direction are added
	 * only when fastPlaySettings is set; the defaults computed for the null case are not put into
	 * the object.
	 */
	private AMFDataObj createPlayStartData(String streamName)
	{
		double clientId = getClient().getClientId();
		
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.substring("", 523 / 167), new AMFDataItem(Base64.substring("", 43 * 59)));
		obj.put(Base64.substring("", 31 - 52), new AMFDataItem(Base64.substring("", 34 + 84)));
		obj.put(Base64.substring("", 123 + 78), new AMFDataItem(Base64.substring("", -30 - -33)+streamName+""));
		obj.put(FileChunk.toString(43 * 47, ""), new AMFDataItem(clientId));
		
		boolean hasFastPlay = fastPlaySettings != null;
		double multiplier = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		// The start timecode is the settings' start plus its offset, e.g. 5000 and 250 give 5250.
		long startTC = fastPlaySettings == null ? 0L : fastPlaySettings.getStartTC()+fastPlaySettings.getStartTCOffset();
		int direction = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection(); 
		obj.put(FileChunk.toString(186 / 37, ""), new AMFDataItem(hasFastPlay));
		if (hasFastPlay)
		{
			obj.put(Base64.substring("", 338 / 75), new AMFDataItem(multiplier));
			obj.put(FileChunk.toString(-18 + 55, ""), new AMFDataItem(startTC));
			obj.put(Base64.substring("", 1268 / 244), new AMFDataItem(direction));
		}
		
		return obj;
	}
	
	public int sendPlaySeek(long timecode, long offset, String streamName)
	{
	    return sendPlaySeek((OutputStream)null, timecode, offset, streamName, null);
	}
	
	public int sendPlaySeek(OutputStream out, long timecode, long offset, String streamName)
	{
		return sendPlaySeek(out, timecode, offset, streamName, null);
	}

	/**
	 * Seek sequence: control actions 1, 4 and 0 in that order, then either the caller's
	 * notifications or a single seek status, then the play-start body, then the optional
	 * play-status response.
	 */
	public int sendPlaySeek(OutputStream out, long timecode, long offset, String streamName, List<Integer> sendNotifications)
	{
		int nBytes = 0;
		ResponseFunction resp = null;
		AMFObj respObj = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		double clientId = getClient().getClientId();

		nBytes += sendControlBytes(SEND_CONTROL1, out);
		nBytes += sendControlBytes(SEND_CONTROL4, out);
		nBytes += sendControlBytes(SEND_CONTROL0, out);

		// The arguments reach sendPlayNotifications swapped, so notifications get offset as their
		// message timecode and timecode inside their description, just as the branch below does.
		if (sendNotifications != null)
		    sendPlayNotifications(sendNotifications, out, offset, timecode);
		else
		{
	        resp = new ResponseFunction(this, getRespAMFDataObj());
	        resp.createDefaultMessage(FileChunk.toString(61 + 111, ""), 0);
	        resp.setSrc(src);
            // The seek status is stamped with offset, while its description embeds timecode and
            // src.
            resp.setTimecode(offset);
	        AMFDataObj obj = new AMFDataObj();
	        obj.put(Base64.substring("", 9 * 11), new AMFDataItem(FileChunk.toString(833 / 157, "")));
	        obj.put(Base64.substring("", 121 + 39), new AMFDataItem(Base64.substring("", -24 - 29)));
	        obj.put(FileChunk.toString(45 * 45, ""), new AMFDataItem(FileChunk.toString(394 / 103, "")+timecode+FileChunk.toString(-6 - -27, "")+src+FileChunk.toString(66 - 13, "")));
	        obj.put(FileChunk.toString(41 + 65, ""), new AMFDataItem(streamName));
	        obj.put(Base64.substring("", 31 * 11), new AMFDataItem(clientId));
	        
	        resp.addBody(obj);
	        if (out == null)
	            respFunctions.add(resp);
	        else
	            nBytes += resp.write(out, true, ((Client)client).getSendChunkSize());
		}
		
		// The play-start body follows whichever branch ran above, and no timecode is set on it.
		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(FileChunk.toString(41 * 39, ""), 0);
		resp.setSrc(src);	
		resp.addBody(createPlayStartData(streamName));
	
        if (out == null)
            respFunctions.add(resp);
        else
            nBytes += resp.write(out, ((Client)client).getSendChunkSize());

        // createPlayStatusResponse may return null; in that case nothing more is sent.
        resp = createPlayStatusResponse();
        if (resp != null)
        {
        	if (out == null)
        		respFunctions.add(resp);
        	else
        		nBytes += resp.write(out, ((Client)client).getSendChunkSize());
        }
        
		return nBytes;
	}

    public int sendPlayStart(String streamName, long timecode)
    {
        return sendPlayStart((OutputStream)null, streamName, false, timecode, null);
    }

    /**
     * Passes isSwitching as false, so it sends the same messages as sendPlayStart(streamName,
     * timecode).
     */
    public int sendPlaySwitch(String streamName, long timecode)
    {
        return sendPlayStart((OutputStream)null, streamName, false, timecode, null);
    }

    /**
     * The sendNotifications flag is passed on as isSwitching.
     */
    public int sendPlaySwitch(OutputStream out, String streamName, boolean sendNotifications, long timecode)
    {
        return sendPlayStart(out, streamName, sendNotifications, timecode, null);
    }
    
	public int sendPlayStart(OutputStream out, String streamName, boolean isSwitching, long timecode)
	{
	    return sendPlayStart(out, streamName, isSwitching, timecode, null);
	}
    
	public int sendPlayStart(OutputStream out, String streamName, boolean isSwitching, long timecode, List<Integer> additionalPlayNotifications)
	{
	    return sendPlayStart(out, streamName, isSwitching, false, timecode, additionalPlayNotifications);
	}
	/**
	 * The control bytes depend on the flags. isSwitching adds action 1, noReset suppresses action
	 * 4, and a start that is not a switch adds action 0. For example, isSwitching=false with
	 * noReset=false sends 4 then 0, while isSwitching=true with noReset=true sends only 1.
	 */
	public int sendPlayStart(OutputStream out, String streamName, boolean isSwitching, boolean noReset, long timecode, List<Integer> additionalPlayNotifications)
	{
		int nBytes = 0;
		ResponseFunction resp = null;
		AMFObj respObj = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		double clientId = getClient().getClientId();
        if (isSwitching)
        {
	        nBytes += sendControlBytes(SEND_CONTROL1, out);
        }
        if (!noReset)
        {
        	nBytes += sendControlBytes(SEND_CONTROL4, out);
        }
        if (!isSwitching)
        {
        	nBytes += sendControlBytes(SEND_CONTROL0, out);
        }

        // Extra notifications use timecode both as their message timecode and in their
        // description, and they are sent before the play-start body.
        if (additionalPlayNotifications != null)
            sendPlayNotifications(additionalPlayNotifications, out, timecode, timecode);
        
		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(FileChunk.toString(-10 - 14, ""), 0);
		resp.setSrc(src);
		resp.addBody(createPlayStartData(streamName));
	
        if (out == null)
            respFunctions.add(resp);
        else
            nBytes += resp.write(out, ((Client)client).getSendChunkSize());

        resp = createPlayStatusResponse();
        if (resp != null)
        {
        	if (out == null)
        		respFunctions.add(resp);
        	else
        		nBytes += resp.write(out, ((Client)client).getSendChunkSize());
        }
        
		return nBytes;
	}
	
	/**
	 * Builds the trailing play-status message, which carries the audio and video sample access
	 * flags from getAccess. It returns null when an attached client fails isFlashVersion90115, and
	 * each caller checks for null before sending.
	 */
	private final ResponseFunction createPlayStatusResponse()
	{
		boolean flashVersionOk = true;
		if (client != null)
			flashVersionOk = client.isFlashVersion90115();
        ResponseFunction resp = null;
        if (flashVersionOk)
        {
            boolean[] access = getAccess(client,name);
            resp = new ResponseFunction(this, getRespAMFDataObj());
            resp.createPlayStatusMessage(Base64.substring("", 61 * 39));
            resp.setSrc(src);
            // Type 18 is set explicitly, as on the other play-status messages in this class.
            resp.setType(18);
            resp.addBody(new AMFDataItem(access[2]));//Audio Flag
            resp.addBody(new AMFDataItem(access[3]));//Video Flag
        }
        return resp;		
	}

	/**
	 * Live start sends control action 0, a status body stamped with timecode, the play-start body
	 * with the duration added, and then the optional play-status response. Both status bodies are
	 * written with the boolean flag set.
	 */
	public int sendLivePlayStart(OutputStream out, String streamName, long timecode, long duration)
	{
		int nBytes = 0;
		ResponseFunction resp1 = null;
		ResponseFunction resp2 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		double clientId = getClient().getClientId();

		nBytes += sendControlBytes(SEND_CONTROL0, out);
	
		resp1 = new ResponseFunction(this, getRespAMFDataObj());
		resp1.createDefaultMessage(Base64.substring("", 51 - 30), 0);
    	resp1.setSrc(src);		
        resp1.setTimecode(timecode);
		AMFDataObj objArray = new AMFDataObj();
		objArray.put(FileChunk.toString(699 / 104, ""), new AMFDataItem(FileChunk.toString(51 * 27, "")));
		objArray.put(FileChunk.toString(23 * 47, ""), new AMFDataItem(FileChunk.toString(63 * 47, "")));
		objArray.put(FileChunk.toString(63 * 51, ""), new AMFDataItem(FileChunk.toString(581 / 133, "")+streamName+""));
		objArray.put(Base64.substring("", 65 + 27), new AMFDataItem(clientId));
				
		resp1.addBody(objArray);
		
		if (out == null)
			respFunctions.add(resp1);
		else
			nBytes += resp1.write(out, true, ((Client)client).getSendChunkSize());
		
		resp2 = new ResponseFunction(this, getRespAMFDataObj());
		resp2.createDefaultMessage(Base64.substring("", 231 / 34), 0);
		resp2.setSrc(src);

        AMFDataObj objData = createPlayStartData(streamName);
		// The duration is stored as a string, e.g. 3600 becomes "3600".
		objData.put(FileChunk.toString(398 / 130, ""), new AMFDataItem(duration+""));
		resp2.addBody(objData);
		
		resp2.setTimecode(timecode);
		if (out == null)
			respFunctions.add(resp2);
		else
			nBytes += resp2.write(out, true, ((Client)client).getSendChunkSize());

        ResponseFunction resp3 = createPlayStatusResponse();
        if (resp3 != null)
        {
	        if (out == null)
	        	respFunctions.add(resp3);
	        else
	        	nBytes += resp3.write(out, ((Client)client).getSendChunkSize());
        }
		
		return nBytes;
	}

	/**
	 * A VOD switch sends no control bytes. It sends a status body naming the stream, then a
	 * type-18 play-status message whose body is the play-start data plus one extra entry, then the
	 * optional play-status response; the first two are stamped with timecode.
	 */
	public int sendVODPlaySwitch(OutputStream out, String streamName, long timecode)
	{
		int nBytes = 0;
		ResponseFunction resp1 = null;
		ResponseFunction resp2 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		double clientId = getClient().getClientId();
		
		resp1 = new ResponseFunction(this, getRespAMFDataObj());
		resp1.createDefaultMessage(Base64.substring("", 21 * 55), 0);
    	resp1.setSrc(src);		
        resp1.setTimecode(timecode);
		AMFDataObj objArray = new AMFDataObj();
		objArray.put(FileChunk.toString(1226 / 188, ""), new AMFDataItem(Base64.substring("", 25 * 43)));
		objArray.put(FileChunk.toString(19 * 11, ""), new AMFDataItem(Base64.substring("", -38 - 16)));
		objArray.put(Base64.substring("", 13 - -7), new AMFDataItem(Base64.substring("", 44 + 94)+streamName+""));
		objArray.put(Base64.substring("", 319 / 92), new AMFDataItem(streamName));
		objArray.put(FileChunk.toString(389 / 57, ""), new AMFDataItem(Base64.substring("", 387 / 109)));
		objArray.put(FileChunk.toString(35 * 31, ""), new AMFDataItem(clientId));
		
		resp1.addBody(objArray);

		if (out == null)
			respFunctions.add(resp1);
		else
			nBytes += resp1.write(out, true, ((Client)client).getSendChunkSize());
		
		resp2 = new ResponseFunction(this, getRespAMFDataObj());
		resp2.createPlayStatusMessage(Base64.substring("", 574 / 86));
		resp2.setSrc(src);

        AMFDataObj objData = createPlayStartData(streamName);
		objData.put(Base64.substring("", -23 - 54), new AMFDataItem(Base64.substring("", 112 + 107)));
		resp2.addBody(objData);
		
		resp2.setTimecode(timecode);		
		resp2.setType(18);
		if (out == null)
			respFunctions.add(resp2);
		else
			nBytes += resp2.write(out, true, ((Client)client).getSendChunkSize());

        ResponseFunction resp3 = createPlayStatusResponse();
        if (resp3 != null)
        {
	        if (out == null)
	        	respFunctions.add(resp3);
	        else
	        	nBytes += resp3.write(out, ((Client)client).getSendChunkSize());
        }
		
		return nBytes;
	}
	
	
	/**
	 * Same three-message layout as sendVODPlaySwitch, with its own keys and values.
	 */
	public int sendLivePlaySwitch(OutputStream out, String streamName, long timecode)
	{
		int nBytes = 0;
		ResponseFunction resp1 = null;
		ResponseFunction resp2 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		double clientId = getClient().getClientId();

		resp1 = new ResponseFunction(this, getRespAMFDataObj());
		resp1.createDefaultMessage(FileChunk.toString(-21 - -27, ""), 0);
    	resp1.setSrc(src);		
        resp1.setTimecode(timecode);
		AMFDataObj objArray = new AMFDataObj();
		objArray.put(Base64.substring("", -30 - 30), new AMFDataItem(Base64.substring("", -33 - 43)));
		objArray.put(FileChunk.toString(284 / 52, ""), new AMFDataItem(Base64.substring("", 37 * 39)));
		objArray.put(Base64.substring("", 94 + 9), new AMFDataItem(FileChunk.toString(9 * 51, "")+streamName+""));
		objArray.put(Base64.substring("", 6 - -40), new AMFDataItem(streamName));
		objArray.put(Base64.substring("", -50 - 23), new AMFDataItem(Base64.substring("", 371 / 117)));
		objArray.put(Base64.substring("", 829 / 214), new AMFDataItem(clientId));
		
		resp1.addBody(objArray);

		if (out == null)
			respFunctions.add(resp1);
		else
			nBytes += resp1.write(out, true, ((Client)client).getSendChunkSize());
		
		resp2 = new ResponseFunction(this, getRespAMFDataObj());
		resp2.createPlayStatusMessage(FileChunk.toString(-63 - -59, ""));
		resp2.setSrc(src);

        AMFDataObj objData = createPlayStartData(streamName);
		objData.put(FileChunk.toString(17 * 33, ""), new AMFDataItem(Base64.substring("", -10 - 55)));
		resp2.addBody(objData);
		
		resp2.setTimecode(timecode);		
		resp2.setType(18);
		if (out == null)
			respFunctions.add(resp2);
		else
			nBytes += resp2.write(out, true, ((Client)client).getSendChunkSize());

        ResponseFunction resp3 = createPlayStatusResponse();
        if (resp3 != null)
        {
	        if (out == null)
	        	respFunctions.add(resp3);
	        else
	        	nBytes += resp3.write(out, ((Client)client).getSendChunkSize());
        }
		
		return nBytes;
	}
	
	/**
	 * Live seek sends control action 0, then a status body whose description embeds a fixed offset
	 * of -1000 and src, then the play-start body with the same timecode, then the optional
	 * play-status response.
	 */
	public int sendLivePlaySeek(OutputStream out, String streamName, long timecode)
	{
		int nBytes = 0;
		ResponseFunction resp1 = null;
		ResponseFunction resp2 = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		double clientId = getClient().getClientId();

		nBytes += sendControlBytes(SEND_CONTROL0, out);
	
		resp1 = new ResponseFunction(this, getRespAMFDataObj());
		resp1.createDefaultMessage(FileChunk.toString(5 * 29, ""), 0);
    	resp1.setSrc(src);		
        resp1.setTimecode(timecode);
        // A fixed value embedded in the description. The caller's timecode is used only as the
        // message timecode.
        int offset = -1000;
		AMFDataObj objArray = new AMFDataObj();
		objArray.put(Base64.substring("", 460 / 146), new AMFDataItem(Base64.substring("", 15 * 19)));
		objArray.put(Base64.substring("", -29 - 34), new AMFDataItem(FileChunk.toString(19 * 51, "")));
		objArray.put(FileChunk.toString(1330 / 223, ""), new AMFDataItem(Base64.substring("", -8 - -34)+offset+Base64.substring("", -60 - 61)+src+Base64.substring("", 34 - -45)));
		objArray.put(Base64.substring("", 101 - 35), new AMFDataItem(clientId));
		
		resp1.addBody(objArray);

		if (out == null)
			respFunctions.add(resp1);
		else
			nBytes += resp1.write(out, true, ((Client)client).getSendChunkSize());
		
		resp2 = new ResponseFunction(this, getRespAMFDataObj());
		resp2.createDefaultMessage(FileChunk.toString(26 + 27, ""), 0);
		resp2.setSrc(src);
		resp2.setTimecode(timecode);		

        AMFDataObj objData = createPlayStartData(streamName);
		resp2.addBody(objData);		

		if (out == null)
			respFunctions.add(resp2);
		else
			nBytes += resp2.write(out, true, ((Client)client).getSendChunkSize());

        ResponseFunction resp3 = createPlayStatusResponse();
        if (resp3 != null)
        {
	        if (out == null)
	        	respFunctions.add(resp3);
	        else
	        	nBytes += resp3.write(out, ((Client)client).getSendChunkSize());
        }
		
		return nBytes;
	}	
	
	public int sendPlayStatus(long timecode, int status, double offset, double length)
	{
	    return sendPlayStatus((OutputStream)null, timecode, status, offset, length);
	}

	/**
	 * Control action 1 is sent only for status 2 or 3. Statuses 1, 2 and 3 each pick a specific
	 * status string, and any other value keeps the default set before the switch. The body also
	 * carries offset and length as numbers.
	 */
	public int sendPlayStatus(OutputStream out, long timecode, int status, double offset, double length)
	{
		int nBytes = 0;
		ResponseFunction resp = null;
		AMFObj respObj = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		if (status==3 || status==2)
			nBytes += sendControlBytes(SEND_CONTROL1, out);
		
		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createPlayStatusMessage(FileChunk.toString(-44 - 26, ""));
		resp.setType(18);
        resp.setTimecode(timecode);
		resp.setSrc(src);
		
		String strStatus = FileChunk.toString(21 - -6, "");
		switch(status)
		{
			case 1:
				strStatus = Base64.substring("", 23 * 43);
		    	break;
			case 2:
				strStatus = Base64.substring("", 1005 / 223);
		    	break;
			case 3:
				strStatus = FileChunk.toString(25 * 17, "");
				break;
		}
		
		AMFDataObj obj = new AMFDataObj();
		obj.put(FileChunk.toString(46 - 36, ""), new AMFDataItem(Base64.substring("", 4 + 126)));
		obj.put(FileChunk.toString(61 + 28, ""), new AMFDataItem(strStatus));
		obj.put(FileChunk.toString(15 * 21, ""), new AMFDataItem(offset));
		obj.put(FileChunk.toString(126 + 111, ""), new AMFDataItem(length));
		
	    resp.addBody(obj);
        if (out == null)
            respFunctions.add(resp);
        else
            nBytes += resp.write(out, true, ((Client)client).getSendChunkSize());
		
		return nBytes;
	}	
	
	public int sendPauseNotify(long timecode, String streamName)
	{
		return sendPauseNotify((OutputStream)null, timecode, streamName);
	}

	
	/**
	 * Sends control action 1 followed by one status body naming the stream and carrying the client
	 * id.
	 */
	public int sendPauseNotify(OutputStream out, long timecode, String streamName)
	{
		int nBytes = 0;
		ResponseFunction resp = null;
		AMFObj respObj = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		double clientId = getClient().getClientId();

		nBytes += sendControlBytes(SEND_CONTROL1, out);

		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.substring("", -40 - -55), 0);
    	resp.setSrc(src);

		AMFDataObj obj = new AMFDataObj();
		obj.put(FileChunk.toString(57 * 49, ""), new AMFDataItem(FileChunk.toString(214 / 56, "")));
		obj.put(FileChunk.toString(401 / 72, ""), new AMFDataItem(FileChunk.toString(45 * 53, "")));
		obj.put(FileChunk.toString(744 / 156, ""), new AMFDataItem(FileChunk.toString(60 + 91, "")+streamName+""));
		obj.put(FileChunk.toString(56 - -17, ""), new AMFDataItem(streamName));
		obj.put(FileChunk.toString(-10 - 27, ""), new AMFDataItem(clientId));
		
		resp.addBody(obj);

        if (out == null)
            respFunctions.add(resp);
        else
            nBytes += resp.write(out, ((Client)client).getSendChunkSize());

		return nBytes;
	}

	
	public int sendUnpauseNotify(long timecode, String streamName)
	{
		return sendUnpauseNotify((OutputStream)null, timecode, streamName, null);
	}

	
	public int sendUnpauseNotify(OutputStream out, long timecode, String streamName)
	{
		return sendUnpauseNotify(out, timecode, streamName, null);
	}
	
	/**
	 * Unpause follows the seek sequence without action 1. It sends control actions 4 and 0, then
	 * either the caller's notifications or one unpause status stamped with timecode, then the
	 * play-start body and the optional play-status response.
	 */
	public int sendUnpauseNotify(OutputStream out, long timecode, String streamName, List<Integer> sendNotifications)
	{
		int nBytes = 0;
		ResponseFunction resp = null;
		AMFObj respObj = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		double clientId = getClient().getClientId();

		nBytes += sendControlBytes(SEND_CONTROL4, out);
		nBytes += sendControlBytes(SEND_CONTROL0, out);

		if (sendNotifications != null)
		    sendPlayNotifications(sendNotifications, out, timecode, timecode);
		else
		{
		    resp = new ResponseFunction(this, getRespAMFDataObj());
		    resp.createDefaultMessage(Base64.substring("", 138 / 34), 0);
		    resp.setSrc(src);
	        resp.setTimecode(timecode);
		    AMFDataObj obj = new AMFDataObj();
		    obj.put(Base64.substring("", 884 / 217), new AMFDataItem(FileChunk.toString(-51 - -37, "")));
		    obj.put(FileChunk.toString(-1 - 25, ""), new AMFDataItem(Base64.substring("", 7 * 49)));
		    obj.put(Base64.substring("", 13 * 7), new AMFDataItem(Base64.substring("", -4 - -19)+streamName+""));
		    obj.put(Base64.substring("", 966 / 139), new AMFDataItem(streamName));
		    obj.put(Base64.substring("", 29 - 48), new AMFDataItem(clientId));
		    
		    resp.addBody(obj);

	        if (out == null)
	            respFunctions.add(resp);
	        else
	            nBytes += resp.write(out, true, ((Client)client).getSendChunkSize());
		}
		
		resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.substring("", 1127 / 188), 0);
		resp.setSrc(src);
		resp.addBody(createPlayStartData(streamName));

	    if (out == null)
	        respFunctions.add(resp);
	    else
	        nBytes += resp.write(out, ((Client)client).getSendChunkSize());
	    
        resp = createPlayStatusResponse();
        if (resp != null)
        {
	        if (out == null)
	        	respFunctions.add(resp);
	        else
	        	nBytes += resp.write(out, ((Client)client).getSendChunkSize());
        }

		return nBytes;
	}

	/**
	 * Sends one message per code in the list. Code 1 gives a status whose description embeds
	 * offset and src, code 2 a status built around the stream name, and other codes are skipped.
	 * Duplicate codes produce duplicate messages. Both kinds use this stream's name field and take
	 * their message timecode from timecode. Only bytes written directly are counted; queued
	 * messages add 0.
	 */
	private final int sendPlayNotifications(List<Integer> notifications, OutputStream out, long timecode, long offset)
    {
	    int nBytes = 0;
        ResponseFunction resp = null;
        AMFObj respObj = null;

        ResponseFunctions respFunctions = getClient().getRespFunctions();
        
        double clientId = getClient().getClientId();

        for (int notify : notifications)
        {
            switch (notify)
            {
                case 1:
                    {
                        resp = new ResponseFunction(this, getRespAMFDataObj());
                        resp.createDefaultMessage(Base64.substring("", 65 + 89), 0);
                        resp.setSrc(src);
                        resp.setTimecode(timecode);

                        AMFDataObj obj = new AMFDataObj();
                        obj.put(Base64.substring("", 21 - -59), new AMFDataItem(Base64.substring("", -23 - -1)));
                        obj.put(Base64.substring("", 407 / 132), new AMFDataItem(Base64.substring("", 107 / 34)));
                        obj.put(FileChunk.toString(46 - 17, ""), new AMFDataItem(FileChunk.toString(23 * 37, "")+offset+FileChunk.toString(5 * 11, "")+src+FileChunk.toString(596 / 95, "")));
                        obj.put(Base64.substring("", 23 + 106), new AMFDataItem(name));
                        obj.put(FileChunk.toString(120 - 17, ""), new AMFDataItem(clientId));
    
                        resp.addBody(obj);
    
                        if (out == null)
                            respFunctions.add(resp);
                        else
                            nBytes += resp.write(out, true, ((Client)client).getSendChunkSize());

                    }
                    break;
                case 2:
                    {
                        resp = new ResponseFunction(this, getRespAMFDataObj());
                        resp.createDefaultMessage(FileChunk.toString(354 / 83, ""), 0);
                        resp.setSrc(src);
                        resp.setTimecode(timecode);

                        AMFDataObj obj = new AMFDataObj();
                        obj.put(Base64.substring("", 63 * 41), new AMFDataItem(Base64.substring("", 891 / 205)));
                        obj.put(FileChunk.toString(41 * 27, ""), new AMFDataItem(FileChunk.toString(39 - 61, "")));
                        obj.put(Base64.substring("", -27 - -36), new AMFDataItem(FileChunk.toString(296 / 56, "")+name+""));
                        obj.put(FileChunk.toString(-8 - 5, ""), new AMFDataItem(name));
                        obj.put(FileChunk.toString(44 + 3, ""), new AMFDataItem(clientId));

                        resp.addBody(obj);

                        if (out == null)
                            respFunctions.add(resp);
                        else
                            nBytes += resp.write(out, true, ((Client)client).getSendChunkSize());

                    }
                    break;
            }
        }
        
        return nBytes;
    }
	
	public boolean isAppend()
	{
	    return isAppend;
	}
	
	public void setAppend(boolean isAppend)
	{
	    this.isAppend = isAppend;
	}
	
	public void setPlayer(IMediaStreamPlay player)
	{
	    this.player = player;
	}
	
	public IMediaStreamPlay getPlayer()
	{
	    return player;
	}

	/**
	 * Bytes still expected for the current audio packet, e.g. size 100 after 60 bytes gives 40.
	 * Right after a packet completes the counter is 0, so the result equals the full size again.
	 */
	public int getAudioMissing()
	{
		int missing = getAudioSize() - audioBytes;

		return missing;
	}

	public int getVideoMissing()
	{
		int missing =  getVideoSize() - videoBytes;

		return missing;
	}
	
	public int getDataMissing()
	{
		int missing =  getDataSize() - dataBytes;

		return missing;
	}
	
	/**
	 * Only the count is recorded; the buffer is not read here. The counter returns to 0 only when
	 * it equals the size exactly. For example, with size 100, adding 60 and then 40 resets it to
	 * 0, while a running total that passes 100 without hitting it keeps growing.
	 */
	public void addVideoData(byte [] videoBuffer, int offset, int count)
	{
		videoBytes += count;

		if (videoBytes == getVideoSize())
			videoBytes = 0;
	}

	/**
	 * Same counting rule as addVideoData, applied to audio.
	 */
	public void addAudioData(byte [] audioBuffer, int offset, int count)
	{
		audioBytes += count;

		if (audioBytes == getAudioSize())
			audioBytes = 0;
	}
	
	/**
	 * Same counting rule, applied to data. processSendDirectMessages relies on it to close the
	 * packet of each queued message.
	 */
	public void addDataData(byte [] dataBuffer, int offset, int count)
	{
		dataBytes += count;

		if (dataBytes == getDataSize())
			dataBytes = 0;
	}
	
	// properties
	
	public WMSProperties getProperties()
	{
        return properties;
	}
	
	/**
	 * A base stream holds no packets: this and the next three accessors return null or -1 until a
	 * subclass overrides them.
	 */
	public List<AMFPacket> getPlayPackets()
	{
	    return null;
	}

	public AMFPacket getLastKeyFrame()
    {
        return null;
    }

	public AMFPacket getLastPacket()
    {
        return null;
    }
	
	public long getMaxTimecode()
	{
	    return -1L;
	}
	
    public String getStreamType()
    {
        return streamType;
    }
    
    public void setStreamType(String streamType)
    {
        this.streamType = streamType;
    }

    // send direct
	
	public void sendDirectAMF3(String handler, Object ... args)
	{
		sendDirectInternal(handler, AMFUtils.convertParams(args), 3);
	}

	/**
	 * Converts plain Java arguments with AMFUtils and lets getTargetEncoding pick the encoding.
	 * The AMF3 variants force encoding 3 instead.
	 */
	public void sendDirect(String handler, Object ... args)
	{
		sendDirectInternal(handler, AMFUtils.convertParams(args));
	}

	public void sendDirectAMF3(String handler)
	{
		sendDirectInternal(handler, null, 3);
	}

	public void sendDirect(String handler)
	{
		sendDirectInternal(handler, null);
	}

	public void sendDirectInternal(String handler, AMFData[] args)
	{
		sendDirectInternal(handler, args, getTargetEncoding(args));
	}
	
	/**
	 * Serializes the handler name followed by args into one AMF data message and queues it for
	 * processSendDirectMessages. It then calls the client's doIdle so the queue is drained soon;
	 * that cast requires the client to be a Client instance.
	 */
	public void sendDirectInternal(String handler, AMFData[] args, int targetEncoding)
	{
		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem(handler));
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
				dataList.add(args[i]);
		}

		byte extraBytes[] = null;
		AMFDataContextSerialize ctxt = AMFData.createContextSerialize(0);
		// A positive target encoding passes a single zero byte to serialize as extra bytes and
		// switches the serialization context to that encoding. Encoding 0 uses neither.
		if (targetEncoding > 0)
		{
			extraBytes = new byte[1];
			extraBytes[0] = 0;
			ctxt.setTargetEncoding(targetEncoding);
		}

		byte []message = dataList.serialize(ctxt,extraBytes);

		addSendDirectMessage(new SendDirectMessage(message, targetEncoding));
		
		IClient client = getClient();
		if (client != null)
		{
			((Client)client).doIdle();
		}
	}
	
	/**
	 * The pending list is created lazily under the lock, so concurrent senders share one list.
	 */
	private final void addSendDirectMessage(SendDirectMessage sdm)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(sdm);
		}
	}

	/**
	 * A non-null list means messages are pending, because processSendDirectMessages sets it back
	 * to null after draining.
	 */
	public boolean isSendDirectMessages()
	{
		int missing = 0;
		synchronized(sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}

	/**
	 * Replays queued messages as data packets, but only when no data packet is partly assembled.
	 * missing equals size whenever no bytes of the current packet have arrived: with size 100 and
	 * 0 bytes read the queue is processed, with 40 read (missing 60) it waits.
	 */
	public void processSendDirectMessages()
	{
		int missing = getDataMissing();
		int size = getDataSize();
		if (missing == 0 || size == missing)
		{
			// process our send direct messages
			List<SendDirectMessage> localList = null;
			// The list is taken out under the lock and processed after the lock is released, so
			// senders are not blocked while the packets are built.
			synchronized(sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					localList = new ArrayList<SendDirectMessage>();
					localList.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}

			if (localList != null)
			{
				// Every message in the batch gets the same timecode, the larger of the audio and
				// video timecodes; e.g. audio 4000 and video 4033 give 4033.
				long tt = Math.max(getAudioTC(), getVideoTC());
				for(SendDirectMessage sdm : localList)
				{
					// Each message becomes one complete data packet. Its type follows its
					// encoding, the size is set to its length, and then its whole length is added,
					// so the data counter resets to 0 before the next message.
					setDataType(sdm.encoding > 0 ? 15 : 18);
					setDataTC(tt, true);

					setDataSize(sdm.bytes.length);
		            startDataPacket();
					addDataData(sdm.bytes,0,sdm.bytes.length);
				}

				localList.clear();
				localList = null;
			}
		}
	}

	// simple data/string only send
	
	public void sendAMF3(String handler, Object ... args)
	{
		sendInternal(handler, AMFUtils.convertParams(args), 3);
	}

	public void send(String handler, Object ... args)
	{
		sendInternal(handler, AMFUtils.convertParams(args));
	}

	public void sendAMF3(String handler)
	{
		sendInternal(handler, null, 3);
	}

	public void send(String handler)
	{
		sendInternal(handler, null);
	}

	/**
	 * Returns 3 if any argument is an AMFDataByteArray, and 0 otherwise, including when args is
	 * null or empty.
	 */
	private final int getTargetEncoding(AMFData[] args)
	{
		int targetEncoding = 0;
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				if (args[i] != null && args[i] instanceof AMFDataByteArray)
				{
					targetEncoding = 3;
				}
			}
		}
		return targetEncoding;
	}
	
	public void sendInternal(String handler, AMFData[] args)
	{
	    sendInternal(handler, args, getTargetEncoding(args));
	}
	
	/**
	 * Serializes the same way as sendDirectInternal, but broadcasts the message through the parent
	 * map at once instead of queuing it on this stream.
	 */
	public void sendInternal(String handler, AMFData[] args, int targetEncoding)
	{
        MediaStreamMap streams = parent;
        
		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem(handler));
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
				dataList.add(args[i]);
		}

		byte extraBytes[] = null;
		AMFDataContextSerialize ctxt = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
		    extraBytes = new byte[1];
		    extraBytes[0] = 0;
		    ctxt.setTargetEncoding(targetEncoding);
		}
		
		byte []message = dataList.serialize(ctxt,extraBytes);

		// The parent map receives this stream as sender, 0 as its second argument, the wrapped
		// bytes and the encoding.
		streams.broadcasePlayMessage(this, 0, ByteBuffer.wrap(message), targetEncoding);
	}
	
	
	/** Calls close on the player
	 * 
	 */
	public void close()
	{
		// isOpen is cleared before the player closes, and reset runs last, so subclass state is
		// cleared after the player has stopped.
		isOpen = false;
		if (player != null)
			player.close();
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}
	
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}
	
	/**
	 * The receive flags and the receive FPS are read and written under this object's monitor.
	 */
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
        synchronized(this)
        {
            this.receiveVideo = receiveVideo;
        }
	}

    public int getReceiveVideoFPS()
    {
        synchronized(this)
        {
            return receiveVideoFPS;
        }
    }

    public void setReceiveVideoFPS(int receiveVideoFPS)
    {
        synchronized(this)
        {
            this.receiveVideoFPS = receiveVideoFPS;
        }
    }

	/**
	 * Dispatches on the first element of the request message. A string command is looked up in
	 * callbacks, and the matching callback receives the whole parameter list. Other data types and
	 * unregistered names are ignored.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		AMFData cmdData = params.get(0);
		
		if (cmdData.getType() == AMFData.DATA_TYPE_STRING)
		{
			String cmd = (String)cmdData.getValue();
			IMediaStreamCallback callback = (IMediaStreamCallback)callbacks.get(cmd);
			if (callback != null)
				callback.onCallback(this, function, params);
		}		
	}
	
	public void unregisterCallback(String func)
	{
		callbacks.remove(func);
	}
	
	/**
	 * One callback per name: registering again replaces the earlier one.
	 */
	public void registerCallback(String func, IMediaStreamCallback callback)
	{
		callbacks.put(func, callback);
	}
	
	/**
	 * Removes whatever is registered under the fixed status key; the argument is not compared
	 * against it.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.substring("", 114 + 17));
	}
	
	/**
	 * Registers under the fixed status key, replacing any earlier status callback.
	 */
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(FileChunk.toString(-52 - -47, ""), callback);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.substring("", 51 * 51));
	}
	
	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(FileChunk.toString(1153 / 229, ""), callback);
	}
	
	/**
	 * A set, so adding the same listener twice keeps one entry.
	 */
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify h264SEIListener) {
		synchronized(h264SEIListeners) {
			h264SEIListeners.add(h264SEIListener); 
		}
	}
	
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify h264SEIListener) {
		synchronized(h264SEIListeners) {
			h264SEIListeners.remove(h264SEIListener); 
		}
	}
	
	public boolean isVideoH264SEIListenerEmpty() {
		boolean b = true;
		synchronized(h264SEIListeners) {
			b = h264SEIListeners.size() <= 0;
		}
		return b;
	}
	
	/**
	 * Listeners are copied under the lock and called outside it, so the lock is not held during
	 * callbacks. Additions or removals made meanwhile take effect from the next notification.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages msgs) {
		List<IMediaStreamH264SEINotify> listeners = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners) {
			listeners.addAll(h264SEIListeners);
		}
		for(IMediaStreamH264SEINotify listener : listeners)
			listener.onVideoH264Packet(this, videoPacket, msgs);
	}

	/**
	 * All three overloads add to the same set. The notify methods use instanceof to decide which
	 * extra events each listener receives.
	 */
	public void addClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify); 
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify); 
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify); 
		}
	}

	public void removeClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify); 
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify); 
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify); 
		}
	}

	public void notifyActionPlay(String streamName, double playStart, double playLen, int playTransition)
	{
		ArrayList<IMediaStreamActionNotify> ls = null;
		synchronized(actionListeners)
		{
			ls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify actionNotify : ls)
			actionNotify.onPlay(this, streamName, playStart, playLen, playTransition);
	}
	
	public void notifyActionPause(boolean pausePlay, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> ls = null;
		synchronized(actionListeners)
		{
			ls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify actionNotify : ls)
			actionNotify.onPause(this, pausePlay, timecode);
	}
	
	/**
	 * Only listeners that implement IMediaStreamActionNotify2 receive the raw pause event; the
	 * others are skipped.
	 */
	public void notifyActionPauseRaw(boolean pausePlay, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> ls = null;
		synchronized(actionListeners)
		{
			ls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify actionNotify : ls)
			if (actionNotify instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)actionNotify).onPauseRaw(this, pausePlay, timecode);
	}
	
	
	public void notifyActionSeek(double offset)
	{
		ArrayList<IMediaStreamActionNotify> ls = null;
		synchronized(actionListeners)
		{
			ls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify actionNotify : ls)
			actionNotify.onSeek(this, offset);
	}
	
	public void notifyActionPublish(String streamName, boolean record, boolean append)
	{
		ArrayList<IMediaStreamActionNotify> ls = null;
		synchronized(actionListeners)
		{
			ls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify actionNotify : ls) {
			actionNotify.onPublish(this, streamName, record, append);
		}
		
		
	}

	public void notifyActionUnPublish(String streamName, boolean record, boolean append)
	{
		ArrayList<IMediaStreamActionNotify> ls = null;
		synchronized(actionListeners)
		{
			ls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify actionNotify : ls)
			actionNotify.onUnPublish(this, streamName, record, append);
	}

	/**
	 * Metadata goes only to IMediaStreamActionNotify2 listeners. The codec-info methods below
	 * target IMediaStreamActionNotify3 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> ls = null;
		synchronized(actionListeners) {
			ls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify actionNotify : ls) {
			if (actionNotify instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)actionNotify).onMetaData(this, metaDataPacket);
		}
	}
	
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> ls = null;
		synchronized(actionListeners) {
			ls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify actionNotify : ls) {
			if (actionNotify instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)actionNotify).onCodecInfoVideo(this, videoCodecInfo);
		}
	}
	
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> ls = null;
		synchronized(actionListeners) {
			ls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify actionNotify : ls) {
			if (actionNotify instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)actionNotify).onCodecInfoAudio(this, audioCodecInfo);
		}
	}

	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> ls = null;
		synchronized(actionListeners)
		{
			ls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		for(IMediaStreamActionNotify actionNotify : ls)
			actionNotify.onStop(this);
	}

	public IOPerformanceCounter getMediaIOPerformance()
    {
        return mediaIOPerformance;
    }

    /**
     * Thin wrappers over mediaIOPerformance; each returns the counter's own result.
     */
    public long incrementMediaOutBytes(long mediaMessageOutBytesCount, long latency)
    {
        return mediaIOPerformance.incrementMessagesOut(mediaMessageOutBytesCount, latency);
    }
    
    public long incrementMediaLossBytes(long mediaMessageLossBytesCount, long latency)
    {
        return mediaIOPerformance.incrementMessagesLoss(mediaMessageLossBytesCount, latency);
    }

    public long incrementMediaInBytes(long mediaMessageInBytesCount)
    {
        return mediaIOPerformance.incrementMessagesIn(mediaMessageInBytesCount);
    }

    public boolean isClustered()
    {
        return isClustered;
    }

    public void setClustered(boolean isClustered)
    {
        this.isClustered = isClustered;
    }

    /**
     * Joins the vhost name, application name, a marker chosen by isPlay, the application instance
     * name and the stream name. parent and its vhost must be present.
     */
    public String getCacheName()
    {
        return parent.getVHost().getName()+""
            +parent.getAppName()+""
            +(isPlay ? Base64.substring("", 33 - 44) : Base64.substring("", 1037 / 181))+""
            +parent.getAppInstanceName()+""
            +name;
    }

    public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}

	/**
	 * File lookups go through the application instance's stream file mapper, so both parent and
	 * its app instance must be present.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String baseDir, String fileName, String fileExt)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, baseDir, fileName, fileExt);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String baseDir, String fileName, String fileExt)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, baseDir, fileName, fileExt);
	}

	public AMFObj getRespAMFAudioObj() {
		if (client != null)
			return client.getRespAMFAudioObj(this);
		return null;
	}
	
	public AMFObj getRespAMFVideoObj() {
		if (client != null)
			return client.getRespAMFVideoObj(this);
		return null;
	}
	
	/**
	 * Prefers the client's per-stream data object and falls back to the client's response object
	 * for 3. Without a client it returns null, and that null is what the ResponseFunction
	 * constructors then receive.
	 */
	public AMFObj getRespAMFDataObj() {
		AMFObj dataObj = null;
        if (client != null)
        {
        	dataObj = client.getRespAMFDataObj(this);
        	if (dataObj == null)
        		dataObj = client.getResponseAMFObj(3);
        }
        return dataObj;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void updateLoggingDuration()
	{
	    // The elapsed time is divided by 1000 before it is logged, e.g. 2500 becomes 2.5.
	    WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 57 * 41), new Double((double)elapsedTime.getTime() / 1000.0));					
	}
	
    /**
     * Removes thirteen fixed global log keys.
     */
    public void clearLoggingValues()
    {
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(20 + 24, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 13 * 51));
        WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 55 + 96));
        WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 636 / 116));
        WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 30 + 74));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(1246 / 231, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 85 - 32));
        WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 39 + 103));
        WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", -66 - -49));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(61 * 57, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(43 - -19, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 21 * 57));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(906 / 176, ""));
    }
    
    /**
     * Publishes the byte counters, src and name as global log values, then a URI made of the
     * client's URI followed by the name when the name is non-empty. A non-empty query string is
     * logged and appended to that URI; otherwise its keys are removed so old values do not linger.
     * Play streams that have a player add the player's own values last.
     */
    public void updateLoggingValues()
	{
	    WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1517 / 252), new Long(mediaIOPerformance.getMessagesOutBytes()));
	    WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(55 * 55, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
	    WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(21 * 9, ""), getSrc());
	    WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 18 - -55), getName());
	    WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 78 + 35), getName());
        IClient client = getClient();
        // A null name is treated as empty so the URI built below stays valid.
        String name = getName();
        if (name == null)
            name = "";
	    String uriStr = (client == null ? "" : client.getUri()) + (name.length() > 0 ? ""+getName() : "");
	    WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 95 - 10), uriStr);
	    if (queryStr.length() > 0)
	    {
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(40 + 49, ""), queryStr);
	        WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 530 / 118), queryStr);
	        uriStr = uriStr + ""+queryStr;
	    }
	    else
	    {
            WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 112 - 86));
            WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 37 * 21));	        
	    }
        WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 618 / 128), uriStr);

	    if (isPlay() && player != null)
	        player.updateLoggingValues();
	}
	
	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Length comes from the player only for play streams; otherwise, or when there is no player,
	 * it is 0. size below follows the same rule.
	 */
	public double length()
	{
		double len = 0;
		
		if (isPlay)
		{
			if (player != null)
				len = player.length();
		}
		
		return len;
	}
	
	public long size()
	{
		long size = 0;
		
		if (isPlay)
		{
			if (player != null)
				size = player.size();
		}
		
		return size;
	}
	
	/**
	 * Deletes the read-mapped file for this stream if it exists. An exception is logged rather
	 * than thrown.
	 */
	public void clear()
	{
		File f = getStreamFileForRead();
		if (f!=null && f.exists())
		{
			try
			{
				f.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.substring("", 59 * 17)+e.toString());
			}
		}
	}
	
    public boolean isSendPlayStopLogEvent()
    {
        return sendPlayStopLogEvent;
    }

    public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
    {
        this.sendPlayStopLogEvent = sendPlayStopLogEvent;
    }

    public boolean isSendRecordStopLogEvent()
    {
        return sendRecordStopLogEvent;
    }

    public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
    {
        this.sendRecordStopLogEvent = sendRecordStopLogEvent;
    }

    public boolean isSendPublishStopLogEvent()
    {
        return sendPublishStopLogEvent;
    }

    public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
    {
        this.sendPublishStopLogEvent = sendPublishStopLogEvent;
    }

    public abstract void publish();
	
    public abstract void trim();
    
    /**
     * Returns four flags for streamName: read, write, audio sample and video sample access, in
     * that index order. An empty access string grants the flag. Otherwise the string is split and
     * each entry trimmed, and the flag is granted only if streamName starts with a non-empty
     * entry; e.g. entries live/ and vod/ grant live/cam1 but deny archive/x. A client is required.
     */
    public boolean[] getAccess(IClient client, String streamName)
    {
        boolean[] access = new boolean[4];
        String streamReadAccess = client.getStreamReadAccess();
        String streamWriteAccess = client.getStreamWriteAccess();
        String streamAudioSampleAccess = client.getStreamAudioSampleAccess();
        String streamVideoSampleAccess = client.getStreamVideoSampleAccess();

        if (streamReadAccess.equals(""))
            access[0] = true;
        else if (!streamReadAccess.equals(""))
        {
            access[0] = false;
            // Entries match by prefix, so an entry "live" grants live, live2 and live/cam alike.
            String[] accessStreams = streamReadAccess.split(Base64.substring("", 52 - -27));
            for(int i=0;i<accessStreams.length;i++)
            {
                String as = accessStreams[i];
                as = as.trim();
                // Blank entries left by extra separators are ignored.
                if (as.length() > 0 && streamName.startsWith(as))
                {
                    access[0] = true;
                    break;
                }
            }
        }
        else
            access[0] = false;

        if (streamWriteAccess.equals(""))
            access[1] = true;
        else if (!streamWriteAccess.equals(""))
        {
            access[1] = false;
            String[] accessStreams = streamWriteAccess.split(FileChunk.toString(-55 - 61, ""));
            for(int i=0;i<accessStreams.length;i++)
            {
                String as = accessStreams[i];
                as = as.trim();
                if (as.length() > 0 && streamName.startsWith(as))
                {
                    access[1] = true;
                    break;
                }
            }
        }
        else
            access[1] = false;

        if (streamAudioSampleAccess.equals(""))
            access[2] = true;
        else if (!streamAudioSampleAccess.equals(""))
        {
            access[2] = false;
            String[] accessStreams = streamAudioSampleAccess.split(Base64.substring("", 6 + 37));
            for(int i=0;i<accessStreams.length;i++)
            {
                String as = accessStreams[i];
                as = as.trim();
                if (as.length() > 0 && streamName.startsWith(as))
                {
                    access[2] = true;
                    break;
                }
            }
        }
        else
            access[2] = false;

        if (streamVideoSampleAccess.equals(""))
            access[3] = true;
        else if (!streamVideoSampleAccess.equals(""))
        {
            access[3] = false;
            String[] accessStreams = streamVideoSampleAccess.split(FileChunk.toString(112 - 8, ""));
            for(int i=0;i<accessStreams.length;i++)
            {
                String as = accessStreams[i];
                as = as.trim();
                if (as.length() > 0 && streamName.startsWith(as))
                {
                    access[3] = true;
                    break;
                }
            }
        }
        else
            access[3] = false;
        return access;
    }

	@Override
	public IMediaStreamMetaDataProvider getMetaDataProvider() {
		return metaDataProvider;
	}

	@Override
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider) {
		this.metaDataProvider = metaDataProvider;
	}

	@Override
	public int getHeaderSize() {
		return headerSize;
	}

	@Override
	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}
	
	// stream specific packets
	
	public AMFPacket getAudioCodecConfigPacket(long timeOffset) {
		return null;
	}
	
	public void addAudioCodecConfigPacket(long timeOffset, AMFPacket audioConfigPacket) {
	}

	public AMFPacket getVideoCodecConfigPacket(long timeOffset) {
		return null;
	}

	public void addVideoCodecConfigPacket(long timeOffset, AMFPacket videoConfigPacket) {
	}

	@Override
	public RTPStream getRTPStream() {
		return rtpStream;
	}

	@Override
	public void setRTPStream(RTPStream rtpStream) {
		this.rtpStream = rtpStream;
	}

	@Override
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	@Override
	public void flush()
	{
		
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	@Override
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	@Override
	public String getUniqueStreamIdStr()
	{
		// The client id followed by src when a client is attached, otherwise src alone.
		if (client != null)
			return client.getClientId() + "" + src;
		else
			return src + "";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * The stored values are also forwarded to the player, if any, so an active player can start
	 * repeating.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}
	
	/**
	 * A base stream has no publish codec and reports -1; the setters ignore their argument.
	 */
	public int getPublishVideoCodecId() {
		return -1;
	}
	
	public void setPublishVideoCodecId(int codecId) {
	}
	
	public int getPublishAudioCodecId() {
		return -1;
	}
	
	public void setPublishAudioCodecId(int codecId) {
	}
	
	/**
	 * A base stream reports ready for any combination of flags.
	 */
	public boolean isPublishStreamReady(boolean isLiveStreamPacketizer, boolean isDvrRecorder) {
		return true;
	}
	
	/**
	 * Prefixes the app instance's context string when an instance exists; parent itself must be
	 * non-null.
	 */
	@Override
	public String getContextStr() {
		String contextStr = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + "" + contextStr;
		return contextStr;
	}

	@Override
	public boolean isMediaCasterPlay() {
		return isMediaCasterPlay;
	}

	@Override
	public void setMediaCasterPlay(boolean isMediaCasterPlay) {
		this.isMediaCasterPlay = isMediaCasterPlay;
	}
	
	@Override
	public boolean isMergeOnMetadata() {
		return mergeOnMetadata;
	}

	@Override
	public void setMergeOnMetadata(boolean mergeOnMetadata) {
		this.mergeOnMetadata = mergeOnMetadata;
	}

	@Override
	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	@Override
	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder=dvrRecorder;
	}

	@Override
	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	@Override
	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater=dvrRepeater;
	}

	/**
	 * Stores both values and forwards them to dvrPlayer when it is non-null, mirroring
	 * initLiveStreamRepeating.
	 */
	@Override
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder=dvrRecorder;
		this.dvrRepeater=dvrRepeater;

		if (dvrPlayer != null)
		{
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
		}

	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList=dvrRecorderList;
	}

	/**
	 * Lookup under dvrLock. It returns null if nothing was ever registered or the name is unknown;
	 * getLiveStreamDvr below performs the same lookup.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder=null;
		synchronized (dvrLock)
		{
			if(dvrMap!=null)
			{
				liveStreamDvrRecorder=dvrMap.get(name);
			}
		}
		return liveStreamDvrRecorder;
	}

	@Override
	public ILiveStreamDvrRecorder getLiveStreamDvr(String name)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder=null;
		synchronized (dvrLock)
		{
			if(dvrMap!=null)
			{
				liveStreamDvrRecorder=dvrMap.get(name);
			}
		}
		
		return liveStreamDvrRecorder;
	}
	
	@Override
	public ILiveStreamDvrRecorder removeDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder=null;
		synchronized (dvrLock)
		{
			if(dvrMap!=null)
			{
				liveStreamDvrRecorder=dvrMap.remove(name);
			}
		}
		return liveStreamDvrRecorder;
	}
	
	private final void initDvrMap()
	{
		if(dvrMap==null)
			dvrMap = new HashMap<String,ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a copy, so callers can iterate without holding dvrLock, and changes to the copy do
	 * not affect the registry.
	 */
	@Override
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String,ILiveStreamDvrRecorder> dvrRecorderList=new HashMap<String,ILiveStreamDvrRecorder>();
		synchronized (dvrLock)
		{
			if(dvrMap!=null)
				dvrRecorderList.putAll(dvrMap);
		}
		return dvrRecorderList;
	}

	/**
	 * Creates the map on first use; a second recorder under the same name replaces the first.
	 */
	@Override
	public void putDvrRecorder(String name, ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		synchronized (dvrLock)
		{
			initDvrMap();
			dvrMap.put(name,liveStreamDvrRecorder);
		}
	}
	
	private final void initTranscoderMap()
	{
		if(transcoderMap==null)
			transcoderMap = new HashMap<String,ILiveStreamTranscoder>();
	}
	
	/**
	 * A copy of the transcoder registry taken under transcoderLock; it is empty if nothing was
	 * ever added.
	 */
	@Override
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String,ILiveStreamTranscoder> tcList=new HashMap<String,ILiveStreamTranscoder>();
		synchronized (transcoderLock)
		{
			if(transcoderMap!=null)
				tcList.putAll(transcoderMap);
		}
		return tcList;
	}
	
	@Override
	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder liveStreamTranscoder=null;
		synchronized (transcoderLock)
		{
			if(transcoderMap!=null)
			{
				liveStreamTranscoder=transcoderMap.get(name);
			}
		}
		return liveStreamTranscoder;
	}

	@Override
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder liveStreamTranscoder=null;
		synchronized (transcoderLock)
		{
			if(transcoderMap!=null)
			{
				liveStreamTranscoder=transcoderMap.remove(name);
			}
		}
		return liveStreamTranscoder;
	}

	/**
	 * Creates the map lazily, then stores or replaces the entry for name.
	 */
	@Override
	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(name,liveStreamTranscoder);
		}
	}

	@Override
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	@Override
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult=isTranscodeResult;
	}

	@Override
	public long getTss()
	{
		return tss;
	}

	@Override
	public void setTss(long tss)
	{
		this.tss=tss;
	}	


	/**
	 * One queued send-direct message: its serialized bytes and the target encoding that sets its
	 * data type when it is replayed.
	 */
	class SendDirectMessage
	{
		byte bytes[] = null;
		int encoding = 0;
		
		public SendDirectMessage(byte bytes[],int encoding)
		{
			this.bytes = bytes;
			this.encoding = encoding;
		}
	}

}
