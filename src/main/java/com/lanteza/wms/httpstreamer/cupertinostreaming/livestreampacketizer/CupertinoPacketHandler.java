/*
 * Turns a live stream's audio (type 8), video (type 9) and data (type 18) packets into
 * CupertinoPacketHolder objects and groups them into chunks written through an
 * ICupertinoChunkWriter. The public handlePacket can reorder packets through a
 * LiveReceiverPacketSorter. The three-argument handlePacket then parses H.264, AAC and MP3 codec
 * details, drops packets whose timecode goes backwards, waits for the first video key frame and
 * derives audio PTS. handleHolder passes each holder to handleHolderInternal, which keeps holders
 * in pendingHolders until both codecs are known or a wait limit passes, then picks chunk breaks by
 * key frame, duration or codec change; a flush replays the pending list. setChunkWriter must be
 * called before packets arrive.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;

    /**
     * Cleared after the first H.264 config is logged and never set back, so the config is logged
     * once per handler; the audio flag works the same way for AAC or MP3.
     */
    private boolean videoConfigLogPending = true;
    private boolean audioConfigLogPending = true;
   
	/**
	 * Set only by resetStream so that the next chunk decision breaks the chunk even when no other
	 * rule calls for it; handleHolderInternal clears it when it uses it.
	 */
	private boolean forceBreak = false;
	/**
	 * While true, video packets are dropped until a key frame arrives; startStream and resetStream
	 * set it back to true.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per packet type; -1 means none yet, so the first packet of each type
	 * is always accepted.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Counts consecutive audio or video packets rejected for going back in time; an accepted
	 * packet sets the count back to zero, and more than 10 triggers resetStream.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	private boolean audioDropLogPending = true;
	private boolean videoDropLogPending = true;
	private boolean defaultEnabled = true;
	private String streamKey = null;

	/**
	 * Clears the per-packet state without setting forceBreak, then logs the stream key.
	 */
	public void startStream(IMediaStream stream)
	{
		resetPacketState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(FileChunk.toString(18 - -1, "")+getStreamKey(stream)+"");
	}
	
	/**
	 * Same reset as resetPacketState plus forceBreak, so the next chunk decision starts a new
	 * chunk. Codec ids, packetizationStarted and the chunk state are kept, so chunking carries on
	 * with the codecs already known.
	 */
	public void resetStream(IMediaStream stream)
	{
		droppedAudioCount=0;
		droppedVideoCount=0;
		audioDropLogPending = true;
		videoDropLogPending = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrame = true;
		forceBreak = true;
		// A new sorter drops any packets still waiting in the old one.
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetPacketState()
	{
		droppedAudioCount=0;
		droppedVideoCount=0;
		audioDropLogPending = true;
		videoDropLogPending = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();		
	}

	/**
	 * Joins application name, instance name and stream name with empty separators.
	 */
	private final String getStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The default sort time of 0 sends every packet straight on without reordering.
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream,packet);
		}
		else
		{
			// Wall-clock time is the enqueue time; whatever the sorter releases for this time and
			// window is processed in the returned order, and the rest stays queued for later
			// calls.
			long enqueueTimecode = System.currentTimeMillis();
			packetSorter.addPacket(packet,enqueueTimecode);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(enqueueTimecode,packetSortTime);
			if (sortedPackets.size()>0)
			{			
				for(AMFPacket spacket : sortedPackets)
					handlePacketSorted(stream,spacket);
			}
		}
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		// Refreshes the streamKey field, which the warnings in handleHolderInternal use because
		// that method has no stream parameter.
		streamKey = getStreamKey(stream);
		handlePacket(stream,packet,false);
	}
		
	// packet types: 8 = audio, 9 = video, 18 = data
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean fromQueue)
	{
		// Any exception is caught and logged, so one bad packet does not stop the stream, and the
		// drop-count check after the try still runs.
		try
		{
			long timecode = packet.getAbsTimecode(); 
			int amfType = packet.getType();
			int size = packet.getSize();
			
			// Packets with no payload are ignored entirely.
			if(size>0)
			{
				boolean isValidCodec = true;	
				boolean isKeyFrame = false;
				boolean isCodecConfig = false;
				boolean addPacketToList = true;
				
				// Until packetization starts, each codec id is read from the stream's publish
				// info; once set to a value other than -1 it is not read again.
				if(!this.packetizationStarted)
				{
					if(videoCodecId == -1)
	            	{
		            	int vcodec = stream.getPublishVideoCodecId();
		            	// cache the video codecid if it is valid
		            	if(vcodec != -1)
		            	{
		            		this.videoCodecId = vcodec;
		                	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 29 * 13)+getStreamKey(stream)+FileChunk.toString(-50 - -17, "")+FLVUtils.videoCodecToString(vcodec)+Base64.substring("", 15 * 51)+isValidVideoCodec(vcodec));    		
		            	}
	            	}
	            	if(audioCodecId == -1)
	            	{
		            	int acodec = stream.getPublishAudioCodecId();
		            	// cache the audio codecid if it is valid
		            	if(acodec != -1)
		            	{
		                	this.audioCodecId = acodec;
		                	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(25 * 21, "")+getStreamKey(stream)+Base64.substring("", 44 + 48)+FLVUtils.audioCodecToString(acodec)+FileChunk.toString(-29 - -54, "")+isValidAudioCodec(acodec));    		                	
		            	}
					}
				}
				
				int videoCodec = -1;
				int audioCodec = -1;
				
				if(amfType == 9)
				{
					// Codec-config and key-frame flags and the codec come from the FLV video tag
					// header byte.
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				
					if(isCodecConfig)
					{
						// The switch uses the cached stream codec id, not the codec of this
						// packet.
						switch (videoCodecId) 
						{
							case 7: // H.264
								// The AVCC record starts after the five-byte FLV AVC header (frame
								// type and codec, AVC packet type, three-byte composition time); a
								// 40-byte packet gives a 35-byte codecConfig.
								H264CodecConfigInfo h264CodecConfig = (packet.getSize()>5) ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (h264CodecConfig != null)
								{
									byte[] codecConfig = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);	

									// A new info object is built for each config, so holders that
									// already hold the old one keep it; handleHolderInternal
									// breaks the chunk when a key frame's info differs from the
									// chunk's.
									latestVideoCodecInfo = new MediaCodecInfoVideo();
									
									latestVideoCodecInfo.setCodecId(7);
									latestVideoCodecInfo.setVideoLevel(h264CodecConfig.levelIDC);
									latestVideoCodecInfo.setVideoProfile(h264CodecConfig.profileIDC);
									latestVideoCodecInfo.setVideoWidth(h264CodecConfig.width);
									latestVideoCodecInfo.setVideoHeight(h264CodecConfig.height);
									latestVideoCodecInfo.setDisplayWidth(h264CodecConfig.displayWidth);
									latestVideoCodecInfo.setDisplayHeight(h264CodecConfig.displayHeight);
									latestVideoCodecInfo.setFrameRate(h264CodecConfig.frameRate);
									latestVideoCodecInfo.setCodecConfig(codecConfig);
	
				                    if(videoConfigLogPending)
				                    {
										String clog = Base64.substring("", 7 * 41)+h264CodecConfig.profileIDC + "" + h264CodecConfig.levelIDC;
				                    	
										// baseline profile (66) up to level 3.0
										if(h264CodecConfig.profileIDC == 66 && h264CodecConfig.levelIDC <= 30)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(1280 / 194, "")+getStreamKey(stream)+Base64.substring("", 122 - 120)+clog+FileChunk.toString(37 * 7, "")+h264CodecConfig.toString());
				                    	else
				                    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 17 - -56)+getStreamKey(stream)+FileChunk.toString(9 * 63, "")+clog+FileChunk.toString(795 / 232, "")+h264CodecConfig.toString());
				                    	
				                    	videoConfigLogPending = false;
				                    }					
								}
								
								break; 
								
							default:
								break;
						}							
					}
					
					// Non-key video is dropped until the first key frame; a config packet seen in
					// that time is kept so it can be sent just before the first accepted video
					// packet.
					if(waitingForKeyFrame)
					{
						if(isKeyFrame)
							waitingForKeyFrame = false;
						else
						{
							addPacketToList = false;
							// need to cache the avccRecord packet for later
							if(isCodecConfig)
								pendingVideoConfigPacket = packet;
						}
					}
				}
				else if(amfType == 8)
				{
					// For AAC (codec 10) the config follows the two-byte FLV audio header, so at
					// least 4 bytes are needed; the decoded frame stays in aacFrame and gives
					// later frames their sample rate and sample count.
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodec=FLVUtils.getAudioCodec(packet.getFirstByte());
					if (isCodecConfig && audioCodec==10)
					{
						// aacFrame is replaced on every audio config packet, and set to null if
						// the packet is AAC config but too short or not decodable.
						aacFrame = (packet.getSize() >= 2+2) ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte[] codecConfig = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(codecConfig);
	
				    		if(audioConfigLogPending)
				    		{
								String clog = Base64.substring("", 681 / 191)+aacFrame.getProfileObjectType();
									
								if(aacFrame.getChannels()<=2 && aacFrame.getSampleRate() <= 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(99 + 34, "")+getStreamKey(stream)+FileChunk.toString(658 / 149, "")+clog+FileChunk.toString(-8 - 14, "")+aacFrame.toString());
				                else
				                	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(1009 / 176, "")+getStreamKey(stream)+FileChunk.toString(25 * 37, "")+clog+Base64.substring("", 27 - -62)+aacFrame.toString());
				                audioConfigLogPending = false;
				            }
						}
					}

					// MP3 (codec 2) info is built from the first frame header after the one FLV
					// flag byte, so 5 bytes are needed; it runs only while audioCodecInfo is null,
					// and a sync result of 0 means no header was found.
					if (audioCodec == 2 && audioCodecInfo==null && packet.getSize()>=5)
					{
						byte[] headers = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, headers, 0, 4);
						int header = MP3BufferedDecoder.syncHeader((byte)0,headers,mp3HeaderData);
						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header,0,mp3HeaderData);
							
							// mode 3 is single channel, the others are two channels
							int audioChannels = 2;
							switch(mp3HeaderData.h_mode)
							{
								case 0:
									audioChannels = 2;
									break;
								case 1:
									audioChannels = 2;
									break;
								case 2:
									audioChannels = 2;
									break;
								case 3:
									audioChannels = 1;
									break;
								default:
									break;
							}
							
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							// Object type comes from the MPEG layer; below, object type 34 logs at
							// info level and any other value logs a warning.
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(audioChannels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
							
							if(audioConfigLogPending)
							{
								String clog = audioCodecInfo.toCodecsStr();
								
								if(audioCodecInfo.getAudioObjectType() == 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(4 - -64, "")+getStreamKey(stream)+FileChunk.toString(11 * 61, "")+clog+Base64.substring("", 56 + 57));
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.toString(21 * 55, "")+getStreamKey(stream)+Base64.substring("", 61 * 13)+clog+Base64.substring("", 784 / 245));
								
								audioConfigLogPending = false;
							}
						}
					}
				}
				else if (amfType != 18)
				{
					// Types other than 8, 9 and 18 are flagged invalid and go no further.
					isValidCodec = false;
				}
				
				if(isValidCodec && addPacketToList)
				{
					// Each type keeps its own timeline: a packet older than the last accepted one
					// of its type is dropped.
					if(amfType == 9)
					{
						// Out-of-order video is counted and dropped; the warning is logged once
						// until the next reset.
						if(lastVideoTimecode >=0 && timecode<lastVideoTimecode)
						{
							if(videoDropLogPending)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.substring("", 17 * 3)+getStreamKey(stream)+FileChunk.toString(15 - 19, "")+timecode+""+lastVideoTimecode);
								videoDropLogPending = false;
							}
							droppedVideoCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							droppedVideoCount = 0;
							
							if(addPacketToList)
							{
								// The held config packet goes out first, flagged as codec config
								// and stamped with this packet's timecode, so it sits just ahead
								// of the first key frame.
								if(pendingVideoConfigPacket !=null)
								{	
									CupertinoPacketHolder pendingHolder = new CupertinoPacketHolder(pendingVideoConfigPacket, 9, videoCodec, true, timecode,  timecode * 90);       				    
									pendingVideoConfigPacket = null;
									this.handleHolder(pendingHolder);
								}

			                    // PTS is on the 90 kHz clock: timecode 2000 ms gives 180000.
			                    CupertinoPacketHolder oPacket = new CupertinoPacketHolder(packet, 9, videoCodec, isCodecConfig, timecode,  timecode * 90); 	         		                
								oPacket.setKey(isKeyFrame);
								oPacket.setCodecInfo(latestVideoCodecInfo);
								this.handleHolder(oPacket);
			                }
						}
					}
					else if(amfType == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioDropLogPending)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.substring("", 824 / 130)+getStreamKey(stream)+FileChunk.toString(125 + 70, "")+timecode+""+lastAudioTimecode);
								audioDropLogPending = false;
							}
							droppedAudioCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							droppedAudioCount = 0;
							
							// Default PTS from the millisecond timecode; it is replaced by a
							// sample-count value while the audio timeline stays continuous.
							long pts = timecode * 90;
							
							// The MP3 header is parsed on every frame, reusing one buffer and
							// header object.
							if (size>=5 && audioCodec == 2)
							{
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int header = MP3BufferedDecoder.syncHeader((byte)0,mp3HeaderBytes,mp3HeaderData);
								if (header != 0)
								{
									MP3BufferedDecoder.decodeHeader(header,0,mp3HeaderData);
									int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
									
									// On the first frame or a sample rate change, the base becomes
									// the sample position of this timecode: 1000 ms at 44100 Hz
									// gives 44100.
									if (mp3SampleRate == -1 || mp3SampleRate != frequency)
									{
										mp3SampleRate = frequency;
										mp3TimecodeBase = Math.round((timecode * mp3SampleRate) / 1000.0);
									}
									else
									{
										// Predicts this frame's position as base plus samples per
										// frame and converts it back to ms. With base 44100 and
										// 1152 samples, 45252 gives 1026 ms; if the packet says
										// 1026, PTS becomes round(45252*90000/44100) = 92351
										// instead of 1026*90 = 92340, which avoids millisecond
										// rounding jitter.
										long mp3TimecodeCurrent = mp3TimecodeBase + samples_per_frame;
										long mp3TimecodeCalc = Math.round((mp3TimecodeCurrent * 1000.0) / mp3SampleRate);
										
										int diff = (int)Math.abs(mp3TimecodeCalc-timecode);
										
										if (debugMP3Timecodes)
											System.out.println(Base64.substring("", 1004 / 234)+diff+Base64.substring("", 750 / 123)+mp3TimecodeCalc+""+timecode+""+mp3SampleRate);
										
										if (diff <= 1)
										{
											pts = Math.round((mp3TimecodeCurrent * 90000) / (double)mp3SampleRate);
											mp3TimecodeBase = mp3TimecodeCurrent;
										}
										else
										{
											// More than 1 ms off means a gap: the base is
											// re-anchored to the packet timecode and PTS keeps the
											// millisecond value.
											mp3TimecodeBase = Math.round((timecode * mp3SampleRate) / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(FileChunk.toString(934 / 150, "")+mp3TimecodeBase);
										}
									}
								}
							}
							else if (!isCodecConfig && audioCodec == 10 && aacFrame!=null)
							{
								if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
								{
									aacSampleRate = aacFrame.getSampleRate();
									aacTimecodeBase = Math.round((timecode * aacSampleRate) / 1000.0);
								}
								else
								{
									long aacTimecodeCurrent = aacTimecodeBase + aacFrame.getSampleCount();
									long aacTimecodeCalc = Math.round((aacTimecodeCurrent * 1000.0) / aacSampleRate);
									
									int diff = (int)Math.abs(aacTimecodeCalc-timecode);
									
									if (debugAACTimecodes)
										System.out.println(FileChunk.toString(635 / 94, "")+diff+FileChunk.toString(35 + 120, "")+aacTimecodeCalc+""+timecode+""+aacSampleRate);
									
									if (diff <= 1)
									{
										pts = Math.round((aacTimecodeCurrent * 90000) / (double)aacSampleRate);
										aacTimecodeBase = aacTimecodeCurrent;
									}
									else
									{
										aacTimecodeBase = Math.round((timecode * aacSampleRate) / 1000.0);
										if (debugAACTimecodes)
											System.out.println(FileChunk.toString(17 + 13, "")+aacTimecodeBase);
									}
								}
							}
												
				            if(addPacketToList)
			                {
				                CupertinoPacketHolder oPacket = new CupertinoPacketHolder(packet, 8, audioCodec, isCodecConfig, timecode, pts);
				                oPacket.setCodecInfo(audioCodecInfo);
				                				                
								// Audio holders are collected under a group holder with no packet
								// of its own, taking timecode and PTS from its first member; the
								// group is passed on once it holds audioGroupCount holders
								// (default 3), and a partial group waits for more audio.
								if (audioGroup == null)
								{
									audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, pts);
				                	audioGroup.setCodecInfo(audioCodecInfo);
								}
								audioGroup.addHolder(oPacket);
								if (audioGroup.getPacketCount() >= audioGroupCount)
				                {
				                	this.handleHolder(audioGroup);
				                	audioGroup = null;
				                }
			                }
			            }
					}
					else if(amfType == 18)
					{
						// Data packets with an equal or later timecode are accepted; older ones
						// are dropped silently and not counted.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							if (addPacketToList)
							{
								// save the packet to the list
								CupertinoPacketHolder oPacket = new CupertinoPacketHolder(packet, 18, -1, isCodecConfig, timecode, timecode * 90);
								oPacket.setKey(isKeyFrame);
								this.handleHolder(oPacket);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(24 - 4, "")+e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive drops of either kind logs a warning and resets the stream so
		// the timelines resync on the next packets.
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.toString(45 * 59, "")+getStreamKey(stream)+Base64.substring("", 55 * 49)+droppedAudioCount+""+droppedVideoCount+FileChunk.toString(85 + 12, ""));
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * shouldAdd means the holder stays in pendingHolders instead of being written; shouldFlush
	 * means the pending list must be replayed.
	 */
	class HandlerHolderResult
	{
		boolean shouldAdd = false;
		boolean shouldFlush = false;
	}
	
	/**
	 * The new holder is judged against the current pending count and appended if it must be kept.
	 * On a flush, every pending holder, the new one included, is replayed in order with a pending
	 * size of 0, so the size limit cannot fire during replay; holders still kept form the new
	 * list.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult res = handleHolderInternal(holder,false,pendingHolders.size());
			if(res.shouldAdd)
		    	pendingHolders.add(holder);
		   	
			if(res.shouldFlush)
		   	{
		   		List<CupertinoPacketHolder> oldList = new ArrayList<CupertinoPacketHolder>();

		   		for(CupertinoPacketHolder aHolder : pendingHolders)
		   		{
		   			HandlerHolderResult res2 = handleHolderInternal(aHolder,true,0);
		   			if(res2.shouldAdd)
		   				oldList.add(aHolder);
		   		}
		   		
		   		pendingHolders.clear();
		   		pendingHolders = oldList;
		   	}
		}
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 54 - -15) + e.toString());
            e.printStackTrace();
        }
	}	

	public boolean isValidVideoCodec(int vcodec)
	{
		// Only H.264 (7) is accepted for video.
		return vcodec == 7;
	}
	
	public boolean isValidAudioCodec(int acodec)
	{
		// AAC (10) and MP3 (2) are accepted for audio.
		return acodec == 10 || acodec == 2;
	}
	
	/**
	 * Decides for one holder whether to keep it pending, write it into the current chunk through
	 * chunkWriter, and whether a flush is needed; the chunk state lives in the fields.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean fromQueue, int pendingHolderSize)
	{
		HandlerHolderResult res = new HandlerHolderResult();
		
		long holderTimecode = holder.getTimecode(); 
		long tmpVideoOffset = 0;
		// With chunkBreakOnPTS set, video break decisions use the decode timecode plus the FLV
		// composition offset, that is, the presentation time in ms.
		long holderTimecodePTS = holder.getTimecode(); 
		
		int type = holder.getType();
		if (type==9 && holder.getPacket()!=null)
			tmpVideoOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());		
		
		if (chunkBreakOnPTS)
			holderTimecodePTS += tmpVideoOffset;

		long holderEndTimecode = holderTimecode + holder.getDuration();
		int holderCodec = holder.getCodec();
		
		boolean isValidCodec = true;
		
		boolean flushChunk = false;
		boolean isAddToList = false;
		
		// don't start the packetization process until we know the codec
		if(!this.packetizationStarted)
		{
			flushChunk = false;
			isAddToList = true;

			// The first holder's timecode marks the start of the codec wait.
			if (this.firstTimecode == -1)
				this.firstTimecode = holderTimecode;
				
			// With both codecs known, packetization starts and a flush replays everything held so
			// far.
			if(videoCodecId != -1 && audioCodecId != -1)
			{
				this.packetizationStarted = true;
				isAddToList = true;
				flushChunk = true;
			}
			else
			{
				long elapsed = holderTimecode - this.firstTimecode;
				// Holding continues while at most maxSaveHolderSize (500) holders are pending and
				// no more than waitForCodecTime (9000 ms) has passed since the first holder; past
				// either limit packetization starts with whatever codecs are known, as for an
				// audio-only stream.
				if (pendingHolderSize <= maxSaveHolderSize && elapsed <= waitForCodecTime)
					isAddToList = true;
				else
				{
					this.packetizationStarted = true;
					isAddToList = true;
					flushChunk = true;
				}
			}
			
			if (isAddToList)
			{
				if (this.packetizationStarted)
				{
					// When packetization starts, any unsupported video or audio codec is logged as
					// a warning.
					if (videoCodecId != -1 && videoCodecId != 7)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.substring("", -61 - 9), Base64.substring("", 340 / 96), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));

					if (videoCodecId == 7
							&& audioCodecId != -1
							&& (audioCodecId != 10 && audioCodecId != 2))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.substring("", 27 * 11), Base64.substring("", 202 / 35), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)+Base64.substring("", 4 + 16)+FLVUtils.audioCodecToString(audioCodecId)));

					if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.toString(14 + 79, ""), Base64.substring("", 328 / 80), StringUtils.valueOf(streamKey), FLVUtils.audioCodecToString(audioCodecId)));
				
					// audio only chunks: 2 for MP3, 3 for AAC
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
						this.chunkKind = 2;
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
						this.chunkKind = 3;
				}
			}
			
			// Before packetization starts, every holder is kept, including the one that starts it,
			// so the flush replays them under the started rules.
			if (isAddToList)
			{
				res.shouldAdd = true;
				res.shouldFlush = flushChunk;
			}
			
			return res;
		}
		
		// After start, a holder with an unsupported codec, or video in an MP3 audio-only chunk
		// kind, gets neither flag and is dropped.
		if (type==8)
			isValidCodec = isValidAudioCodec(holderCodec);
		else if (type==9)
			isValidCodec = isValidVideoCodec(holderCodec) && chunkKind != 2;
		
		if (isValidCodec)
		{
			// A previous flush left the chunk open: it ends at this holder's timecode and all
			// per-chunk state is cleared, so this holder can open the next chunk.
			if (chunkEndPending)
			{
				endChunk(holderTimecode);
				
				// reset the chunk timecodes
				audioEndTimecode = -1;
				chunkStartTimecode = -1;
				firstHolderTimecode = -1;
				chunkFirstPts = -1;
				chunkBreakPts = -1;
				chunkStarted = false;
				pendingAudioCodecInfo = null;
				audioCodecInfoSent = false;
				videoCodecInfo = null;
				videoCodecInfoSent = false;
				keyFrameCount = 0;
				chunkEndPending = false;
			}
			
			// set the first timecode
			if (firstHolderTimecode == -1)
				firstHolderTimecode = holderTimecode;

			// Audio plus video: chunkStarted means a break key frame has been found. From then on
			// video is kept pending for the next chunk, while audio before that key frame is still
			// written into the current chunk.
			if(isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
			{
				boolean isNextChunk = false;
				if (type==9)
				{
					if (this.chunkStarted)
					{
						res.shouldAdd = true;
						
						// A second key frame while the next chunk is being held forces the flush.
						isNextChunk = holder.isKey();
					}
					else
					{
						if (holder.isKey())
						{
							boolean breakChunk = false;
							MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
							if (videoCodecInfo!=null)
							{
								if (this.videoCodecInfo != null && !this.videoCodecInfo.equals(videoCodecInfo))
									breakChunk = true;
								
								if (this.videoCodecInfo == null)
									this.videoCodecInfo = videoCodecInfo;
							}
								
							if (forceBreak)
							{
								breakChunk = true;
								forceBreak = false;
							}
							
							keyFrameCount++;
							
							// The break point is the next multiple of chunkDurationTarget after
							// the chunk's first key frame: a first PTS of 23500 with target 10000
							// gives 30000.
							if (chunkFirstPts < 0)
							{
								chunkFirstPts = holderTimecodePTS;
								chunkBreakPts = ((chunkFirstPts / chunkDurationTarget) + 1) * chunkDurationTarget;
							}
														
							// A key frame breaks on a codec info change or forceBreak, after more
							// than maxChunkKeyCount key frames, when time goes before the chunk's
							// first holder, or at the break point; any other key frame is written
							// into the current chunk.
							if (breakChunk ||
									keyFrameCount > maxChunkKeyCount ||
									holderTimecode < firstHolderTimecode ||
									holderTimecodePTS >= chunkBreakPts)
							{
								// set the start timecode of the chunk to the video key frame
								this.chunkStartTimecode = holderTimecode;
								
								this.chunkStarted = true;
								res.shouldAdd = true;
							}
						}
					}
				}
				else if (type==8)
				{
					// add the current audio codec info to the pending audio codec info (if it hasn't been created yet)
					if(pendingAudioCodecInfo == null)
						pendingAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
										
					// track the end of the last audio packet
					audioEndTimecode = holderEndTimecode;
				}

				// Flush once too many holders are pending, on the next key frame, or when audio
				// has reached the new chunk's start; that audio holder is kept because it belongs
				// to the new chunk.
				if(this.chunkStarted && (pendingHolderSize > maxSaveHolderSize || (isNextChunk || this.audioEndTimecode >= this.chunkStartTimecode)))
				{
					// end the chunk and start a new one
					flushChunk = true;
					
			    	if (type==8)
			    		res.shouldAdd = true;
				}
			}
			else if(isValidVideoCodec(videoCodecId))
			{
				if (holder.isKey())
				{
					boolean breakChunk = false;
					
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (videoCodecInfo!=null)
					{
						if (this.videoCodecInfo != null && !this.videoCodecInfo.equals(videoCodecInfo))
							breakChunk = true;
						
						if (this.videoCodecInfo == null)
							this.videoCodecInfo = videoCodecInfo;
					}
						
					if (forceBreak)
					{
						breakChunk = true;
						forceBreak = false;
					}
					
					keyFrameCount++;
					
					if (chunkFirstPts < 0)
					{
						chunkFirstPts = holderTimecodePTS;
						chunkBreakPts = ((chunkFirstPts / chunkDurationTarget) + 1) * chunkDurationTarget;
					}

					if (breakChunk ||
							keyFrameCount > maxChunkKeyCount ||
							holderTimecode < firstHolderTimecode ||
							holderTimecodePTS >= chunkBreakPts)
					{
						// set the start timecode of the chunk to the video key frame
						this.chunkStartTimecode = holderTimecode;
						
						this.chunkStarted = true;
						flushChunk = true;
						res.shouldAdd = true;
					}
				}
			}
			else
			{
				// No usable video: break by duration. With the first holder at 0 and target 10000,
				// a holder ending at 10000 or later is still written and the chunk ends at the
				// next holder's timecode; a forced break or too many pending holders also flushes.
				boolean breakChunk = false;
				if (forceBreak)
				{
					breakChunk = true;
					forceBreak = false;
				}

				if (breakChunk || pendingHolderSize > maxSaveHolderSize || holderEndTimecode < firstHolderTimecode || holderEndTimecode - firstHolderTimecode >= chunkDurationTarget)
					flushChunk = true;
			}

			// A holder that is not kept is written: the writer chunk opens at the first holder's
			// timecode, and codec info is sent once per chunk before the holder is added.
			if(!res.shouldAdd)
			{
				if (!chunkStartPending)
				{
					startChunkAt(firstHolderTimecode);
					chunkStartPending = true;
				}
				
				// set the codec info if it is needed
				if (holder.getType()==8 && pendingAudioCodecInfo == null)
					pendingAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				// set the codec info if it is needed
				if (pendingAudioCodecInfo!=null && !audioCodecInfoSent)
				{
					chunkWriter.setCodecInfoAudio(pendingAudioCodecInfo);
					audioCodecInfoSent = true;
				}

				// set the codec info if it is needed
				if (videoCodecInfo!=null && !videoCodecInfoSent)
				{
					chunkWriter.setCodecInfoVideo(videoCodecInfo);
					videoCodecInfoSent = true;
				}

				// add the holder to the chunk if its type is being packetized
				boolean checkAdd = true;
				switch (holder.getType())
				{
					case 8:
						checkAdd = checkAdd && chunkWriter.isPacketizeAudio();
						break;
					case 9:
						checkAdd = checkAdd && chunkWriter.isPacketizeVideo();
						break;
					case 18:
						checkAdd = checkAdd && chunkWriter.isPacketizeData();
						break;						
				}
				
				if (checkAdd)
					addHolderToChunk(holder);
			}					
			
			// If a chunk is open, it is marked to close at the next valid holder; shouldFlush
			// makes handleHolder replay the pending list.
			if(flushChunk)
			{
				if (chunkStartPending)
				{
					chunkEndPending = true;
					chunkStartPending = false;
				}

				res.shouldFlush = true;
			}															
		}

		return res;
	}
	
	/**
	 * Opens a writer chunk with the chunk kind and both codec ids; chunkWriter must be set.
	 */
	private final void startChunkAt(long timecode)
	{
		chunkWriter.startChunk(chunkKind,videoCodecId,audioCodecId,timecode);	
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	private final void addHolderToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	/**
	 * Values of 1 or less send each audio holder as a group of one.
	 */
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}
	
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}
	
	/**
	 * In ms; used both as the grid for video break points and as the chunk length when there is no
	 * usable video.
	 */
	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}
	
	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}
	
	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}
	
	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}
	
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value above 0 sends packets through the sorter with this window.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}
	
	/**
	 * When false, video breaks use decode timecodes without the composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	public boolean isEnableDataEvents()
	{
		return this.enableDataEvents;
	}
	
	public void setEnableDataEvents(boolean enabled)
	{
		enableDataEvents = enabled;		
	}
	
	/**
	 * Once true it is never set back, not even by resetStream.
	 */
	private boolean packetizationStarted = false;
	
	private long firstTimecode = -1;
	
	// track the kind of chunk that is being created
	private int chunkKind = 1;

	// the list of holders that haven't been added to a chunk
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	// the current audio group that is being built
	private CupertinoPacketHolder audioGroup = null;

	/**
	 * First audio codec info seen in the current chunk, sent to the writer once per chunk.
	 */
	private MediaCodecInfoAudio pendingAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;

	/**
	 * Video codec info from the chunk's first key frame that had one; compared against later key
	 * frames to detect a change.
	 */
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * End timecode of the last audio holder, compared with chunkStartTimecode to see when audio
	 * has reached the next chunk's start.
	 */
	private long audioEndTimecode = -1;
	private long chunkStartTimecode = -1;
	private boolean chunkStarted = false;
	/**
	 * Timecode of the chunk's first valid holder; the writer chunk starts here and backwards jumps
	 * are measured against it.
	 */
	private long firstHolderTimecode = -1;
	private long chunkFirstPts = -1;
	private long chunkBreakPts = -1;
	/**
	 * Key frames counted in the current chunk; more than maxChunkKeyCount forces a break.
	 */
	private long keyFrameCount = 0;
	
	// options
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;

 	/**
 	 * chunkStartPending means a writer chunk is open; chunkEndPending means it must be closed at
 	 * the next valid holder.
 	 */
 	private boolean chunkStartPending = false;
	private boolean chunkEndPending = false;
	
	private ICupertinoChunkWriter chunkWriter = null;
	
	private AMFPacket pendingVideoConfigPacket = null;
	
	/**
	 * -1 means the codec is not known yet.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;	
	
	private AACFrame aacFrame = null;
	private int aacSampleRate = -1;
	/**
	 * Sample position of the last frame whose PTS was derived from sample counts.
	 */
	private long aacTimecodeBase = -1;
	
	private boolean debugAACTimecodes = false;
	
	private int mp3SampleRate = -1;
	private long mp3TimecodeBase = -1;

	private boolean debugMP3Timecodes = false;
	
	/**
	 * Allocated on the first MP3 frame and reused for every later header parse.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	
	private boolean enableDataEvents = true;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Latest audio codec info, attached to each audio holder; once set, MP3 headers are no longer
	 * used to build codec info.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;

	/**
	 * Latest H.264 codec info, attached to each accepted video holder.
	 */
	private MediaCodecInfoVideo latestVideoCodecInfo = null;
}
