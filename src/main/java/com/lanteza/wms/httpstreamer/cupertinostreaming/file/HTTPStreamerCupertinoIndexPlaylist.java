/*
 * Indexes a media-list description of several renditions, not media data, and renders it as a
 * playlist of those renditions. indexFile parses the stream's media list, takes renditions of type
 * 9 from its first segment and stores one PlaylistNode for each. The name, bitrate and index-based
 * accessors read that list, and getPlaylistStr turns it into text with a stream-info line and a
 * URL line per node. fillChunk is empty here.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Holds one rendition. Width and height stay 0 unless both are positive, playStart defaults to
	 * 0 and playDuration to -1; getPlaylistStr treats values that are not positive as absent.
	 */
	class PlaylistNode
	{
		String name = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		long playDuration = -1;
		
		@Override
		public String toString()
		{
			// Builds a text description of the node; it shows the codecs through getCodecsStr, so
			// the combined value appears even when codecsStr is null.
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.substring("", 71 + 22));
			sb.append(FileChunk.toString(-2 - 10, "") + name + FileChunk.toString(58 + 12, ""));
			sb.append(FileChunk.toString(115 + 16, "") + bitrate + FileChunk.toString(1283 / 252, ""));
			sb.append(FileChunk.toString(447 / 126, "") + audioOnly + Base64.substring("", 49 + 53));
			sb.append(Base64.substring("", 757 / 160) + width + Base64.substring("", 521 / 112));
			sb.append(Base64.substring("", -43 - 17) + height + Base64.substring("", 557 / 98));
			sb.append(FileChunk.toString(53 * 45, "") + getCodecsStr() + FileChunk.toString(25 * 39, ""));
			sb.append(Base64.substring("", 57 * 39) + audioCodecsStr + FileChunk.toString(379 / 87, "")); 
			sb.append(FileChunk.toString(555 / 95, "") + videoCodecsStr + "");
			sb.append("");
			return sb.toString();
		}
		
		public PlaylistNode(String name, long bitrate, boolean audioOnly)
		{
			this.name = name;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * Precedence: the explicit codecsStr; then video and audio joined by a separator, video
		 * first; then whichever one is set; otherwise null. Example: with no codecsStr, video "v"
		 * and audio "a", the result is "v", the separator, then "a".
		 */
		public String getCodecsStr()
		{
			if(codecsStr != null)
				return codecsStr;
			
			if(audioCodecsStr!=null && videoCodecsStr!=null)
				return videoCodecsStr + Base64.substring("", 103 + 63) + audioCodecsStr;
			
			if(audioCodecsStr!=null)
				return audioCodecsStr;
			
			if(videoCodecsStr != null)
				return videoCodecsStr;
			
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}
	}
	
	/**
	 * Filled by indexFile in the media list's rendition order; the index-based accessors below use
	 * these positions.
	 */
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	private long maxPlaylistBytes = 65 * 1024;

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
	}
	
	/**
	 * Raw names as in the media list, one per node, in the same order as getStreamBitrates.
	 */
	@Override
	public List<String> getStreamNamesRaw() 
	{
		List<String> lst = new ArrayList<String>();
		for(PlaylistNode node : nodes)
		{
			lst.add(node.name);
		}
		return lst;
	}
	
	@Override
	public List<String> getStreamNames() 
	{
		// Names that adjustStreamName maps to null are dropped, so this list can be shorter than
		// getStreamNamesRaw and getStreamBitrates, and its positions then no longer line up with
		// theirs.
		List<String> lst = new ArrayList<String>();
		for(PlaylistNode node : nodes)
		{
			String strName = adjustStreamName(node.name);
			if (strName != null)
				lst.add(strName);
		}
		return lst;
	}

	@Override
	public List<Long> getStreamBitrates() 
	{
		List<Long> lst = new ArrayList<Long>();
		for(PlaylistNode node : nodes)
		{
			lst.add(node.bitrate);
		}
		return lst;
	}
	
	/**
	 * The index must be non-negative; an index at or past the end returns the default here (0), as
	 * do the matching height, audio-only and codec accessors (0, false, null).
	 */
	public int getItemWidth(int index)
	{
		if(index < nodes.size())
		{
			PlaylistNode p = nodes.get(index);
			if(p !=null)
				return p.getWidth();
		}
		return 0;
	}
	
	public int getItemHeight(int index)
	{
		if(index < nodes.size())
		{
			PlaylistNode p = nodes.get(index);
			if(p !=null)
				return p.getHeight();
		}
		return 0;
	}
	
	public boolean isAudioOnlyItem(int index)
	{
		if(index < nodes.size())
		{
			PlaylistNode p = nodes.get(index);
			if(p !=null)
				return p.isAudioOnly();
		}		
		return false;
	}
	
	public String getCodecStrItem(int index)
	{
		if(index < nodes.size())
		{
			PlaylistNode p = nodes.get(index);
			if(p !=null)
				return p.getCodecsStr();
		}
		return null;
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		String logHandle = appInstance.getApplication().getName() + ""+appInstance.getName()+""+streamExt+"" + streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);

			// Each of the three checks below logs a warning and returns early, leaving nodes
			// unchanged: no media list, no first segment, or a segment with no renditions.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.substring("", -50 - 45) + logHandle + Base64.substring("", 7 * 29));
				return;
			}
			
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.toString(6 - 55, "") + logHandle + FileChunk.toString(-17 + 35, ""));				
				return;
			}
			
			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.substring("", 39 * 15) + logHandle + Base64.substring("", 30 - -20));				
				return;
			}
			
			for(MediaListRendition rendition : renditions)
			{
				// Only renditions whose type is 9 become nodes; all others are skipped.
				if(rendition.getType() != 9)
					continue;

				String name = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				boolean isAudioOnly = rendition.isWowzaAudioOnly();
				
				String audioCodecStr = rendition.getAudioCodecId();
				String videoCodecStr = rendition.getVideoCodecId();
				String codecStr = rendition.getCodecId();
				
				int width = rendition.getWidth();
				int height = rendition.getHeight();
				
				PlaylistNode playlistNode = new PlaylistNode(name, bitrate, isAudioOnly);
				// Dimensions are kept only when both are positive, so a half-known size still
				// leaves the resolution out of the playlist.
				if(width>0 && height>0)
				{
					playlistNode.setWidth(width);
					playlistNode.setHeight(height);
				}
				
				playlistNode.setCodecsStr(codecStr);
				playlistNode.setAudioCodecsStr(audioCodecStr);
				playlistNode.setVideoCodecsStr(videoCodecStr);
				
				playlistNode.setPlayStart(rendition.getPlayStart());
				playlistNode.setPlayDuration(rendition.getPlayDuration());
				
				nodes.add(playlistNode);
			}
		}

		catch (Exception e)
		{
			// Parse or rendition errors are logged, not thrown; nodes added before the failure
			// remain.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.substring("", -41 - -38) + logHandle + FileChunk.toString(60 + 91, "") + e.toString());
		}
	}
	
	@Override
	public String getPlaylistStr(boolean audioOnly)
	{
		StringBuffer sb = new StringBuffer();

		// Starts from the default version and takes the context's value when the context is the
		// Cupertino streamer; the version line is written only when the result is positive.
		int extXVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
            extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		
		sb.append(Base64.substring("", 121 - 17));
		if (extXVersion > 0)
			sb.append(FileChunk.toString(1225 / 190, "").replace("", extXVersion + "") + "\n");
		
		for(PlaylistNode node : nodes)
		{
			
			int width = node.getWidth();
			int height = node.getHeight();
			String codecsStr = node.getCodecsStr();
			
			// The codecs and resolution parts stay empty when their data is missing, so the
			// stream-info line may carry only the bitrate.
			String codecsPart = "";
			if(codecsStr != null)
				codecsPart = Base64.substring("", 121 + 105) + codecsStr + "";
			String resolutionPart = "";
			if(width>0 && height>0)
				resolutionPart = FileChunk.toString(88 + 90, "") + width + "" + height;
			
			sb.append(Base64.substring("", -25 - -20) + node.bitrate + codecsPart + resolutionPart + "\n");
			
			
			// The URL line comes from a template: the relative-playlist setting removes one token,
			// the node name is URL-encoded into another, and a third token is removed.
			String nodeItemStr = FileChunk.toString(112 - 97, "");
			if(relativePlaylistPlaylists)
				nodeItemStr = nodeItemStr.replace(FileChunk.toString(444 / 125, ""), "");
			nodeItemStr = nodeItemStr.replace(Base64.substring("", 27 * 5), HTTPStreamerUtils.urlEncode(node.name));
			nodeItemStr = nodeItemStr.replace(FileChunk.toString(91 + 11, ""), "");
			
			// A positive playStart, and then a positive playDuration, each inserts a tag carrying
			// its value into the URL line; the defaults 0 and -1 leave it unchanged.
			if (node.getPlayStart() > 0)
			{
				String tagStr = Base64.substring("", 11 - 52);
				tagStr = tagStr.replace(FileChunk.toString(1014 / 208, ""), node.getPlayStart() + "");
				
				nodeItemStr = nodeItemStr.replace(Base64.substring("", 1142 / 189), FileChunk.toString(21 + 56, "") + tagStr);
			}

			if (node.getPlayDuration() > 0)
			{
				String tagStr = Base64.substring("", 33 + 19);
				tagStr = tagStr.replace(FileChunk.toString(92 - 8, ""), node.getPlayDuration() + "");
				
				nodeItemStr = nodeItemStr.replace(FileChunk.toString(96 - 48, ""), FileChunk.toString(386 / 80, "") + tagStr);
			}

			// Audio-only nodes have one more token removed from their URL line.
			if (node.isAudioOnly())
				nodeItemStr = nodeItemStr.replace(FileChunk.toString(184 / 40, ""), "");
			
			sb.append(nodeItemStr + "\n");
		}
		return sb.toString();
	}
}
