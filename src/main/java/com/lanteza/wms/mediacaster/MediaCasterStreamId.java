/*
 * Mutable holder for a stream name and the packetizer and repeater names used with it; all three
 * start null and have plain setters.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public MediaCasterStreamId()
	{
		
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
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
	
	@Override
	public String toString()
	{
		// Joins the three values with fixed text between them, printing "null" for any unset
		// field.
		return FileChunk.toString(16 + 49, "") + name + FileChunk.toString(95 - 42, "") + liveStreamPacketizer + FileChunk.toString(33 - -5, "") + liveStreamRepeater + "";
	}

}
