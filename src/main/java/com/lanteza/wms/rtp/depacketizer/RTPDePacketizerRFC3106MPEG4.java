/*
 * Rebuilds MPEG-4 video frames from RTP packets and writes them to the track with
 * RTCP-synchronized timecodes. The payload is taken directly after the RTP header and extensions,
 * with no extra payload header. handleRTPPacket collects packets with the same RTP timestamp into
 * one pending RTPPacket. A change in timestamp closes that frame: codec configuration is resolved
 * once, from the track or else from the frame bytes, and sent once, then the frame is formatted
 * and written. The first frame assembled is discarded. startup registers this object as timecode
 * provider for the RTCP event handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
    
    private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	
    /**
     * Raw timecode of the latest RTP packet, -1 until one arrives; read by getAdjTimecode.
     */
    private long timecode=-1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * The frame closed at the first timestamp change is dropped instead of written.
	 */
	private boolean firstFrame = true;
    /**
     * Resolved once and then kept; while it stays null, resolution is retried on each closed
     * frame.
     */
    private byte[] codecConfig = null;
    private boolean sendConfig = true;
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem item) 
	{
		super.init(context, item);
    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(11 * 3, ""));
	}
	
	public boolean canHandle(RTPTrack track)
    {
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(17 * 27, "")))
				return true;
		}
		return false;
    }
    
    public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] packetBuffer, int packetOffset, int packetLength)
    {
    	if (debugLog)
		{
    		int len = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(101 + 41, "")+track.getTrackId()+""+packetLength+Base64.substring("", 124 + 113)+DebugUtils.formatBytesShort(packetBuffer, packetOffset, len)+"");
		}
    	if (!checkRTCPSSRC(sender, track, packetBuffer, packetOffset, packetLength))
    		return;
    	
		rtcpHandler.handleRTCPPacket(sender, track, packetBuffer, packetOffset, packetLength);
    }

	/**
	 * Creates the pending packet only when none exists, fixing its timecode to the first packet of
	 * the frame.
	 */
	private final RTPPacket createPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(10);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 24 + 101)+track.getTrackId()+""+packetLength+Base64.substring("", 53 * 43)+DebugUtils.formatBytesShort(packetBuffer, packetOffset, len)+"");
		}

		// Receiver report statistics include packets that fail the SSRC check below.
		receiverReportHandler.handleRTPPacket(sender, track, packetBuffer, packetOffset, packetLength);
		if (!checkRTPSSRC(sender, track, packetBuffer, packetOffset, packetLength))
			return;
		// The trimmed length keeps pad bytes out of the frame fragments.
		packetLength = this.removeRTPPadding(packetBuffer, packetOffset, packetLength);
    	
		sequence.handleRTPPacket(track, packetBuffer, packetOffset, packetLength);
    	
    	// Bytes 4 to 7 of the RTP header are the 32-bit timestamp that groups packets into frames.
    	long t = BufferUtils.byteArrayToLong(packetBuffer, packetOffset+4, 4);
    	timestamp.set(t);
    	int timeScale = track.getTimescale();
    	this.setVideoCodecId(track, 10);

    	long newTimecode = timestamp.get();
    	timecode = newTimecode;
    	
    	// The pending frame is written only when a packet with a different timestamp arrives, so
    	// output lags by one frame; the pending packet's timecode is converted, not the new one.
    	if (packet != null && packet.getTimecode() != newTimecode)
    	{
    		if (!firstFrame)
    		{
    			long adjTc = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
    			
    			if (codecConfig == null)
    			{
    				// Configuration already on the track is preferred; parsing the assembled frame
    				// is the fallback.
    				codecConfig = track.getConfigBytes();
    				if (codecConfig == null)
    					codecConfig = MPEG4Utils.extractCodecBytes(packet);
	    			if (codecConfig != null)
	    			{
	    				MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		    			if (configInfo != null)
		    				WMSLoggerFactory.getLogger(null).info(FileChunk.toString(11 * 23, "")+configInfo.toString());
	    			}
    			}
    			if (codecConfig != null && sendConfig)
    			{
    				// The track config is set and the sent-metadata flag reset before the
    				// configuration is written at the frame's adjusted timecode.
    				track.setCodecConfig(codecConfig);
    				track.getStream().resetSentMetadataFlag();
    				RTPUtils.writeCodecConfig(track, 10, adjTc, codecConfig);
    				sendConfig = false;
    			}
    			// Formatting is attempted even when codecConfig is null; the frame is written only
    			// when both a configuration exists and formatting reports success.
    			boolean isFormatted = MPEG4Utils.formatPacket(packet, codecConfig);
    			if (codecConfig != null && isFormatted)
    			{
    				packet.write(track, adjTc);
    			}
    		}
    		
    		firstFrame = false;
    		packet = null;
    	}
    	
    	if (packet == null)
			packet = createPacket(newTimecode);
    	
		try
		{
			// The payload starts right after the 12-byte fixed header and any extensions, so
			// everything from this offset to the packet end is frame data.
			int offset = this.skipRTPExtensions(packetBuffer, packetOffset, packetLength, 12);
	    	
			if (packet != null)
			{
				// Data is appended only after RTCP time sync is ready; earlier packets just
				// trigger the missing-RTCP warning check.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!timeSyncReady)
				{
					if (!timeSyncReady)
						this.checkRTCPMissingWarning();
				}
				else
				{
					int len = packetLength - (offset);
					if (len > 0)
					{
						packet.addFragment(new PacketFragment(packetBuffer, packetOffset+offset, len));
					} 
				}
	    	}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(531 / 97, "")+e.toString());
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
	 * Returns -1 until a packet has been seen and time sync covers its timecode; otherwise returns
	 * the converted timecode.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long adjTimecode = -1;
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return adjTimecode;		
	}

}
