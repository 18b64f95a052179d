/*
 * Turns a live stream's FLV-style audio (AAC or MP3) and H.264 video packets into Smooth Streaming
 * fragments, one handlePacket call per incoming packet, after init has supplied the owning
 * LiveStreamPacketizerSmoothStreaming and startStream has reset state. Packets may first pass
 * through a LiveReceiverPacketSorter; handlePacketSorted then reads codec config into the
 * media-info objects, decides when each track's pending fragment ends, and feeds every accepted
 * sample both to the packetizer and to the pending fragment. Closed fragments wait in
 * pendingAudioFragments or pendingVideoFragments until readAheadSize later ones exist, and only
 * then do the build...FragmentHeaders methods write their MP4 moof headers, with look-ahead
 * timing, and hand them to the packetizer. Timecodes are carried in 100-ns units, and a sample
 * whose timecode goes backwards is dropped and counted.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{	 
	/**
	 * Split AVCC parts from the last video config packet; they are needed before any video sample
	 * is accepted, and they are looked up from the stream when no config packet has been seen.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVCC values; they supply the picture size and the NAL length-prefix size used when
	 * samples are rewritten.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
    protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
    /**
     * Samples per audio frame, used only in the fallback duration step when an audio timecode
     * repeats.
     */
    protected int audioSamplesPerFrame = 1024; 
    protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
    /**
     * Fragment currently being filled for video; null between a close and the next accepted
     * sample.
     */
    protected SmoothStreamingPendingFragment pendingVideoFragment = null;
    protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments that still wait for enough look-ahead before their headers are built; the
	 * build methods remove from the front.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();		
    /**
     * Video samples are ignored until the first keyframe after startStream; resetStream does not
     * set this back.
     */
    protected boolean waitingForKeyFrame = true;
    /**
     * Last accepted timecode per track in 100-ns units, or -1 before the first sample, so that the
     * first sample is always accepted.
     */
    protected long lastAdjAudioTimecode = -1L;
    protected long lastAdjVideoTimecode = -1L;
    /**
     * Each flag allows one backwards-timecode warning per track until the next reset.
     */
    protected boolean lastAdjAudioTimecodeWarning = true;
    protected boolean lastAdjVideoTimecodeWarning = true;
    /**
     * Backwards samples in a row per track; an accepted sample sets it back to zero, and more than
     * ten triggers resetStream.
     */
    protected int lastAdjAudioTimecodeBackwardsCount = 0;
    protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean videoExists = false;
	/**
	 * Set by a video keyframe and cleared when an audio fragment closes, so that aligned audio
	 * closes its fragments at the keyframe rate.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Short keyframe gaps skipped in a row under the minimum video fragment duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Ring of the last three closed video fragment durations, checked once when the third one
	 * arrives.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public SmoothStreamingPacketHandler()
	{
	}

	/**
	 * Must be called before startStream, because resetState and every packet path dereference the
	 * packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	
	/**
	 * Discards all pending fragments and state, tells the packetizer to clear both tracks, then
	 * logs the context.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(
				FileChunk.toString(25 * 3, "") +
				smoothStreamingPacketizer.getContextStr() +
				"");
	}
	
	/**
	 * Lighter than resetState: only the timecode tracking and the sorter start over, while pending
	 * fragments, waitingForKeyFrame and the duration ring are kept, so a stream with broken
	 * timecodes can recover without losing its current fragments.
	 */
	public void resetStream(IMediaStream stream)
	{
	    lastAdjAudioTimecode = -1L;
	    lastAdjVideoTimecode = -1L;
	    lastAdjAudioTimecodeWarning = true;
	    lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount=0;
		
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Full reset used at stream start; besides clearing the local queues it also has the
	 * packetizer drop its current audio and video fragments, so the two sides stay in step.
	 */
	private final void resetState()
	{
	    waitingForKeyFrame = true;
	    lastAdjAudioTimecode = -1L;
	    lastAdjVideoTimecode = -1L;
	    lastAdjAudioTimecodeWarning = true;
	    lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount=0;
		videoExists = false;
		videoHitKeyFrame = false;
		
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		packetSorter = new LiveReceiverPacketSorter();
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Sums the gaps between successive frame timecodes, plus the gap from the last frame to
	 * lastFrameTimecode, for a fragment whose start-to-end difference came out negative. A
	 * negative gap is replaced by the previous gap. For frames at 0, 400000 and 300000 with
	 * lastFrameTimecode 800000, the gaps are 400000, then -100000 replaced by 400000, then 500000,
	 * for 1300000 in all; with no frames the result is 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pf, long lastFrameTimecode)
	{
		long duration = 0;
		long lastTimecode = -1;
		long lastAdjTimecode = 0;
		
		for(IMP4MediaPacket p: pf.frames)
		{
			long timecode = p.getTimecode();
			
			if (lastTimecode>=0)
			{
				long fduration = timecode - lastTimecode;
				if (fduration<0)
					fduration = lastAdjTimecode;
				lastAdjTimecode= fduration;
				duration      += fduration;
			}
			lastTimecode = timecode;
		}
		// Only when at least one frame was seen does the tail gap to the next fragment's start
		// count.
		if (lastTimecode>=0)
		{
			long fduration = lastFrameTimecode - lastTimecode;
			if (fduration<0)
				fduration = lastAdjTimecode;
			duration += fduration;
		}
			
		return duration;
	}
	
    /**
     * With packetSortTime at or below zero each packet is processed at once; otherwise it is added
     * to the sorter, and whatever packets the sorter releases for this lastFrameTimecode and sort
     * window, possibly none, are processed in the order it returns them.
     */
    public void handlePacket(long lastFrameTimecode, IMediaStream stream, AMFPacket amfPacket)
    {
    	if (smoothStreamingPacketizer.packetSortTime <= 0)
    	{
    		handlePacketSorted(lastFrameTimecode,stream,amfPacket);
    	}
    	else
    	{
    		packetSorter.addPacket(amfPacket,lastFrameTimecode);
    		
    		List<AMFPacket> sortedPackets = packetSorter.getPackets(lastFrameTimecode,smoothStreamingPacketizer.packetSortTime);
    		
    		if(sortedPackets.size()>0)
    		{
    			for(AMFPacket sortedPacket : sortedPackets)
    			{
    				handlePacketSorted(lastFrameTimecode,stream,sortedPacket);
    			}    			
    		}
    	}
    }
    
    /**
     * Handles a single packet in timeline order: type 8 is audio, type 9 is video, and anything
     * else only reaches the backwards-timecode check at the end. The millisecond packet time is
     * multiplied by 10000 into 100-ns units, so 1500 ms becomes 15000000.
     */
    public void handlePacketSorted(long lastFrameTimecode, IMediaStream stream, AMFPacket amfPacket)
    {
		int packetType = amfPacket.getType();
		int packetSize = amfPacket.getSize();
		long absTimecode100ns = (amfPacket.getAbsTimecode() * 10000L); 
		try
    	{
    		if (packetType == 8)		// audio
    		{
    			// At least the flag byte and the packet-type byte must be present before the
    			// buffer is read.
    			if (packetSize >= 2)
    			{
	    			byte[] buffer = amfPacket.getData(); 
					int audioByte = buffer[0] & 0xFF;
					int audioPacketType = buffer[1] & 0xFF;
					
					int audioCodec = FLVUtils.getAudioCodec(audioByte);
					if (audioCodec == 10 || audioCodec == 2)		// AAC or MP3
					{
						// store mediaInfo
						if (audioCodec == 10 && audioPacketType != 1)
						{
							if (audioPacketType == 0)
							{
								AACFrame audioFrame = AACUtils.decodeAACCodecConfig(buffer, 2);
								
								if (audioFrame != null)
								{
									mediaInfoAudio.setAudioSamplingRate(audioFrame.getSampleRate());
									mediaInfoAudio.setAudioChannels(audioFrame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									// Bytes per sample frame at 16 bits: channels times two, so
									// stereo gives 4.
									mediaInfoAudio.setAudioPacketSize(audioFrame.getChannels() << 1);
								}
								mediaInfoAudio.setAudioFourCC(Base64.substring("",49 * 31));
								mediaInfoAudio.setAudioTag(Base64.substring("",11 * 29));
								// The WAVEFORMATEX built from the config after the two header
								// bytes is what later gates sample handling, since audio samples
								// are dropped until it is set.
								byte[] audioConfigBytes = AACUtils.codecConfigToWaveFormatEX(buffer, 2, packetSize - 2);
								mediaInfoAudio.setAudioWaveFormatEx(audioConfigBytes);
							}
						}
						else
						{
							// MP3 has no separate config packet, so the first sample with room for
							// a header (flag byte plus four header bytes) fills mediaInfoAudio,
							// and later samples skip this while the format bytes exist.
							if (audioCodec == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// too short to hold an MP3 frame header
								if (packetSize >= 5)
								{
				    				byte[] mp3Header = new byte[4];
				    				System.arraycopy(buffer, 1, mp3Header, 0, mp3Header.length);
									byte[] audioConfigBytes = MP3Utils.mp3FrameToWaveFormatEX(mp3Header);
									if (audioConfigBytes != null)
										mediaInfoAudio.setAudioWaveFormatEx(audioConfigBytes);
									
									MP3HeaderData h = new MP3HeaderData();
									int headerFlag = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, h);
									// A zero flag from syncHeader means no header was found, and
									// the rate and channel settings are left unchanged.
									if (headerFlag != 0)
									{
										MP3BufferedDecoder.decodeHeader(headerFlag, 0, h);
										int sampleRate = MP3BufferedDecoder.frequency(h);
										int channels = 2;
										
										// Only mode 3 yields one channel; every other mode, and
										// any unmatched value, keeps two.
										switch (h.h_mode)
										{
											case 0:		// Stereo
												channels = 2;
												break;
											case 1:		// Joint stereo 
												channels = 2;
												break;
											case 2:		// Dual Channel 
												channels = 2;
												break;
											case 3:		// single 
												channels = 1;
												break;
										}
										mediaInfoAudio.setAudioSamplingRate(sampleRate);
										mediaInfoAudio.setAudioChannels(channels);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(channels << 1);
									}
										
									mediaInfoAudio.setAudioFourCC(Base64.substring("",21 * 11));
									mediaInfoAudio.setAudioTag(h.h_layer<3?FileChunk.toString(299/73,""):FileChunk.toString(97-34,""));
									
									// Layers below 3 get the other audio tag and a warning naming
									// the object type.
									if (h.h_layer < 3)
									{
										String aot = FileChunk.toString(47 * 43, "") + MP3Utils.layerToObjectType(h.h_layer);
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(
											Base64.substring("",112 + 101) + stream.getContextStr() +
											Base64.substring("",3 * 25) +
											aot +
											FileChunk.toString(58-(-17),""));
									}
								}
							}
							
							
							// add media packet if mediaInfo present
							if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							{
								// complete previous fragment here if time to split
								if (pendingAudioFragment != null)
								{
									boolean hitTarget = false;
									
									// When video exists and alignment is on, audio fragments close
									// on the next audio packet after a video keyframe, or once the
									// accumulated audio duration passes the scaled maximum;
									// otherwise they close by wall time against the scaled target
									// duration.
									if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
									{
										// A fragment with no frames is never closed, so alignment
										// cannot produce empty audio fragments.
										if (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0)
										{
											if (videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT)
											{
												hitTarget = true;
											}
										}
									}
									else
									{
										// Closes on a timecode earlier than the fragment start
										// too, so a jump back in time starts a fresh fragment.
										// With start 0 and a scaled target of 20000000, a packet
										// at 20000001 closes the fragment and becomes the first
										// sample of the next one.
										if (pendingAudioFragment.startTime >= 0 && 
												(
													(absTimecode100ns < pendingAudioFragment.startTime)
													||
													(absTimecode100ns - pendingAudioFragment.startTime > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT)
													)
											)
										{
											hitTarget = true;
										}
									}
									
									if (hitTarget)
									{
										videoHitKeyFrame = false;
										
										// Duration runs up to the current packet, which starts the
										// next fragment; if it is negative the frame gaps are
										// summed instead.
										pendingAudioFragment.duration = absTimecode100ns - pendingAudioFragment.startTime;
										if (pendingAudioFragment.duration < 0)
										{
											pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, absTimecode100ns);
										}
										
										pendingAudioFragments.add(pendingAudioFragment);
										smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, absTimecode100ns);
										// Returns headers only for queued fragments that now have
										// enough look-ahead, which may be none; the just-closed
										// fragment usually waits for later ones.
										Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
										
										for (long timecode : fragmentHeaders.keySet())
										{
											SmoothStreamingFragmentHeader h = fragmentHeaders.get(timecode);
											smoothStreamingPacketizer.setFragmentAudioHeader(timecode, h, mediaInfoAudio);
										}
										fragmentHeaders.clear();
										pendingAudioFragment = null;
									}
								}
		
								// create a fragment if we do not have one
								if (pendingAudioFragment == null)
								{
									pendingAudioFragment = new SmoothStreamingPendingFragment();
									// The start time is only set when the new fragment still
									// reports -1.
									if (pendingAudioFragment.startTime == -1)
									{
										pendingAudioFragment.startTime = absTimecode100ns;
									}
									
									smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
									
									// Sample-encryption data is created per fragment only when the
									// packetizer has an audio encryptor, and the build methods
									// write the encryption box only when this data exists.
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									{
										pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
									}
								}

								// Equal timecodes are accepted; anything earlier than the last
								// accepted audio timecode is dropped and counted below.
								if (lastAdjAudioTimecode < 0 || absTimecode100ns >= lastAdjAudioTimecode)
								{
									if (lastAdjAudioTimecode >= 0)
									{
										long adj = absTimecode100ns - lastAdjAudioTimecode;
										// A repeated timecode would add nothing, so the
										// accumulator gets a fixed step from the sampling rate
										// instead: 48000 / 1024 gives 46.
										if (adj <= 0)
										{
											int audioSampleRate = 48000;
											if (mediaInfoAudio != null)
												audioSampleRate = mediaInfoAudio.getAudioSamplingRate();
									    	adj = audioSampleRate / audioSamplesPerFrame;
										}
										// durationAccum only drives the aligned-audio close rule
										// and is not the fragment's written duration.
										pendingAudioFragment.durationAccum += adj;
									}
									lastAdjAudioTimecode = absTimecode100ns;
									lastAdjAudioTimecodeBackwardsCount = 0;
					    			
									// add to fragment
									int dataOffset = 1;
					    			// AAC sample data starts after the flag and packet-type bytes,
					    			// while MP3 data starts right after the flag byte.
					    			if (audioCodec == 10)
					    				dataOffset = 2;
					    				
									SmoothStreamingMediaPacket newPacket = new SmoothStreamingMediaPacket();
					    			newPacket.setType(8);
					    			newPacket.setTimecode(absTimecode100ns);
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									{
										PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, buffer, dataOffset, packetSize - dataOffset);
										// If encryption returns null the packet goes out with an
										// empty fragment list and the sample data gets nothing for
										// it.
										if (playReadyEncryptionResult != null)
										{
											newPacket.setFragmentList(playReadyEncryptionResult.getFragments());
											pendingAudioFragment.playReadySampleData.add(playReadyEncryptionResult);
										}
									}
									else
					    			{
										newPacket.getFragmentList().addPacketFragment(new PacketFragment(buffer,dataOffset,packetSize - dataOffset));
					    			}
					    			// The packetizer receives the sample right away under the
					    			// fragment's start time, while the local copy is kept for
					    			// duration and bitrate work and for header building.
					    			smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, newPacket);
					    			
					    			pendingAudioFragment.frames.add(newPacket);
					    			pendingAudioFragment.size += newPacket.getSize();
				    			}
								else
								{
									// timecode went backwards
									if (lastAdjAudioTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(
												FileChunk.toString(92 + 58,"") +
												smoothStreamingPacketizer.getContextStr() +
												Base64.substring("",7 * 43) +
												absTimecode100ns +
												"" +
												lastAdjAudioTimecode);
										lastAdjAudioTimecodeWarning = false;
									}
									lastAdjAudioTimecodeBackwardsCount++;
								}
							}
						}
					}
    			}
    		}
    		else if (packetType == 9)		// video
    		{
    			// Video needs the flag byte, the packet-type byte and the 3-byte composition time
    			// offset of an FLV AVC tag; sample data starts at offset 5.
    			if (packetSize >= 5)
    			{
					int dataOffset = 5;
					int dataLen = packetSize - dataOffset;
					
	    			byte[] buffer = amfPacket.getData(); 
	    			
	    			int videoByte = buffer[0] & 0xFF;
					int videoPacketType = buffer[1] & 0xFF;
					
					int videoCodec = FLVUtils.getVideoCodec(videoByte);
					if (videoCodec == 7)		// H.264
					{
						if (videoCodec == 7 && videoPacketType != 1)
						{
							if (videoPacketType == 0)
							{
								// Config packets replace both the split parts and the decoded
								// info, and they reset the fourCC and size fields of
								// mediaInfoVideo.
								h264CodecConfigPart = H264Utils.breakApartAVCC(buffer, dataOffset, dataLen);
								h264CodecConfigInfo = H264Utils.decodeAVCC(buffer, dataOffset);
								if (h264CodecConfigPart != null)
								{
									byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(privateData);
								}
								mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								mediaInfoVideo.setVideoFourCC(Base64.substring("",-41-39));
							}
						}
						else
						{
							int videoFrameType = FLVUtils.getFrameType(videoByte);
							
							videoExists = true;
							int cttsOffset = 0;
							// The composition offset is scaled by MILLISTOSILVERLIGHT to match the
							// 100-ns timecodes.
							if (videoCodec == 7 && packetSize >= 5)		// 100-nS
								cttsOffset = FLVUtils.getVideoTimecodeOffset(buffer) * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
							
							// video waits for a keyframe before it adds packets to a fragment
							if (!waitingForKeyFrame || videoFrameType == 1)
							{
								// Frame type 1 is the keyframe case; it unlocks video and tells
								// the audio path to close its aligned fragment.
								if(videoFrameType==1)
								{
									videoHitKeyFrame = true;
								}
								
								waitingForKeyFrame = false;
								
								// Without a config packet seen on this handler, the stream's
								// config packet for this time (back in milliseconds) is used,
								// skipping the same 5-byte header.
								if (h264CodecConfigPart == null)
								{
									AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(absTimecode100ns / 10000L);
									if (videoCodecConfigPacket != null)
									{
										byte[] videoCodecConfigBuf = videoCodecConfigPacket.getData(); 
										h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecConfigBuf, 5, videoCodecConfigPacket.getSize() - 5);
									}
								}
								
								if (h264CodecConfigPart != null)
								{
									if (pendingVideoFragment != null)
									{
										boolean hitTarget = false;
										
										// Video fragments only ever close on a keyframe, and only
										// when the pending fragment already has frames.
										if (videoFrameType == 1)
										{
											if (pendingVideoFragment != null && pendingVideoFragment.frames.size() > 0)
											{
												hitTarget = true;
											}
										}
	
										// Keyframes that come sooner than the scaled minimum
										// duration after the fragment start are skipped, but the
										// fourth such keyframe in a row closes the fragment
										// anyway; the counter restarts when a fragment closes.
										if (hitTarget && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration>0)
										{
											long skipDuration = absTimecode100ns - pendingVideoFragment.startTime;
											if(skipDuration>0 && skipDuration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT)
											{
												videoMinDurationSkipBreakCount++;
												// after three skipped keyframes break anyway
												if(videoMinDurationSkipBreakCount<4)
													hitTarget=false;
											}
										}
										
										if (hitTarget)
										{
											// Duration is measured to this keyframe, which opens
											// the next fragment; a negative value falls back to
											// summing frame gaps.
											pendingVideoFragment.duration = absTimecode100ns - pendingVideoFragment.startTime;
											
											if (pendingVideoFragment.duration < 0)
											{
												pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, absTimecode100ns);
											}
											pendingVideoFragments.add(pendingVideoFragment);
											smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, absTimecode100ns);
											videoMinDurationSkipBreakCount = 0;
											
											// Index grows without bound and slots wrap modulo
											// three, so the equality check below fires only once,
											// on the third closed fragment after a reset.
											fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
											fragmentDurationIndex++;
											if (fragmentDurationIndex == fragmentDurations.length)
											{
												boolean valid = true;
												String fragmentDurationList = "";
												for (int idx=0;idx<fragmentDurations.length;idx++)
												{
													if (idx > 0)
														fragmentDurationList += "";
													// Integer division to tenths of seconds, then to
													// seconds: 20999999 becomes 20 and then 2.0, so any
													// fragment of 4.1 s or more marks the set as not
													// valid and gives a warning instead of an info log.
													double fragmentDurationSeconds = fragmentDurations[idx] / 1000000L / 10.0; 
													if (fragmentDurationSeconds >= 4.1)
														valid = false;
													fragmentDurationList += fragmentDurationSeconds+"";
												}
												if (valid)
												{
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(
															Base64.substring("",62 - 48) +
															smoothStreamingPacketizer.getContextStr() +
															Base64.substring("",120 + 78) +
															fragmentDurationList +
															"");
												}
												else
												{
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(
															FileChunk.toString(41-9,"") +
															smoothStreamingPacketizer.getContextStr() +
															Base64.substring("",45 + 78) +
															fragmentDurationList +
															"");
												}
											}
											
											Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
											
											for (long timecode : fragmentHeaders.keySet())
											{
												SmoothStreamingFragmentHeader h = fragmentHeaders.get(timecode);
												smoothStreamingPacketizer.setFragmentVideoHeader(timecode, h, mediaInfoVideo);
											}
											fragmentHeaders.clear();
											pendingVideoFragment = null;
										}
									}
									
									// create a fragment if we do not have one
									if (pendingVideoFragment == null)
									{
										pendingVideoFragment = new SmoothStreamingPendingFragment();
										if (pendingVideoFragment.startTime == -1)
										{
											pendingVideoFragment.startTime = absTimecode100ns;
										}
										
										// Video registers the fragment under the packet timecode,
										// which equals startTime when the fragment is new.
										smoothStreamingPacketizer.startFragmentVideo(absTimecode100ns);
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										{
											pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
										}
									}
	
									// As with audio, equal timecodes pass and earlier ones are
									// dropped without touching the fragment.
									if (lastAdjVideoTimecode < 0 || absTimecode100ns >= lastAdjVideoTimecode)
									{
										lastAdjVideoTimecode = absTimecode100ns;
										lastAdjVideoTimecodeBackwardsCount = 0;
										
										// convert NAL
				                    	int nalUnitLen = 4;
						    			if (h264CodecConfigInfo != null)
						    				nalUnitLen = h264CodecConfigInfo.nalUnitLen;
											
										// Samples whose NAL length prefixes are not four bytes are
										// rewritten to four-byte prefixes; if the rewrite returns
										// null the original bytes are used unchanged.
										if (nalUnitLen != 4)
				                    	{
											byte[] newSampleData = H264Utils.fixNALUnitSizeLen(buffer, dataOffset, dataLen, nalUnitLen, 4);
											if (newSampleData != null)
											{
												buffer = newSampleData;
												dataOffset = 0;
												dataLen = buffer.length;
											}
				                    	}
										
										PacketFragmentList fragments = null;
										
										// For media major version 2 and above the sample stays one
										// length-prefixed block (encrypted when a video encryptor
										// exists), while older versions split it into delimited
										// NAL units with the config parts.
										if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
										{
											if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
											{
												PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, buffer, dataOffset, dataLen, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
												if (playReadyEncryptionResult != null)
												{
													fragments = playReadyEncryptionResult.getFragments();
													pendingVideoFragment.playReadySampleData.add(playReadyEncryptionResult);
												}										
											}
											else
											{
												fragments =  new PacketFragmentList(); 
												fragments.addPacketFragment(new PacketFragment(buffer,dataOffset,dataLen));
											}
										}
										else
										{
											fragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(buffer,dataOffset,dataLen,videoFrameType,h264CodecConfigPart);
										}
										
										// A null fragment list, such as a failed encryption, drops
										// the sample from both the packetizer and the pending
										// fragment.
										if (fragments != null)
										{
											SmoothStreamingMediaPacket newPacket = new SmoothStreamingMediaPacket();
											newPacket.setType(9);
											newPacket.getFragmentList().addPacketFragments(fragments);
											newPacket.setTimecode(absTimecode100ns);
											newPacket.setCTTS(cttsOffset);
											newPacket.setFrameType(videoFrameType);				
											smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, newPacket);
											
											pendingVideoFragment.frames.add(newPacket);
											// Video size grows by the fragment list's size, not by
											// newPacket.getSize as audio does; calculateBitrate
											// uses whatever total this gives.
											pendingVideoFragment.size += fragments.size();
										}
									}
									else
									{
										// timecode went backwards
										if (lastAdjVideoTimecodeWarning)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(
													FileChunk.toString(63 * 45,"") +
													smoothStreamingPacketizer.getContextStr() +
													FileChunk.toString(27 * 45,"") +
													absTimecode100ns +
													"" +
													lastAdjVideoTimecode);
											lastAdjVideoTimecodeWarning = false;
										}
										lastAdjVideoTimecodeBackwardsCount++;
									}
								}
							}
						}
					}
    			}
    		}
		

    	}
    	catch (Exception e)
    	{
    		// Any failure in one packet is logged and that packet dropped; the backwards check
    		// below still runs.
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.toString(643/107,"")+e.toString());
			e.printStackTrace();
		}

		
		// Either track passing ten backwards samples in a row resets the timecode tracking and the
		// sorter while keeping pending fragments.
		if(lastAdjAudioTimecodeBackwardsCount > 10
				|| lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(
					FileChunk.toString(-56-36,"") +
					smoothStreamingPacketizer.getContextStr() +
					FileChunk.toString(101-22,"")+
					lastAdjAudioTimecodeBackwardsCount +
					""+
					lastAdjVideoTimecodeBackwardsCount +
					FileChunk.toString(41*3,""));
			
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
    }
    
	/**
	 * Total size times 8 over total duration in seconds, with durations in 100-ns units: size
	 * 250000 over 20000000 (two seconds) gives 250000*8*10000000/20000000 = 1000000. Zero total
	 * duration gives 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> fragments)
	{
		long totalBitrateDuration = 0;
		long totalBitrateDataSize = 0;
		for(SmoothStreamingPendingFragment f : fragments)
		{
			totalBitrateDuration += f.duration;
			totalBitrateDataSize += f.size;
		}
		int bitrate = 0;
		if (totalBitrateDuration > 0)
			bitrate = (int)((totalBitrateDataSize * 8 * 10000000L) / totalBitrateDuration);
		return bitrate;
	}
	
	// builds video fragment headers keyed by fragment start time
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> group)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		// keep readAheadSize fragments queued for lookahead before writing out
		while (group.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// get the video bitrate
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(group);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(
							Base64.substring("",496 / 128) +
							smoothStreamingPacketizer.getContextStr() +
							FileChunk.toString(182/53,"")+
							bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}

			try
			{
				// remove group and next group start time
				SmoothStreamingPendingFragment pendingFragment = group.remove(0);
				// The next fragment's start becomes this fragment's end timecode; with
				// readAheadSize 0 and no fragment left, this get throws and the catch logs it.
				long nextGroupTC = group.get(0).startTime;
				
				// generate media header
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				
				media.packets = pendingFragment.frames;
				media.lastTimecode = nextGroupTC;
				media.timescaleAdjust = 1;
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if (media.playReadySampleData != null)
				{
					media.playReadySampleData.flush();
				}
				media.startTimecode = pendingFragment.startTime;	// 100-nS
				media.duration = pendingFragment.duration;			// 100-nS
				// Each header carries the start times and durations of the next readAheadSize
				// fragments still in the list.
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes =  new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = group.get(i).startTime;	// 100-nS
					media.readAheadDurations[i] = group.get(i).duration;	// 100-nS
				}

				// The buffer holds only the header boxes, sized first so that the writes fill it;
				// each write returns the next offset.
				int headerSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);
				byte[] bufferFragmentHeader = new byte[headerSize];
		        int outputOffset = 0;
		        outputOffset = MP4FragmentWriter.writeStartMOOF(bufferFragmentHeader, outputOffset, context);
		        outputOffset = MP4FragmentWriter.writeAtomMFHD(bufferFragmentHeader, outputOffset, context, media);
		        outputOffset = MP4FragmentWriter.writeStartTRAF(bufferFragmentHeader, outputOffset, context);
		        outputOffset = MP4FragmentWriter.writeAtomTFHD(bufferFragmentHeader, outputOffset, context, media);
		        outputOffset = MP4FragmentWriter.writeAtomTRUN(bufferFragmentHeader, outputOffset, context, media);
		        outputOffset = MP4FragmentWriter.writeAtomSDTP(bufferFragmentHeader, outputOffset, context, media);
				// The encryption box appears only for fragments created while an encryptor was
				// set.
				if (media.playReadySampleData != null)
				{
			        outputOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(bufferFragmentHeader, outputOffset, context, media);
				}		        
		        outputOffset = MP4FragmentWriter.writeAtomUUID(bufferFragmentHeader, outputOffset, context, media);
		        outputOffset = MP4FragmentWriter.writeStopTRAF(bufferFragmentHeader, outputOffset, context);
		        outputOffset = MP4FragmentWriter.writeStopMOOF(bufferFragmentHeader, outputOffset, context);
		        // The mdat start and stop get mdatSize from the frames, but the samples are not
		        // copied into this buffer; they were already handed to the packetizer one by one.
		        outputOffset = MP4FragmentWriter.writeStartMDAT(bufferFragmentHeader, outputOffset, context);
		        outputOffset = MP4FragmentWriter.writeStopMDAT(bufferFragmentHeader, outputOffset, context, mdatSize);

				// add header to queue
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(bufferFragmentHeader,0,headerSize));
				// Keyed by fragment start time, the same key used by startFragmentAudio and
				// addFragmentAudioMediaPacket, so the caller can attach each header to its
				// fragment.
				fragmentHeaders.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(
						FileChunk.toString(979/157, "") + e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}
    
	// builds audio fragment headers keyed by fragment start time
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> group)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		// keep readAheadSize fragments queued for lookahead before writing out
		while (group.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// get the audio bitrate
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(group);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(
							FileChunk.toString(29*57,"") +
							smoothStreamingPacketizer.getContextStr() +
							Base64.substring("",18-(-63))+
							bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}

			try
			{
				SmoothStreamingPendingFragment pendingFragment = group.remove(0);
				// The next fragment's start, taken after the removal, becomes this fragment's last
				// timecode.
				long nextGroupTC = group.get(0).startTime;
				
				MP4FragmentWriterContext context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				
				media.packets = pendingFragment.frames;
				media.lastTimecode = nextGroupTC;
				media.timescaleAdjust = 1;
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if (media.playReadySampleData != null)
				{
					media.playReadySampleData.flush();
				}
				media.startTimecode = pendingFragment.startTime;	// 100-nS
				media.duration = pendingFragment.duration;			// 100-nS
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes =  new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = group.get(i).startTime;	// 100-nS
					media.readAheadDurations[i] = group.get(i).duration;	// 100-nS
				}

				// Header boxes are written in the same order as for video, including the
				// encryption box only when sample data exists.
				int headerSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);
				byte[] bufferFragmentHeader = new byte[headerSize];
		        int outputOffset = 0;
		        outputOffset = MP4FragmentWriter.writeStartMOOF(bufferFragmentHeader, outputOffset, context);
		        outputOffset = MP4FragmentWriter.writeAtomMFHD(bufferFragmentHeader, outputOffset, context, media);
		        outputOffset = MP4FragmentWriter.writeStartTRAF(bufferFragmentHeader, outputOffset, context);
		        outputOffset = MP4FragmentWriter.writeAtomTFHD(bufferFragmentHeader, outputOffset, context, media);
		        outputOffset = MP4FragmentWriter.writeAtomTRUN(bufferFragmentHeader, outputOffset, context, media);
		        outputOffset = MP4FragmentWriter.writeAtomSDTP(bufferFragmentHeader, outputOffset, context, media);
				if (media.playReadySampleData != null)
				{
			        outputOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(bufferFragmentHeader, outputOffset, context, media);
				}		        
		        outputOffset = MP4FragmentWriter.writeAtomUUID(bufferFragmentHeader, outputOffset, context, media);
		        outputOffset = MP4FragmentWriter.writeStopTRAF(bufferFragmentHeader, outputOffset, context);
		        outputOffset = MP4FragmentWriter.writeStopMOOF(bufferFragmentHeader, outputOffset, context);
		        outputOffset = MP4FragmentWriter.writeStartMDAT(bufferFragmentHeader, outputOffset, context);
		        outputOffset = MP4FragmentWriter.writeStopMDAT(bufferFragmentHeader, outputOffset, context, mdatSize);

				// add header to queue
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
				fragmentHeader.setHeaderData(new PacketFragment(bufferFragmentHeader,0,headerSize));
				// Map iteration gives no order, so callers must not rely on headers arriving by
				// time.
				fragmentHeaders.put(new Long(pendingFragment.startTime), fragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(
						FileChunk.toString(-31-40,"")+e.toString());
				e.printStackTrace();
			}

		}

		return fragmentHeaders;
	}

}
