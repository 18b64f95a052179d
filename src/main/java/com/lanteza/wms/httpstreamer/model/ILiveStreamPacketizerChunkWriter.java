/*
 * Same shape as ICupertinoChunkWriter, but it takes LiveStreamPacketizerPacketHolder and adds
 * checks of whether an audio or video codec id is valid.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public boolean isValidAudioCodec(int codec);
	public boolean isValidVideoCodec(int codec);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
}
