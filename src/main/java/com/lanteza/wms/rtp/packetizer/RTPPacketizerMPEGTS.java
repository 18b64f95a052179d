/*
 * Packs FLV-style audio and video packets into an MPEG-2 transport stream and sends it, optionally
 * wrapped in RTP, on a transport track looked up from the RTP stream. handleAMFPacket is the entry
 * point. On first use it reads stream properties. It writes a PAT and PMT when more than
 * PATINTERVAL milliseconds of wall-clock time have passed, then turns AAC or MP3 audio into
 * grouped PES packets and H.264 frames into start-code PES packets. Every 188-byte TS packet goes
 * into a shared block buffer through prepareBlock; the block is sent once it holds
 * mpegtsPacketsPerBlock packets, or after each input packet when so configured. extractStreamInfo
 * sets the codec fields that choose the PMT stream types and decide which stream carries the PCR.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Each transport packet is 188 bytes and starts with sync byte 71 (0x47). With RTP wrapping,
	 * one 12-byte header precedes a whole block, so the default block of 7 packets is 12 + 7*188 =
	 * 1328 bytes.
	 */
	public static final int TS_SYNCBYTE = 71;
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_PACKETPERBLOCK  = 7;
	public static final int TS_AUDIOGROUPCOUNT  = 3;
	
	public static final int PCRINTERVAL = 36;
	/**
	 * Measured against System.currentTimeMillis, so the PAT/PMT spacing follows arrival time, not
	 * media time.
	 */
	public static final int PATINTERVAL = 90;	
	
	/**
	 * All TS output goes to this track. It is looked up on each call until found, and no media is
	 * written while it stays null.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock millisecond time of the last PAT/PMT; -1 forces one on the first packet.
	 */
	protected long lastPAT = -1;
	/**
	 * Block under construction: pcount is how many TS packets it holds and pptr is the byte offset
	 * of the slot currently being filled.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;
	
	/**
	 * PIDs and PES stream ids start with these defaults and can be replaced from stream properties
	 * on first use; the PMT advertises videoPID and audioPID.
	 */
	protected int videoPID = 256;
	protected byte videoStreamID = (byte)0xE0;
	/**
	 * Set by extractStreamInfo. While videoCodec stays -1, the audio packets carry the PCR instead
	 * of the video packets.
	 */
	protected int videoCodec = -1;
	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte)0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	/**
	 * Continuity counters. -1 means no packet yet, so the first packet of each PID gets counter 1;
	 * only the low 4 bits go on the wire, so the counter wraps from 15 back to 0.
	 */
	protected long videoCCounter = -1L;
	protected long audioCCounter = -1L;
	protected long patCCounter = 0L;
	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	/**
	 * Millisecond timecodes of the last audio group and video frame, combined by
	 * computePcrTimecode; lastPCRTimecode keeps the PCR from going backwards.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	/**
	 * These flags put the discontinuity indicator in the first PCR adaptation field of each
	 * stream, then stay false for the life of the packetizer.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	protected WaitingAAC waitingAAC = new WaitingAAC();
	protected boolean inited = false;
	/**
	 * Milliseconds subtracted from the PCR so the clock trails the media timestamps.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	
	/**
	 * State for moreAccurateTimecodes: the last AAC sample rate, and a running audio position
	 * counted in samples rather than milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	
	/**
	 * PMT stream types from properties; a value of 0 or more replaces the one derived from the
	 * codec ids.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	protected int nalUnitLen = 4;

	public RTPPacketizerMPEGTS()
	{
		// 33 is the static RTP payload type for MPEG-2 transport streams; it is used in both the
		// RTP header and the SDP.
		sdpTypeId = 33;
	}
	
	/**
	 * Collects audio frames until mpegtsAudioGroupCount are present, then they go out as one PES
	 * whose PTS is firstTimestamp. AAC frames add two fragments each (a 7-byte header and the
	 * payload); MP3 frames add only the payload.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstTimestamp = -1;
		long lastTimecode = -1;
		long lastTimestamp = -1;
		int frameCount = 0;
		int totalLength = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		
		/**
		 * The timestamps are left as they are, because the next frame overwrites them once
		 * firstTimecode is -1.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			totalLength = 0;
			fragments.clear();
		}
	}
	
	/**
	 * Reserves the next 188-byte slot in the block and points pptr at it. With RTP wrapping, the
	 * slots start at 12, 200, 388 and so on. The eighth call on a default 7-packet block sends the
	 * full block and starts a new one at offset 12.
	 */
	private final void prepareBlock(OutputStream os, RTPTrack rtpTrack, long timecode)
	{
		if (block == null || pcount>=mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(os, rtpTrack, false, timecode);
			
			// Each block is a new zero-filled array. The sixth PCR byte is never written, so it
			// relies on the zero it starts with.
			block = new byte[(isRTPWrapped?TS_RTPHEADER:0) + mpegtsPacketsPerBlock*TS_PACKETLEN];
			pcount  = 1;
			pptr = (isRTPWrapped?TS_RTPHEADER:0);
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends whatever packets the block holds and drops it, so the next prepareBlock call starts a
	 * fresh block.
	 */
	private final void flushBlock(OutputStream os, RTPTrack rtpTrack, boolean sendLast, long timecode)
	{
		if (block != null)
			sendBlock(os, rtpTrack, sendLast, timecode);

		block = null;
	}

	private final void sendBlock(OutputStream os, RTPTrack rtpTrack, boolean sendLast, long timecode)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
    			long ssrc = rtpTrack.getSSRC();
				// The RTP header takes the 90 kHz timestamp passed in, and the sequence number
				// advances once per block, not once per TS packet.
				fillHeader(block, false, sequence, timecode, ssrc, sdpTypeId);
				sequence++;
			}
			// Only filled slots are sent. For example, a block with RTP wrapping and 3 packets
			// sends 12 + 3*188 = 576 bytes.
			int writeCount = (isRTPWrapped?TS_RTPHEADER:0)+TS_PACKETLEN*pcount;
			rtpTrack.sendRTPMessage(os, block, 0, writeCount);
		}
	}	
	
	/**
	 * Writes the PAT and then the PMT into two consecutive slots, both with patCCounter as their
	 * continuity counter, and then advances that counter. Each slot is counted twice, so the
	 * method returns 4*188 = 752; handleAMFPacket only adds this to a total that is tested for
	 * being positive.
	 */
	private final int writePatAndPmt(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, long timecode)
	{
		int metaSent = 0;
		
        prepareBlock(os, transportTrack, timecode);
        metaSent += TS_PACKETLEN;
        TransportStreamUtils.fillPAT(block, pptr, patCCounter);
        metaSent += TS_PACKETLEN;
        
        // stream types for the PMT; configured values take precedence
    	int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
    	int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
    	
    	if(this.audioStreamType>=0)
    		audioStreamType = this.audioStreamType;
    	if(this.videoStreamType>=0)
    		videoStreamType = this.videoStreamType;
    	
        prepareBlock(os, transportTrack, timecode);
        metaSent += TS_PACKETLEN;
        TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);

        metaSent += TS_PACKETLEN;
        patCCounter++;
    	
    	return metaSent;
	}
	
	/**
	 * Picks the earlier of the last audio and video timecodes, holds it at no less than the
	 * previous PCR, and subtracts pcrBufferTime. For example, audio 1000 and video 1200 give 1000,
	 * minus 750 gives 250. The stored value is the value after subtraction, so a later call is
	 * compared against 250.
	 */
	private final long computePcrTimecode()
	{
    	long pcrTimecode = -1;
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			pcrTimecode = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			pcrTimecode = lastVideoTimecode;
		
		if (lastPCRTimecode!=-1 && pcrTimecode<lastPCRTimecode)
			pcrTimecode = lastPCRTimecode;
		
		if (pcrTimecode < 0)
			pcrTimecode = 0;
		// Values between 0 and pcrBufferTime are passed through unchanged; for example, 500 stays
		// 500 rather than going negative.
		if (pcrTimecode >= pcrBufferTime)
			pcrTimecode -= pcrBufferTime;
		
		lastPCRTimecode = pcrTimecode;
		return pcrTimecode;
	}

    /**
     * Converts one FLV audio or video packet into TS packets in the block and returns the bytes
     * counted, 188 per slot plus 752 per PAT/PMT pair. AVC and AAC config packets only update
     * stored state, and audio frames are held back until a group is full.
     */
    public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecodeMillis)
    {
    	int metaSent = 0;
    	
    	// 90kHz timestamp of this packet
    	long timestamp = timecodeMillis * 90L;
    	// For example, a timecode of 1000 ms gives 90000 ticks. blockTimestamp becomes the RTP
    	// timestamp of any block sent during this call.
    	long blockTimestamp = timestamp;
    	
    	// Properties are read only once. A null stream or null property set leaves the defaults in
    	// place, and inited still becomes true, so the read is not retried.
    	if (!inited)
    	{
    		if (stream == null)
    			stream = rtpTrack.getRTPStream().getStream();
    		if (stream != null)
    		{
				WMSProperties props = stream.getProperties();
    			if (props != null)
    			{
    				pcrBufferTime = props.getPropertyInt(Base64.substring("", 45 + 31), pcrBufferTime);
    				// Both keys feed pcrBufferTime, and the second is read with the first result
    				// as its default, so the second key wins when both are set.
    				pcrBufferTime = props.getPropertyInt(FileChunk.toString(17 * 5, ""), pcrBufferTime);
    				mpegtsPacketsPerBlock = props.getPropertyInt(Base64.substring("", 83 + 51), mpegtsPacketsPerBlock);
    				mpegtsAudioGroupCount = props.getPropertyInt(FileChunk.toString(3 * 47, ""), mpegtsAudioGroupCount);
    				mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.substring("", 285 / 52), mpegtsFlushEveryPacket);
    				debugAACTimecodes = props.getPropertyBoolean(Base64.substring("", 1021 / 150), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.substring("", 44 + 111), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(FileChunk.toString(104 + 89, ""), moreAccurateTimecodes);
					
					videoPID = props.getPropertyInt(Base64.substring("", 39 * 47), videoPID);
					// The stream id default passes through as a signed byte: 0xE0 becomes -32, and
					// the & 0xFF mask restores 0xE0.
					videoStreamID = (byte)(props.getPropertyInt(Base64.substring("", 99 + 113), videoStreamID) & 0xFF);
					videoStreamType = props.getPropertyInt(FileChunk.toString(-4 + 39, ""), videoStreamType);

					audioPID = props.getPropertyInt(Base64.substring("", 550 / 130), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(Base64.substring("", -53 - -60), audioStreamID) & 0xFF);
					audioStreamType = props.getPropertyInt(Base64.substring("", 45 - 23), audioStreamType);

					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.substring("", -50 - -38)+mpegtsFlushEveryPacket);
    			}
    		}
    		inited = true;
    	}
    	
    	long ts = System.currentTimeMillis();
    	
    	// The first packet always gets a PAT and PMT because lastPAT starts at -1.
    	if((this.lastPAT==-1) || ( (ts-this.lastPAT) > PATINTERVAL))
    	{
    		lastPAT = ts;
            metaSent += writePatAndPmt(os, stream, rtpTrack, timestamp);
    	}
        
    	if (transportTrack == null)
    		transportTrack = rtpTrack.getRTPStream().getTrack(Base64.substring("", 53 - 34));
    	
    	processPacket:
    	if (transportTrack != null)
    	{
    		rtpTrack.getRTPStream();
    		// A packet of fewer than 2 bytes has nothing past the FLV header bytes and is skipped.
    		if (amfPacket.getSize() >= 2)
    		{
    			int packetType = amfPacket.getType();
    			int firstByte = amfPacket.getFirstByte();
    			int secondByte = amfPacket.getSecondByte();
    			if (packetType == 8) // audio
    			{
    				byte[] data = amfPacket.getData();
    				int datalen = amfPacket.getSize();
    				int codec = FLVUtils.getAudioCodec(firstByte);
					// Codec 10 is AAC in the FLV audio header. Only a second byte of 1 marks a raw
					// frame. A config packet (second byte 0) replaces aacFrame, which supplies the
					// sample rate and header fields; other AAC packet types are dropped.
					if (codec == 10 && secondByte != 1) // AAC, but not a raw frame
    				{
    					if (secondByte == 0) // AAC codec config
							aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
						break processPacket;
    				}
					// AAC frames that arrive before any config are dropped, because their header
					// cannot be built.
					if (codec == 10 && aacFrame == null)
						break processPacket;

					if (codec == 10)
					{
						if(moreAccurateTimecodes)
						{
							// At an unchanged sample rate, the next position is the last one plus
							// the frame's sample count. For example, at 44100 Hz with 1024 samples
							// per frame, 44100 becomes 45124, which is 1023 ms. If the incoming
							// timecode is within 1 ms of that, the timestamp becomes
							// round(45124*90000/44100) = 92090 instead of 1023*90 = 92070.
							if (lastAACSampleRate!=-1 && lastAACSampleRate==aacFrame.getSampleRate())
							{
			    				long aTimecodeMsTmp = lastAACTimecode + aacFrame.getSampleCount();
			    				long timecodeMsTmp = Math.round(aTimecodeMsTmp * 1000d / (double)lastAACSampleRate);
								int timecodeMsDiff = (int)Math.abs(timecodeMsTmp - timecodeMillis);
								if (debugAACTimecodes)
									System.out.println(FileChunk.toString(23 - -1, "")+timecodeMsDiff+FileChunk.toString(909 / 231, "")+timecodeMsTmp+""+timecodeMillis+""+lastAACSampleRate);
								if (timecodeMsDiff <= 1)
								{
				    				timestamp = Math.round((double)(aTimecodeMsTmp * 90000L) / (double)lastAACSampleRate);
				    				lastAACTimecode = aTimecodeMsTmp;
								}
								else
								{
									// A drift of more than 1 ms resyncs the sample counter to the
									// incoming timecode, and the timestamp keeps the
									// millisecond-based value.
									lastAACTimecode = Math.round(timecodeMillis * lastAACSampleRate / 1000d);
									if (debugAACTimecodes)
										System.out.println(FileChunk.toString(726 / 220, "")+timecodeMsDiff+FileChunk.toString(346 / 70, "")+lastAACTimecode);
								}
							}
							else
							{
								// On the first frame or after a rate change, the counter is seeded
								// from the timecode and the timestamp stays at timecodeMillis*90.
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round(timecodeMillis * lastAACSampleRate / 1000d);
							}
						}
						// The header's frame length is the payload without the 2 FLV bytes plus
						// the 7 header bytes; for example, datalen 302 gives 307.
						aacFrame.setSize((datalen-2)+7);
						byte[] buf = new byte[7];
						AACUtils.frameToDTSBuffer(aacFrame, buf, 0);
						
						waitingAAC.fragments.add(new PacketFragment(buf, 0, buf.length));
						waitingAAC.totalLength += buf.length;
						
						waitingAAC.fragments.add(new PacketFragment(data, 2, datalen-2));
    					waitingAAC.totalLength += (datalen-2);
					}
					else if (codec == 2) // MP3
					{
    					// Codec 2 is MP3 in FLV. Its payload starts after the single FLV header
    					// byte and gets no extra header. Any other audio codec is dropped.
    					waitingAAC.fragments.add(new PacketFragment(data, 1, datalen-1));
    					waitingAAC.totalLength += (datalen-1);
					}
					else
						break processPacket;

					waitingAAC.frameCount++;
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecodeMillis;
						waitingAAC.firstTimestamp = timestamp;
					}
					waitingAAC.lastTimecode = timecodeMillis;
					waitingAAC.lastTimestamp = timestamp;

					// With the default group count of 3, the first two frames only accumulate and
					// nothing is written for them.
					if (waitingAAC.frameCount < mpegtsAudioGroupCount)
						break processPacket;
					
					// PCR bookkeeping uses the first frame's timecode, matching the PES PTS.
					lastAudioTimecode = waitingAAC.firstTimecode;
					
					int totalLength = waitingAAC.totalLength;
					long dts = waitingAAC.firstTimestamp;
					long pts = dts;
					boolean canHaveDTS = false;
					int totalSent = 0;
		    		
					PacketFragment packetFragment = waitingAAC.fragments.remove(0);
					int fragmentOffset = 0;
					int offset = packetFragment.getOffset();
					int fragmentLen = packetFragment.getLen();
					byte[] fragmentData = packetFragment.getBuffer();

					boolean isFirstPacket = true;
					boolean includePCRTimecode = false;

					// When a video codec is known, includePCRTimecode stays false, so audio
					// packets get no PCR and this initial value goes unused.
					long pcrTimecode = dts;
					if (this.videoCodec == -1)
					{
						// no video: the audio stream carries the PCR
						pcrTimecode = computePcrTimecode();
						includePCRTimecode = true;
					}
		    		
		    		// Each pass fills one TS packet. Only the first pass writes the PES header,
		    		// and the loop ends when all bytes of the group are sent.
		    		do
					{
		    			blockTimestamp = dts;

		    			prepareBlock(os, transportTrack, blockTimestamp);
		        		metaSent += TS_PACKETLEN;

		        		int packetPayloadStartOffset = 0;

		        		// TS header: sync byte, PID, continuity counter
		        		block[pptr + packetPayloadStartOffset + 0] = TS_SYNCBYTE;
		        		packetPayloadStartOffset++;

		        		// 64 sets payload_unit_start on the packet that begins the PES; the low 5
		        		// bits carry the top of the 13-bit PID.
		        		block[pptr + packetPayloadStartOffset + 0] = (byte)(((isFirstPacket?64:0) + (0x1F & (audioPID >> 8))));
		        		packetPayloadStartOffset++;

		        		block[pptr + packetPayloadStartOffset + 0] = (byte)(audioPID & 0xFF);
		        		packetPayloadStartOffset++;

		        		if (audioCCounter == -1)
		        			audioCCounter = 1;
		        		else
		        			audioCCounter++;

		        		// 0x10 means payload only; 0x20 is ORed in later when an adaptation field
		        		// follows.
		        		block[pptr + packetPayloadStartOffset + 0] = (byte)((0x10L + (audioCCounter & 0x0F)));
		        		packetPayloadStartOffset++;

		        		// Reserves room for the PES header: 9 fixed bytes plus a 5-byte PTS.
		        		// canHaveDTS is always false for audio, so the header totals 14 bytes.
		        		int pesSize = 0;

		        		if (isFirstPacket)
		    	    	{
		    	    		pesSize += 9; // packet header
		    	    		pesSize += (canHaveDTS?10:5); // presentation timestamps (ptrdtsSize)
		    	    	}

		        		// For example, a group of three 307-byte AAC frames totals 921 bytes. The
		        		// first packet has 188 - 4 - 14 = 170 bytes of room, and the amount is
		        		// capped by the data still unsent.
		        		int pesBytesLeft = TS_PACKETLEN - packetPayloadStartOffset - pesSize;
		        		if (pesBytesLeft > (totalLength - totalSent))
		        			pesBytesLeft = totalLength - totalSent;
		        		
		        		// adaptation field carrying the PCR
	    	    		if (includePCRTimecode)
	    	    		{
		            		block[pptr + 3] |= 0x20;

		            		// An 8-byte adaptation field holds the length byte, the flags byte and
		            		// 6 PCR bytes.
		            		int adaptationSize = 8;
		            		int pcrCopyLength = TS_PACKETLEN - packetPayloadStartOffset - pesSize - adaptationSize;
		        			if (pcrCopyLength > (totalLength - totalSent))
		        				pcrCopyLength = totalLength - totalSent;
		            		
		            		// The leftover is positive only when too little data remains to fill
		            		// the packet. It becomes stuffing inside the adaptation field, so the
		            		// packet still ends exactly at 188 bytes.
		            		int dataLeftOverCount = TS_PACKETLEN - (packetPayloadStartOffset + pcrCopyLength + pesSize + adaptationSize);
		            		if (dataLeftOverCount < 0)
		            			dataLeftOverCount = 0;
		        			
		            		// The adaptation field length does not count its own byte, so it is 7
		            		// plus any stuffing.
		            		block[pptr + packetPayloadStartOffset + 0] = (byte)(((adaptationSize - 1) + dataLeftOverCount) & 0xFF);
		            		packetPayloadStartOffset++;
		            		
		            		// 0x10 sets the PCR flag; 0x90 also sets the discontinuity indicator
		            		// on the very first audio PCR.
		            		block[pptr + packetPayloadStartOffset + 0] = (byte)(isFirstAudioPacket?0x90:0x10);
		            		packetPayloadStartOffset++;

		            		// The 90 kHz PCR base is shifted left by 7, so its 33 bits span bytes
		            		// 3 to 6 and the top bit of byte 7. 0x7E fills the six reserved bits,
		            		// and the extension's low byte is left at zero.
		            		byte[] pcrBytes = BufferUtils.longToByteArray(pcrTimecode * 90L << 7);
		            		block[pptr + packetPayloadStartOffset + 4] = (byte) ((pcrBytes[7] & 0x80) + 0x7E);
		            		block[pptr + packetPayloadStartOffset + 3] = (byte) (pcrBytes[6] & 0xFF);
		            		block[pptr + packetPayloadStartOffset + 2] = (byte) (pcrBytes[5] & 0xFF);
		            		block[pptr + packetPayloadStartOffset + 1] = (byte) (pcrBytes[4] & 0xFF);
		            		block[pptr + packetPayloadStartOffset + 0] = (byte) (pcrBytes[3] & 0xFF);

		                    packetPayloadStartOffset += 6; // PCR
		    	    			
		    	    		if (dataLeftOverCount > 0)
		            		{
			            		System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + packetPayloadStartOffset + 0, dataLeftOverCount);				            		
			            		packetPayloadStartOffset += dataLeftOverCount;
		            		}

		            		// The room is recomputed after the adaptation field; in the example
		            		// above, 170 - 8 leaves 162 payload bytes.
		            		pesBytesLeft = TS_PACKETLEN - packetPayloadStartOffset - pesSize;
			        		if (pesBytesLeft > (totalLength - totalSent))
			        			pesBytesLeft = totalLength - totalSent;
						}
		        		else if (packetPayloadStartOffset + pesSize + pesBytesLeft < TS_PACKETLEN)
	            		{
	    	    			// Without a PCR, a short final packet is padded through an adaptation
	    	    			// field. For example, with 5 bytes to fill: length byte 4, flags byte
	    	    			// 0, then 3 fill bytes.
	    	    			int fillBytesNeeded = TS_PACKETLEN - (packetPayloadStartOffset + pesSize + pesBytesLeft);
	    	    				    	    	
	    	    			block[pptr + 3] |= 0x20;

	            			if (fillBytesNeeded > 1)
	    	    			{
        						fillBytesNeeded--;
				        		
	    	    				block[pptr + packetPayloadStartOffset + 0] = (byte)(fillBytesNeeded & 0xFF);
	    				        packetPayloadStartOffset++;

	    				        block[pptr + packetPayloadStartOffset + 0] = (byte)0;
	    				        packetPayloadStartOffset++;

	    				        fillBytesNeeded--;
	    	    				
	    				        if (fillBytesNeeded > 0)
		    	    			{
		    						System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + packetPayloadStartOffset + 0, fillBytesNeeded);
		    	    			}
	    				        packetPayloadStartOffset += fillBytesNeeded;
	    	    			}
    	    				else
    	    				{
    	    					// With exactly 1 byte to fill, a single zero length byte forms an
    	    					// empty adaptation field.
    	    					block[pptr + packetPayloadStartOffset + 0] = (byte)0;
		    			        packetPayloadStartOffset++;
    	    				}
	            		}

		    			// Only the first packet of the group can carry the PCR.
		    			includePCRTimecode = false;
		    			
		    			if (isFirstPacket)
		    	    	{
		            		pesSize = 0;

			        		// The PES start code prefix is 00 00 01, followed by the stream id.
			        		block[pptr + packetPayloadStartOffset + pesSize + 0] = (byte)(0);
			        		pesSize++;
			
			        		block[pptr + packetPayloadStartOffset + pesSize + 0] = (byte)(0);
			        		pesSize++;

			        		block[pptr + packetPayloadStartOffset + pesSize + 0] = (byte)(1);
			        		pesSize++;
			        		
			        		// write stream id
			        		block[pptr + packetPayloadStartOffset + pesSize + 0] = audioStreamID;
			        		pesSize++;
			
			        		int ptsdtsSize = (canHaveDTS?10:5);
			        		
			                // PES packet length
			                int pesLen = totalLength + ptsdtsSize + 3;
			        		// The length counts the 3 flag bytes, the 5 PTS bytes and the data;
			        		// for 921 bytes it is 929. A zero length, when configured, leaves the
			        		// PES unbounded.
			        		if (mpegtsAlwaysSendZeroPacketLen)
			        			pesLen = 0;

			                BufferUtils.intToByteArray(pesLen, block, pptr + packetPayloadStartOffset + pesSize, 2);
			        		pesSize += 2;
			
			        		// marker bits
			        		block[pptr + packetPayloadStartOffset + pesSize + 0] = (byte)(0x80);
			        		// The marker byte 0x80 sets the required '10' bits with no scrambling,
			        		// priority or alignment flags.
			        		pesSize++;
			
			        		// pts dts flags
			        		block[pptr + packetPayloadStartOffset + pesSize + 0] = (byte)(canHaveDTS?0xC0:0x80);
			        		// 0x80 announces a PTS only; 0xC0 announces both PTS and DTS.
			        		pesSize++;

			                // PES header data size
			        		block[pptr + packetPayloadStartOffset + pesSize + 0] = (byte)(ptsdtsSize);
			        		pesSize += 1;
			
			        		// Packs the 33-bit PTS into 5 bytes with marker bits, writing from the
			        		// last byte backwards. For example, PTS 90000 becomes 21 00 05 BF 21.
			        		long val = pts;
			
			        		block[pptr + packetPayloadStartOffset + pesSize + 4] = (byte)(((val & 0x7F) << 1) + 0x01);
			        		val = val >> 7;
			
			        		block[pptr + packetPayloadStartOffset + pesSize + 3] = (byte)(val & 0xFF);
			        		val = val >> 8;
			        		
			        		block[pptr + packetPayloadStartOffset + pesSize + 2] = (byte)(((val & 0x7F) << 1) + 0x01);
			        		val = val >> 7;
			
			        		block[pptr + packetPayloadStartOffset + pesSize + 1] = (byte)(val & 0xFF);
			        		val = val >> 8;
			
			        		// The high nibble is 2 for a PTS alone and 3 for a PTS followed by a
			        		// DTS.
			        		block[pptr + packetPayloadStartOffset + pesSize + 0] = (byte)(((val & 0x07) << 1) + 0x01 + (canHaveDTS ? (3<<4) : (2<<4))); // limit to 8 bits
			        		pesSize += 5;
			
			        		if (canHaveDTS)
			        		{
			        			val = dts;
				        		
				        		block[pptr + packetPayloadStartOffset + pesSize + 4] = (byte)(((val & 0x7F) << 1) + 0x01);
				        		val = val >> 7;
				
				        		block[pptr + packetPayloadStartOffset + pesSize + 3] = (byte)(val & 0xFF);
				        		val = val >> 8;
				        		
				        		block[pptr + packetPayloadStartOffset + pesSize + 2] = (byte)(((val & 0x7F) << 1) + 0x01);
				        		val = val >> 7;
				
				        		block[pptr + packetPayloadStartOffset + pesSize + 1] = (byte)(val & 0xFF);
				        		val = val >> 8;
				
				        		// The DTS uses prefix nibble 1, so the ternary here always takes
				        		// its first branch.
				        		block[pptr + packetPayloadStartOffset + pesSize + 0] = (byte)(((val & 0x07) << 1) + 0x01 + (canHaveDTS ? (1<<4) : (2<<4))); // limit to 8 bits
				        		pesSize += 5;
			        		}		        		
			        		packetPayloadStartOffset += pesSize;
		    	    	}
				        	
			            // Copies the data into the packet across fragment boundaries, pulling the
			            // next fragment from the group whenever the current one is used up.
			            boolean goDeeper = true;
			            while (goDeeper)
			            {
			            	int copyLength = pesBytesLeft;
			        		if (copyLength > fragmentLen - fragmentOffset)
			        			copyLength = fragmentLen - fragmentOffset;

			                System.arraycopy(fragmentData, offset + fragmentOffset, block, pptr + packetPayloadStartOffset, copyLength);
			
			                fragmentOffset += copyLength;
			                packetPayloadStartOffset += copyLength;
			                totalSent += copyLength;
			                pesBytesLeft -= copyLength;
	
			                if (fragmentOffset >= fragmentLen)
			                {
			                	fragmentOffset = 0;
			                	if (waitingAAC.fragments.size()>0)
			                	{
			                		packetFragment = waitingAAC.fragments.remove(0);
			                		offset = packetFragment.getOffset();
			                		fragmentLen = packetFragment.getLen();
			                		fragmentData = packetFragment.getBuffer();
			                	}
			                }				        			
			                
			                // Stops when the packet reaches 188 bytes or the whole group is sent.
			                goDeeper = (packetPayloadStartOffset < TS_PACKETLEN && totalLength-totalSent>0);
			            }				        			

			            isFirstPacket = false;
			            isFirstAudioPacket = false;
		    		}
		    		while (totalLength > totalSent);

					// Empties the group so the next audio frame starts a new one.
					waitingAAC.clear();
    			}
    			else if (packetType == 9) // video
    			{
	    			// Recorded before any filtering, so AVC config packets also move the video
	    			// timecode used for the PCR.
	    			lastVideoTimecode = timecodeMillis;

	    			int codec = FLVUtils.getVideoCodec(firstByte);

	    			byte[] data = amfPacket.getData();
					int datalen = amfPacket.getSize();
					// Codec 7 is AVC; a second byte of 1 marks NAL units. Non-AVC video also takes
					// this path and is parsed the same way, while AVC packets of other types are
					// ignored.
					if (codec != 7 || secondByte == 1) // anything but an AVC codec config or sequence end
					{
				        long dts;
				        long pts;
				        boolean canHaveDTS = false;
				        // A nonzero composition offset splits PTS from DTS. For example, timecode
				        // 1000 with offset 80 gives DTS 90000 and PTS 97200, and the DTS is then
				        // written as well.
				        int compositionOffset = FLVUtils.getVideoTimecodeOffset(data);
				        dts = timecodeMillis * 90L;
				        if (compositionOffset == 0)
				        {
				        	pts = dts;
				        }
				        else
				        {
				        	canHaveDTS = true;
				        	pts = (timecodeMillis + compositionOffset) * 90L;
				        }
				        
				    	boolean hasSps = false;
				    	boolean hasPps = false;
				    	boolean hasAud = false;
	
				    	// Starting at byte 5 skips the FLV video header: the frame/codec byte, the
				    	// AVC packet type and the 3-byte composition time.
				    	int pos = 5;
						List<PacketFragment> plistVideo = new ArrayList<PacketFragment>();
		
	    				// One shared 00 00 00 01 start code precedes every parsed NAL unit.
	    				byte[] separator = new byte[4];
	    				separator[3] = 1;
	    				// The NAL length-prefix size comes from the last AVC config; it is 4 until
	    				// a config has been seen.
	    				int naluLen = 4;
	    				if (h264CodecConfigInfo!=null)
	    					naluLen = h264CodecConfigInfo.nalUnitLen;
	    				
	    				// total length of all NAL units including start codes
	    				int nalOffset = 0;
	    				int nalCount = 0;
	    				// Walks the length-prefixed NAL units. A zero or negative size, or one
	    				// that runs past the packet, stops parsing, and the units already parsed
	    				// are kept.
	    				while (pos+naluLen <= datalen)
	    				{
	    					int nalUnitSize = BufferUtils.byteArrayToInt(data, pos, naluLen);
	    					pos += naluLen;
	    			
	    					if (nalUnitSize <= 0 || (pos + nalUnitSize) > datalen)
	    						break;
	    					
	    					// The NAL type is in the low 5 bits: 7 is SPS, 8 is PPS and 9 is an
	    					// access unit delimiter.
	    					int nalType = data[pos] & 0x1F;
	    					if (nalType == 0x07)
	    						hasSps = true;
	    					else if(nalType == 0x08)
	    						hasPps = true;
	    					else if(nalType == 0x09)
	    						hasAud = true;

	    					plistVideo.add(new PacketFragment(separator, 0, separator.length));
	    					plistVideo.add(new PacketFragment(data, pos, nalUnitSize));
	    					
	    					// nalOffset becomes the total number of bytes to send; for example,
	    					// units of 20 and 1000 bytes give 8 + 1020 = 1028.
	    					nalOffset += (separator.length + nalUnitSize);
	    					nalCount++;
	    					
			    			pos += nalUnitSize;
	    					if (!(pos < datalen))
	    						break;
	    				} 				    	
				        
				        // FLV frame type 1 is a key frame, and it decides the delimiter byte, the
				        // parameter-set insertion and the random access flag.
				        int frameType = FLVUtils.getFrameType(firstByte);
	    				int insertPoint = 0;
		
	    				if (!hasAud)
	    				{
	    					// prepend an access unit delimiter
	    					byte[] audData = new byte[]{0,0,0,1,(byte) 0x09,(byte) 0x00};
	    					// The 6-byte delimiter is placed at the very front, and its last byte
	    					// depends on the frame type.
	    					if (frameType == 1)
	    						audData[5] = (byte) 0x10;
	    					else if(frameType == 3)
	    						audData[5] = (byte) 0x50;
	    					else
	    						audData[5] = (byte) 0x30;
		    				
	    					// Without a delimiter of their own, parameter sets follow the added
	    					// delimiter. Otherwise insertPoint skips two fragments, the start code
	    					// and body of the first parsed unit.
	    					plistVideo.add(insertPoint, new PacketFragment(audData, 0, audData.length));
	    					insertPoint++;
		    				
	    					nalOffset += audData.length;
	    					nalCount++;
	    				}
	    				else
	    				{
	    					// insert after the existing access unit delimiter
	    					insertPoint += 2;
	    				}

			            if (frameType == 1)
	    				{
		    				// Stored parameter sets are added only to key frames that lack a PPS
		    				// or a delimiter. The SPS is added when the frame has none of its own,
		    				// and every stored PPS is added when the frame has no PPS.
		    				if (!hasPps || !hasAud)
		    				{
		    					// key frame without its own SPS: add the stored copy
		    					if (frameType==1 && !hasSps && h264CodecConfigPart!=null && h264CodecConfigPart.sps!=null)
		    					{
		    		    			byte[] spsData = new byte[]{0,0,0,1};
	    	    					plistVideo.add(insertPoint, new PacketFragment(spsData, 0, spsData.length));
	    	    					insertPoint++;
	    	    					plistVideo.add(insertPoint, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
	    	    					insertPoint++;
		   	    					
		    						nalOffset += spsData.length + h264CodecConfigPart.sps.length;
	    	    					nalCount++;
		        				}
	
		        				// key frame without its own PPS: add the stored copies
		    					if (frameType==1 && !hasPps && h264CodecConfigPart!=null && h264CodecConfigPart.ppss!=null)
		    					{
		    						for(byte[] ppsData : h264CodecConfigPart.ppss)
		    						{
		    							byte[] tmpBuf = new byte[]{0,0,0,1};
		    							plistVideo.add(insertPoint, new PacketFragment(tmpBuf, 0, tmpBuf.length));
		    							insertPoint++;
		    							plistVideo.add(insertPoint, new PacketFragment(ppsData, 0, ppsData.length));
		    							insertPoint++;							            		
		    							nalOffset += (tmpBuf.length + ppsData.length);
		    							nalCount++;
		    						}
		    					}
		    				}
	    				}
	
			            if (nalCount > 0)
			            {
			            	int totalSent = 0;
			            	
							PacketFragment packetFragment = plistVideo.remove(0);
							int fragmentOffset = 0;
							int offset = packetFragment.getOffset();
							int fragmentLen = packetFragment.getLen();
			            	byte[] data2 = packetFragment.getBuffer();

			            	// One PCR value is computed per frame and reused in the first packet
			            	// of every PES of that frame.
			            	long pcrTimecode = computePcrTimecode();
			            	
			            	int pesSentCount = 0;

			            	// Caps each PES so its 16-bit length field fits: 65522 + 10 + 3 =
			            	// 65535. With a zero length configured, there is no cap.
			            	int tsMaxPesLength = 65522;
			            	if (mpegtsAlwaysSendZeroPacketLen)
			            		tsMaxPesLength = Integer.MAX_VALUE;
			            	
        					// Each outer pass emits one PES. For example, a 150000-byte frame
        					// becomes PES payloads of 65522, 65522 and 18956 bytes, all with the
        					// same PTS and DTS.
        					do
        					{
        						boolean isFirstPacket = true;
						    	boolean is_keyframe = (frameType == 1);
				        		// Reset for each PES, so the first packet of every PES carries a
				        		// PCR adaptation field.
				        		boolean adaptationFieldToBeInserted = true;
                    		
			        			int pesSent = 0;
			        			int pesSize = nalOffset - totalSent;
			        			if (pesSize > tsMaxPesLength)
			        				pesSize = tsMaxPesLength;
		        				
			        			pesSentCount++;
			        			
	        					do
        						{
	        						blockTimestamp = timestamp;
		        					prepareBlock(os, transportTrack, blockTimestamp);
		        	        		metaSent += TS_PACKETLEN;
		
		            				int packetPayloadStartOffset = 0;
		
		            				// TS header: sync byte, PID, continuity counter
		            				block[pptr + packetPayloadStartOffset + 0] = (byte)TS_SYNCBYTE;
		            				packetPayloadStartOffset++;
		
		            				// 64 sets payload_unit_start on the first packet of each PES;
		            				// the low 5 bits carry the top of the video PID.
		            				block[pptr + packetPayloadStartOffset + 0] = (byte)((isFirstPacket?64:0) + ((0x1F & (videoPID >> 8))));
		                    		packetPayloadStartOffset++;
		
		                    		block[pptr + packetPayloadStartOffset + 0] = (byte)(videoPID & 0xFF);
		            				packetPayloadStartOffset++;
		        	        		
		        	        		if (videoCCounter == -1)
		        	        			videoCCounter = 1;
		        	        		else
		        	        			videoCCounter++;
		
		        	        		block[pptr + packetPayloadStartOffset + 0] = (byte)((0x10L + (videoCCounter & 0x0F)));
		        	        		packetPayloadStartOffset++;
		
		            				int packetSize = 0;
		            	            if (isFirstPacket)
		            	            {
		            	            	packetSize += 9; // packet header
		            	            	packetSize += (canHaveDTS?10:5); // presentation timestamps (ptrdtsSize)
		            	            }
		
		            	            // With a DTS, the first packet has 188 - 4 - 19 = 165 bytes of
		            	            // room before the adaptation field, and the room is capped by
		            	            // what remains of this PES.
		            	            int packetLeft = TS_PACKETLEN - packetPayloadStartOffset - packetSize;
		            	            if (packetLeft > pesSize - pesSent)
		            	            	packetLeft = pesSize - pesSent;
		            				
			                		// adaptation field carrying the PCR
				            		if (adaptationFieldToBeInserted)
				            		{
				            			block[pptr + 3] |= 0x20;
		
				            			int adaptationSize = 8;
				            			int pcrPacketLeft = TS_PACKETLEN - packetPayloadStartOffset - packetSize - adaptationSize;
				        				if (pcrPacketLeft > pesSize - pesSent)
				        					pcrPacketLeft = pesSize - pesSent;
		
				                		int dataLeftOverCount = 0;
				                		// Stuffing is added only when the rest of the PES is too
				                		// short to fill the packet after the 8-byte PCR field.
				                		if (packetPayloadStartOffset + pcrPacketLeft + packetSize + adaptationSize < TS_PACKETLEN)
				                			dataLeftOverCount = TS_PACKETLEN - (packetPayloadStartOffset + pcrPacketLeft + packetSize + adaptationSize);
				    	    			
				        	    		block[pptr + packetPayloadStartOffset + 0] = (byte)(((adaptationSize - 1) + dataLeftOverCount) & 0xFF);
				        	    		packetPayloadStartOffset++;
				        	    		
				        	    		// 0x40 sets the random access indicator on key frames;
				        	    		// 0x80 marks the discontinuity on the first video PCR.
				        	    		block[pptr + packetPayloadStartOffset + 0] = (byte)((isFirstVideoPacket?0x90:0x10) | (is_keyframe?0x40:0x00));
				        	    		packetPayloadStartOffset++;
				
				        	    		// The PCR is laid out the same way as on the audio path: a
				        	    		// 33-bit base shifted by 7, reserved bits 0x7E, and a zero
				        	    		// extension byte.
				        	    		byte[] pcrBytes = BufferUtils.longToByteArray(pcrTimecode * 90l << 7);
	
				        	    		block[pptr + packetPayloadStartOffset + 4] = (byte) ((pcrBytes[7] & 0x80) + 0x7E);
				                		block[pptr + packetPayloadStartOffset + 3] = (byte) (pcrBytes[6] & 0xFF);
				                		block[pptr + packetPayloadStartOffset + 2] = (byte) (pcrBytes[5] & 0xFF);
				                		block[pptr + packetPayloadStartOffset + 1] = (byte) (pcrBytes[4] & 0xFF);
				                		block[pptr + packetPayloadStartOffset + 0] = (byte) (pcrBytes[3] & 0xFF);
		
				                        packetPayloadStartOffset += 6; // PCR
				                        
				        	    		if (dataLeftOverCount > 0)
				                		{
						            		System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + packetPayloadStartOffset + 0, dataLeftOverCount);				            		
						            		packetPayloadStartOffset += dataLeftOverCount;
				                		}
		
				                		packetLeft = TS_PACKETLEN - packetPayloadStartOffset - packetSize;
				            			if (packetLeft > pesSize - pesSent)
				            				packetLeft = pesSize - pesSent;
				        	    	}
		                    		else if (packetPayloadStartOffset + packetSize + packetLeft < TS_PACKETLEN)
			                		{
	        	    					// The padding rule matches the audio path: a length byte,
	        	    					// a zero flags byte, then fill bytes, or a lone zero byte
	        	    					// when only one byte is needed.
	        	    					int fillBytesNeeded = TS_PACKETLEN - (packetPayloadStartOffset + packetSize + packetLeft);

			        	    			block[pptr + 3] |= 0x20;
			        					
	        	    					if (fillBytesNeeded > 1)
	        	    					{
	                						fillBytesNeeded--;

		        	    					block[pptr + packetPayloadStartOffset + 0] = (byte)(fillBytesNeeded & 0xFF);
		        					        packetPayloadStartOffset++;
		
		        					        block[pptr + packetPayloadStartOffset + 0] = (byte)0;
		        					        packetPayloadStartOffset++;
		
		        					        fillBytesNeeded--;
		        	    					
		        					        if (fillBytesNeeded > 0)
		        	    					{
		        	            				System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + packetPayloadStartOffset + 0, fillBytesNeeded);
		        	    					}
		        					        packetPayloadStartOffset += fillBytesNeeded;
	        	    					}
	        							else
	        							{
	        								block[pptr + packetPayloadStartOffset + 0] = (byte)0;
		        					        packetPayloadStartOffset++;
	        							}
			                		}
				       
				            		adaptationFieldToBeInserted = false;
				
				            		if (isFirstPacket)
				            		{
				            			// insert pes header
			        					int headerSize = 0;

			        					// write header
			        					block[pptr + packetPayloadStartOffset + headerSize + 0] = (byte)(0);
			        					headerSize++;
			
			                    		block[pptr + packetPayloadStartOffset + headerSize + 0] = (byte)(0);
			                    		headerSize++;
			
			                    		block[pptr + packetPayloadStartOffset + headerSize + 0] = (byte)(1);
			                    		headerSize++;
			                    		
			                    		// write stream id
			                    		block[pptr + packetPayloadStartOffset + headerSize + 0] = videoStreamID;
			                    		headerSize++;
			
			                    		int ptsdtsSize = (canHaveDTS?10:5);

				            			// For example, a PES payload of 18956 bytes with a DTS
				            			// gives 18956 + 10 + 3 = 18969.
				            			int pesPacketLen = pesSize + ptsdtsSize + 3;
				                		if (mpegtsAlwaysSendZeroPacketLen)
				                			pesPacketLen = 0;
				                		
				            			if (pesPacketLen>=65536)
				                        	System.out.println(FileChunk.toString(-26 - 59, "")+pesPacketLen);

				            			BufferUtils.intToByteArray(pesPacketLen, block, pptr + packetPayloadStartOffset + headerSize, 2);
								        headerSize += 2;

			                    		// marker bits, data alignment only on the first PES of the frame
			                    		block[pptr + packetPayloadStartOffset + headerSize + 0] = (byte)(pesSentCount>1?0x80:0x84);
			                    		headerSize++;
			
			                    		// pts dts flags
			                    		block[pptr + packetPayloadStartOffset + headerSize + 0] = (byte)(canHaveDTS?0xC0:0x80);
			                    		headerSize++;
			
				                        // PES header data size
				                		block[pptr + packetPayloadStartOffset + headerSize + 0] = (byte)(ptsdtsSize);
			                    		headerSize += 1;
			
			                        	long val = pts;
			
				                		block[pptr + packetPayloadStartOffset + headerSize + 4] = (byte)(((val & 0x7F) << 1) + 0x01);
				                		val = val >> 7;
				
				                		block[pptr + packetPayloadStartOffset + headerSize + 3] = (byte)(val & 0xFF);
				                		val = val >> 8;
				                		
				                		block[pptr + packetPayloadStartOffset + headerSize + 2] = (byte)(((val & 0x7F) << 1) + 0x01);
				                		val = val >> 7;
				
				                		block[pptr + packetPayloadStartOffset + headerSize + 1] = (byte)(val & 0xFF);
				                		val = val >> 8;
				
				                		block[pptr + packetPayloadStartOffset + headerSize + 0] = (byte)(((val & 0x07) << 1) + 0x01 + (canHaveDTS ? (3<<4) : (2<<4))); // limit to 8 bits
				                		headerSize += 5;
				
				                		if (canHaveDTS)
				                		{
				                			val = dts;
					                		
					                		block[pptr + packetPayloadStartOffset + headerSize + 4] = (byte)(((val & 0x7F) << 1) + 0x01);
					                		val = val >> 7;
					
					                		block[pptr + packetPayloadStartOffset + headerSize + 3] = (byte)(val & 0xFF);
					                		val = val >> 8;
					                		
					                		block[pptr + packetPayloadStartOffset + headerSize + 2] = (byte)(((val & 0x7F) << 1) + 0x01);
					                		val = val >> 7;
					
					                		block[pptr + packetPayloadStartOffset + headerSize + 1] = (byte)(val & 0xFF);
					                		val = val >> 8;
					
					                		block[pptr + packetPayloadStartOffset + headerSize + 0] = (byte)(((val & 0x07) << 1) + 0x01 + (canHaveDTS ? (1<<4) : (2<<4))); // limit to 8 bits
					                		headerSize += 5;
				                		}

				                		packetPayloadStartOffset += headerSize;
					            	}

		    	        			// The copy stops at the packet end, the PES cap or the end of
		    	        			// the frame. Fragment position carries over, so a NAL unit can
		    	        			// be split across two PES packets.
		    	        			boolean moreUnitsNeedsToBeProcessed = true;
		    	        			
		    	                    while (moreUnitsNeedsToBeProcessed)
		    	                    {
		    	                    	int copyLength = packetLeft;
		    		            		if (copyLength > fragmentLen - fragmentOffset)
		    		            			copyLength = fragmentLen - fragmentOffset;
		    		        			
		    	                        System.arraycopy(data2, offset + fragmentOffset, block, pptr + packetPayloadStartOffset, copyLength);
		    		
		    	                        fragmentOffset += copyLength;
		    	                        packetPayloadStartOffset += copyLength;
		    	                        totalSent += copyLength;
		    	                        packetLeft -= copyLength;
		    	                        pesSent += copyLength;

		    		                    if (fragmentOffset >= fragmentLen)
		    		                    {
		    		                    	fragmentOffset = 0;
		    		                    	if (plistVideo.size()>0)
		    		                    	{
		    		                    		packetFragment = plistVideo.remove(0);
		    		                    		offset = packetFragment.getOffset();
		    		                    		fragmentLen = packetFragment.getLen();
		    		                    		data2 = packetFragment.getBuffer();		    			        			
		    		                    	}
	    			        			}
		    		                    
	    		                        moreUnitsNeedsToBeProcessed = (packetPayloadStartOffset < TS_PACKETLEN && pesSent < pesSize && totalSent < nalOffset);
	    		                    }		    		                    
	    		                    
	    				            // The remaining packets of this PES get neither the payload
	    				            // start flag nor a PES header.
	    				            isFirstPacket = false;
	    				            isFirstVideoPacket = false;
    		                    }
	        					while (pesSent < pesSize && totalSent < nalOffset); 
			            	}
			            	while (totalSent < nalOffset);
			            }
					}
					else if (secondByte == 0) // AVC codec config
					{
						// The AVC config is kept for two things: the parameter sets repeated on
						// key frames, and the NAL length-prefix size used for parsing; both are
						// read past the 5-byte FLV header.
						h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, datalen-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5); 
					}
    			}
    		}
    	}
    	
		// When mpegtsFlushEveryPacket is off, a partly filled block stays in block until later
		// packets fill it.
		if (transportTrack != null && metaSent > 0)
		{
			if (mpegtsFlushEveryPacket)
				flushBlock(os, transportTrack, false, blockTimestamp);
		}

    	return metaSent;
    }

    /**
     * Sends nothing and returns 0; a partial block leaves only once prepareBlock fills it or, when
     * configured, through the flush in handleAMFPacket.
     */
    public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack)
    {
        return 0;
    }
    
    /**
     * Records the codec ids from a stream's metadata tag. For AAC, it also records the object type
     * from the config packet, and the PMT uses both to choose stream types.
     */
    @Override
    public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket tagMeta, AMFPacket dataPacket)
    {
		if (tagMeta == null)
			return;
		
		int packetType = tagMeta.getType();
		if (packetType == 8) // audio
		{
			audioCodec = FLVUtils.getAudioCodec(tagMeta);
			// Only a config packet longer than 2 bytes is decoded, since the config starts after
			// the two FLV audio header bytes.
			if (audioCodec == 10 && (dataPacket!=null && dataPacket.getSize()>2)) // AAC
			{
				byte[] data = dataPacket.getData();
				if (data != null)
				{
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					if (aacFrame != null)
						audioObjectType = aacFrame.getProfileObjectType();
				}
			}
		}
		else if (packetType == 9) // video
		{
			// Until this sets a video codec, audio packets carry the PCR.
			videoCodec = FLVUtils.getVideoCodec(tagMeta);
		}
    }


    /**
     * Builds the SDP text from the payload type and the 90 kHz clock rate. An exception while
     * building is logged, and the description is still returned with whatever text was appended.
     */
    public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket tagMeta, AMFPacket dataPacket, int width, int height)
    {
    	StringBuffer sdp = new StringBuffer();

    	int rate = 90000;

    	try
    	{
        	sdp.append(FileChunk.toString(117 - 43, "")+sdpTypeId+FileChunk.toString(59 * 21, "")+rate+Base64.substring("", 62 - 3));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.substring("", -61 - -2)+e.toString());
    	}
    	
    	RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
    	rtpDescribeInfo.setSDPStr(sdp.toString());
    	// The timescale matches the 90 kHz PTS, DTS and RTP timestamps used throughout the
    	// packetizer.
    	rtpDescribeInfo.setTimescale(rate);
    	rtpDescribeInfo.setSDPTypeId(sdpTypeId);
        return rtpDescribeInfo;
    }
}
