/*
 * Defines a live stream base that hands nearly every operation to a pluggable live receiver.
 * Incoming audio, video and data bytes, timecode queries, codec configuration packets, flushing
 * and packet retrieval all go straight to liveReceiver, along with the size and timecode fields
 * inherited from MediaStream. A subclass must assign liveReceiver before init runs, because init
 * configures the receiver from stream properties right after the base setup. Shutdown and close
 * release the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Stays null until a subclass assigns it; every delegating method below dereferences it, so
	 * any call made before assignment throws NullPointerException.
	 */
	protected ILiveReceiver liveReceiver = null;

	public MediaStreamLiveAbstract()
	{
	
	}
   
   	public void init(MediaStreamMap streamMap,int streamId,WMSProperties props)
	{
   		super.init(streamMap,streamId,props);
   		// Runs after super.init so the base stream is set up before the receiver is bound to it;
   		// this is the first use of liveReceiver and fails if no subclass has set it.
   		liveReceiver.init(this);
   		
   		// Reads an integer property for the maximum live latency, with 8000 passed as the default,
   		// and hands it to the receiver.
   		int maximumLiveLatency = getProperties().getPropertyInt(FileChunk.toString(50 - 55, "6=%26vdcv`liki}oeot"), 8000);
   		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);

   		// Same pattern for the packet-rate cap, with 200 as the default.
   		int maximumPacketsPerSecond = getProperties().getPropertyInt(Base64.substring("uxbK}~uztrRfvVcdggn", 78 + 74), 200);
   		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);
   		
   		// The stream id is reused as the receiver's source id.
   		liveReceiver.setSrc(streamId);
	}
	
	public void startPublishing()
	{

	}
	
	public void stopPublishing()
	{

	}

	public int getVideoMissing()
	{
		// The receiver works out the result from the inherited videoSize; the data and audio
		// variants below do the same with dataSize and audioSize.
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}
	
	public void addVideoData(byte[] data,int offset,int length)
	{
		// Forwards the chunk with the current packet's size and timecode from MediaStream, so
		// those fields must already describe this packet when the call is made.
		liveReceiver.addVideoData(data,offset,length,videoSize,videoTC);
	}

	public void addDataData(byte[] data,int offset,int length)
	{
		liveReceiver.addDataData(data,offset,length,dataSize,dataTC);
	}

	public void addAudioData(byte[] data,int offset,int length)
	{
		liveReceiver.addAudioData(data,offset,length,audioSize,audioTC);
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

	public void publish()
	{
	
	}
	
	public void shutdown()
	{
		// The receiver is shut down before the base stream, and close below keeps the same order.
		liveReceiver.shutdown();
		super.shutdown();
	}
	
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are refreshed only for streams not in play mode; playing streams
		// update only the base values.
		if(!isPlay())
			liveReceiver.updateLoggingValues();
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
	
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}
	
	public void addAudioCodecConfigPacket(long timecode,AMFPacket codecConfigPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode,codecConfigPacket);
	}

	public void addVideoCodecConfigPacket(long timecode,AMFPacket codecConfigPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode,codecConfigPacket);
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

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}
	
	public int getPublishVideoCodecId()
	{
		// The publish-prefixed accessors map onto the receiver's plain codec id getters and
		// setters.
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int vcodec)
	{
		liveReceiver.setVideoCodecId(vcodec);
	}

	public void setPublishAudioCodecId(int acodec)
	{
		liveReceiver.setAudioCodecId(acodec);
	}

	public boolean isPublishStreamReady(boolean releaseBufferOnClose,boolean signal)
	{
		// Both flags pass through unchanged; the readiness answer comes entirely from the
		// receiver.
		return liveReceiver.isPublishStreamReady(releaseBufferOnClose,signal);
	}

}
