/*
 * Extends the recording stream so every incoming packet feeds both the recorder and an embedded
 * live receiver, letting one stream be recorded and served live at once. init configures the
 * receiver from properties, registers it as the metadata provider, and reads whether data packets
 * should be recorded. Queries about timecodes, codec configuration packets, play packets and
 * packetizers are answered by the receiver alone. Trim, shutdown, close and resetTimecodes act on
 * both sides.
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
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * Created eagerly here, unlike in the abstract live stream, so init can use it without a
	 * subclass supplying one.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * Starts true and keeps that value when the property read in init is absent; it affects only
	 * the recording path, never the receiver.
	 */
	protected boolean recordDataPackets = true;
	
	@Override
	public void init(MediaStreamMap streamMap, int streamId,WMSProperties props)
	{
		super.init(streamMap, streamId,props);
		liveReceiver.init(this);

		// Latency and packet-rate limits use the same defaults as the abstract live stream, 8000
		// and 200.
		int maximumLiveLatency = getProperties().getPropertyInt(Base64.substring(".%=*.>,+>($!#1%7=7,", 99), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);

		int maximumPacketsPerSecond = getProperties().getPropertyInt(FileChunk.toString(1207 / 196,"kfpYkhghz|@t`@qvyy|"), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);

		liveReceiver.setSrc(streamId);
		
		// stream metadata is served by the live receiver
		this.setMetaDataProvider(liveReceiver);

		// Read last, after the receiver is fully configured, passing the current field value as
		// the default.
		recordDataPackets = getProperties().getPropertyBoolean(Base64.substring("wcdg{nOmyo_qryv`f", 1178 / 218),recordDataPackets);
	}
	
	public void addVideoData(byte[] data,int offset, int length)
	{
		// The recorder receives the bytes first, then the receiver gets the same chunk; audio
		// below follows the same order.
		super.addVideoData(data, offset, length);
		// The size and timecode fields are the ones declared on MediaStream.
		liveReceiver.addVideoData(data,offset,length,videoSize,videoTC);
	}

	public void addDataData(byte[] data, int offset, int length)
	{
		// When data-packet recording is turned off, the chunk skips the recorder but still reaches
		// the live receiver, so the live side keeps seeing it.
		if(recordDataPackets)
			super.addDataData(data, offset, length);
		liveReceiver.addDataData(data,offset,length,dataSize,dataTC);
	}

	public void addAudioData(byte[] data,int offset,int length)
	{
		super.addAudioData(data,offset,length);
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
	
	public void shutdown()
	{
		// The receiver shuts down before the base recorder here, whereas close below reverses this
		// and closes the recorder first.
		liveReceiver.shutdown();
		super.shutdown();
	}
	
	public void close()
	{
		super.close();
		
		liveReceiver.close();
	}
	
	public void trim()
	{
		super.trim();
		// Both the recorder and the receiver are trimmed, recorder first.
		liveReceiver.trim();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging is refreshed only when the stream is not playing.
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
	
	public void resetTimecodes()
	{
		// Resets the recording state first, so a timecode reset clears both the recorder's state
		// and the receiver's.
		super.resetRecord();
		
		liveReceiver.resetTimecodes();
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
		// Flushing touches only the receiver; the recorder is not flushed here.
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
		// Publish codec ids are kept on the receiver, not the recorder.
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
		return liveReceiver.isPublishStreamReady(releaseBufferOnClose,signal);
	}
}
