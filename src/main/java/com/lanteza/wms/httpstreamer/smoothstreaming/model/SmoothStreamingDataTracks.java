/*
 * Guards a list of data tracks with a lock passed in by the caller; getDataTracks returns the list
 * itself, so work on the returned list happens outside the synchronized block.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// the data (text) tracks a live stream adds to its manifest
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		synchronized (lock)
		{
			return dataTracks;
		}
	}

	public int getDataTrackCount()
	{
		synchronized (lock)
		{
			return dataTracks.size();
		}
	}
}
