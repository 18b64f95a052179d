/*
 * Replays serialized packetizer activity from a live stream into the local
 * LiveStreamPacketizerCupertino for the same stream name and packetizer id. Audio and data bytes
 * are only counted against the chunk size and then dropped. Video bytes are collected into one
 * buffer per chunk, and each full chunk is deserialized into a CupertinoRepeaterHolder whose
 * repeater type chooses the packetizer call. The first video data after init or a reset first
 * recreates the packetizer and flags it as a repeater edge. close and resetTimecodes discard any
 * partial chunk and re-arm that setup.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
		
	/**
	 * Bytes of the video chunk being assembled; null between chunks and created lazily by
	 * ensureBuffer.
	 */
	private byte[] chunkBuffer = null;

	/**
	 * Together with packetizerId this is the key used to look up, remove and recreate the
	 * packetizer in the MediaStreamMap.
	 */
	private String streamName = null;
	private String packetizerId = null;

	private IApplicationInstance appInstance = null;

	/**
	 * Number of add messages since the last matching end message; end messages and
	 * internalResetStream set them back to zero.
	 */
	private int videoChunkCount = 0;
	private int audioChunkCount = 0;
	
	/**
	 * True until the first video data after init or a reset has run attachRepeaterEdge.
	 */
	private boolean needsSetup = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		
		appInstance = stream.getStreams().getAppInstance();

		streamName = this.stream.getName();

		String parsedStreamName = MediaCasterItem.parseIdString(streamName).getName();

		// If the decode below returns null, streamName keeps the full unparsed name from
		// stream.getName(), not parsedStreamName.
		if (parsedStreamName.indexOf(FileChunk.toString(713/145,"")) >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(parsedStreamName);
			if (decodedStreamName != null)
				streamName = decodedStreamName;
		}
		else
		{
			streamName = parsedStreamName;
		}
						
		packetizerId = this.stream.getLiveStreamPacketizer();
	}
	/**
	 * Application name, instance name and stream name joined with no separator, used as the
	 * context prefix of every log line.
	 */
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	/**
	 * Drops a partly filled chunk so the next one starts at offset zero, and makes the next video
	 * data attach the repeater edge again.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.substring("",5-47)+getContextStr()+""+packetizerId);

		chunkBuffer = null;

    	videoChunkCount = 0;
    	audioChunkCount = 0;

    	needsSetup = true;
	}
	
	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(logClass).info(Base64.substring("",96+98)+getContextStr()+""+streamName+""+packetizerId);

		// Uses the resolved streamName, which can differ from the raw stream name set in init.
		stream.getStreams().removeLiveStreamPacketizer(streamName,packetizerId);

		internalResetStream();
	}	
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		
		internalResetStream();
	}		
	
    /**
     * Remove and re-fetch run under the map's packetizer lock, so code taking the same lock never
     * sees the gap between them.
     */
    private final void attachRepeaterEdge()
    {
    	MediaStreamMap mediaStreamMap = stream.getStreams();
    	
    	WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(69+86,"")+getContextStr()+""+streamName+""+packetizerId);

		synchronized(mediaStreamMap.getLiveStreamPacketizerLock())
		{
			mediaStreamMap.removeLiveStreamPacketizer(streamName,packetizerId);
			mediaStreamMap.getLiveStreamPacketizer(streamName,packetizerId,true).setRepeaterEdge(true);
		}
    }	
    
	/**
	 * Bytes still needed to fill the current chunk: with chunkSize 1000 and a level of 600, the
	 * result is 400.
	 */
	public int getAudioMissing(int chunkSize)
	{
		return chunkSize - super.audioLevel;
	}
	
	public int getDataMissing(int chunkSize)
	{
		return chunkSize - super.dataLevel;
	}
	
	public int getVideoMissing(int chunkSize)
	{
		return chunkSize - super.videoLevel;
	}

	/**
	 * Audio bytes are not stored; the level only advances and falls back to 0 once it reaches
	 * chunkSize, so 60 plus 50 against 100 gives 0.
	 */
	public void addAudioData(byte[] buffer, int offset, int len, int chunkSize, long timecode)
	{
		super.audioLevel += len;

		if (super.audioLevel >= chunkSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] buffer, int offset, int len, int chunkSize, long timecode)
	{
		super.dataLevel += len;

		if (super.dataLevel >= chunkSize)
			super.dataLevel = 0;		
	}

	/**
	 * The buffer takes the chunkSize of the call that creates it; videoLevel is zeroed with it so
	 * the copy starts at the buffer's beginning.
	 */
	private final void ensureBuffer(int chunkSize)
	{
		if (chunkBuffer == null)
		{
			chunkBuffer = new byte[chunkSize];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] buffer, int offset, int len, int chunkSize, long timecode)
	{
		if (needsSetup)
		{
			attachRepeaterEdge();
			needsSetup = false;
		}
				
		ensureBuffer(chunkSize);

		try
		{
			// If the copy throws, the error is logged and the level still advances by len below.
			System.arraycopy(buffer, offset, chunkBuffer, super.videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("",-28-50)+getContextStr()+""+packetizerId+FileChunk.toString(18+5,"")+e.toString());
		}
		
		super.videoLevel += len;

		int repeaterType = -1;
		try
		{
			// a complete chunk has been collected: decode it and replay it into the packetizer
			if (super.videoLevel	>= chunkSize && chunkBuffer != null) 
			{
				MediaStreamMap mediaStreamMap = stream.getStreams();
				// Packetizers of any other class are ignored, and the chunk is still discarded at
				// the end of the method.
				ILiveStreamPacketizer streamPacketizerBase = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
				
				if (streamPacketizerBase != null && streamPacketizerBase instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino liveStreamPacketizer = (LiveStreamPacketizerCupertino) streamPacketizerBase;
					liveStreamPacketizer.touch(System.currentTimeMillis());

					// The whole buffer is decoded; a null result means nothing is dispatched for
					// this chunk.
					CupertinoRepeaterHolder cupertinoHolder = CupertinoRepeaterHolder.deserialize(chunkBuffer, 0, chunkBuffer.length);
					if (cupertinoHolder != null)
					{
						repeaterType = cupertinoHolder.getRepeaterType();
						
						// Video uses 1 to start, 3 to add and 2 to end a chunk; audio uses the
						// same steps plus ten (11, 13, 12).
						switch (repeaterType)
						{
						case 1:
							liveStreamPacketizer.startChunkTS(cupertinoHolder.getChunkId(),true,cupertinoHolder.getStreamMode(),cupertinoHolder.getVideoCodec(),cupertinoHolder.getAudioCodec(), cupertinoHolder.getTimecode(),cupertinoHolder.getEncUrl(),cupertinoHolder.getEncRepeaterBytes());
							break;
						case 11:
							liveStreamPacketizer.startChunkAudioTS(cupertinoHolder.getChunkId(),true,cupertinoHolder.getStreamMode(),cupertinoHolder.getVideoCodec(),cupertinoHolder.getAudioCodec(), cupertinoHolder.getTimecode(),cupertinoHolder.getEncUrl(),cupertinoHolder.getEncRepeaterBytes());
							break;
						case 3:
							videoChunkCount++;
							liveStreamPacketizer.addToChunkTS(cupertinoHolder.getHolder());
							break;
						case 13:
							audioChunkCount++;
							liveStreamPacketizer.addToChunkAudioTS(cupertinoHolder.getHolder());
							break;
						case 2:
							videoChunkCount=0;
							liveStreamPacketizer.endChunkTS(cupertinoHolder.getTimecode());
							break;
						case 12:
							audioChunkCount=0;
							liveStreamPacketizer.endChunkAudioTS(cupertinoHolder.getTimecode());
							break;
						case 4:
							liveStreamPacketizer.resetStream();
							break;
						case 5:
							liveStreamPacketizer.setCodecInfoVideo(cupertinoHolder.getCodecInfoVideo());
							break;
						case 6:
							liveStreamPacketizer.setCodecInfoAudio(cupertinoHolder.getCodecInfoAudio());
							break;
						case 100:
							// Only this one message text causes the packetizer to be recreated;
							// any other text does nothing.
							if (cupertinoHolder.getRepeaterMessage().equals(FileChunk.toString(-62-56,"")))
							{
								// recreate the packetizer as a repeater edge
    							synchronized(mediaStreamMap.getLiveStreamPacketizerLock())
    							{
									mediaStreamMap.removeLiveStreamPacketizer(streamName,packetizerId);
									ILiveStreamPacketizer liveStreamPacketizerBase = mediaStreamMap.getLiveStreamPacketizer(streamName,packetizerId,true);
									liveStreamPacketizerBase.setRepeaterEdge(true);
									@SuppressWarnings("unused")
									LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizerBase;
    							}
							}
							break;
						default:
							WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(34+85,"")+repeaterType+""+getContextStr()+""+packetizerId+"");
							break;
						}						
					}
				}
			}
		}
		catch (Exception e)
		{
			// A repeater type of -1 in this message means the failure came before the holder was
			// decoded.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(7*27,"")+repeaterType+""+getContextStr()+""+packetizerId+FileChunk.toString(61*45,"")+e.toString());
		}

		// After a full chunk, whether dispatch worked or not, the level is zeroed and the buffer
		// dropped so the next call allocates a fresh one.
		if (super.videoLevel >= chunkSize)
		{
			super.videoLevel = 0;
			chunkBuffer = null;
		}		
	}
	
	
}
