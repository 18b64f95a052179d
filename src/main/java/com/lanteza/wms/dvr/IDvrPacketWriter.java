/*
 * Writes recorded packets out chunk by chunk: startChunk opens a chunk with its key frame
 * position, codec ids and timecodes, addToChunk feeds it holders and endChunk closes it.
 * onMetadata packets and audio and video codec info go in through separate calls, and the
 * canRecord methods report which tracks it takes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void startChunk(int keyFramePosition, int videoCodecId, int audioCodecId, long startTimecode, long packetTimecode);
	public void addToChunk(DvrPacketHolder holder);
	public void endChunk(long packetStartTimecode, long packetEndTimecode);
	public void sendOnMetadata(long packetTimecode, AMFPacket packet);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);
}
