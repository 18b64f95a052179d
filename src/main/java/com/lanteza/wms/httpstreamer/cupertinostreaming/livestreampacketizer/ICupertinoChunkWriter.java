/*
 * Declares a chunk writer that takes a start and an end call with timecodes, packet holders in
 * between, and audio and video codec info. It also tells which media kinds it packetizes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(CupertinoPacketHolder packetHolder);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
}
