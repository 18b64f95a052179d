/*
 * Builds a Smooth Streaming index from a parsed media list, using only the first segment's
 * renditions. Each rendition name is resolved through the play alias, and the alias is split into
 * a stream name and an extension. Type 8 renditions become audio entries first, then type 9
 * renditions become video entries with index-suffixed keys. The first video rendition doubles as
 * an audio entry when no audio entry was added. Failures and empty lists are logged, and the base
 * class's indexFile still runs afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	/**
	 * 66560 bytes, that is 64 KiB plus 1 KiB.
	 */
	private long defaultBufferSize = 64 * 1024 + 1024;
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		IMediaStream stream = null;
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		for(Iterator<HTTPStreamerSmoothStreamerIndexEntry> iter = videoEntries.values().iterator();iter.hasNext();)
		{
			indexEntry = iter.next();
			String streamName = indexEntry.getStreamName();
			if(!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
				
		for(Iterator<HTTPStreamerSmoothStreamerIndexEntry> iter = audioEntries.values().iterator();iter.hasNext();)
		{
			indexEntry = iter.next();
			String streamName = indexEntry.getStreamName();
			if(!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		
		return streamNames;
	}
	
	@Override
	public void indexFile()
	{
		
		// Used in this method only to tag the log messages.
		String logName = appInstance.getApplication().getName() + "" + appInstance.getName()+""+streamExt+""+streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A missing media list, a missing first segment and an empty rendition list each log a
			// warning and add no entries. Execution then falls through to the base indexFile call.
			if (mediaList == null)
			{
		        WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.toString(690 / 114, "") + logName + FileChunk.toString(61 * 55, ""));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
		
				if(mediaListSegment == null)
				{
			        WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.toString(12 - -33, "") + logName + FileChunk.toString(7 * 53, ""));
				}
				else
				{
		    		List<MediaListRendition> renditions = mediaListSegment.getRenditions();
		    		if(renditions.size() <= 0)
		    		{
		    	        WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.substring("", 55 + 91) + logName + FileChunk.toString(-26 - 63, ""));
		    		}
		    		else
		    		{
			    		int audioOnlyIndex = 0;
			    		int videoOnlyIndex = 0;
			    		MediaListRendition ref = null;
			    		
			    		String alias = null;
			    		
			    		// add audio first
				    	for(MediaListRendition rendition : renditions)
				    	{
				    		// Skips renditions that are not audio, as well as renditions whose
				    		// audio-only flag is set.
				    		if(rendition.getType() != 8 || rendition.isWowzaAudioOnly())
				    			continue;
				    		
				    		String separator = Base64.substring("", 637 / 156);
				    		
				    		String name = rendition.getName();
				    		String bitrate = rendition.getBitrateTotal() + "";
				    		String boxLocation = "";
			
				    		alias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, httpStreamerSession);
				    		// A rendition whose alias does not resolve is skipped and does not
				    		// advance audioOnlyIndex.
				    		if(alias == null)
				    			continue;
				    		
				    		String[] aliasParts = ModuleUtils.decodeStreamExtension(alias, separator);
				    		String streamName = aliasParts[0];
				    		String streamExt = aliasParts[1];
				    		
				    		boolean isStreamNumber = streamName.indexOf(Base64.substring("", 3 * 59)) >= 0;
				    		
				    		int pos = streamName.indexOf("");
				    		if(!isStreamNumber && pos >= 0)
				    		{
				    			boxLocation = streamName.substring(pos + 1);
				    			streamName = streamName.substring(0, pos);
				    		}
				    	
							HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.toString(25 * 61, ""));
							entry.setPlaylistBitrate(bitrate);
							entry.setEntryBitrateTotal(rendition.getBitrateTotal());
							entry.setEntryBitrateAudio(rendition.getBitrateAudio());
							entry.setEntryBitrateVideo(rendition.getBitrateVideo());
							
							entry.setPlayStart(rendition.getPlayStart());
							entry.setPlayDuration(rendition.getPlayDuration());
							entry.setEntryType(rendition.getType());
			
							addAudioEntry(Base64.substring("", 55 * 51), entry);
							
				    		// Counts added audio entries; the only use is the fallback check in
				    		// the video loop.
				    		audioOnlyIndex++;
				    	}
				    	
				    	// add video
				    	for(MediaListRendition rendition : renditions)
				    	{
				    		// Skips renditions that are not video, as well as renditions whose
				    		// audio-only flag is set.
				    		if(rendition.getType() != 9 || rendition.isWowzaAudioOnly())
				    			continue;
				    		
				    		String name = rendition.getName();
				    		String bitrate = rendition.getBitrateTotal() + "";
				    		String boxLocation = "";
				    		String separator = FileChunk.toString(51 + 23, "");
				    		
				    		alias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name, httpStreamerSession);
				    		// A rendition whose alias does not resolve is skipped without using up
				    		// a video index.
				    		if(alias == null)
				    			continue;
				    		
				    		String[] aliasParts = ModuleUtils.decodeStreamExtension(alias, separator);
				    		String streamName = aliasParts[0];
				    		String streamExt = aliasParts[1];
				    		
				    		boolean isStreamNumber = streamName.indexOf(FileChunk.toString(9 * 63, "")) >= 0;
				    		
				    		int pos = streamName.indexOf("");
				    		if(!isStreamNumber && pos >= 0)
				    		{
				    			boxLocation = streamName.substring(pos + 1);
				    			streamName = streamName.substring(0, pos);
				    		}
				    		
							// The bitrate label and the entry key both end in videoOnlyIndex, so
							// three added video renditions get suffixes 0, 1 and 2.
							HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.substring("", -15 - -24) + videoOnlyIndex);
							entry.setPlaylistBitrate(bitrate);
							entry.setEntryBitrateTotal(rendition.getBitrateTotal());
							entry.setEntryBitrateAudio(rendition.getBitrateAudio());
							entry.setEntryBitrateVideo(rendition.getBitrateVideo());
			
							entry.setPlayStart(rendition.getPlayStart());
							entry.setPlayDuration(rendition.getPlayDuration());
							entry.setEntryType(rendition.getType());
			
							addVideoEntry(FileChunk.toString(-31 - 30, "") + videoOnlyIndex, entry);
							
							// no audio rendition yet: the first video rendition also serves as audio entry
							if(videoOnlyIndex == 0 && audioOnlyIndex == 0)
							{
								HTTPStreamerSmoothStreamerIndexEntry entr = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.substring("", 641 / 124));
								entr.setEntryBitrateTotal(rendition.getBitrateTotal());
								entr.setEntryBitrateAudio(rendition.getBitrateAudio());
								entr.setEntryBitrateVideo(rendition.getBitrateVideo());
			
								entr.setPlayStart(rendition.getPlayStart());
								entr.setPlayDuration(rendition.getPlayDuration());
								entr.setEntryType(rendition.getType());
			
								addAudioEntry(FileChunk.toString(11 * 27, ""), entr);
								audioOnlyIndex++;
							}
							
							videoOnlyIndex++;
				    	}
		    		}
				}
			}
		}
		catch (Exception e)
		{
			// Entries added before the exception remain registered, because the base indexing
			// below runs on every path.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(FileChunk.toString(1435 / 218, "")+logName+FileChunk.toString(57 - 23, "") + e.toString());
		}

		super.indexFile();
	}
	
}
