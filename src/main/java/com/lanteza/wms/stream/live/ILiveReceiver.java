/*
 * Declares the receiving side of a live stream: init binds it to the media stream, each packet is
 * begun with a start call for its track and filled by add calls that pass a byte range of data,
 * the packet size and a timecode, and players read back the last packet, last key frame and play
 * packets. The receiver also exposes its received, sent and flushed timecodes per track, codec
 * config packets and codec ids, and packetizers looked up by name.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream mediaStream);
	public void setMaximumLiveLatency(int maximumLiveLatency);
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);
	public void setSrc(int src);
	public int getVideoMissing(int defaultMissingCount);
	public int getDataMissing(int defaultMissingCount);
	public int getAudioMissing(int defaultMissingCount);
	public void startVideoPacket();
	public void startAudioPacket();
	public void startDataPacket();
	/**
	 * The three add forms share one signature, so every track passes the same fields.
	 */
	public void addVideoData(byte[] data, int offset, int len, int packetSize, long timecode);
	public void addDataData(byte[] data, int offset, int len, int packetSize, long timecode);
	public void addAudioData(byte[] data, int offset, int len, int packetSize, long timecode);
	public long getMaxTimecode();
	public int getPacketCount();
	public AMFPacket getLastPacket();
	public AMFPacket getLastKeyFrame();
	public List<AMFPacket> getPlayPackets();
	public void trim();
	public void shutdown();
	public void close();
	public void flush();
	public void resetTimecodes();
	public void updateLoggingValues();
	public long getTimecodeOffset();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	/**
	 * Codec config packets are stored and fetched by timecode, separately for audio and video.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	public boolean isPublishStreamReady(boolean isAACAudio, boolean isH264Video);
}
