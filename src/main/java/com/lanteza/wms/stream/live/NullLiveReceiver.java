/*
 * Counts, for each of the audio, video and data channels, the bytes of the current packet that
 * have arrived, so callers can ask how many are still missing. Each add call raises that channel's
 * level and drops it back to zero once it reaches the packet size; the start calls and close also
 * zero it. Timecode getters give -1 and packet getters give nothing, while the codec ids and the
 * last codec config packet per channel are kept for later reads.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Receiver that keeps no packets for playback: it only counts how much of each packet has
 * arrived (audioLevel, videoLevel, dataLevel). Repeater receivers extend it and hand the data on.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	/**
	 * Set by init. getLiveStreamPacketizer dereferences it, so init must come before that call.
	 */
	protected IMediaStream mediaStream = null;
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	protected int src = 0;
	protected int maximumLiveLatency = 8000;
	protected int maximumPacketsPerSecond = 200;
	/**
	 * Both ids are -1 until setVideoCodecId or setAudioCodecId stores one.
	 */
	protected int videoCodecId = -1;
	protected int audioCodecId = -1;
	/**
	 * Latest codec config packet per channel; it is null until the matching add call, and each add
	 * replaces the one before.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;

	public void init(IMediaStream mediaStream)
	{
		this.mediaStream = mediaStream;
	}

	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Bytes still needed for the current video packet: a packetSize of 100 after 60 bytes have
	 * been added gives 40; audio and data work the same way.
	 */
	public int getVideoMissing(int packetSize)
	{
		return packetSize - videoLevel;
	}

	public int getDataMissing(int packetSize)
	{
		return packetSize - dataLevel;
	}

	public int getAudioMissing(int packetSize)
	{
		return packetSize - audioLevel;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	/**
	 * Only len is counted; the bytes in data are not kept. With packetSize 100, adding 60 then 40
	 * brings the level to 100, which meets the size and resets it to 0 for the next packet. Adding
	 * 60 then 50 also resets it to 0, so the extra 10 bytes are not carried over.
	 */
	public void addVideoData(byte[] data, int offset, int len, int packetSize, long timecode)
	{
		videoLevel += len;
		if (videoLevel >= packetSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int len, int packetSize, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= packetSize)
			dataLevel = 0;
	}

	public void addAudioData(byte[] data, int offset, int len, int packetSize, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= packetSize)
			audioLevel = 0;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	/**
	 * Returns a new empty list on every call, so changing the returned list has no effect on the
	 * receiver.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public void trim()
	{
	}

	public void shutdown()
	{
	}

	public void close()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void flush()
	{
	}

	public void resetTimecodes()
	{
	}

	public void updateLoggingValues()
	{
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	/**
	 * The timecode is ignored; this returns the last packet passed to addAudioCodecConfigPacket,
	 * or null if none was added.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return audioCodecConfig;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return videoCodecConfig;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		audioCodecConfig = packet;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		videoCodecConfig = packet;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return mediaStream.getStreams().getLiveStreamPacketizer(mediaStream.getName(), packetizerName, false);
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	/**
	 * Returns true whatever the audio and video flags are.
	 */
	public boolean isPublishStreamReady(boolean isAACAudio, boolean isH264Video)
	{
		return true;
	}
}
