/*
 * Live stream that hands buffering, timecode tracking, codec config storage and packetizer lookup
 * to the LiveReceiver it owns. init binds the receiver to this stream, applies latency and
 * packet-rate limits from the stream properties, and makes it the metadata provider. Data,
 * lifecycle and query calls are forwarded to it. The publishing hooks do nothing.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{   
	/**
	 * Bound to this stream only in init; until then it has not been given the stream.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	
	@Override
	public void init(MediaStreamMap mediaStreamMap, int streamid, WMSProperties connectionProperties)
    {
		super.init(mediaStreamMap, streamid, connectionProperties);
		liveReceiver.init(this);
		// Defaults of 8000 for the latency limit and 200 for the packet rate apply when the
		// properties are absent.
		int maxLive = getProperties().getPropertyInt(FileChunk.toString(816 / 126, ""), 8000);
		liveReceiver.setMaximumLiveLatency(maxLive);
		int maxPacketsPerSecond = getProperties().getPropertyInt(FileChunk.toString(-51 - -35, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
		// The receiver's source id is this stream's id.
		liveReceiver.setSrc(streamid);
		setMetaDataProvider(liveReceiver);
    }
   
	public void startPublishing()	{	}
	public void stopPublishing()	{	}
	
	/**
	 * The receiver computes the missing counts from the size fields inherited from MediaStream.
	 */
	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(super.videoSize);
	}
   
	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(super.dataSize);
	}

	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(super.audioSize);
	}

	/**
	 * Passes the inherited size and timecode fields of the packet being built, so the receiver can
	 * place each chunk into it.
	 */
	public void addVideoData(byte[] videoData, int pos, int size)
	{
		liveReceiver.addVideoData(videoData, pos, size, super.videoSize,super.videoTC);
	}

	public void addDataData(byte[] dataData, int pos, int size)
	{
		liveReceiver.addDataData(dataData, pos, size, super.dataSize, super.dataTC);
	}
   
	public void addAudioData(byte[] audioData, int pos, int size)
	{
		liveReceiver.addAudioData(audioData, pos, size, super.audioSize,super.audioTC);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}
	
   	public int getPacketCount()
   	{
   	   	return liveReceiver.getPacketCount();
   	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}
	
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();
	}
   
	public void publish()	{	}

	/**
	 * The receiver is shut down before the superclass, and close follows the same order.
	 */
	@Override
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}
	
	@Override
	public void close()
	{
		liveReceiver.close();
   		super.close();
	}
   
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	/**
	 * Receiver values are logged only for a stream that is not playing. RTP session values are
	 * updated only when both an RTP stream and its session exist.
	 */
	@Override
	public void updateLoggingValues() 
	{
   		super.updateLoggingValues();
   		if (!isPlay())
   			liveReceiver.updateLoggingValues();
   		
		RTPStream rtpStream = getRTPStream();
	   	if (rtpStream != null)
	   	{
	   		RTPSession rtpSession = rtpStream.getSession();
	   		if (rtpSession != null)
	   			rtpSession.updateLoggingValues();
	   	}
	}
	
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}
	
	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}
	
	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}
	
	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}
	
	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}
	
	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}
	
	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}
	
	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}
	
	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}
	
	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}
	
	/**
	 * Config packets are stored and looked up by timecode in the receiver;
	 * LiveStreamTranscoderRunner calls these getters through IMediaStream with a packet's absolute
	 * timecode.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

	public void flush()
	{
		liveReceiver.flush();
	}
	
	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String liveStreamPacketizerId)
	{
		return liveReceiver.getLiveStreamPacketizer(liveStreamPacketizerId);
	}

	/**
	 * Publish codec ids are held by the receiver, and these accessors only read or set them there.
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int codecId)
	{
		liveReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId)
	{
		liveReceiver.setAudioCodecId(codecId);
	}

	/**
	 * Readiness is decided by the receiver from whether the caller expects video and audio.
	 */
	public boolean isPublishStreamReady(boolean hasVideo, boolean hasAudio)
	{
		return liveReceiver.isPublishStreamReady(hasVideo, hasAudio);
	}
}
