/*
 * Holds a data track's description, set once in the constructor with no setters, and three mutable
 * containers that the getters hand out directly: an attribute map, a quality level list and the
 * timed data. Changes to them go through the returned objects, as the class has no add methods.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// a manifest stream index of data: its type, name and sub type, its quality levels and its timed data
public class SmoothStreamingDataTrack
{
	private String type = null;
	private String name = null;
	private String subType = null;
	private long timeScale = -1;
	private String parentStreamIndex = null;
	/**
	 * The constructor always overwrites this, so the true default never survives construction.
	 */
	private boolean manifestOutput = true;
	private Map<String, String> attributes = new HashMap<String, String>();
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	private SmoothStreamingDataTrackDatas datas = new SmoothStreamingDataTrackDatas();

	public SmoothStreamingDataTrack(String type, String name, String subType, long timeScale, String parentStreamIndex, boolean manifestOutput)
	{
		this.type = type;
		this.name = name;
		this.subType = subType;
		this.timeScale = timeScale;
		this.parentStreamIndex = parentStreamIndex;
		this.manifestOutput = manifestOutput;
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getSubType()
	{
		return subType;
	}

	public long getTimeScale()
	{
		return timeScale;
	}

	public String getParentStreamIndex()
	{
		return parentStreamIndex;
	}

	public boolean isManifestOutput()
	{
		return manifestOutput;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}

	public SmoothStreamingDataTrackDatas getDatas()
	{
		return datas;
	}
}
