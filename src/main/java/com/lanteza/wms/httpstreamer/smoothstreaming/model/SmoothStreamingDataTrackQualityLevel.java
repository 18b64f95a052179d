/*
 * Holds a quality level's bitrate, FourCC and codec private data as strings fixed at construction,
 * plus an attribute map that the getter returns directly, so entries are added through the
 * returned map.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.HashMap;
import java.util.Map;

public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String fourCC = null;
	private String codecPrivateData = null;
	private Map<String, String> attributes = new HashMap<String, String>();

	public SmoothStreamingDataTrackQualityLevel(String bitrate, String fourCC, String codecPrivateData)
	{
		this.bitrate = bitrate;
		this.fourCC = fourCC;
		this.codecPrivateData = codecPrivateData;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public String getCodecPrivateData()
	{
		return codecPrivateData;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}
}
