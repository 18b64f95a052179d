package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// the timed data of a data track; indexOffset numbers the first one
public class SmoothStreamingDataTrackDatas
{
	/**
	 * The writer numbers items in list order from here. For example, offset 5 with three items
	 * gives 5, 6, 7.
	 */
	public long indexOffset = 0;
	public List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();
}
