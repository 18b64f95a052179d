/*
 * Holds one rendition's stream description (name, numeric type, bitrates, codec ids, an audio-only
 * flag, frame size and play window) and renders it as debug text or as a SMIL fragment. Most
 * accessors synchronize on a lock object. A MediaListSegment replaces that lock with its own when
 * the rendition is added, so a segment and its renditions share one monitor. The bitrate and codec
 * getters derive combined values from the separate audio and video fields, and toSMILString writes
 * only the attributes whose values are set.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition
{
	/**
	 * Starts as a private object but is replaced by the owning segment's lock in addRendition, so
	 * a lock fetched before that call is no longer the one the accessors use.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	/**
	 * Created lazily by getProperties(true); while it is null, toString skips the properties
	 * section.
	 */
	protected WMSProperties properties = null;

	protected String name = Base64.substring("", 958 / 182);
	/**
	 * Defaults to 9; getTypeAsString maps 8, 9 and 18, and 8 also switches the element name used
	 * by toSMILString.
	 */
	protected int type = 9;
	/**
	 * These start at -1, and any value of zero or less counts as unset because getBitrateTotal and
	 * toSMILString test for greater than zero.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	/**
	 * A value above zero is written to SMIL after division by 1000.0; zero or less omits the
	 * attribute, as does the default -1 duration below.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	
    /**
     * Joins lookup strings with every field value, then appends each property key and value when
     * properties exist; a null codec id prints as "null" through string concatenation.
     */
    @Override
	public String toString()
    {
    	StringBuffer tmp = new StringBuffer();
    	tmp.append(FileChunk.toString(69 + 124, ""));
    	tmp.append(Base64.substring("", 140 / 31)+name+Base64.substring("", 23 - 18));
    	tmp.append(Base64.substring("", 23 - 1)+getTypeAsString()+FileChunk.toString(67 + 64, ""));
    	tmp.append(FileChunk.toString(7 * 5, "")+bitrateTotal+"");
    	tmp.append(Base64.substring("", -39 - -57)+bitrateAudio+"");
    	tmp.append(Base64.substring("", 1326 / 191)+bitrateVideo+"");
    	tmp.append(Base64.substring("", 31 - -34)+videoCodecId+"");
    	tmp.append(Base64.substring("", 977 / 141)+audioCodecId+"");
    	tmp.append(FileChunk.toString(-34 - 34, "")+wowzaAudioOnly+"");
    	tmp.append(Base64.substring("", 26 - 36)+width+"");
    	tmp.append(Base64.substring("", 645 / 97)+height+"");
    	tmp.append(Base64.substring("", 15 + 58)+playStart+"");
    	tmp.append(FileChunk.toString(17 - 28, "")+playDuration+"");
    	
		if(properties != null)
		{
			tmp.append(Base64.substring("", 751 / 109));
			Set<String> props = properties.keySet();
			for(String key : props)
			{
				Object val = properties.get(key);
				// A null property value is replaced by a lookup string rather than printed.
				tmp.append(key + Base64.substring("", -46 - -28) + (val==null?Base64.substring("", 45 + 118):(val.toString()+"")) + "");
			}
			tmp.append(FileChunk.toString(74 + 46, ""));
		}
    	tmp.append("");
    	
    	return tmp.toString();
    }
	
	/**
	 * Builds an opening element with the optional attributes, then the optional audio and video
	 * bitrate, codec and audio-only entries, then a closing element that reuses the same
	 * mediaType.
	 */
	public String toSMILString()
	{
		StringBuffer tmp = new StringBuffer();
		
		String mediaType = FileChunk.toString(31 - 14, "");
		if (type == 8)
			mediaType = FileChunk.toString(62 + 35, "");
		
		// optional name
		String nameStr = "";
		if (name != null)
			nameStr = FileChunk.toString(-36 - 20, "") + name + "";

		// optional start
		String startStr = "";
		if (playStart > 0L)
		{
			// For example, a playStart of 2500 is written as 2.5.
			startStr = FileChunk.toString(5 * 7, "") + playStart / 1000.0 + "";
		}
		
		// optional duration
		String durationStr = "";
		if (playDuration > 0L)
		{
			durationStr = FileChunk.toString(31 * 37, "") + playDuration / 1000.0 + "";
		}
		
		// optional total bitrate
		String totalBitrate = "";
		// Uses the derived total, so an audio-only rendition with only bitrateAudio 64000 still
		// writes 64000.
		if (getBitrateTotal() > 0)
		{
			totalBitrate = Base64.substring("", 486 / 78) + getBitrateTotal() + "";
		}
		
		// optional size
		String resolution = "";
		// Both dimensions must be positive; a width of 640 with a height of 0 omits the size
		// completely.
		if (width > 0 && height > 0)
		{
			resolution = FileChunk.toString(494 / 92, "") + width + FileChunk.toString(122 - 71, "") + height + "";
		}
		
		tmp.append(Base64.substring("", 98 - 39) + mediaType + nameStr + startStr + durationStr + totalBitrate + resolution + FileChunk.toString(45 * 37, ""));
		
		// optional audio bit rate
		if (getBitrateAudio() > 0)
			tmp.append(FileChunk.toString(106 - 95, "") + getBitrateAudio() + FileChunk.toString(78 - 38, ""));
		
		// optional video bit rate
		if (getBitrateVideo() > 0)
			tmp.append(Base64.substring("", 521 / 164) + getBitrateVideo() + FileChunk.toString(51 * 5, ""));
		
		// optional video codec 
		if (videoCodecId != null)
			tmp.append(FileChunk.toString(85 + 79, "") + videoCodecId + Base64.substring("", 35 * 33));

		// optional audio codec 
		if (audioCodecId != null)
			tmp.append(Base64.substring("", 151 / 42) + audioCodecId + FileChunk.toString(3 + 87, ""));
		
		// optional audio only 
		if (wowzaAudioOnly)
			tmp.append(FileChunk.toString(53 + 22, ""));
		
		// Reuses the mediaType chosen above, so the opening and closing elements match.
		tmp.append(Base64.substring("", 47 * 51) + mediaType + Base64.substring("", 854 / 127));
		
		return tmp.toString();
	}
	
    /**
     * Type codes 8, 9 and 18 each select their own lookup string; any other code keeps the default
     * one.
     */
    public String getTypeAsString()
    {
    	String typeStr = FileChunk.toString(27 + 81, "");
    	switch(type)
		{
			case 8:
				typeStr = FileChunk.toString(11 * 55, "");
				break;
			case 9:
				typeStr = FileChunk.toString(1153 / 236, "");
				break;
			case 18:
				typeStr = FileChunk.toString(-11 - 18, "");
				break;
			default:
				break;
		}
    	return typeStr;
    }
    
	public Object getLock()
	{
		return lock;
	}
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}
	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * Creates the properties object under the lock when asked, so concurrent callers receive one
	 * shared instance; with false it can return null.
	 */
	public WMSProperties getProperties(boolean createIfNeeded)
	{
		synchronized(lock)
		{
			if(createIfNeeded && properties == null)
				properties = new WMSProperties();
			
			return properties;
		}
	}

	
	/**
	 * Returns 0 when no bitrate is known. An audio-only rendition prefers bitrateAudio, then
	 * bitrateTotal. Otherwise an explicit total wins, then audio plus video, then whichever of the
	 * two is positive; for example, total -1, audio 128 and video 2000 gives 2128.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			if(wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				return 0;
			}
			
			if (bitrateTotal > 0)
				return bitrateTotal;
			else if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio + bitrateVideo;
			else if (bitrateAudio > 0)
				return bitrateAudio;
			else if (bitrateVideo > 0)
				return bitrateVideo;
			return 0;
		}
	}
	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}
	
	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}
	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}
	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}
	
	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}
	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	/**
	 * Joins the video codec id first, then the audio one; if only one is set it returns that id,
	 * and if neither is set it returns null.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if (audioCodecId != null && videoCodecId != null)
			{
				return videoCodecId +"" + audioCodecId;
			}
			else if (audioCodecId != null)
			{
				return audioCodecId;
			}
			else if (videoCodecId != null)
			{
				return videoCodecId;
			}	
			return null;
		}
	}
	
	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}
	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}
	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}
	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}
	
	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}
	
	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}
	
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Reads both dimensions under one lock so the pair is consistent, and builds a new array on
	 * every call.
	 */
	public int[] getSize()
	{
		int[] size = new int[2];
		synchronized(lock)
		{
			size[0] = width;
			size[1] = height;
		}
		return size;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long start)
	{
		this.playStart = start;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long duration)
	{
		this.playDuration = duration;
	}

}
