/*
 * Mutable record of one fragment: its start and stop timecodes, a duration set separately, its
 * byte pieces, and the video or audio media info. SmoothStreamingFragments keys these by timecode
 * and adds getDuration into its running total.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

public class SmoothStreamingFragment 
{
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Set independently of the two timecodes and never derived from them here. Fragment sets sum
	 * this value, not stop minus start.
	 */
	private long duration = 0;
	/**
	 * Created once per fragment. getFragmentList returns this same instance, so callers append
	 * bytes to it directly.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	
	public SmoothStreamingFragment()
	{
	}	
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public void setStartTimecode(long startTimecode) {
		this.startTimecode = startTimecode;
	}
	
	public long getStopTimecode()
	{
		return stopTimecode;
	}
	
	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}
	
	public PacketFragmentList getFragmentList() 
	{
		return fragmentList;
	}
	
	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}
	
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}
	
	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public long getDuration() 
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

}
