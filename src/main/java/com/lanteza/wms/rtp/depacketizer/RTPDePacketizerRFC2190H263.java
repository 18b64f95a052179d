/*
 * Groups the payloads of RTP packets into frames by RTP timestamp. A packet with a new timestamp
 * closes the current frame and writes it with an RTCP-synchronized timecode, but the very first
 * frame is dropped. Each packet's 2-byte payload header may say to skip an extra byte and a number
 * of extra header bytes, or to insert two prepended bytes. Payload is kept only once rtcpHandler
 * reports time sync ready. startup registers this object as the timecode provider for
 * getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider   //RFC 2190
{
	private RTPSequence sequence = new RTPSequence();
    /**
     * Frame being built; its timecode is the RTP timestamp that all of its fragments share.
     */
    private RTPPacket packet = null;
    private byte[] pendingData = null;
    private BitWriter bitWriter = null;
    private long lastSeq = -1;
    private int frameCount=0;
    private int sequenceCount=0;
    private H263Frame h263Frame = null;
    private byte[] bufferI = null;
    private byte[] bufferJ = null;
	private Object lock = new Object();
	/**
	 * Timestamp of the latest packet, read by getAdjTimecode.
	 */
	private long timecode = -1;
	private long lastTimecode = -1;
	private boolean waitForFirstEnd = false;
	private int fragmentCount = 0;
	private boolean flagP = false;
	private int sequenceIndex = 0;
	private byte[] bufferR = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean flagU = false;
	private long lastTimecodeV = -1;
	private RTPPacket currentPacket = null;
	/**
	 * Cleared after the first frame boundary; that first frame is thrown away, not written.
	 */
	private boolean firstFrame = true;
	private byte[] pendingHeader = null;
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 43 - -50));
		
		// A new Java array holds two zero bytes; it is added ahead of the payload when the P flag
		// is set, so init must run before handleRTPPacket.
		pendingHeader = new byte[2];
	}
	

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(32 + 118, "")))
			{
				return true;
			}
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress publisherAddr, RTPTrack track, byte[] sourceRaw, int sourceRawOffset, int sourceRawLength)
	{
		if (debugLog)
		{
			int removeRTPPadding = Math.min(sourceRawLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-61 - -12, "") + track.getTrackId() + "" + sourceRawLength + FileChunk.toString(55 - -62, "") + DebugUtils.formatBytesShort(sourceRaw, sourceRawOffset, removeRTPPadding) + "");
		}

		if (!checkRTCPSSRC(publisherAddr, track, sourceRaw, sourceRawOffset, sourceRawLength))
			return;

		rtcpHandler.handleRTCPPacket(publisherAddr, track, sourceRaw, sourceRawOffset, sourceRawLength);
	}
	
	/**
	 * Builds a new frame only when none exists and otherwise returns the current one unchanged.
	 */
	private final RTPPacket createPacket(long ts)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(9);
			packet.setFrameType(2);
			packet.setTimecode(ts);
		}
		
		return packet;
	}
	
	public void handleRTPPacket(SocketAddress publisherAddr, RTPTrack track, byte[] sourceRaw, int sourceRawOffset, int sourceRawLength)
	{
		if (debugLog)
		{
	        int removeRTPPadding = Math.min(sourceRawLength, 16);
	        WMSLoggerFactory.getLogger(null).debug(Base64.substring("", -37 - 38)+track.getTrackId()+"" + sourceRawLength+FileChunk.toString(-17 - -9, "") + DebugUtils.formatBytesShort(sourceRaw,sourceRawOffset,removeRTPPadding) + "");
		}
		
		receiverReportHandler.handleRTPPacket(publisherAddr, track, sourceRaw, sourceRawOffset, sourceRawLength);
		if (!checkRTPSSRC(publisherAddr, track, sourceRaw, sourceRawOffset, sourceRawLength))
			return;

		sourceRawLength = removeRTPPadding(sourceRaw, sourceRawOffset, sourceRawLength);

		// save the sequence
		sequence.handleRTPPacket(track, sourceRaw, sourceRawOffset, sourceRawLength);
		
		// save the timecode
		long rtpTimecode = BufferUtils.byteArrayToLong(sourceRaw, sourceRawOffset + 4, 4);		
		timestamp.set(rtpTimecode);
		int timeScale = track.getTimescale();
		setVideoCodecId(track, 9);
		long ts = timestamp.get();
		timecode = ts;

		if (packet != null)
		{
			// A change of timestamp marks a frame boundary. The finished frame is written with its
			// timecode converted by rtcpHandler, and a new frame starts for this packet.
			if (packet.getTimecode() != ts)
			{
				if (!firstFrame)
				{
					long adjTc = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);
					packet.write(track, adjTc);
				}
				firstFrame = false;
				packet = null;
			}
		}
		
		if (packet == null)
		{
			packet = createPacket(ts);
		}
		
		try
		{
			int sourceRawPos = skipRTPExtensions(sourceRaw, sourceRawOffset, sourceRawLength, 12);

			// payload header: bit 2 P (prepend two zero bytes), bit 1 V (one extra byte),
			// 6 bit extra header length, 3 bit end bit count
			boolean flagV = (sourceRaw[sourceRawOffset + sourceRawPos+0]>>1&1) == 1;
			boolean flagP = (sourceRaw[sourceRawOffset + sourceRawPos+0]>>2&1) == 1;
			int lenHigh = sourceRaw[sourceRawOffset + sourceRawPos+0]&1;

			int len = (lenHigh<<5)+(sourceRaw[sourceRawOffset + sourceRawPos+1]>>3&31);
			int ebit = sourceRaw[sourceRawOffset + sourceRawPos+1]&7;

			int startPos = 2;
			
			if (flagV)
			{
				// V adds one more header byte before the payload.
				startPos++;
			}

			if (packet != null)
			{
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track,packet.getTimecode());
				
				if (!timeSyncReady)
				{
					// Before sync the payload is dropped and only the missing-RTCP warning check
					// runs; the frame still exists, so its timecode keeps marking boundaries.
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					if (len > 0)
						startPos += len;
					
					if (flagP)
					{
						packet.addFragment(new PacketFragment(pendingHeader));
					}				

					// A packet with no bytes after its headers still adds an empty fragment.
					int dataLen = sourceRawLength - (sourceRawPos + startPos);
					if (dataLen >= 0)
					{
						packet.addFragment(new PacketFragment(sourceRaw, sourceRawOffset + sourceRawPos + startPos, sourceRawLength - (sourceRawPos + startPos)));
					}
				}
			}

		}
		catch (Exception ex)
		{
			// Errors are logged, and the current frame and state are kept.
			WMSLoggerFactory.getLogger(null).error(Base64.substring("", 651 / 174)+ex.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has arrived and RTCP sync is ready for its timestamp;
		// otherwise it converts that timestamp using the track timescale.
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());			
	}
	
}
