/*
 * Holds the per-application settings for smooth-streaming HTTP delivery: a minimum playlist start
 * duration, a key-frame alignment tolerance, whether SMIL bitrates are used, and an H.264 codec id
 * string. Each field starts from its built-in default. init then lets the application properties
 * override it, and the getters and setters give read and write access afterwards.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public final static int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;

	public final static String CODECID_VIDEO_H264_H264 = "";
	public final static String CODECID_VIDEO_H264_AVC1 = "";

	/**
	 * Defaults that stay in force when init finds no matching property: 20000 for the start
	 * duration and 100 for the alignment tolerance.
	 */
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	/**
	 * The default is computed when the object is built, and init can replace it with a string
	 * property.
	 */
	private String h264CodecId = Base64.substring("", 106 + 23);

	public HTTPStreamerApplicationContextSmoothStreamer()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamer)
	{
		// The base init must run first, because getProperties below reads the properties it sets
		// up for this application instance.
		super.init(appInstance, httpStreamer);

		WMSProperties properties = getProperties();
		
		// Each lookup passes the field's current value as the fallback. A missing property
		// therefore keeps the default; for example, with no start-duration property
		// minPlaylistStartDuration stays 20000.
		minPlaylistStartDuration = properties.getPropertyInt(Base64.substring("", 35 - -41), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = properties.getPropertyInt(Base64.substring("", -56 - 12), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = properties.getPropertyBoolean(Base64.substring("", 61 * 3), smoothStreamingUseSMILBitrates);
		h264CodecId = properties.getPropertyStr(Base64.substring("", 23 * 47), h264CodecId);
	}
	

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}
}
