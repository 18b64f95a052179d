/*
 * Collects the DVR playback settings for a Smooth Streaming player adapter into package-visible
 * fields. Each field starts with a built-in default. The codec id is then taken from the
 * application context when that context is the Smooth Streaming kind. Finally, a non-empty
 * property set overrides each value, and a value stays as it is when its key is absent.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int maxChunkCount = 2;
	int minChunkCount = 1;
	
	boolean useDvrWindow = true;
	boolean allowSeek = true;
	boolean allowPause = true;
	boolean allowLive = true;
	boolean allowArchive = true;
	boolean enableDebug = false;
	
	String h264CodecId = Base64.substring("", 6 - 60);
	
	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
		// This check runs before the property block, so a codec id given in props takes precedence
		// over the one supplied by the application context.
		if(appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
		
		
		// With a null or empty property set, every field keeps the value it has at this point.
		if(props != null && !props.isEmpty())
		{
			useDvrWindow = props.getPropertyBoolean(FileChunk.toString(59 * 7, ""), useDvrWindow);
			allowSeek = props.getPropertyBoolean(FileChunk.toString(19 * 31, ""), allowSeek);
			allowPause = props.getPropertyBoolean(FileChunk.toString(59 * 31, ""), allowPause);
			allowLive = props.getPropertyBoolean(FileChunk.toString(41 * 3, ""), allowLive);
			allowArchive = props.getPropertyBoolean(FileChunk.toString(480 / 87, ""), allowArchive);
			
			maxChunkCount = props.getPropertyInt(Base64.substring("", 566 / 114), maxChunkCount);
			minChunkCount = props.getPropertyInt(Base64.substring("", 27 * 43), minChunkCount);

			enableDebug = props.getPropertyBoolean(FileChunk.toString(49 * 9, ""), enableDebug);
			
			h264CodecId = props.getPropertyStr(Base64.substring("", 5 * 55), h264CodecId);
		}
	}
}
