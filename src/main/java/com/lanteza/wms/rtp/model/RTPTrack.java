/*
 * Holds the state of one media track within an RTPStream: attributes parsed from the session
 * description, codec configuration with H.264 SPS/PPS, video dimensions, and RTP/RTCP ports,
 * channels and TTLs. Requests drive it in order: announce resolves a depacketizer name, setup
 * parses the client transport and then either starts a depacketizer (publish) or picks a
 * destination or interleave channels (play) and reserves UDP ports, and record/play or bind open
 * the RTPPort sockets. Incoming packets reach the depacketizer through the two inner handler
 * classes while the stream lock is held. Outgoing packets leave through
 * sendRTPMessage/sendRCTPMessage, either framed on the RTSP socket or as UDP datagrams. unbind and
 * shutdown close the sockets, return the ports and stop the depacketizer; most state is guarded by
 * the owning stream's lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most accessors synchronize on stream.getStreamLock() and dereference stream, so setStream must
 * be called before them. The out-port accessors lock the track object itself instead, so they are
 * not serialized with the stream-locked members.
 */
public class RTPTrack
{
	// METADATA
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
    public static final String STREAMINFO_CLIPRECT = "cliprect";
    public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
    
	public static final int SAMPLES_PERFRAME = 1024;
	public static final int RTPMAPTYPE_MP3=14;
	public static final int RTPMAPTYPE_H264=96;
	public static final int RTPMAPTYPE_AAC=97;
    
    /**
     * The only constructor overwrites this initial value with its argument.
     */
    private String trackId = FileChunk.toString(61 - -40, "");
    private RTPStream stream = null;
    /**
     * Attribute name/value pairs for this track; extractCodecConfigFromTrackInfo, getConfigBytes
     * and getProfileLevelIdBytes read codec and connection settings from it.
     */
    private Map<String, String> trackInfo = new HashMap<String, String>();
    /**
     * isStreamTrack treats 0 as a stream track, isAudio treats 8 as audio and isVideo treats 9 as
     * video.
     */
    private int trackType = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;
    
    private HandleRTPMessage rtpMessageHandler = null;
    private HandleRTCPMessage rtcpMessageHandler = null;
	
	private IRTPDePacketizer rtpDePacketizer = null;
	private String rtpDePacketizerName = null;

	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	private boolean interleaved = false;
	/**
	 * Set only by setup when the stream chose the interleave channels, so that getTransportStr
	 * reports those channels back to the client.
	 */
	private boolean interleaveAutoAllocated = false;
	private byte[] codecConfig = null;
	/**
	 * sps and pps are always derived together, either from codecConfig in setCodecConfig or from
	 * parameter sets in extractCodecConfigFromTrackInfo; pps may hold several entries.
	 */
	private byte[] sps = null;
	private List<byte[]> pps = null;
	
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * setup overrides this default for RTSP publishing, setting it true only for non-interleaved
	 * multicast binding.
	 */
	private boolean waitForFirstEnd = true;
	
	/**
	 * A null host or outHost means getHost or getOutHost fall back to the stream's value.
	 */
	private String host = null;
	private String outHost = null;
	
	private long ssrc = 0;
	
	
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mMapType = -1;
	private int bitrate = -1;

    /**
     * While true, the next send failure is logged and the flag is cleared, so only the first
     * failure after each bind is reported.
     */
    private boolean rtpSendErrorReported = true;
    private boolean rtcpSendErrorReported = true;
    
    private RTPPort rtpPort = null;
    private RTPPort rtcpPort = null;

	/**
	 * For UDP these are the remote ports; when interleaved they are the channel numbers written
	 * into the '$' frame header and used as session handler keys.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;

	/**
	 * -1 means no port is held; setup may force 0 so that addPorts reserves a fresh pair; unbind
	 * releases only positive values.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	
	/**
	 * Defaults to 63 and is replaced by a TTL from the connection data or from a positive
	 * transport TTL.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount=1;
	private int rtcpAddressCount=1;
	private boolean rtcp = true;
	private boolean rtpWrapped = true;
	/**
	 * True once setup accepts a stream destination whose multicast flag matches the request; bind
	 * then opens no sockets and getTransportStr reports the destination.
	 */
	private boolean usesRtpDestination = false;
	private String rtspSetupURL = null;

	/**
	 * Built lazily and cached by getRTPOutAddress/getRTCPOutAddress; later port changes do not
	 * rebuild them.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;

	
    private IRTPPacketizer rtpPacketizer = null;

    public RTPTrack(String trackId)
	{
        this.trackId = trackId;
        this.rtpMessageHandler = new HandleRTPMessage(this);
        this.rtcpMessageHandler = new HandleRTCPMessage(this);
        
        // Each new track draws its SSRC from the shared generator; setSSRC can replace it
        // afterwards.
        this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
    
    public String getTrackId()
    {
        return trackId;
    }

    public void setTrackId(String trackId)
    {
        this.trackId = trackId;
    }

    public RTPStream getStream()
    {
        return stream;
    }

    public void setStream(RTPStream rtpstream)
    {
        this.stream = rtpstream;
    }
   
    /** Helper to get the IP address to send to based on the track first then the stream second. */
    public String getOutHost()
    {
    	// Track-level value wins; when it is null the stream's out host is used, which requires
    	// stream to be set.
    	return outHost == null ? stream.getOutHost() : outHost;
    }

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getHost()
    {
    	return host == null ? stream.getHost() : host;
    }

	public void setHost(String host)
	{
		this.host = host;
	}

	// Track methods
    
