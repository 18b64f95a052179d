/*
 * Rebuilds a repeater packetizer on the receiving side from serialized holders that arrive as
 * video data. addVideoData collects bytes in holderBuffer until videoLevel reaches bufsize,
 * deserializes one holder, applies it to the stream's packetizer according to its repeater type,
 * then drops the buffer for the next holder. Audio and data bytes are only counted, never kept.
 * The first video call after init or a reset removes the packetizer and recreates it as a repeater
 * edge, and close removes it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> logSource = SanJoseStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	private byte[] holderBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Data and metadata holders added since the last end-of-chunk holder.
	 */
	private int itemCount = 0;
	/**
	 * True until the first video data after init or a reset, which then recreates the packetizer.
	 */
	private boolean pendingEdgeReset = true;

	public SanJoseStreamerLiveRepeaterReceiver()
	{
	}
	
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;

		appInstance = stream.getStreams().getAppInstance();
		
		streamName = this.stream.getName();
		MediaCasterStreamId id = MediaCasterItem.parseIdString(streamName);
		String name = id.getName();
		// When the parsed name contains the marker, it is decoded as a URL. If decoding returns
		// null, streamName keeps the full stream name rather than the parsed one.
		if (name.indexOf(FileChunk.toString(57 + 64, "")) >= 0)
		{
			String newStreamName = LiveMediaStreamURL.decodeURLToStreamName(name);
			if (newStreamName != null)
			{
				streamName = newStreamName;
			}
		}
		else
		{
			streamName = name;
		}
		
		packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logSource).info(Base64.substring("", 395 / 123) + getContextStr() + "" + packetizerName);
		holderBuffer = null;
		itemCount = 0;
		// Drops any partial holder and arms the packetizer rebuild for the next video data.
		pendingEdgeReset = true;
	}
	
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logSource).info(Base64.substring("", -3 - -25) + getContextStr() + "" + streamName + "" + packetizerName);

		// Takes this stream's packetizer out of the map before local state is cleared.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}
	
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		
		WMSLoggerFactory.getLogger(logSource).info(Base64.substring("", -16 - 59) +  getContextStr() + "" + streamName + "" + packetizerName);					
		// Remove and create run under the map's packetizer lock, so other code holding that lock
		// never sees the stream without a packetizer between the two steps.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);

			ILiveStreamPacketizer newPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			newPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still needed to reach bufsize; e.g. bufsize 300 and level 128 give 172.
	 */
	public int getAudioMissing(int bufsize)
	{
		return bufsize - audioLevel;
	}

	public int getDataMissing(int bufsize)
	{
		return bufsize - dataLevel;
	}
	
	public int getVideoMissing(int bufsize)
	{
		return bufsize - videoLevel;
	}
	
	public void addAudioData(byte[] buf, int ofs, int len, int bufsize, long timecode)
	{
		// Audio is not stored: the level only counts bytes and wraps to 0 once bufsize is reached.
		audioLevel += len;
		if (audioLevel >= bufsize)
			audioLevel = 0;
	}
	
	public void addDataData(byte[] buf, int ofs, int len, int bufsize, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= bufsize)
			dataLevel = 0;
	}
	
	private final void ensureHolderBuffer(int bufsize)
	{
		if (holderBuffer == null)
		{
			holderBuffer = new byte[bufsize];
			// A fresh buffer restarts the level, so each holder is copied from offset 0.
			videoLevel = 0;
		}
	}

	public void addVideoData(byte[] buf, int ofs, int len, int bufsize, long timecode)
	{
		if (pendingEdgeReset)
		{
			resetRepeaterEdge();
			pendingEdgeReset = false;
		}

		ensureHolderBuffer(bufsize);
		
		try
		{
			System.arraycopy(buf, ofs, holderBuffer, videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logSource).error(Base64.substring("", 369 / 114) + getContextStr() + "" + packetizerName + Base64.substring("", 5 * 5) + e.toString());
		}

		// The level advances by len even if the copy threw, so a full-size buffer is still
		// processed and then dropped.
		videoLevel += len;

		int repeaterMessageType = -1;
		try
		{
			// A holder is decoded only once bufsize bytes are in. For example, bufsize 300
			// arriving as 128, 128 and 44 is decoded on the third call.
			if (videoLevel >= bufsize && holderBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				
				// The packetizer is created if absent and touched with the current time for each
				// holder.
				ILiveStreamPacketizer newPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (newPacketizer != null && newPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)newPacketizer;
					packetizer.touch(System.currentTimeMillis());
					SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(holderBuffer, 0, holderBuffer.length);
					if (holder != null)
					{
						repeaterMessageType = holder.getRepeaterType();

						switch(repeaterMessageType)
						{
							case SanJoseRepeaterHolder.REPEATER_START: // start chunk
								packetizer.startChunkTS(holder.getChunkId(), true,holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(),holder.getEncUrl(), holder.getEncRepeaterBytes());
								break;
							case SanJoseRepeaterHolder.REPEATER_END: // end chunk
								// itemCount restarts at each end holder and counts data and
								// metadata holders within the current chunk.
								itemCount = 0;
								packetizer.endChunkTS(holder.getTimecode()); 
								break;
							case SanJoseRepeaterHolder.REPEATER_TS: // chunk data
								itemCount++;
								packetizer.addToChunkTS(holder.getHolder());
								break;
							case SanJoseRepeaterHolder.REPEATER_RESET: // reset stream
								packetizer.resetStream();
								break;
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO: // video codec info
								packetizer.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO: // audio codec info
								packetizer.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							case SanJoseRepeaterHolder.REPEATER_METADATA: // metadata
								itemCount++;
								packetizer.setMetaData(holder.getHolder());
								break;
							case SanJoseRepeaterHolder.REPEATER_MSG: // repeater message
								String message = holder.getRepeaterMessage();
								String testMessage = FileChunk.toString(-29 - 42, "");
								// Only a message equal to the fixed text recreates the packetizer
								// as a repeater edge; other messages are ignored.
								if (message.equals(testMessage))
								{
									synchronized (streams.getLiveStreamPacketizerLock()) 
									{          
										streams.removeLiveStreamPacketizer(streamName, packetizerName); 
										
										// create new packetizer
										newPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										newPacketizer.setRepeaterEdge(true);					
										packetizer = (LiveStreamPacketizerSanJose)newPacketizer;
										
									}
								}															
								break;
							default:
								WMSLoggerFactory.getLogger(logSource).error(FileChunk.toString(48 - -11, "") + repeaterMessageType + "" + getContextStr() + "" + packetizerName + "");
								break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logSource).error(Base64.substring("", 38 + 57) +repeaterMessageType + "" + getContextStr() + "" + packetizerName + FileChunk.toString(-28 - 14, "")+e.toString());
		}
		
		// A full buffer is discarded whether or not decoding succeeded, so the next bytes start a
		// new holder.
		if (videoLevel >= bufsize)
		{
			videoLevel = 0;
			holderBuffer = null;
		}
	}
}
