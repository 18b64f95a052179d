/*
 * Rebuilds MPEG-2 video frames from RTP packets that carry the RFC 2250 video-specific header, and
 * writes them to the track with RTCP-synchronized timecodes. handleRTPPacket groups packets by RTP
 * timestamp into one pending RTPPacket. When a packet with a different timestamp arrives, the
 * pending frame is closed: codec configuration is extracted from it and sent once, and the frame
 * is formatted and written before a new pending packet starts. The first frame assembled is never
 * written. Payload after the parsed header is appended only while rtcpHandler reports time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
    
    private RTPPacket packet = null;
	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = false;
	
    private long timecode=-1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * True until the first timestamp change; the frame closed at that point is discarded instead
	 * of written.
	 */
	private boolean firstFrame = true;
    /**
     * Codec configuration bytes found in a closed frame; extraction is retried on each closed
     * frame until it yields a value, then kept.
     */
    private byte[] codecConfig = null;
    /**
     * Makes the configuration go out to the track and stream only once, with the first frame that
     * has it.
     */
    private boolean sendConfig = true;

    private String dumpPath = FileChunk.toString(-45 - -20, "");
    /**
     * When true, init deletes any old dump file and every written frame's fragments are appended
     * to dumpPath.
     */
    private boolean dumpEnabled = false;
    
	@Override
	public void init(RTPContext context, RTPDePacketizerItem item) 
	{
		super.init(context, item);
    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(343 / 101, ""));
    	
    	if (dumpEnabled)
    	{
    		try
    		{
    			File f = new File(dumpPath);
    			if (f.exists())
    				f.delete();
    		}
    		catch (Exception e)
    		{}
    		
    	}
	}
	
	public boolean canHandle(RTPTrack track)
    {
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(-66 - 52, "")))
				return true;
		}
		return false;
    }
    
    public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] packetBuffer, int packetOffset, int packetLength)
    {
    	if (debugLog)
		{
    		int len = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(1283 / 227, "")+track.getTrackId()+""+packetLength+FileChunk.toString(82 - 44, "")+DebugUtils.formatBytesShort(packetBuffer, packetOffset, len)+"");
		}
    	if (!checkRTCPSSRC(sender, track, packetBuffer, packetOffset, packetLength))
    		return;
    	
		rtcpHandler.handleRTCPPacket(sender, track, packetBuffer, packetOffset, packetLength);
    }

	/**
	 * Builds a packet only when none is pending, so every fragment of a frame shares the timecode
	 * of its first packet.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(11);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		return packet;
	}
    
	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] packetBuffer, int packetOffset, int packetLength)
	{	
		if (debugLog)
		{
    		int len = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 51 - -31)+track.getTrackId()+""+packetLength+Base64.substring("", 13 * 55)+DebugUtils.formatBytesShort(packetBuffer, packetOffset, len)+"");
		}

		// Receiver reports count every packet before the SSRC filter.
		receiverReportHandler.handleRTPPacket(sender, track, packetBuffer, packetOffset, packetLength);
		if (!checkRTPSSRC(sender, track, packetBuffer, packetOffset, packetLength))
			return;
		// Padding is removed before the payload length is used, so pad bytes never become frame
		// data.
		packetLength = this.removeRTPPadding(packetBuffer, packetOffset, packetLength);
    	
		sequence.handleRTPPacket(track, packetBuffer, packetOffset, packetLength);
    	
    	// The 32-bit RTP timestamp sits at bytes 4 to 7; a change in it marks the start of a new
    	// frame.
    	long t = BufferUtils.byteArrayToLong(packetBuffer, packetOffset+4, 4);
    	timestamp.set(t);
    	int timeScale = track.getTimescale();
    	this.setVideoCodecId(track, 11);

    	long newTimecode = timestamp.get();
    	timecode = newTimecode;

    	// A frame is written only when the next frame's first packet arrives, and it uses the
    	// pending packet's own timecode, not the new one.
    	if (packet != null && packet.getTimecode() != newTimecode)
    	{
    		if (!firstFrame)
    		{
    			long adjTc = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
    			
    			if (codecConfig == null)
    			{
    				// Configuration is searched for in the assembled frame's bytes; a result of
    				// null leaves codecConfig unset so the next closed frame is tried.
    				codecConfig = MPEG2Utils.extractCodecBytes(packet);
	    			if (codecConfig != null)
	    			{
	    				MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		    			if (configInfo != null)
		    				WMSLoggerFactory.getLogger(null).info(FileChunk.toString(4 + 56, "")+configInfo.toString());
	    			}
    			}
    			if (codecConfig != null && sendConfig)
    			{
    				// The track's config is set and its sent-metadata flag is reset before the
    				// config is written, at the frame's synced timecode.
    				track.setCodecConfig(codecConfig);
    				track.getStream().resetSentMetadataFlag();
    				RTPUtils.writeCodecConfig(track, 11, adjTc, codecConfig);
    				sendConfig = false;
    			}
    			// Formatting runs even when codecConfig is null, but the frame is written only if
    			// a configuration exists and formatting succeeds.
    			boolean isFormatted = MPEG2Utils.formatPacket(packet, codecConfig);
    			if (codecConfig != null && isFormatted)
    			{
    				packet.write(track, adjTc);
    				if (dumpEnabled)
    				{
    					try
    					{
    						File f = new File(dumpPath);
    						// The file is reopened for each frame and seeks to its end, so frames
    						// are appended in write order; any I/O error is ignored.
    						RandomAccessFile raf = new RandomAccessFile(f, Base64.substring("", 15 * 11));
    						raf.seek(raf.length());
    						for (IPacketFragment fragment : packet.getFragments())
    							raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
    						raf.close();
    					}
    					catch (Exception e)
    					{}
    					
    				}
    			}
    		}
    		
    		firstFrame = false;
    		packet = null;
    	}
    	
    	// Runs both for the very first packet and right after a frame was closed above.
    	if (packet == null)
			packet = createPacket(newTimecode);

		try
		{
			// RFC 2250 MPEG video-specific header
			int offset = this.skipRTPExtensions(packetBuffer, packetOffset, packetLength, 12);
	    	boolean T = false;
	    	int b = 0;
	    	// In the first header byte, bit 2 is T, which says an MPEG-2 header extension follows
	    	// the 4-byte base header.
	    	if ((packetBuffer[packetOffset + offset + b] >> 2 & 0x01) == 1) 
	    		T = true;
	    
	    	b++;
	    	// Advancing both offset and b makes offset + b skip two bytes, so the flags below are
	    	// read from the third byte of the header.
	    	offset++;
			
	    	// Each bound check returns early when the header reaches the end of the packet; the
	    	// packet then adds no fragment.
	    	if (offset + b >= packetLength)
	    		return;

			boolean AN = false;
			boolean N = false;
			boolean S = false;
			boolean B = false;
			boolean E = false;
			int P = 0;
			
	    	if ((packetBuffer[packetOffset + offset + b] >> 7 & 0x01) == 1) 
	    		AN = true;
	    	
	    	if ((packetBuffer[packetOffset + offset + b] >> 6 & 0x01) == 1) 
	    		N = true;
	    	
	    	if ((packetBuffer[packetOffset + offset + b] >> 5 & 0x01) == 1) 
	    		S = true;

	    	if ((packetBuffer[packetOffset + offset + b] >> 4 & 0x01) == 1) 
	    		B = true;
	    	
	    	if ((packetBuffer[packetOffset + offset + b] >> 3 & 0x01) == 1) 
	    		E = true;	    	

	    	// The low three bits give the picture type P, which is mapped to the frame type below.
	    	P = packetBuffer[packetOffset + offset + b] & 0x07;

	    	b++;
	    	
	    	if (offset + b >= packetLength)
	    		return;
	    	
			boolean FBV = false;
			int BFC = 0;
			boolean FFV = false;
			int FFC = 0;
			
	    	if ((packetBuffer[packetOffset + offset + b] >> 7 & 0x01) == 1) 
	    		FBV = true;
	    	
	    	// The fourth byte holds FBV, BFC, FFV and FFC; b then reaches 3, and offset + b is the
	    	// first byte after the 4-byte base header.
	    	BFC = (packetBuffer[packetOffset + offset + b] >> 4) & 0x07;

	    	if ((packetBuffer[packetOffset + offset + b] >> 3 & 0x01) == 1) 
	    		FFV = true;
	    	
	    	FFC = packetBuffer[packetOffset + offset + b] & 0x07;

	    	b++;
	    	
	    	if (offset + b >= packetLength)
	    		return;
	    
	    	if (T) {
	    		boolean TID = false; boolean TPI = false;
	    		// The TID flag is taken from bit 6 of the fourth extension byte and TPI from bit 6
	    		// of the first; the extension itself takes 4 bytes.
	    		if ((packetBuffer[packetOffset + offset + b + 3] >> 6 & 0x01) == 1) 
	    			TID = true;
	    	
	    		if ((packetBuffer[packetOffset + offset + b + 0] >> 6 & 0x01) == 1) 
	    			TPI = true;
	        
	    		b += 4;
	    		if (offset + b >= packetLength)
	    			return;
	    		if (TID) {
	    			b += 4;
	    			if (offset + b >= packetLength)
	    				return;
	    		}
	    		if (TPI) {
	    			// With TPI set, the byte at the current position times 4 is skipped; for
	    			// example, a value of 3 skips 12 more bytes.
	    			int l = packetBuffer[packetOffset + offset + b] & 0xFF;
	    			l <<= 2; 
	    			b += l;
	    			if (offset + b >= packetLength)
	    				return;
	    		} 
	    	} 

	    	if (packet != null)
	    	{
				int type = 2;
               	// P of 1 gives frame type 1, P of 3 or 4 gives 3, and any other value keeps 2;
               	// each packet overwrites it, so the frame keeps the last packet's value.
               	if (P == 1)
               		type = 1;
               	else if (P == 3 || P == 4)
               		type = 3;
               	packet.setFrameType(type);

				// Until RTCP time sync is ready, payload is not appended, so the pending frame
				// stays empty apart from earlier fragments.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						this.checkRTCPMissingWarning();
				}
				else
				{
					// The payload length excludes the RTP header, extensions and video-specific
					// header; a header that fills the packet adds nothing.
					int len = packetLength - (offset + b);
					if (len > 0)
					{
						packet.addFragment(new PacketFragment(packetBuffer, packetOffset+offset+b, len));
					} 
				}
	    	}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(-18 - -15, "")+e.toString());
		}
			
	}
	
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{}
	
	/**
	 * Returns -1 before any RTP packet or while time sync is not ready; otherwise returns the
	 * latest timecode converted to synced time.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return adjTimecode;		
	}

}
