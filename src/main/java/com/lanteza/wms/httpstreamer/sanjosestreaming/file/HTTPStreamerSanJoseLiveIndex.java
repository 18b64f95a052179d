/*
 * Builds a live index whose renditions come from a playlist rather than from file chunks. init
 * stores the request values through the base class and creates a disconnected media stream
 * carrying the name, extension and session. When the extension's reader content type marks a
 * playlist, init calls indexPlaylist, which parses the media list and records one live index item
 * for each qualifying rendition of the first segment. Items are kept twice: by bitrate string for
 * lookup, and in playlist order for listing names and bitrates. The file-oriented methods do
 * nothing or return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the bitrate as a decimal string, e.g. 800000 becomes "800000"; two renditions with
	 * the same bitrate leave only the later one here while order keeps both.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Playlist order; the name and bitrate listing methods read this list.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
	
    @Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String path, String streamExt, String streamName, long playStart, long playDuration)
    {
    	super.init(appContext, httpSession, path, streamExt, streamName, playStart, playDuration);
    	        
    	MediaStreamMap streams = appInstance.getStreams();
		// This stream is what getStream returns for the live index.
		stream = new MediaStreamDisconnected();
		stream.init(streams,0,new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);

		// content type 2 marks a playlist
		boolean isPlaylist = appInstance.getMediaReaderContentType(streamExt) == 2;
		if (isPlaylist)
		{
			indexPlaylist();
		}
    }

    public void indexPlaylist()
    {
		// The key joins application name, instance name, extension and stream name, and is used
		// only in log messages.
		String streamKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A null list, a missing first segment or an empty rendition list each log a warning
			// and leave the index empty.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.toString(43 + 17, "")+streamKey+Base64.substring("", 31 * 27));
			}
			else
			{
				// Only the renditions of the first segment are indexed.
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
	
				if (mediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.toString(-48 - 47, "")+streamKey+FileChunk.toString(-19 - -64, ""));
				}
				else
				{
	
		            List<MediaListRendition> videoFiles = mediaListSegment.getRenditions();
	
		            if (videoFiles.size() <= 0)
		            {
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.toString(57 + 38, "")+streamKey+FileChunk.toString(23 * 53, ""));
		            }
		            else
		            {
		                for (MediaListRendition videoFile : videoFiles)
		                {
		                	
		                	// A rendition is kept only when its type is 9 and it is not flagged
		                	// audio-only.
		                	if (videoFile.getType() == 9 && !videoFile.isWowzaAudioOnly())
		                	{
			                    String streamName = videoFile.getName();
			                    long bitrate = videoFile.getBitrateTotal();
			                    
			                    HTTPStreamerSanJoseLiveIndexItem indexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
			                    
			                    indexItem.setStreamName(streamName);
			                    indexItem.setBitrate(bitrate);
			                    
			                    // Map and list are updated under the map's lock so the two
			                    // collections change together.
			                    synchronized(items)
			                    {
			                    	items.put(bitrate+"", indexItem);
			                    	order.add(indexItem);
			                    }
		                	}
		                }
		            }
				}
			}
		}
		catch (Exception e)
		{
			// A failure is logged, and any items added before it remain in both collections.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.substring("", 1408 / 220)+streamKey+Base64.substring("", 45 * 17)+e.toString());
		}
    }
    
    /**
     * Names as stored, without alias resolution or extension stripping.
     */
    public List<String> getStreamNamesRaw()
    {
    	List<String> streamNames = new ArrayList<String>();
    	for(HTTPStreamerSanJoseLiveIndexItem item : order)
    		streamNames.add(item.getStreamName());
    	return streamNames;
    }
    
    /**
     * Names whose alias resolves to null are skipped, so this list can be shorter than getBitrates
     * and its positions may not line up.
     */
    public List<String> getStreamNames()
    {
    	List<String> streamNames = new ArrayList<String>();
    	for(HTTPStreamerSanJoseLiveIndexItem item : order)
    	{
    		String strStream = adjustStreamName(item.getStreamName());
    		if (strStream != null)
    			streamNames.add(strStream);	
    	}
    	return streamNames;
    }

    public List<Long> getBitrates()
    {
    	List<Long> bitrates = new ArrayList<Long>();
    	for(HTTPStreamerSanJoseLiveIndexItem item : order)
    		bitrates.add(new Long(item.getBitrate()));
    	
    	return bitrates;
    }
	
	/**
	 * Needs the exact bitrate string as stored, e.g. "800000"; an unknown key returns null.
	 */
	public String bitrateStrToStreamName(String strBitrates)
	{
		String strStream = null;
		HTTPStreamerSanJoseLiveIndexItem item = items.get(strBitrates);
		if (item != null)
			strStream = adjustStreamName(item.getStreamName());
		return strStream;
	}

	/**
	 * Items come from indexPlaylist during init, so there is no file to index here.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
	}

	public void close()
	{
	}

	public void open()
	{		
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int streamIdx, long chunkStartTimecode)
	{
		return null;
	}

	public String getPlaylistStr()
	{
		return null;
	}

	public byte[] getABSTData(String strBitrates)
	{
		return null;
	}

}
