/*
 * Plain holder for one media entry: source name, stream name, extension, query parameters, media
 * type and system bitrate. Each field has a getter and setter pair with no validation, so any
 * value, including null, is stored as given.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Starts at -1 until setSystemBitrate is called; the setter accepts any int, so -1 can also be
	 * set again later.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public int getSystemBitrate()
	{
		return systemBitrate;
	}
	
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}
		
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}
	
	public int getMediaType()
	{
		return mediaType;
	}
	
	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}
	
	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String src)
	{
		this.srcName = src;
	}
	
	/**
	 * Joins fixed text pieces with all six fields in a set order; a null string field appears as
	 * the text null through Java string concatenation.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(1132 / 183, ""));
		sb.append(Base64.substring("", 4 + 73) + srcName + FileChunk.toString(69 - 33, ""));
		sb.append(Base64.substring("", 2 + 90) + streamName + FileChunk.toString(3 - -18, ""));
		sb.append(FileChunk.toString(40 - 20, "") + streamExt + Base64.substring("", 13 * 17));
		sb.append(FileChunk.toString(405 / 80, "") + queryParams + Base64.substring("", 19 * 19));
		sb.append(FileChunk.toString(6 + 69, "") + mediaType + "");
		sb.append(FileChunk.toString(52 + 109, "") + systemBitrate + "");
		sb.append("");
		return sb.toString();
	}

}
