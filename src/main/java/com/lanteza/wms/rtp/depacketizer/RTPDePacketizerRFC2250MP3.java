/*
 * Reassembles MPEG audio frames from RTP packets whose payload starts with a 4-byte RFC 2250 audio
 * header, and writes each complete frame to the track with an RTCP-synchronized timecode.
 * handleRTPPacket keeps one pending RTPPacket across calls. A packet whose mbz field is zero
 * starts a frame and gives its expected size from the MP3 header. Later packets append fragments
 * only while sequence numbers stay contiguous. handleRTCPPacket feeds the shared rtcpHandler,
 * whose time sync decides whether frames are written and what getAdjTimecode reports once startup
 * has registered this object as timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Added to rtcpHandler in startup, where this object is set as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RTPSequence sequence = new RTPSequence();
    
    /**
     * Raw timecode of the newest RTP packet; it stays -1 until one arrives, and getAdjTimecode
     * returns -1 while it is unset.
     */
    private long timecode=-1;
    private RolloverLong timestamp = new RolloverLong(32);
    /**
     * Pending frame being assembled; createPacket reuses it until it is set back to null after a
     * write, a discard or a new frame start.
     */
    private RTPPacket packet = null;
	
	/**
	 * Sequence value of the previously handled packet, compared with the current one to detect a
	 * gap before a continuation fragment is appended.
	 */
	private long lastSequence = -1;
	/**
	 * Continuation packets are ignored while this is true; it is cleared by a frame start and set
	 * again by any sequence gap.
	 */
	private boolean needSync = true;
	/**
	 * Expected byte size of the pending frame (4 plus the decoded frame size), or -1 when no valid
	 * frame start has been parsed.
	 */
	private int frameSize = -1;
    
	@Override
	public void init(RTPContext context, RTPDePacketizerItem item) 
	{
		super.init(context, item);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(9 * 25, ""));
		}
	}
	
	public boolean canHandle(RTPTrack track)
    {
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.substring("", -32 - 59)) && track.getRTPMapType() == 14)
				return true;
		}
		return false;
    }
    
    public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] packetBuffer, int packetOffset, int packetLength)
    {
    	if (debugLog)
		{
    		int len = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 61 + 70)+track.getTrackId()+""+packetLength+FileChunk.toString(63 * 59, "")+DebugUtils.formatBytesShort(packetBuffer, packetOffset, len)+"");
		}
    	if (!checkRTCPSSRC(sender, track, packetBuffer, packetOffset, packetLength))
    		return;
		rtcpHandler.handleRTCPPacket(sender, track, packetBuffer, packetOffset, packetLength);
    }
	
	/**
	 * Builds a packet only when none is pending, so the stored timecode is that of the frame's
	 * first fragment and later calls ignore their argument.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(8);
			packet.setCodec(2);
			packet.setFrameType(15);
			packet.setTimecode(timecode);
		}
		return packet;
	}
    
	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] packetBuffer, int packetOffset, int packetLength)
	{	
		if (debugLog)
		{
    		int len = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).info(Base64.substring("", 751 / 109)+track.getTrackId()+""+packetLength+Base64.substring("", 33 + 92)+DebugUtils.formatBytesShort(packetBuffer, packetOffset, len)+"");
		}
		// The receiver report handler sees every packet, including those the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(sender, track, packetBuffer, packetOffset, packetLength);

		if (!checkRTPSSRC(sender, track, packetBuffer, packetOffset, packetLength))
			return;

		// Padding is stripped first so that sequence tracking and the payload length used for
		// fragments exclude trailing pad bytes.
		packetLength = this.removeRTPPadding(packetBuffer, packetOffset, packetLength);

		sequence.handleRTPPacket(track, packetBuffer, packetOffset, packetLength);
    	
    	// The RTP timestamp is the 32-bit field at bytes 4 to 7 of the fixed header.
    	long t = BufferUtils.byteArrayToLong(packetBuffer, packetOffset+4, 4);
    	timestamp.set(t);
    	timecode = timestamp.get();
    	
    	int timeScale = track.getTimescale();

    	this.setAudioCodecId(track, 2);
    	
		try
		{
			// Starts after the 12-byte fixed RTP header; the returned offset is relative to
			// packetOffset and points at the audio-specific header.
			int offset = this.skipRTPExtensions(packetBuffer, packetOffset, packetLength, 12);
			// The first 16 bits of the audio header are skipped, and the next 16 bits are read as
			// mbz; a nonzero value marks a continuation of a frame begun earlier.
			offset+=2;
			int mbz = BufferUtils.byteArrayToInt(packetBuffer, packetOffset+offset, 2);
			offset+=2;
			
			RTPPacket completePacket = null;
			if (mbz > 0)
			{
				if (needSync == false)
				{
					// Any missing or reordered packet drops the partial frame's continuation;
					// assembly resumes only at the next packet with mbz zero.
					if (sequence.longValue() != lastSequence+1)
					{
						needSync=true;
					} else {
						RTPPacket pkt = createPacket(timestamp.get());
						pkt.addFragment(new PacketFragment(packetBuffer, packetOffset+offset, packetLength-offset));
						completePacket = pkt;
					}
				}
			}
			else
			{
				// A frame start discards any partial frame and re-derives the size from the 4
				// header bytes that follow the audio header.
				needSync = false;
				frameSize = -1;
				packet = null;
				byte[] headerBytes = new byte[4];
				System.arraycopy(packetBuffer, packetOffset+offset, headerBytes, 0, headerBytes.length);
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				// A return value of 0 means no valid header was found, so nothing is buffered and
				// frameSize stays -1.
				int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, mp3HeaderData);
				if (mp3Header != 0)
				{
					MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
					// Example: if the calculated size is 413, frameSize is 417, so a 300-byte
					// first fragment waits for more data.
					frameSize = 4+MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
					RTPPacket pkt = createPacket(timestamp.get());
					pkt.addFragment(new PacketFragment(packetBuffer, packetOffset+offset, packetLength-offset));
					completePacket = pkt;
				}
			}
			
			if (completePacket != null && frameSize != -1)
			{
				// If time sync is not ready yet, the frame is thrown away rather than kept, so
				// audio begins only once RTCP timing is known.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!timeSyncReady)
				{
					packet = null;
					frameSize = -1;
					if (!timeSyncReady)
						this.checkRTCPMissingWarning();
				}
				else if (completePacket.getSize() >= frameSize)
				{
					long adjTc = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
 
					if (debugLog)
						completePacket.setDebugLog(true);
					completePacket.write(track, adjTc);
					packet = null;
					frameSize = -1;
				}
			}

			// Updated for every packet that reaches this point, dropped or not; an exception above
			// skips it, so the next packet sees a gap.
			lastSequence = sequence.longValue();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(100 + 2, "")+e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{}
	
	/**
	 * Returns -1 until a timestamp has been seen and RTCP time sync covers it; otherwise returns
	 * the newest timecode converted to synced time.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return adjTimecode;		
	}

}