    public boolean isStreamTrack()
    {
        boolean ret = false;
        // Reading trackType under the stream lock makes this consistent with setTrackType called
        // from other threads.
        synchronized(stream.getStreamLock())
        {
            ret = trackType == 0;
        }
        return ret;
    }
    
    public boolean isAudio()
    {
        boolean ret = false;
        synchronized(stream.getStreamLock())
        {
            ret = trackType == 8;
        }
        return ret;
    }
    
    public boolean isVideo()
    {
        boolean ret = false;
        synchronized(stream.getStreamLock())
        {
            ret = trackType == 9;
        }
        return ret;
    }

    public int getTrackType()
    {
        int ret = 0;
        synchronized(stream.getStreamLock())
        {
            ret = trackType;
        }
        return ret;
    }
    
    public void setTrackType(int trackType)
    {
        synchronized(stream.getStreamLock())
        {
            this.trackType = trackType;
        }
    }
    
    public List<String> getTrackInfoKeys()
    {
        // Returns a copy of the keys, so callers can iterate without holding the stream lock.
        List<String> ret = new ArrayList<String>();
        synchronized(stream.getStreamLock())
        {
           ret.addAll(trackInfo.keySet());
        }
        return ret;
    }

    public void addTrackInfo(String key, String value)
    {
        synchronized(stream.getStreamLock())
        {
            trackInfo.put(key, value);
        }
    }

    public String getTrackInfo(String key)
    {
        String ret = null;
        synchronized(stream.getStreamLock())
        {
            ret = trackInfo.get(key);
        }
        return ret;
    }

    /** Returns the video codec from the stream if one exists. */
    public int getVideoCodecId()
    {
    	int vcodecId = -1;
    	// Returns -1 when the stream has no media stream attached yet.
    	IMediaStream mediaStream = stream.getStream();
    	if (mediaStream != null)
    		vcodecId = mediaStream.getPublishVideoCodecId();
    	return vcodecId;
    }

    /** Returns the audio codec from the stream if one exists. */
    public int getAudioCodecId()
    {
    	int acodecId = -1;
    	IMediaStream mediaStream = stream.getStream();
    	if (mediaStream != null)
    		acodecId = mediaStream.getPublishAudioCodecId();
    	return acodecId;
    }

