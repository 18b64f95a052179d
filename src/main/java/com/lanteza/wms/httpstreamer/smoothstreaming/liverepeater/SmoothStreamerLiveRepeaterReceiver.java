/*
 * Rebuilds repeater messages from the video chunks that arrive for one live stream and replays
 * each one onto the matching LiveStreamPacketizerSmoothStreaming. init resolves the stream name
 * and the packetizer name, and those two values key every packetizer lookup. The first video chunk
 * after init, close or resetTimecodes recreates the packetizer marked as a repeater edge. Later
 * chunks are copied into videoBuffer until dataLength bytes are present. The whole buffer is then
 * deserialized and dispatched by message number and track type. Audio and data chunks are not
 * stored; they only advance byte counters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> CLASS = SmoothStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	/**
	 * Holds the one message being assembled. It is allocated at the message's dataLength on its
	 * first chunk and dropped once the message is complete.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int bufferOffset = 0;
	/**
	 * True after construction and after every internalResetStream. It makes the next addVideoData
	 * rebuild the packetizer before copying any bytes.
	 */
	private boolean needsRepeaterInit = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		this.streamName = this.stream.getName();

		// The parsed name replaces the stream name unless it contains the marker. In that case it
		// is decoded instead, and if decoding yields null the unparsed name from getName is kept.
		String srcStreamName = MediaCasterItem.parseIdString(streamName).getName();
		if (srcStreamName.indexOf(Base64.substring("", 43*7))>=0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(srcStreamName);
			if (decodedStreamName != null)
				this.streamName = decodedStreamName;
		} 
		else
		{
			this.streamName = srcStreamName;
		}
		
		packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	/**
	 * Drops any partly filled message and arms needsRepeaterInit, so the next video chunk starts a
	 * fresh buffer on a fresh packetizer.
	 */
	protected void internalResetStream() 
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("",22-38)+getContextStr()+""+packetizerName);
		videoBuffer = null;
		bufferOffset = 0;
		needsRepeaterInit = true;
	}	

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(442/124,"")+getContextStr()+""+streamName+""+packetizerName);
		// Unregisters the packetizer before the reset below, so a later addVideoData rebuilds it
		// from scratch.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removes and recreates the packetizer while holding the map's packetizer lock. Other code
	 * that takes the same lock therefore never finds the stream between removal and creation. The
	 * new instance is flagged as a repeater edge.
	 */
	private final void refreshRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(19*59,"")+getContextStr()+""+streamName+""+packetizerName);
		synchronized(streams.getLiveStreamPacketizerLock()) {
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			packetizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Returns the argument minus the bytes counted so far for the current message. For example,
	 * 1000 with audioLevel 400 gives 600.
	 */
	public int getAudioMissing(int timecode)
	{
		return timecode - audioLevel;
	}

	public int getDataMissing(int timecode)
	{
		return timecode -dataLevel;
	}
	
	public int getVideoMissing(int timecode)
	{
		return timecode - videoLevel;
	}

	/**
	 * Audio bytes are only counted. The level wraps to 0 once dataLength is reached: chunks of 600
	 * then 400 with dataLength 1000 give 600, then 1000, which resets to 0.
	 */
	public void addAudioData(byte[] data, int offset, int length, int dataLength, long timecode)
	{
		audioLevel += length;
		if (audioLevel >= dataLength)
			audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int dataLength, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= dataLength)
			dataLevel = 0;
	}
	
	/**
	 * Allocates only when no message is in progress, so every chunk of a message lands in the same
	 * array starting from videoLevel 0.
	 */
	private final void ensureVideoBuffer(int dataLength)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[dataLength];
			videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] data, int offset, int length, int dataLength, long timecode)
	{
		if (needsRepeaterInit)
		{
			refreshRepeaterEdge();
			needsRepeaterInit = false;
		}
		
		ensureVideoBuffer(dataLength);
		
		try
		{
			// If a chunk does not fit, the copy throws and is logged here, but videoLevel still
			// advances below.
			System.arraycopy(data, offset, videoBuffer, videoLevel, length);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(40 - -43,"")+getContextStr()+""+this.packetizerName+FileChunk.toString(-35 - -8,"")+e.toString());
		}
		
		videoLevel += length;
		
		// Stays -1 in the error log when the failure happens before a holder is decoded.
		int repeaterMsg = -1;
		try {
		
			// Dispatch happens only once at least dataLength bytes have been counted for the
			// message.
			if (videoLevel >= dataLength && videoBuffer != null )
			{
				MediaStreamMap streams = stream.getStreams();
				
				// The packetizer is looked up again for every complete message, so an instance
				// replaced by refreshRepeaterEdge or by the type 100 branch is picked up.
				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (packetizer != null && packetizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming smoothPacketizer = (LiveStreamPacketizerSmoothStreaming)packetizer;
					smoothPacketizer.touch(System.currentTimeMillis());
									
					// Decodes the whole buffer. A null holder dispatches nothing, and the buffer
					// is still released below.
					SmoothStreamingRepeaterHolder repeaterHolder = SmoothStreamingRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);			
				
					if (repeaterHolder != null) {
					
						repeaterMsg = repeaterHolder.getRepeaterType();
							
						// Message 100 with the matching text recreates the packetizer exactly as
						// refreshRepeaterEdge does. The rest of this message still refers to the
						// old smoothPacketizer.
						if (repeaterMsg == 100)
						{
							if (repeaterHolder.getRepeaterMessage().equals(FileChunk.toString(105-23,"")))
							{	
								synchronized(streams.getLiveStreamPacketizerLock()) {
									streams.removeLiveStreamPacketizer(streamName, packetizerName);
									ILiveStreamPacketizer newPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
									newPacketizer.setRepeaterEdge(true);
									LiveStreamPacketizerSmoothStreaming newSmoothPacketizer = (LiveStreamPacketizerSmoothStreaming)newPacketizer;
								}
							}
						}
						else if (repeaterMsg == 6)
						{
							smoothPacketizer.setPlayReadKeyInfo(repeaterHolder.getPlayReadyKeyInfo());
						}
						else
						{							
							// Holder type 9 drives the video calls and type 8 the audio calls. In
							// both, messages 1 to 5 mean start, add packet, set header, end and
							// clear; any other holder type is ignored.
							if (repeaterHolder.getType() == 9)
							{
								switch(repeaterMsg)
								{
									case 1:
									{
										smoothPacketizer.startFragmentVideo(repeaterHolder.getStartTime());
									}
									break;
									
									case 2:
									{
										smoothPacketizer.addFragmentVideoMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
									}
									break;
									
									case 3:
									{
										smoothPacketizer.setFragmentVideoHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoVideo());
									}
									break;
									
									case 4:
									{
										smoothPacketizer.endFragmentVideo(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
									}
									break;
									
									case 5:
									{
										smoothPacketizer.clearFragmentVideo();
									}
									break;
									
									default:
									{
										WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(27*39,"")+repeaterMsg+""+getContextStr()+""+this.packetizerName+"");
									}
								
								}
							}
							else if (repeaterHolder.getType() == 8)
							{							
								switch(repeaterMsg)
								{
									case 1:
									{										
										smoothPacketizer.startFragmentAudio(repeaterHolder.getStartTime());
									}
									break;
									
									case 2:
									{
										smoothPacketizer.addFragmentAudioMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
									}
									break;
									
									case 3:
									{
										smoothPacketizer.setFragmentAudioHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoAudio());
									}
									break;
									
									case 4:
									{
										smoothPacketizer.endFragmentAudio(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
									}
									break;
									
									case 5:
									{
										smoothPacketizer.clearFragmentAudio();
									}
									break;
									
									default:
									{
										WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(113+120,"")+repeaterMsg+""+getContextStr()+""+this.packetizerName+"");
									}
								
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(-81+124,"")+repeaterMsg+""+getContextStr()+""+this.packetizerName+FileChunk.toString(45-43,"")+e.toString());
		}

		// Completing a message, or overrunning it, resets the level and frees the buffer. The next
		// chunk then allocates a new array sized by its own dataLength.
		if (videoLevel >= dataLength)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}

}
