/*
 * Public mutable fields with no methods: startTime -1 marks a fragment not yet started, duration
 * and size start at zero, the frame list starts empty, and the audio, video and PlayReady sample
 * details stay null until set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

import java.util.ArrayList;
import java.util.List;

// a fragment being filled: its frames until its header is written
public class SmoothStreamingPendingFragment
{
	public long startTime = -1;
	public long duration = 0;
	public long durationAccum = 0;
	public long fragmentId = 0;
	public int size = 0;
	public List<IMP4MediaPacket> frames = new ArrayList<IMP4MediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;
}
