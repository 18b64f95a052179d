/*
 * Declares a chunk writer: a chunk opens with a stream mode, codec ids and timecode and closes at
 * a timecode, packets and metadata are handed in, audio and video codec info are set separately,
 * and it reports which media kinds it packetizes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(SanJosePacketHolder packetHolder);
	public void setMetaData(SanJosePacketHolder packetHolder);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
}