    /** Loads the frame and display size from the codec config if the track contains video. */
    private final void loadVideoDimensions()
    {
        // Only a video track with a stored codec config is parsed, using the publish video codec
        // id; if parsing yields nothing, the stored dimensions stay unchanged. Callers already
        // hold the stream lock, and Java monitors are reentrant, so the nested synchronized block
        // does not block.
        if (isVideo())
        {
            byte[] avcc = codecConfig;
            if (avcc != null)
            {
                ICodecConfigInfoVideo codecConfigInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), avcc);
                if (codecConfigInfoVideo != null)
                {
                    synchronized(stream.getStreamLock())
                    {
                        frameWidth = codecConfigInfoVideo.getFrameWidth();
                        frameHeight = codecConfigInfoVideo.getFrameHeight();
                        displayWidth = codecConfigInfoVideo.getDisplayWidth();
                        displayHeight = codecConfigInfoVideo.getDisplayHeight();
                    }
                }
            }
        }
    }

    /** Returns the display width or the frame width if not available. */
    public int getDisplayWidth()
    {
        int ret = 0;
        synchronized(stream.getStreamLock())
        {
        	// A non-positive display width triggers a parse attempt; if the config carries no
        	// display width, every call parses again.
        	if (displayWidth <= 0)
                loadVideoDimensions();
            
            // Example: display width 0 and frame width 1280 after parsing gives 1280.
            ret = displayWidth > 0?displayWidth:frameWidth;
        }
        return ret;
    }
    
    /** Returns the video frame width. */
    public int getFrameWidth()
    {
        int ret = 0;
        synchronized(stream.getStreamLock())
        {
            // As with the display getters, a zero frame width leads to a reparse of the codec
            // config on each call.
            if (frameWidth <= 0)
                loadVideoDimensions();
            
            ret = frameWidth;
        }
        return ret;
    }
    
    /** Sets the frame width for the current track. */
    public void setFrameWidth(int frameWidth)
    {
        synchronized(stream.getStreamLock())
        {
            this.frameWidth = frameWidth;
        }
    }
    
    /** Stores the display width. */
    public void setDisplayWidth(int displayWidth)
    {
        synchronized(stream.getStreamLock())
        {
            this.displayWidth = displayWidth;
        }
    }

    /** Returns the display height or the frame height if not available. */
    public int getDisplayHeight()
    {
        int ret = 0;
        synchronized(stream.getStreamLock())
        {
            if (displayHeight <= 0)
                loadVideoDimensions();
            
            // Falls back to the frame height whenever no positive display height could be found.
            ret = displayHeight > 0?displayHeight:frameHeight;
        }
        return ret;
    }
    
    /** Returns the video frame height. */
    public int getFrameHeight()
    {
        int ret = 0;
        synchronized(stream.getStreamLock())
        {
            if (frameHeight <= 0)
                loadVideoDimensions();
            
            ret = frameHeight;
        }
        return ret;
    }
    
    /** Stores the display height. */
    public void setDisplayHeight(int displayHeight)
    {
        synchronized(stream.getStreamLock())
        {
            this.displayHeight = displayHeight;
        }
    }

    /** Sets the frame height for the current track. */
    public void setFrameHeight(int frameHeight)
    {
        synchronized(stream.getStreamLock())
        {
            this.frameHeight = frameHeight;
        }
    }
    
    public boolean isCodecConfig()
    {
        boolean ret = false;
        synchronized(stream.getStreamLock())
        {
            ret = codecConfig != null;
        }
        return ret;
    }



    
    public byte[] getSPS()
    {
        byte[] ret = null;
        synchronized(stream.getStreamLock())
        {
            ret = sps;
        }
        return ret;
    }


    
    public List<byte[]> getPPS()
    {
        List<byte[]> ret = null;
        synchronized(stream.getStreamLock())
        {
            ret = pps;
        }
        return ret;
    }

    
    public byte[] getCodecConfig()
    {
        byte[] ret = null;
        synchronized(stream.getStreamLock())
        {
            ret = codecConfig;
        }
        return ret;
    }

    public void setCodecConfig(byte[] codecConfig)
    {
        synchronized(stream.getStreamLock())
        {
            // SPS and PPS are cleared first, so a null or unsplittable config leaves both null
            // rather than stale values from an earlier config.
            this.codecConfig = codecConfig;
            pps = null;
            sps = null;

            if (this.codecConfig != null)
            {
                // Splits the config into its SPS and PPS list; a null result means the bytes could
                // not be split.
                H264CodecConfigParts parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
                if (parts != null)
                {
                    pps = parts.ppss;
                    sps = parts.sps;
                }
            }
        }        
    }
    
    /** Returns the DecoderConfig bytes if they can be found in the sdp. */
    public byte[] getConfigBytes()
    {
        byte[] configBytes = null;

        // The attribute value is hex text and is decoded into raw bytes; a missing attribute gives
        // null.
        String configHexBytes = getTrackInfo(Base64.substring("", 43 - 34));
        if (configHexBytes != null)
        {
            configBytes = BufferUtils.decodeHexString(configHexBytes);
        } 
        
        return configBytes;
    }

    /** Returns the Profile Level ID bytes if they can be found in the sdp track info. */
    public byte[] getProfileLevelIdBytes()
    {
        byte[] profileLevelIdBytes = null;
        
        String profileLevelBytes = getTrackInfo(Base64.substring("", 1026 / 215));
        
        RTPStream rtpStream = getStream();
        // Without a stream, the profile level is never ignored.
        boolean ignoreProfileLevel = rtpStream != null ? rtpStream.isRTPIgnoreProfileLevelId() : false;
        		
        if (!ignoreProfileLevel && profileLevelBytes != null)
        {
            try
            {
                // Malformed hex makes the decode throw, which is turned into a null result instead
                // of an error.
                profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelBytes.replace("", "").replace("",""));
            }
            catch (Exception e)
            {
                profileLevelIdBytes = null;
            }
        }
        
        return profileLevelIdBytes;
    }

    public void extractCodecConfigFromTrackInfo()
    {
        byte[] codecConfigBytes = null;
        byte[] spsBytes=null;
        List<byte[]> ppsBytesList=null;

        if (isVideo())
        {
            if (codecConfigBytes == null)
            {
                // Video configuration comes from the parameter-sets attribute; without it,
                // codecConfig stays as it was.
                String parameterSets = getTrackInfo(FileChunk.toString(42 + 55, ""));
                if (parameterSets != null)
                {
                    // Base64 encoded NAL units, type 7 is SPS and type 8 is PPS
                    String[] parameterSetParts = parameterSets.split(Base64.substring("", -10 - 22));
                    int numPPS=0;
                    for(int i=0;i<parameterSetParts.length;i++)
                    {
                        if (parameterSetParts[i].trim().length() > 0)
                        {
                            // Blank entries are skipped; each remaining entry is Base64-decoded on
                            // its own.
                            byte[] b = Base64.decode(parameterSetParts[i].trim());
                            if (b != null)
                            {
                                // The low five bits of the first byte give the type; for example
                                // 0x67 & 0x1f = 7 (SPS) and 0x68 & 0x1f = 8 (PPS). A later SPS
                                // replaces an earlier one, while every PPS is appended.
                                int nalType = b[0] & 0x1f;
                                if (nalType == 7)
                                    spsBytes = b;
                                else if (nalType == 8)
                                {
                                    if (ppsBytesList==null)
                                        ppsBytesList=new ArrayList<byte[]>();
                                    ppsBytesList.add(b);
                                    numPPS++; 
                                }
                            }
                        }
                    }
                    // A codec config is built only when at least one SPS and one PPS were found.
                    if (spsBytes!=null && numPPS > 0)
                    {
                        try {
                            // The profile-level-id bytes, or null, are passed along; a build
                            // failure is logged and leaves codecConfigBytes null.
                            codecConfigBytes = RTPUtils.formatH264CodecConfig(spsBytes, ppsBytesList, getProfileLevelIdBytes());
                        } catch (Exception e) { WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.toString(-11 - -26, "")+e.toString()); }
                    }
                    else
                    {
                    	// Each missing part gets its own warning so the log shows which parameter
                    	// set was absent.
                    	if (spsBytes==null)
                    		WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.substring("", -38 - -50));
                    	if (ppsBytesList==null)
                    		WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.substring("", 12 - -5));
                    	else if (ppsBytesList.size()==0)
                    		WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.substring("", -6 - 51));
                    }
                }
            }
        } 
        else if (isAudio())
        {
            String mediaFormat = getTrackInfo(Base64.substring("", 39 * 43));
            // For a matching media format, the Base64 config attribute is decoded.
            if (mediaFormat != null && mediaFormat.equalsIgnoreCase(FileChunk.toString(-7 - 58, "")))
            {
                String configBytesBase64 = getTrackInfo(FileChunk.toString(45 * 7, ""));
                if (configBytesBase64 != null)
                {
                    codecConfigBytes = Base64.decode(configBytesBase64);
                }
            }

            // A hex config attribute, if present, is decoded last and so replaces any Base64
            // config.
            String configBytesHex = getTrackInfo(FileChunk.toString(20 + 103, ""));
            if (configBytesHex != null)
            {
                codecConfigBytes = BufferUtils.decodeHexString(configBytesHex);
            }
        }
        
        // codecConfig is replaced only when something was built, keeping an earlier config
        // otherwise.
        if (codecConfigBytes != null)
        	codecConfig = codecConfigBytes;
        // For video, sps and pps are always overwritten, even with null when no parameter sets
        // were found.
        if (isVideo())
        {
        	sps = spsBytes;
        	pps = ppsBytesList;
        }
        
        // Connection data is looked up on the track first and then on the stream.
        String connectionData = getTrackInfo(Base64.substring("", 265 / 82));
        if (connectionData == null)
        {
            connectionData = getStream().getStreamInfo(FileChunk.toString(-47 + 69, ""));
        }
        if (connectionData != null)
        {
            String parts[] = connectionData.split(FileChunk.toString(784 / 181, ""));
            // The address is the third field (index 2), so data with fewer than three fields
            // changes nothing.
            if (parts.length >= 3)
            {
                String hosts = parts[2];
                if (hosts.indexOf("") >= 0)
                {
                    // The address field may also carry a TTL and an address count after the host;
                    // the first part always becomes the host.
                    String parts2[] = hosts.split("");
                    if (parts2.length > 0)
                        host = parts2[0];
                    if (parts2.length > 1)
                    {
                        int ttl = -1;
                        try{ ttl = Integer.parseInt(parts2[1]); }catch(Exception e){}
                        // A TTL of 0 or more is accepted here for both RTP and RTCP; unparseable
                        // text leaves ttl at -1 and the defaults stay.
                        if (ttl >= 0)
                        {
        					rtpTTL = ttl;
        					rtcpTTL = ttl;
                        }
                    }
                    if (parts2.length > 2)
                    {
                    	int addressCount = -1;
                        try{ addressCount = Integer.parseInt(parts2[2]); }catch(Exception e){}
                        if (addressCount >= 0)
                        {
        					rtpAddressCount = addressCount;
        					rtcpAddressCount = addressCount;
                        }
                    }
                }
                else
                    host = hosts;
            }
        }
    }

    /**
     * These port accessors lock the track object itself, not the stream lock.
     */
    public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}
    
    public IVHost getVHost()
    {
        return stream.getVHost();
    }
    
    public RTPContext getRTPContext()
    {
        // Returns null when the stream has no vhost.
        RTPContext ret = null;

        IVHost vhost = stream.getVHost();
        if (vhost != null)
            ret = vhost.getRTPContext();

        return ret;
    }
    
    public void bind()
    {
		// The packetizer's wrapped flag is refreshed on every bind, so a value chosen in setup
		// takes effect here.
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(rtpWrapped);

		String bindAddress;
		// Sockets are opened only when the track neither sends to a stream destination nor carries
		// data interleaved on the RTSP connection.
		if (!usesRtpDestination && !interleaved)
    	{
			bindAddress = getBindAddress();
			String outAddress = getOutHost();
			if (outAddress == null)
				outAddress = getRTPStream().getOutHost();
    		
			boolean isMulticast = false;
	
			// Publishing listens on the bind address, so that address decides multicast; playing
			// sends to the out address, so that one decides.
			if (getRTPStream().isModePublish())
			{
				isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			}
			else
			{
				isMulticast = NetworkUtils.isAddressMulticast(outAddress);
			}
	
			// Unicast needs local ports: when none are held, a pair is reserved and RTCP takes the
			// next number, e.g. 6970 for RTP and 6971 for RTCP. Multicast keeps whatever port
			// numbers were set.
			if (!isMulticast)
			{
				if (rtpInPortNum < 0)
	    		{
	                rtpInPortNum = getRTPContext().acquireUDPPortPair();
	                rtcpInPortNum = rtpInPortNum + 1;
	    		}
			}
	
	        // port type 1 when publishing, 2 otherwise
			int portType = getRTPStream().isModePublish() ? 1 : 2;
        
	        // Ports are created once and reused on later binds, while handler, TTL and address
	        // count are applied again before each bind.
	        if (rtpPort == null)
	        {
	            rtpPort = new RTPPort(bindAddress, rtpInPortNum, outAddress, rtpOutPortNum, isMulticast);
	            rtpPort.setTrack(this);
	        }
	        if (rtpPort != null)
	        {
	            rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
	            rtpPort.bind(portType);
	        }
	
	        // No RTCP socket is opened when setup turned RTCP off because the client gave a single
	        // port.
	        if (isRTCP())
	        {
		        if (rtcpPort == null)
		        {
		            rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, outAddress, rtcpOutPortNum, isMulticast);
		            rtcpPort.setTrack(this);
		        }
		        if (rtcpPort != null)
		        {
		            rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
		            rtcpPort.bind(portType);
		        }
	        }
    	}

        // Clears the send-error state so the first failure after this bind is logged again.
        rtpSendErrorReported = true;
        rtcpSendErrorReported = true;
    }

    /**
     * Closes both sockets, returns the local port numbers to the RTP context and marks them as not
     * held.
     */
    public void unbind()
    {
    	if (rtpPort != null)
    		rtpPort.shutdown();
    	rtpPort = null;
    	if (rtcpPort != null)
    		rtcpPort.shutdown();
    	rtcpPort = null;

    	// Adjacent ports starting on an even number, e.g. 6970/6971, go back as one pair through
    	// the RTP number; any other combination is released one number at a time.
    	if (rtpInPortNum > 0)
    	{
    		RTPContext context = getRTPContext();
    		// if even we can assume it used acquireUDPPortPair and release it as a pair
    		if (rtpInPortNum % 2 == 0 && rtpInPortNum+1 == rtcpInPortNum)
    			context.releaseUDPPortPair(rtpInPortNum);
    		else
    		{
    			context.releaseUDPPortPair(rtpInPortNum);
    			context.releaseUDPPortPair(rtcpInPortNum);
    		}
    	}
    	rtpInPortNum = -1;
    	rtcpInPortNum = -1;
    }
    
    /**
     * The sockets go first so no further packets reach the depacketizer, which is then shut down
     * and dropped.
     */
    public void shutdown(RTPRequestStatus status)
    {
    	unbind();
    	if (rtpDePacketizer != null)
    		rtpDePacketizer.shutdown(this);
    	rtpDePacketizer = null;
    }

    /**
     * A multicast host is bound directly; a unicast RTSP stream binds to the RTSP bind address;
     * anything else uses the host, which may be null.
     */
    private final String getBindAddress()
    {
        String address = null;
    	boolean isMulticast = false;
        String host = getHost();
        if (host != null && host.length()>0)
    		isMulticast = NetworkUtils.isAddressMulticast(host);
        
        if (!isMulticast && stream.isRTSP())
        	address = stream.getRTSPBindIpAddress();
        else
        	address = getHost();
        return address;
    }

    /**
     * Reserves a port pair only when neither port is positive, so ports from the session
     * description or an earlier call are kept.
     */
    public void addPorts()
    {
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
        {
            rtpInPortNum = getRTPContext().acquireUDPPortPair();
            rtcpInPortNum = rtpInPortNum + 1;
        }
    }

    public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}

	public int getRTPInPortNum()
    {
        return rtpInPortNum;
    }

    public int getRTCPInPortNum()
    {
        return rtcpInPortNum;
    }
    
    public RTPPort getRTPPort()
    {
        return rtpPort;
    }

    public RTPPort getRTCPPort()
    {
        return rtcpPort;
    }
    
    /**
     * Interleaved tracks register both handlers with the session under their channel numbers so
     * that framed data from the RTSP connection reaches them.
     */
    public void attachToWMSSession(RtmpSessionInfo sessionInfo)
    {
    	if (interleaved)
    	{
    		sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
    		sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
    	}
    }

	/**
	 * Clearing is left to the session; the track's channel numbers are not passed along.
	 */
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
    {
    	sessionInfo.clearRTPInterleaveHandler();
    }

    /**
     * Binds only for the non-UDP case; when isUDP is true nothing happens here.
     */
    public void record(RTPRequestStatus status, boolean isUDP)
	{
		if (!isUDP)
		{
			bind();
		}
	}
    
    public void play(RTPRequestStatus status, boolean isUDP)
	{
		if (!isUDP)
		{
			bind();
		}
	}
	
	public void pause(RTPRequestStatus status)
	{
	}

	public int getTimescale()
	{
        int ret = 0;
        synchronized(stream.getStreamLock())
        {
            ret = timescale;
        }
        return ret;
	}
	
	public void setTimescale(int timescale)
	{
        synchronized(stream.getStreamLock())
        {
            this.timescale = timescale;
        }
	}
	
	public int getChannelCount()
	{
        int ret = 0;
        synchronized(stream.getStreamLock())
        {
            ret = channelCount;
        }
        return ret;
	}
	
	public void setChannelCount(int channelCount)
	{
	    synchronized(stream.getStreamLock())
        {
	        this.channelCount = channelCount;
        }
	}

	public String getSampleType()
	{
        String ret = null;
        synchronized(stream.getStreamLock())
        {
            ret = sampleType;
        }
        return ret;
	}
	
	public void setSampleType(String sampleType)
	{
	    synchronized(stream.getStreamLock())
        {
	        this.sampleType = sampleType;
        }
	}
	
	public RTPStream getRTPStream()
    {
        return stream;
    }
    
    /**
     * Unlike unbind, this only drops the references; the sockets are not shut down and no port
     * numbers are released.
     */
    public void clearPorts()
    {
        synchronized(stream.getStreamLock())
        {
        	rtpPort = null;
            rtcpPort = null;
        }
    }

    /**
     * Transport parsing runs first because the flags and ports it sets decide the depacketizer,
     * destination and port choices made under the stream lock afterwards. Inner failures are
     * swallowed; outer ones are logged.
     */
    public void setup(RTPRequestStatus status, String transportStr)
	{
    	try {
    		boolean isMulticast = false;
    		String foundMode = null;
    		
    		if (transportStr != null)
    		{
				// The stream picks the best matching transport, which is then split into
				// parameters.
				String transports = getRTPStream().transportFindBestMatch(transportStr);
				String transportParts[] = transports.split(FileChunk.toString(-8 + 23, ""));
				for(int ii = 0; ii < transportParts.length; ii++)
				{
					String transportPart = transportParts[ii].trim();
					if (transportPart.length()>0)
					{
						// The mode is kept only when the very first parameter is non-empty.
						if (ii == 0)
							foundMode = transportPart; // save the first parameter as the mode requested
						// Two parameter prefixes set or clear the multicast flag used later to
						// accept or drop a stream destination.
						if (transportPart.startsWith(FileChunk.toString(1034 / 182, "")))
					    {
							isMulticast = true;
					    }
						else
						if (transportPart.startsWith(FileChunk.toString(45 * 19, "")))
						{
							isMulticast = false;
						}
					    else
						if (transportPart.startsWith(Base64.substring("", -45 - 46)))
						{
							int cutIndex = transportPart.indexOf("");
							if (cutIndex >= 0)
								transportPart = transportPart.substring(0, cutIndex);

							int portStart = transportPart.indexOf("");
							if (portStart < 0)
								portStart = transportPart.indexOf("");
							if (portStart >= 0)
							{
								// Example: a port value of 5000 and 5001 sets RTP out to 5000 and
								// RTCP out to 5001; a single 5000 sets RTP out and turns RTCP off.
								// Non-numeric values are ignored silently.
								String[] ports = transportPart.substring(portStart + 1).split(FileChunk.toString(12 - 10, ""));
								if (ports.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										rtcpOutPortNum = Integer.parseInt(ports[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (ports.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (transportPart.startsWith(Base64.substring("", 41 * 9)))
						{
							int valueIndex = transportPart.indexOf("");
							if (valueIndex >= 0)
							{
								String ttlStr = transportPart.substring(valueIndex+1);
								int ttl = -1;
								try{ ttl = Integer.parseInt(ttlStr); }catch(Exception e){}
								// Only a positive TTL replaces the RTP and RTCP TTLs.
								if (ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						}
						else if (transportPart.startsWith(Base64.substring("", 1070 / 213)))
						{
							// An interleaved parameter switches the track to interleaved mode; its
							// numbers become channels, parsed like the port pair above.
							interleaved = true;
							
							int portStart = transportPart.indexOf("");
							if (portStart < 0)
								portStart = transportPart.indexOf("");
							if (portStart >= 0)
							{
								String[] ports = transportPart.substring(portStart + 1).split(FileChunk.toString(-32 - 39, ""));
								if (ports.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										rtcpOutPortNum = Integer.parseInt(ports[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (ports.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
				}
    		}
            RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				synchronized(stream.getStreamLock())
				{
					RTPDePacketizerItem rtpDePacketizerItem = null;
					// Publishing needs a depacketizer, looked up by the name resolved in announce.
					if (getRTPStream().isModePublish())
					{
	                	rtpDePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(rtpDePacketizerName);
	                    IApplicationInstance applicationInstance = getRTPStream().getAppInstance();
	                    if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
	                    {
	                        boolean isMulticast2 = false;
	                        String bindAddress = getBindAddress();
	                        if (bindAddress != null)
	                        	isMulticast2 =  NetworkUtils.isAddressMulticast(bindAddress);
	                        // Frames are waited on only for non-interleaved multicast input.
	                        setWaitForFirstEnd(!isInterleaved() && isMulticast2);
	                    }
	                    
	                    if (rtpDePacketizerItem != null)
	                    {
	                    	// If the factory returns null, no startup follows and incoming packets
	                    	// are dropped by the handlers.
	                    	rtpDePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpDePacketizerItem, applicationInstance);
	                    }
	                    else
	                        WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.substring("", 17 * 9)+getSampleType()+"");
	                    
	                    if (rtpDePacketizer != null)
	                    	rtpDePacketizer.startup(this);
					}
					else if (foundMode != null)
					{
						// see if a destination was added and use it if so
						RTPStream stream = getRTPStream(); 
						// A destination set on the stream is kept only when its multicast flag
						// matches the request; otherwise it is removed from the stream.
						RTPDestination rtpDestination = stream.getRTPDestination();
						if (rtpDestination != null)
						{
							if (isMulticast != rtpDestination.isMulticast())
								stream.setRTPDestination(null);
							else
							{
								usesRtpDestination = true;
								if (rtpDestination.isMulticast())
								{
									getRTPPort().setTTL(rtpDestination.getTTL());
									getRTCPPort().setTTL(rtpDestination.getTTL());
								}
							}
						}
						
						if (!usesRtpDestination)
						{
							if (stream.isMPEGTSOut())
							{
								// For MPEG-TS output, the mode prefix decides whether packets are
								// RTP-wrapped.
								if (foundMode.startsWith(FileChunk.toString(120 + 69, "")))
									rtpWrapped = false;
								else if (foundMode.startsWith(FileChunk.toString(14 - -20, "")))
									rtpWrapped = true;
							}
							
							// A mode suffix requesting interleaving without channels gets channels
							// from the stream, RTCP on the next one, e.g. 4 and 5.
							if (foundMode.endsWith(Base64.substring("", 1039 / 242)) && !interleaved)
							{
								int autoAllocatePort = getRTPStream().getAutoAllocateInterleavePorts();
								interleaved = true;
								interleaveAutoAllocated = true;
								rtpOutPortNum = autoAllocatePort;
								rtcpOutPortNum = autoAllocatePort + 1;
							}
						}
					}
					// Ports are reserved only for tracks that open their own UDP sockets.
					if (!usesRtpDestination && !interleaved)
					{
						boolean isHostmulticast = false;
				        String host = getHost();
				        if (host != null && host.length()>0)
				        	isHostmulticast = NetworkUtils.isAddressMulticast(host);
				        if (!isHostmulticast && stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts())
				        {
							// For unicast RTSP that does not insist on SDP ports, zeroing both
							// numbers makes addPorts reserve a fresh pair.
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
				        }
		                addPorts();
					}
				}
			}
			catch (Exception e)
			{
			}
	    }
		catch (Exception e)
		{
		    // Reported under the RTSPCore logger, as are the other RTSP-facing messages in this
		    // class.
		    WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(39 - -27, "") + e.toString());
			e.printStackTrace();
		}
	}

    public String getAnnounceData() 
    {
        return announceData;
    }

    public void setAnnounceData(String announceData) 
    {
        this.announceData = announceData;
    }
    
    public IRTPDePacketizer getRTPDePacketizer()
    {
        IRTPDePacketizer ret = null;
        synchronized(stream.getStreamLock())
        {
            ret = rtpDePacketizer;
        }
        return ret;
    }

    public String getRTPDePacketizerName()
    {
        String ret = null;
        synchronized(stream.getStreamLock())
        {
            ret = rtpDePacketizerName;
        }
        return ret;
    }
    
    public void setRTPDePacketizerName(String rtpDePacketizerName)
    {
    	this.rtpDePacketizerName = rtpDePacketizerName;
    }

    /**
     * Resolves the depacketizer name from the RTP context if it has not been set; if it is still
     * null, status 461 is set on the request.
     */
    public void announce(RTPRequestStatus status)
	{
    	try
		{
    		if (rtpDePacketizerName == null)
    			rtpDePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
    		
			if (rtpDePacketizerName == null)
				RTSPStatics.setStatus(status, 461, Base64.substring("", 111 + 31));
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(23 * 23, "") + e.toString());
		}
	}

    /**
     * Builds the transport reply from the best-matching client transport plus the addresses, ports
     * or channels this track actually uses.
     */
    public String getTransportStr(String transport)
	{
    	RTPStream stream = getRTPStream();
		String outTransport = stream.transportFindBestMatch(transport);
		String specifierStr = "";
		
		if (stream.getMode() == RTPStream.MODE_PLAY)
		{
			// Only play mode adds the SSRC, in upper-case hex, as a specifier.
			String hexSSRC = Long.toHexString(getSSRC());
			while (hexSSRC.length() < 8)
				hexSSRC = "" + hexSSRC;
			hexSSRC = hexSSRC.toUpperCase();
			specifierStr = Base64.substring("", 49 * 11) + hexSSRC;
		}
		
		// A destination supplies host, port pair and TTL; a stream-wide destination takes
		// precedence over per-media video or audio settings.
		if (usesRtpDestination)
		{
			RTPDestination rtpDestination = stream.getRTPDestination();
			if (rtpDestination != null)
			{
				String host = null;
				int port = -1;
				
				if (rtpDestination.isStream())
				{
					host = rtpDestination.getHost();
					port = rtpDestination.getStreamPort();
				}
				else if (isVideo())
				{
					host = rtpDestination.getVideoHost();
					port = rtpDestination.getVideoPort();
				}
				else
				{
					host = rtpDestination.getAudioHost();
					port = rtpDestination.getAudioPort();
				}
				
				outTransport += FileChunk.toString(-35 - -3, "") + host;
				// The destination port and the next one are reported, e.g. 5000 and 5001.
				outTransport += FileChunk.toString(-60 - 28, "") + port + "" + (port + 1);
				outTransport += Base64.substring("", 55 * 43) + rtpDestination.getTTL();
				
				outTransport += specifierStr;
			}
		} 
		else if (interleaveAutoAllocated)
		{
			// The RTCP channel is appended only when RTCP is on.
			outTransport += Base64.substring("", 39 * 31) + rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "");
			outTransport += specifierStr;
		}
		else if (!interleaved)
		{
			// The source is the RTSP connection address, falling back to the host when it is
			// absent or matches a special value; the local in ports follow.
			String source = getStream().getRTSPConnectionIpAddress();
			if (source == null)
				source = getHost();
			else if (source.equals(FileChunk.toString(29 * 49, "")))
				source = getHost();
			
			outTransport += Base64.substring("", -17 - -33) + source;
	    	outTransport += Base64.substring("", -18 - -35) + getRTPInPortNum() + (isRTCP() ? "" + getRTCPInPortNum() : "");
			outTransport += specifierStr;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.toString(-21 - -56, "")+outTransport);
		return outTransport;
	}

	/**
	 * A client-chosen interleaved transport gets no additions, not even the SSRC specifier.
	 */
	public void setInterleaved(boolean interleaved)
	{
        synchronized(stream.getStreamLock())
        {
	        this.interleaved = interleaved;
        }
	}

	public boolean isInterleaved()
	{
        boolean ret = false;
        synchronized(stream.getStreamLock())
        {
        	ret = interleaved;
        }
        return ret;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	/** Lets the stream check whether to send metadata for this track. */
	public void checkSendMetadata(long timecode)
	{
		stream.checkSendMetadata(timecode, this);
	}

	/** Retrieves the SSRC for use in RTP packet formatting. */
	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mMapType;
	}

	public void setMMapType(int mMapType)
	{
		this.mMapType = mMapType;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public InetSocketAddress getRTPOutAddress()
	{
		// Uses the stream's out host, not the track override, with the track's out port; stays
		// null while the port is not positive.
		if (rtpOutAddress == null)
		{
			// use the stream address with the track port
			String sendIPAddress = getRTPStream().getOutHost();
			int rtpSendPortNumber = getRTPOutPortNum();
			if (rtpSendPortNumber > 0)
				rtpOutAddress = new InetSocketAddress(sendIPAddress, rtpSendPortNumber);
		}
		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			// use the stream address with the track port
			String sendIPAddress = getRTPStream().getOutHost();
			int rtpSendPortNumber = getRTCPOutPortNum();
			if (rtpSendPortNumber > 0)
				rtcpOutAddress = new InetSocketAddress(sendIPAddress, rtpSendPortNumber);
		}
		return rtcpOutAddress;
	}

	/**
	 * Interleaved data is framed on the RTSP socket; otherwise it goes out as UDP through the RTP
	 * port.
	 */
	public void sendRTPMessage(OutputStream rtspSocketOutput, byte[] buffer, int offset, int length)
	{
		if (interleaved)
		{
			try
			{
				byte[] interleavedHeader = new byte[4];
				interleavedHeader[0] = '$';
				// The channel is masked to seven bits, so channel 130 would be written as 2; the
				// payload length follows in two bytes.
				interleavedHeader[1] = (byte) (rtpOutPortNum & 0x7f); // rtp over tcp interleaved header
				BufferUtils.intToByteArray(length, interleavedHeader, 2, 2);
	
				rtspSocketOutput.write(interleavedHeader, 0, interleavedHeader.length);
				rtspSocketOutput.write(buffer, offset, length);
			}
			catch (Exception e)
			{
				// A failed write is logged only once until the next bind resets the flag.
				if (rtpSendErrorReported)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.substring("", 51 * 11) + e.toString());
				rtpSendErrorReported = false;
			}
		}
		else
		{
			InetSocketAddress rtpSendAddress = getRTPOutAddress();
			// Without an out address nothing is sent.
			if (rtpSendAddress != null)
				getRTPPort().sendResponse(buffer, offset, length, rtpSendAddress);
		}
		
        // The payload length is counted as outgoing whether or not the send happened or succeeded;
        // the 4-byte header is not counted.
        getStream().getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);

        IMediaStream mediaStream = getStream().getStream();
        if (mediaStream != null)
        	mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);

	}

	/**
	 * Returns header plus payload bytes only for a successful interleaved send, e.g. 104 for a
	 * 100-byte packet; the UDP path returns 0.
	 */
	public int sendRCTPMessage(OutputStream rtspSocketOutput, byte[] buffer, int offset, int length)
	{
		int bytesSent = 0;
		if (interleaved)
		{
			try
			{
				byte[] interleavedHeader = new byte[4];
				interleavedHeader[0] = '$';
				interleavedHeader[1] = (byte) (rtcpOutPortNum & 0x7f); // rtp over tcp interleaved header
				BufferUtils.intToByteArray(length, interleavedHeader, 2, 2);
	
				rtspSocketOutput.write(interleavedHeader, 0, interleavedHeader.length);
				rtspSocketOutput.write(buffer, offset, length);
				bytesSent += interleavedHeader.length;
				bytesSent += length;
			}
			catch (Exception e)
			{
				if (rtcpSendErrorReported)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.substring("", 32 + 21) + e.toString());
				rtcpSendErrorReported = false;
			}
		}
		else
		{
			InetSocketAddress rtcpSendAddress = getRTCPOutAddress();
			if (rtcpSendAddress != null)
				getRTCPPort().sendResponse(buffer, offset, length, rtcpSendAddress);
		}
		
        getStream().getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);

        IMediaStream mediaStream = getStream().getStream();
        if (mediaStream != null)
        	mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);

        return bytesSent;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}
	
	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public void setPublishVideoCodecId(int cid)
    {
        RTPStream rtpStream = getRTPStream();
        if (rtpStream != null)
        {
            IMediaStream mediaStream = rtpStream.getStream();
            if (mediaStream != null)
                mediaStream.setPublishVideoCodecId(cid);
        }
    }

    public void setPublishAudioCodecId(int cid)
    {
        RTPStream rtpStream = getRTPStream();
        if (rtpStream != null)
        {
            IMediaStream mediaStream = rtpStream.getStream();
            if (mediaStream != null)
                mediaStream.setPublishAudioCodecId(cid);
        }
    }

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}

	/**
	 * Inner class, so it reads the enclosing track's current rtpDePacketizer on each packet rather
	 * than a copy.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
	    RTPTrack track = null;

	    public HandleRTCPMessage(RTPTrack track)
	    {
	    	this.track = track;
	    }

	    public void handleMessage(SocketAddress fromAddress, byte[] buffer, int offset, int length)
	    {
	        RTPStream stream = track.getRTPStream();
            Object streamLock = stream.getStreamLock();
            // Touching the stream and feeding the depacketizer share one locked block, so packets
            // are processed one at a time with other stream-locked calls.
            synchronized(streamLock)
            {
            	stream.touch();
                if (rtpDePacketizer != null)
                    rtpDePacketizer.handleRTCPPacket(fromAddress, track, buffer, offset, length);
            }

	        // Counters are updated outside the lock and even when no depacketizer exists.
	        stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);

	        IMediaStream mediaStream = stream.getStream();
	        if (mediaStream != null)
	        {
	            mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);
	            
	            // The cast requires the media stream to be a MediaStream; pending direct messages
	            // are flushed under the stream lock.
	            if (((MediaStream)mediaStream).isSendDirectMessages() == true)
	            {
	                synchronized(streamLock)
	                {
	                    ((MediaStream)mediaStream).processSendDirectMessages();
	                }	                
	            }	            
	        }
	    }
	}

	/**
	 * RTP counterpart of the RTCP handler: same locking, counting and direct-message flushing, but
	 * passes packets to handleRTPPacket.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
	    private RTPTrack track = null;
	    
	    public HandleRTPMessage(RTPTrack track)
	    {
	    	this.track = track;
	    }

	    public void handleMessage(SocketAddress fromAddress, byte[] buffer, int offset, int length)
	    {
	        RTPStream stream = track.getRTPStream();
            Object streamLock = stream.getStreamLock();
	        synchronized(streamLock)
            {
                stream.touch();
	        	// Packets arriving before setup creates a depacketizer, or after shutdown clears
	        	// it, are only counted.
	        	if (rtpDePacketizer != null)
	        		rtpDePacketizer.handleRTPPacket(fromAddress, track, buffer, offset, length);
            }

	        stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
	        
            IMediaStream mediaStream = stream.getStream();
            if (mediaStream != null)
	        {
            	mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);

	            if (((MediaStream)mediaStream).isSendDirectMessages() == true)
	            {
	                synchronized(streamLock)
	                {
	                    ((MediaStream)mediaStream).processSendDirectMessages();
	                }	                
	            }
	        }
	    }

	}
	
}
