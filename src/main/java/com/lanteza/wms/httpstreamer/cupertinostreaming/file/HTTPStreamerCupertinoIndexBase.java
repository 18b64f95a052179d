/*
 * Builds a segmented media playlist and serves its segments from a list of index items that
 * subclasses add through addIndexItem. The seven-argument init stores the request context and
 * reads the relative-URL flags. The no-argument init reads the target chunk duration once, and
 * getPlaylistStr runs it lazily. getPlaylistStr walks the items twice: first to find the largest
 * rounded segment duration, then to write key lines, duration lines and numbered segment names.
 * getChunk maps such a 1-based segment number back to an item and has the subclass fill it through
 * fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Segment entries in playlist order; the item at position i is served as segment number i+1 by
	 * both getPlaylistStr and getChunk.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items  = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target segment length in milliseconds; getPlaylistStr divides it by 1000 to get the playlist
	 * target in seconds.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Stays true until the no-argument init has read the duration settings, so that lookup happens
	 * only once per instance.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	protected int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	/**
	 * -1 means not set; getStreamBitrates adds both bitrates as they stand, so with neither set it
	 * reports -2.
	 */
	protected int audioBitrate = -1;
	/**
	 * In audio-only playlists, getPlaylistStr checks this codec id: 2 selects the MP3 stream mode
	 * and any other value selects AAC.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0;

	protected WMSProperties properties = new WMSProperties();
	
	protected long playStart = 0;
	/**
	 * Both values are only stored here by init and the setters and returned by the getters;
	 * nothing else in this class reads them.
	 */
	protected long playDuration = -1;
	protected MediaCodecInfoVideo codecInfoVideo =  new MediaCodecInfoVideo(); 
	protected MediaCodecInfoAudio codecInfoAudio =  new MediaCodecInfoAudio(); 

	abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	/**
	 * Must run before the no-argument init, adjustStreamName or getPlaylistStr, since they
	 * dereference the appContext or appInstance set here.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamKey, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		// Video id 7 and audio id 10 are ids that videoCodecString and audioCodecString turn into
		// codec strings; audio id 2 is the only other one they handle.
		this.codecInfoVideo.setCodecId(7);
		this.codecInfoAudio.setCodecId(10);
		
		WMSProperties props = appContext.getProperties();
		WMSProperties app_props = appInstance.getProperties();

	    // Each setting is read from the context properties and then from the application-instance
	    // properties, each lookup defaulting to the previous result, so the last source that
	    // defines a key wins; the second key pair in turn overrides the first.
	    this.relativePlaylistItems = props.getPropertyBoolean(Base64.substring("",-55 - 54), this.relativePlaylistItems);
		this.relativePlaylistItems = app_props.getPropertyBoolean(FileChunk.toString(13 * 43,""), this.relativePlaylistItems);

		this.relativePlaylistItems = props.getPropertyBoolean(FileChunk.toString(111 + 14,""), this.relativePlaylistItems);
		this.relativePlaylistItems = app_props.getPropertyBoolean(FileChunk.toString(34 + 108,""), this.relativePlaylistItems);

		this.relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.toString(98 + 122,""), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = app_props.getPropertyBoolean(Base64.substring("",-1 - 9), this.relativePlaylistPlaylists);

		this.relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.toString(583 / 103,""), this.relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = app_props.getPropertyBoolean(FileChunk.toString(49 * 25,""), this.relativePlaylistPlaylists);
	}
	
	/**
	 * Resolves a play alias through the session and then strips a stream extension; when the alias
	 * resolves to null this returns null, which leaves getStreamNames with an empty list.
	 */
	protected String adjustStreamName(String streamNames)
	{
		String streamName = "";
		String ext = Base64.substring("",293 / 42);
		
		// The cast requires appInstance to be an ApplicationInstance; any other implementation
		// throws ClassCastException here.
		streamNames = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamNames,this.httpStreamerSession);
		
		if (streamNames != null)
		{
			String[] nameParts = ModuleUtils.decodeStreamExtension(streamNames, ext);
			streamNames = nameParts[0];
			String currExt = nameParts[1];

			boolean annotationFound = streamNames.indexOf(FileChunk.toString(313 / 91,"")) >= 0;

			int idx = streamNames.indexOf("");
			if(!annotationFound && idx >= 0)
			{
				streamName = streamNames.substring(idx+1);
				streamNames = streamNames.substring(0, idx);
			}
		}
		return streamNames;
	}
	
	
	public void close()
	{
		
	}

	public void open()
	{
		
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return this.appContext;
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();

		streamNames.add(this.streamName);
		
		return streamNames;
	}
	
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		String streamName = this.adjustStreamName(this.streamName);
		if (streamName != null)
		{
			streamNames.add(streamName);
		}
		
		return streamNames;
	}
	
	/**
	 * Adds the two bitrates in int arithmetic and then widens the sum; for example, 800000 video
	 * plus 128000 audio gives 928000. The list always holds exactly one entry.
	 */
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		
		long bitrate = this.videoBitrate + this.audioBitrate;
		streamBitrates.add(bitrate);
		
		return streamBitrates;
	}
	
	/**
	 * Segment numbers parsed from chunkUrl are 1-based, so number 1 maps to items.get(0); a zero,
	 * negative or past-the-end number returns null, and fillChunk is not called.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkUrl, boolean audioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkUrl);
		if (index > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = (index-1 < this.items.size()) ? this.items.get(index-1) : null;
			if (item != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(index);
				fillChunk(item,chunk,audioOnly);
			}
		}
		return chunk;
	}

	/**
	 * Reads the target chunk duration through four lookups in turn, each defaulting to the
	 * previous result, so the last defined key wins. Later calls do nothing, so settings changed
	 * afterwards are not picked up.
	 */
	public void init()
	{
		if (init)
		{
	        WMSProperties props = this.appContext.getProperties();
	        WMSProperties app_props = this.appContext.getAppInstance().getHTTPStreamerProperties();
	        
    		this.chunkDurationTarget = props.getPropertyInt(FileChunk.toString(55 + 80,""),this.chunkDurationTarget);
    		this.chunkDurationTarget = app_props.getPropertyInt(FileChunk.toString(58 + 23,""),this.chunkDurationTarget);
    		this.chunkDurationTarget = props.getPropertyInt(Base64.substring("",102 + 101),this.chunkDurationTarget);
    		this.chunkDurationTarget = app_props.getPropertyInt(Base64.substring("",58 + 38),this.chunkDurationTarget);
    		init = false;
		}
	}
	
	/**
	 * Loads the duration settings if needed, then builds the playlist text from a header and two
	 * passes over the items; with no items, only the header, target and closing lines are written.
	 */
	public String getPlaylistStr(boolean audioOnly)
	{
		init();
		
		StringBuffer sb = new StringBuffer();
		// The integer division happens before Math.round, so 10500 ms yields "10" rather than
		// "11", and anything under 1000 ms yields "0".
		String playlistDurationStr = (Math.round(this.chunkDurationTarget / 1000)) + "";
		
		int xVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
		// Only the streamer context subclass supplies a version; other contexts use the default,
		// and a version of zero or less leaves out the version line.
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			xVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();			

		sb.append(Base64.substring("",-3 - -59));
		
		if(xVersion>0)
			sb.append(Base64.substring("", 1530 / 245).replace("",xVersion+"")+"\n");
		
		long pldMax = 10;
		// A parse failure leaves pldMax at 10; otherwise the configured target is the lowest value
		// the computed maximum can take.
		try { pldMax = Long.parseLong(playlistDurationStr); }catch(Exception e) {}

		long currTime = 0;
		
		// find the longest rounded item duration for the target duration
		Iterator<IHTTPStreamerCupertinoIndexItem> iterItems = this.items.iterator();
		if(this.items.size()>0)
			currTime = this.items.get(0).getStartTimecode();

		// currTime advances by the rounded durations rather than the real stop times, so rounding
		// errors do not build up. With start 0 and stops 4400 and 9000, the items get 4 and then 5
		// seconds, and currTime ends at 9000. Non-positive durations become 1, and the longest
		// duration raises pldMax.
		while(iterItems.hasNext())
		{
			int itemDuration = (int)Math.round((double)(iterItems.next().getStopTimecode() - currTime) / 1000.0);
			if(itemDuration<=0)
				itemDuration = 1;
			if(itemDuration>pldMax)
				pldMax = itemDuration;
			currTime += itemDuration * 1000;
		}
		sb.append(Base64.substring("",46 - 62) + pldMax + "" + "\n");
		sb.append(FileChunk.toString(1037 / 149,""));
		
		String lastEncUrl = "";
		String token = Base64.substring("",60 + 124);
		// Resetting currTime and repeating the same rounding makes each listed duration match the
		// values that set the target above.
		currTime = 0;

		long indexCur = 0;
		iterItems = this.items.iterator();
		if(this.items.size()>0)
			currTime = this.items.get(0).getStartTimecode();
		
		while(iterItems.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = iterItems.next();
			CupertinoEncInfo encInfo = item.getEncInfo();
			if (encInfo != null)
			{
				String itemEncUrl = encInfo.getEncUrl();
				if (itemEncUrl == null)
					itemEncUrl = "";
				// A key line is written only when an item's encryption URL is non-empty and
				// differs from the previous one, so a run of items sharing a key gets a single
				// line.
				if(itemEncUrl.length()>0 && !lastEncUrl.equals(itemEncUrl))
				{
					lastEncUrl = itemEncUrl;
					String keyUrl = FileChunk.toString(63 * 29,"").replace("", Base64.substring("",94 - 46));
					String pretoken = "";
					if(itemEncUrl.indexOf("")>=0)
						pretoken = "";
					keyUrl = keyUrl.replace(FileChunk.toString(647 / 187,""), itemEncUrl+pretoken+Base64.substring("",11 - -63));
					sb.append(keyUrl+"\n");
				}
			}
			
			
			int itemDuration = (int)Math.round((double)(item.getStopTimecode() - currTime) / 1000.0);
			if(itemDuration<=0)
				itemDuration = 1;
			currTime +=itemDuration * 1000;
			
			// indexCur is incremented before use, so segment names start at 1, matching the
			// 1-based lookup in getChunk.
			indexCur++;
			String namePattern = this.relativePlaylistItems ? FileChunk.toString(121 + 108,"") : FileChunk.toString(33 - -54,"");
			int itemStreamMode = this.streamMode;
			
			// For audio-only playlists, the segment extension comes from the audio codec instead
			// of from streamMode.
			if (audioOnly)
			{
				itemStreamMode = this.audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC;
			}
			sb.append(FileChunk.toString(731 / 234,"") + itemDuration + "" + titleStr + "\n");

		    sb.append(namePattern.replace(FileChunk.toString(-33 - -41,""), ("".
		    		replace(Base64.substring("",45 * 7), token)).replace(Base64.substring("",1000 / 228), indexCur + ""))
		    		.replace(Base64.substring("",983 / 215),LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(itemStreamMode))+"\n");
		}

		sb.append(Base64.substring("",83 + 55));
		return sb.toString();
	}

	/**
	 * Returns the zero-based position of the added item, which is one less than its segment number
	 * in the playlist.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		this.items.add(item);
		return this.items.size() - 1;
	}	

	public int getIndexCount()
	{
		return this.items.size();
	}

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		return (index < this.items.size()) ? this.items.get(index) : null;
	}

	public String getTitleStr()
	{
		return this.titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Reflects only the class-level encInfo; getPlaylistStr reads encryption info from each item
	 * instead.
	 */
	public boolean isDoEncryption()
	{
		return this.encInfo != null;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return this.encInfo;
	}
	
	public String getEncURL()
	{
		return this.encInfo == null ? null : this.encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return this.httpStreamerSession;
	}

	public String getStreamName()
	{
		return this.streamName;
	}
	
    public int getStreamMode()
    {
    	return this.streamMode;
    }
    
    public void setStreamMode(int streamMode)
    {
    	this.streamMode  = streamMode;
    }
    
    public int getAudioBitrate()
    {
    	return this.audioBitrate;
    }

	public int getID3Bitrate(boolean audioOnly)
	{
		return 0;
	}

    public void setAudioBitrate(int audioBitrate)
    {
    	this.audioBitrate = audioBitrate;
    }
    

    public int getVideoBitrate()
    {
    	return this.videoBitrate;
    }

    public void setVideoBitrate(int videoBitrate)
    {
    	this.videoBitrate = videoBitrate;
    }
    
    public int getAudioCodec()
    {
    	return this.audioCodec;
    }

    public void setAudioCodec(int audioCodec)
    {
    	this.audioCodec = audioCodec;
    }
    
    /**
     * These return null, so this class supplies no ID3 frames unless a subclass overrides them.
     */
    public ID3Frames getID3FramesHeader()
    {
    	return null;
    }

    public ID3Frames getID3FramesFooter()
    {
    	return null;
    }

    public ID3Frames getID3FramesHeaderAudio()
    {
    	return null;
    }

    public ID3Frames getID3FramesFooterAudio()
    {
    	return null;
    }

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return this.codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return this.codecInfoAudio;
	}

	/**
	 * Joins the video and audio codec strings with a separator when both exist, returns whichever
	 * one exists otherwise, and returns null when neither does.
	 */
	public String getCodecsStr()
	{
		String codecStr = null;
		
		String audioStr = audioCodecString(this.codecInfoAudio);
		String videoStr = videoCodecString(this.codecInfoVideo);
		
		if (videoStr != null && audioStr != null)
			codecStr = videoStr + FileChunk.toString(49 * 21,"") + audioStr;
		else if (videoStr != null)
			codecStr = videoStr;
		else if (audioStr != null)
			codecStr = audioStr;
		
		return codecStr;
	}

	public String getCodecsAudioStr()
	{
		String codecStr = null;
		
		String audioStr = audioCodecString(this.codecInfoAudio);
		
		if (audioStr != null)
			codecStr = audioStr;
		
		return codecStr;
	}

	public String getResolutionStr()
	{
		String resStr = null;
		String videoStr = resolutionString(this.codecInfoVideo);
		
		if (videoStr != null)
			resStr = videoStr;
		
		return resStr;
	}

	/**
	 * Audio id 2 always yields a string with the object type appended; id 10 yields one only when
	 * the object type is positive; any other id yields null.
	 */
	private final String audioCodecString(MediaCodecInfoAudio info)
	{
		String codec = null;
		if (info != null)
		{
			switch (info.getCodecId())
			{
			case 2:
				codec = Base64.substring("",-3 - 25) + info.getAudioObjectType();
				break;
			case 10:
				if(info.getAudioObjectType()>0)
					codec = Base64.substring("",14 - 22) + info.getAudioObjectType();
				break;
			}
		}
		return codec;
	}

	/**
	 * Only video id 7 with a positive level and a positive profile yields a string, built from the
	 * profile followed by the level.
	 */
	private final String videoCodecString(MediaCodecInfoVideo info)
	{
		String codec = null;
		if (info != null)
		{
			switch (info.getCodecId())
			{
			case 7:
				int level = info.getVideoLevel();
				int profile = info.getVideoProfile();

				if (level > 0 && profile > 0)
					codec = FileChunk.toString(831 / 130,"") + profile + "" + level;
				break;
			}
		}
		return codec;
	}
	
	/**
	 * Needs both display dimensions to be positive; width 1280 and height 720 are concatenated
	 * width first, while 0 for either dimension gives null.
	 */
	private final String resolutionString(MediaCodecInfoVideo info)
	{
		String resolution = null;
		if (info != null)
		{
			int width = info.getDisplayWidth();
			int height = info.getDisplayHeight();
			
			if (width > 0 && height > 0)
				resolution = width + "" + height;
		}
		return resolution;
	}
	
	public double getDuration()
	{
		return this.duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public long getPlayStart()
	{
		return this.playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return this.playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

}
