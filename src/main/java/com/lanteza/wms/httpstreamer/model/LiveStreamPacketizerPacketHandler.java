/*
 * Turns a live stream's audio (type 8), video (type 9) and data (type 18) packets into chunks
 * handed to a chunk writer. handlePacket can first reorder packets through a sorter. It then drops
 * invalid codecs, video before the first key frame and backward timecodes, and reads codec info
 * from H.264, AAC, WebM and MP3 headers. It also smooths AAC and MP3 times onto a 90 kHz clock and
 * wraps each packet in a holder. handleHolder parks holders in savedHolders until both codecs are
 * known or a wait limit passes, then cuts chunks at key frames near multiples of
 * chunkDurationTarget. Holders that belong to the next chunk are kept and replayed after each cut.
 * setChunkWriter must be called before packets arrive, because every codec check goes through the
 * writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Stream mode passed to the writer when a chunk starts. STREAMMODE_AUDIO is chosen at codec
	 * lock when no video codec is known or the writer does not packetize video; from then on video
	 * holders fail the validity gate in handleHolderInternal.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 0x01;
	public static final int STREAMMODE_AUDIO = 0x02;
	
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";
	
	/**
	 * When true, the next video key frame (or the next holder when there is no valid video codec)
	 * counts as a codec change and closes the current chunk; the flag is cleared once it has been
	 * consumed.
	 */
	protected boolean didStreamReset = false;
	
	/**
	 * While true, non-key video packets are dropped; the first key frame clears it, and
	 * doStreamReset sets it again.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Last accepted timecode per packet type, in ms; -1 means none yet, so the first packet of
	 * each type is always accepted.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;

	/**
	 * Decoded from the latest AAC config packet; its sample rate and per-frame sample count drive
	 * AAC timestamp smoothing.
	 */
	protected AACFrame aacFrame = null;
	protected int lastAACSampleRate = -1;
	/**
	 * Running AAC position counted in samples, not ms; for example, 48000 means one second at 48
	 * kHz.
	 */
	protected long lastAACTimecode = -1;

	protected int lastMP3SampleRate = -1;
	/**
	 * Running MP3 position in samples, kept the same way as lastAACTimecode.
	 */
	protected long lastMP3Timecode = -1;
	
	/**
	 * Group being filled with audio holders while audioGroupCount is above 1; it is passed on once
	 * it holds audioGroupCount packets.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	
	/**
	 * Codec ids polled from the publishing stream until known; -1 means unknown. They stop
	 * changing once codecIsLocked is set.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	protected boolean codecIsLocked = false;
	/**
	 * Timecode of the first holder seen before the codec lock; the codec wait is measured from it.
	 */
	protected long codecLockStartTimecode = -1;
	
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	
	/**
	 * Holders deferred by handleHolderInternal, either while waiting for the codec lock or because
	 * they belong after a pending chunk cut; they are replayed in order on each rebuild.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
	
	protected int audioGroupCount = 0;
	/**
	 * Longest wait, in ms of stream time, for both codec ids before the codec is locked anyway.
	 */
	protected int waitForCodecTime = 9000;
	/**
	 * Target chunk length in ms; video cuts fall on key frames at or past the next multiple of
	 * this value.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	
	/**
	 * Cap on saved holders; going past it forces the codec lock, or forces a pending chunk end.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * A chunk is cut at the key frame that pushes chunkKeyCount past this count, even if the
	 * duration target is not reached.
	 */
	protected int maxChunkKeyCount = 50;
	
	/**
	 * When true, a key frame's composition offset is added before it is compared with chunk
	 * boundaries.
	 */
	protected boolean chunkBreakOnPTS = true;
	/**
	 * Delay in ms used by the packet sorter; 0 or less makes handlePacket process packets
	 * directly.
	 */
	protected int packetSortTime = 0;
	
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	
	/**
	 * Reused for each MP3 packet's frame header during timestamp smoothing, to avoid an allocation
	 * per packet.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	
	protected boolean enableDataEvents = true;
	
	// chunk creation vars
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	/**
	 * Per-chunk codec info, each sent to the writer at most once per chunk and cleared when the
	 * chunk ends.
	 */
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	/**
	 * End time (timecode plus duration) of the latest audio holder in the current chunk; video
	 * cuts wait until audio reaches the key frame.
	 */
	protected long chunkLastAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	/**
	 * Set once a key frame has been chosen as the start of the next chunk; later video holders are
	 * kept back until the chunk ends.
	 */
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartKeyTimecode = -1;
	/**
	 * Key frame boundary for the current chunk: the next multiple of chunkDurationTarget after its
	 * first key frame.
	 */
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected boolean isChunkOpen = false;
	/**
	 * An end is deferred: the next holder that passes the validity gate calls endChunk with its
	 * own timecode before it is written.
	 */
	protected boolean sendEndChunk = false;
	
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	
	/**
	 * Codec config received before the first key frame; it is emitted just ahead of that key frame
	 * so the decoder gets its config first.
	 */
	protected AMFPacket saveVideoCodecConfig = null;
	
	/**
	 * Run lengths of consecutive backward audio and video timecodes; more than 10 in a row resets
	 * the stream state.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	
	/**
	 * Latest codec info decoded from config or MP3 headers; it is attached to every later holder
	 * of that type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * Reorders packets when packetSortTime is positive; it is replaced on each reset, so packets
	 * it is still holding are dropped.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Clears the per-stream timing state and logs the stream context.
	 */
	public void startStream(IMediaStream stream)
	{
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 45 * 25)+getContextStr(stream)+"");
	}

	public void resetStream(IMediaStream stream)
	{
		doStreamReset();
	}
	
	/**
	 * Resets only the timing, key-frame and sorter state. Codec lock, chunk state, saved holders
	 * and the AAC/MP3 sample counters are all kept.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	protected String getContextStr(IMediaStream stream)
	{
		// Joins the application, instance and stream names for log lines.
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();		
	}
	
	/**
	 * Each packet is added to the sorter with the current wall-clock time. Whatever the sorter
	 * releases for that time and packetSortTime is then processed in the order it returns, so one
	 * call may handle zero or several packets.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long curTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, curTime);
			List<AMFPacket> arr = packetSorter.getPackets(curTime, packetSortTime);
			if (arr.size() > 0)
			{
				for(AMFPacket p : arr)
				{
					handlePacketSorted(stream, p);
				}
			}
		}		
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * Main per-packet path. A packet is filtered and timestamped, wrapped in a holder and sent to
	 * handleHolder. Zero-size packets do nothing, but the backward-timecode check at the end still
	 * runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isRestored)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();
	
			int size = packet.getSize();
			if (size > 0)
			{
				int videoCodecId;
				int audioCodecId;
				boolean isKeyFrame;
				boolean isCodecConfig;
				
				boolean send = true;
	
				// Codec ids are read from the stream on each packet until they are known; once
				// locked they are never read again.
				if (!codecIsLocked)
				{
					if (videoCodec == -1)
					{
						videoCodec = stream.getPublishVideoCodecId();
						if (videoCodec != -1)
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 1411 / 254)+getContextStr(stream)+FileChunk.toString(59 * 49, "")+FLVUtils.videoCodecToString(videoCodec)+Base64.substring("", 37 - -18)+isValidVideoCodec(videoCodec));
						}
					}
					if (audioCodec == -1)
					{
						audioCodec = stream.getPublishAudioCodecId();
						if (audioCodec != -1)
						{
							WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(-45 - -60, "")+getContextStr(stream)+Base64.substring("", 57 + 83)+FLVUtils.audioCodecToString(audioCodec)+FileChunk.toString(9 * 15, "")+isValidAudioCodec(audioCodec));
						}
					}
				}
	
				videoCodecId = -1;
				audioCodecId = -1;
				isKeyFrame = false;
				isCodecConfig = false;
				
				
				// 9: video, 8: audio, 18: data
				if (type == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					
					videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
					if (isValidVideoCodec(videoCodecId))
					{
						if (isCodecConfig)
						{
							switch(videoCodecId)
							{
								case 7: // H.264
			
									// The AVCC record starts after the 5-byte FLV video header
									// (flags, packet type, composition time), so more than 5 bytes
									// are required. If decoding fails, codecInfoVideo keeps its
									// earlier value.
									H264CodecConfigInfo h264CodecConfig = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
			
									if (h264CodecConfig != null)
									{
										byte[] codecConfig = new byte[packet.getSize()-5];
										System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
			
										codecInfoVideo = new MediaCodecInfoVideo();
										codecInfoVideo.setCodecId(7);
										codecInfoVideo.setVideoLevel(h264CodecConfig.levelIDC);
										codecInfoVideo.setVideoProfile(h264CodecConfig.profileIDC);
										codecInfoVideo.setVideoWidth(h264CodecConfig.width);
										codecInfoVideo.setVideoHeight(h264CodecConfig.height);
										codecInfoVideo.setDisplayWidth(h264CodecConfig.displayWidth);
										codecInfoVideo.setDisplayHeight(h264CodecConfig.displayHeight);
										codecInfoVideo.setFrameRate(h264CodecConfig.frameRate);
										codecInfoVideo.setCodecConfig(codecConfig);
									}
			
									break;
								case 8: // WebM track
									
									// WebM track config also starts at offset 5; the result
									// replaces codecInfoVideo even if it is null.
									codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(packet.getData(), 5, packet.getData().length-5);
									break;
							}
							
						}
						
						// Before the first key frame, non-key video is dropped. Only the most
						// recent config packet is kept, so it can be sent just before that key
						// frame.
						if (waitForKeyFrame)
						{
							if (isKeyFrame)
							{
								waitForKeyFrame = false;
							}
							else
							{
								send = false;
								
								if (isCodecConfig)
								{
									saveVideoCodecConfig = packet;
								}
							}
						}
					}
					else
					{
						// Video with a codec the writer rejects is never forwarded.
						send = false;
					}
				}
				else if (type == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
					if (isValidAudioCodec(audioCodecId))
					{
						if (isCodecConfig)
						{
							switch(audioCodecId)
							{
								case 9: // WebM track
									// Audio headers are 2 bytes (flags plus packet type), so the
									// codec data starts at offset 2.
									codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(packet.getData(), 2, packet.getData().length-2);
									break;
								case 10: // AAC
										
									// At least 4 bytes are needed: the 2-byte header plus a
									// minimal AudioSpecificConfig.
									aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
									
									if (aacFrame != null)
									{
										byte[] codecConfig = new byte[packet.getSize()-2];
										System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
										
										codecInfoAudio = new MediaCodecInfoAudio();
										codecInfoAudio.setCodecId(10);
										codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										codecInfoAudio.setAudioChannels(aacFrame.getChannels());
										codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
										codecInfoAudio.setCodecConfig(codecConfig);
									}
									
									break;
							}
						}
						
						// MP3
						if (audioCodecId == 2 && codecInfoAudio == null)
						{
							// MP3 codec info is derived once, while codecInfoAudio is null. The
							// 4-byte frame header is read from offset 1, after the FLV audio flags
							// byte.
							if (size >= 5) {
								byte[] headerBuf = new byte[4];
								MP3HeaderData headerData = new MP3HeaderData();
								System.arraycopy(packet.getData(), 1, headerBuf, 0, 4);
								// A zero header word means no frame sync was found; the packet is
								// still forwarded without codec info.
								int headerWord = MP3BufferedDecoder.syncHeader((byte) 0, headerBuf, headerData);
								if (headerWord != 0) {
									MP3BufferedDecoder.decodeHeader(headerWord, 0, headerData);

									// only mode 3 (single channel) is mono
									int channels = 2;
									switch(headerData.h_mode)
									{
										case 0:
											channels = 2;
											break;
										case 1:
											channels = 2;
											break;
										case 2:
											channels = 2;
											break;
										case 3:
											channels = 1;
											break;
									}
									
									codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(2);
									codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
									codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
									codecInfoAudio.setAudioChannels(channels);
									codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
								}
							}							
						}
					}
					else
					{
						send = false;
					}
				}
				else if (type != 18)
				{
					send = false;
				}
	
				if (send)
				{
					if (type == 9)
					{
						// Backward video is dropped without updating lastVideoTimecode. It is
						// warned about once until the next reset and counted toward the reset
						// threshold.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(-17 - 55, "")+getContextStr(stream)+FileChunk.toString(715 / 124, "")+timecode+""+lastVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjVideoTimecodeBackwardsCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							lastAdjVideoTimecodeBackwardsCount = 0;
	
							if (send)
							{
								// The saved config is sent first, with the key frame's timecode,
								// so the two stay together.
								if (saveVideoCodecConfig != null)
								{
									// The second timecode is on a 90 kHz clock: ms times 90, so
									// 1000 ms becomes 90000.
									LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodecId, true, timecode, (timecode * 90));
									saveVideoCodecConfig = null;
	
									handleHolder(holder);
								}
							
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9, videoCodecId, isCodecConfig, timecode, (timecode * 90));
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(codecInfoVideo);
	
								handleHolder(holder);
							}
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(99 + 54, "")+getContextStr(stream)+FileChunk.toString(-61 - 58, "")+timecode+""+lastAudioTimecode);
								lastAdjAudioTimecodeWarning = false;
							}
							lastAdjAudioTimecodeBackwardsCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							lastAdjAudioTimecodeBackwardsCount = 0;
	
							// Default 90 kHz time; the AAC and MP3 paths below may replace it with
							// a sample-accurate value.
							long packetTimecode = timecode * 90;
	
							if (size >= 5 && audioCodecId == 2)
							{
								if (mp3HeaderBuf == null)
								{
									mp3HeaderBuf = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								
								System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
								int headerWord = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuf, mp3HeaderData);
								if (headerWord != 0) {
									MP3BufferedDecoder.decodeHeader(headerWord, 0, mp3HeaderData);
	
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									
									// With an unchanged sample rate, the next position is the
									// previous one plus one frame. Example at 44100 Hz with 1152
									// samples: 44100 becomes 45252, which is 1026 ms. If the
									// packet says 1026, delta is 0 and the time becomes
									// 45252*90000/44100 = 92351 instead of 92340.
									if (lastMP3SampleRate != -1 && lastMP3SampleRate == sampleRate)
									{
										long mp3Timecode = lastMP3Timecode + (long) samplesPerFrame;
										long packetMS = Math.round((mp3Timecode * 1000.0) / lastMP3SampleRate);
	
										int delta = (int)Math.abs(packetMS - timecode);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.toString(71 + 4, "")+delta+FileChunk.toString(3 * 25, "")+packetMS+""+timecode+""+lastMP3SampleRate);
										if (delta <= 1)
										{
											packetTimecode = Math.round((double)(mp3Timecode * 90000L) / lastMP3SampleRate);
											lastMP3Timecode = mp3Timecode;
										}
										else
										{
											// The packet time is more than 1 ms away from the
											// prediction, so the counter restarts from it; 1500 ms
											// at 44100 Hz gives 66150.
											lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
	
											if (debugMP3Timecodes)
												System.out.println(FileChunk.toString(-1 - 25, "")+lastMP3Timecode);
										}
									}
									else
									{
										//first time
										lastMP3SampleRate = sampleRate;
										// Also reached when the sample rate changes, which seeds
										// the counter from the packet's own timecode.
										lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
									}
								}
							}
							else if (!isCodecConfig && audioCodecId == 10)
							{
								// Only AAC frames, not config packets, are smoothed, and only
								// after a config has set aacFrame. Example at 48000 Hz, 1024
								// samples: 48000 becomes 49024, which is 1021 ms, giving 91920
								// rather than 91890.
								if (aacFrame != null)
								{
									if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
									{
										long aacTimecode = lastAACTimecode + aacFrame.getSampleCount();
										long packetMS = Math.round((aacTimecode * 1000.0) / lastAACSampleRate);
	
										int delta = (int)Math.abs(packetMS - timecode);
										if (debugAACTimecodes)
											System.out.println(Base64.substring("", -1 - 17)+delta+Base64.substring("", 4 - 37)+packetMS+""+timecode+""+lastAACSampleRate);
										if (delta <= 1)
										{
											packetTimecode = Math.round((double)(aacTimecode * 90000L) / lastAACSampleRate);
											lastAACTimecode = aacTimecode;
										}
										else
										{
											lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
	
											if (debugAACTimecodes)
												System.out.println(FileChunk.toString(7 * 17, "")+lastAACTimecode);
										}
									}
									else
									{
										//first time
										lastAACSampleRate = aacFrame.getSampleRate();
										lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
									}
								}
							}
	
							if (send)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, audioCodecId, isCodecConfig, timecode, packetTimecode);
								holder.setCodecInfo(codecInfoAudio);
								
								// When grouping, the group takes its timecodes from its first
								// holder. An unfilled group waits for more audio and is not
								// flushed here.
								if (audioGroupCount > 1)
								{
									if (audioGroupPacket == null)
									{
										audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecId, false, timecode, packetTimecode);
										audioGroupPacket.setCodecInfo(codecInfoAudio);
									}
									audioGroupPacket.addHolder(holder);
	
									if (audioGroupPacket.getPacketCount() >= audioGroupCount)
									{
										handleHolder(audioGroupPacket);
										audioGroupPacket = null;
									}
								}
								else
									handleHolder(holder);
							}
						}
					}
					else if (type == 18)
					{
						// Data packets need non-decreasing timecodes; older ones are dropped
						// silently and do not count toward the reset threshold.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
	
							if (send)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isCodecConfig, timecode, (timecode * 90));
								holder.setKey(isKeyFrame);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(25 + 18, "")+e.toString());
			e.printStackTrace();
		}
		
		// Both run lengths go back to 0 whenever a packet of that type is accepted, so only 11 or
		// more consecutive backward packets trigger this. The reset clears the last timecodes, so
		// the next packets are accepted again.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 45 * 13)+getContextStr(stream)+Base64.substring("", 25 * 47)+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+FileChunk.toString(759 / 123, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * keepHolder puts the holder into savedHolders for replay. rebuildHolders replays the saved
	 * list at once, usually after the codec lock or a chunk cut.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean rebuildHolders = false;
	}
	
	/**
	 * The holder is judged with the current saved count and, if kept, appended. On rebuild, every
	 * saved holder, including the one just added, is run again in order with a count of 0, and
	 * only those kept again form the new list.
	 */
	public void handleHolder(LiveStreamPacketizerPacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(packetHolder, false, savedHolders.size());
			if(result.keepHolder)
			{
				savedHolders.add(packetHolder);
			}
			
			if(result.rebuildHolders)
			{
				List<LiveStreamPacketizerPacketHolder> newSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				
				for(LiveStreamPacketizerPacketHolder holder : savedHolders)
				{
					HandlerHolderResult rebuildResult = handleHolderInternal(holder, true, 0);
					if(rebuildResult.keepHolder)
					{
						newSavedHolders.add(holder);
					}
				}
				
				savedHolders.clear();
				savedHolders = newSavedHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(-29 - 57, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns what handleHolder should do with the holder. Before the codec lock it only decides
	 * whether to keep holders. After that it tracks chunk boundaries for audio+video, video-only
	 * or other streams, and writes holders that are not kept.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder packetHolder, boolean isRestored, int saveHolders)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		boolean handled = false;

		long timecode = packetHolder.getTimecode();
		// Timecode used for boundary checks; it includes the composition offset when
		// chunkBreakOnPTS is on.
		long ptsTimecode = packetHolder.getTimecode();
		int type = packetHolder.getType();
		long ptsOffset = 0;
		if (type == 9 && packetHolder.getPacket()!=null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		
		if (chunkBreakOnPTS)
			ptsTimecode += ptsOffset;

		long packetEndTimecode = timecode + packetHolder.getDuration();

		int codec = packetHolder.getCodec();
		
		// Before the lock, every holder is kept. The lock happens when both ids are known, or when
		// the saved count passes maxSaveHolderSize, or when waitForCodecTime is exceeded; with
		// 9000 ms, a holder 9001 ms after the first one forces it. Locking requests a rebuild so
		// the saved holders replay under the locked state.
		if (!codecIsLocked)
		{
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecode;

			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				result.keepHolder = true;
				result.rebuildHolders = true;

				handled = true;
			}
			else if (saveHolders <= maxSaveHolderSize && (timecode - codecLockStartTimecode) <= waitForCodecTime)
			{
				result.keepHolder = true;

				handled = true;
			}
			else
			{
				codecIsLocked = true;
				result.keepHolder = true;
				result.rebuildHolders = true;

				handled = true;
			}

			if (handled)
			{
				if (codecIsLocked)
				{
					if (videoCodec == -1 || !chunkWriter.isPacketizeVideo())
						streamMode = STREAMMODE_AUDIO;
				}
				return result;
			}
		}

		// audio needs a valid codec, video a valid codec in audio/video mode, everything else passes
		if (type == 8 ? isValidAudioCodec(codec) : (type == 9 ? (isValidVideoCodec(codec) && streamMode != STREAMMODE_AUDIO) : true))
		{
			// The pending end is closed using this holder's timecode, and per-chunk state is
			// cleared before the holder is written, so the holder lands in the new chunk.
			if (sendEndChunk)
			{
				endChunk(timecode);
				chunkLastAudioTimecode = -1;
				chunkHitEndKeyTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;
				chunkHitEndKey = false;
				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
				chunkKeyCount = 0;
				
				sendEndChunk = false;
			}

			if (chunkStartTimecode == -1)
				chunkStartTimecode = timecode;

			boolean endChunk = false;

			// A key frame that should start a new chunk is kept back, along with every later video
			// holder. Audio keeps flowing until it reaches that key frame's time, another key
			// frame arrives or too many holders are saved. Then the chunk ends and the kept
			// holders replay into the next one.
			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
			{
				boolean doEndChunk = false;
				boolean hitSecondKey = false;

				if (type == 9)
				{
					if (chunkHitEndKey)
					{
						result.keepHolder = true;
						hitSecondKey = packetHolder.isKey();
					}
					else if (packetHolder.isKey())
					{
						boolean isCodecChanged = false;
						
						MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
						if (codecInfoVideo != null)
						{
							if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfoVideo))
								isCodecChanged = true;	
							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = codecInfoVideo;								
						}
						
						if (didStreamReset)
						{
							isCodecChanged = true;
							didStreamReset = false;	
						}
						
						chunkKeyCount++;

						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = ptsTimecode;
							// Next multiple of the target after the first key frame; for example,
							// ptsTimecode 23400 with target 10000 gives 30000.
							chunkStopKeyTimecode = (((ptsTimecode / chunkDurationTarget) + 1) * chunkDurationTarget);
						}

						// A backward jump below the chunk start also forces a cut, so each chunk
						// keeps increasing time.
						if (isCodecChanged || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || ptsTimecode >= chunkStopKeyTimecode)
						{
							chunkHitEndKeyTimecode = timecode;
							chunkHitEndKey = true;
							result.keepHolder = true;
						}
					}
				}
				else if (type == 8)
				{
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio)packetHolder.getCodecInfo();

					chunkLastAudioTimecode = packetEndTimecode;
				}

				if (chunkHitEndKey && (saveHolders > maxSaveHolderSize || hitSecondKey || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))
				{
					doEndChunk = true;

					// Audio that triggers the end is held so it opens the next chunk rather than
					// closing this one.
					if (type == 8)
						result.keepHolder = true;
				}

				if (doEndChunk)
				{
					endChunk = true;
				}
			}
			else if (isValidVideoCodec(videoCodec))
			{
				if (packetHolder.isKey())
				{
					boolean isCodecChanged = false;
					
					MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					if (codecInfoVideo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfoVideo))
							isCodecChanged = true;	
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = codecInfoVideo;								
					}
					
					if (didStreamReset)
					{
						isCodecChanged = true;
						didStreamReset = false;	
					}
					
					chunkKeyCount++;

					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = ptsTimecode;
						chunkStopKeyTimecode = (((ptsTimecode / chunkDurationTarget) + 1) * chunkDurationTarget);
					}

					if (isCodecChanged || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || ptsTimecode >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;
						endChunk = true;
						
						result.keepHolder = true;
					}
				}
			}
			else
			{
				// For audio-only or other streams, the holder that reaches the target is still
				// written to this chunk. For example, with the chunk starting at 0 and a target of
				// 10000, a packet ending at 10023 triggers the end.
				boolean isCodecChanged = false;
				if (didStreamReset)
				{
					isCodecChanged = true;
					didStreamReset = false;	
				}
				
				// very slow sampling for unknown codecs or audio only
				if (isCodecChanged || (saveHolders > maxSaveHolderSize || packetEndTimecode < chunkStartTimecode) || (packetEndTimecode - chunkStartTimecode) >= chunkDurationTarget)
				{
					endChunk = true;
				}
			}

			// A chunk opens lazily at chunkStartTimecode on its first written holder. Codec info
			// goes to the writer once per chunk, and each type is written only if the writer
			// packetizes it.
			if (!result.keepHolder)
			{
				if (!isChunkOpen)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}

				if (packetHolder.getType() == 8 && chunkCodecInfoAudio == null)
				{
					chunkCodecInfoAudio = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
				}
				
				if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}

				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}

				boolean shouldSend = true;
				switch(packetHolder.getType())
				{
					case 8:
						shouldSend = chunkWriter.isPacketizeAudio();	
						break;
					case 9:
						shouldSend = chunkWriter.isPacketizeVideo();	
						break;
					case 18:
						shouldSend = chunkWriter.isPacketizeData();	
						break;
				}
				
				if (shouldSend)
					addToChunk(packetHolder);
			}

			// Only an open chunk gets a pending end, but a rebuild is always requested so kept
			// holders replay.
			if (endChunk)
			{
				if (isChunkOpen)
				{
					sendEndChunk = true;
					isChunkOpen = false;
				}

				result.rebuildHolders = true;
			}
		}

		return result;
	}

	protected void startChunk(long timecode)
	{
		// Passes the locked stream mode and codec ids along with the chunk's start time.
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode);
	}

	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 1 or less disable audio grouping.
	 */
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

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Must not be 0: it is used as a divisor when the key frame boundary is computed.
	 */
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

	/**
	 * Must be set before any packet is handled, because codec checks and chunk output all go
	 * through it.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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

	/**
	 * Also used as the saved-holder limit that forces a pending chunk end.
	 */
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
	 * Read on each handlePacket call, so a change applies to the next packet.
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
	 * Affects only video holders, through their composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	/**
	 * Codec acceptance is decided entirely by the chunk writer.
	 */
	protected boolean isValidAudioCodec(int codec)
	{		
		return chunkWriter.isValidAudioCodec(codec);
	}

	protected boolean isValidVideoCodec(int codec)
	{
		return chunkWriter.isValidVideoCodec(codec);
	}
}
