/*
 * Depacketizes RTP video for tracks whose sample type matches a fixed prefix, without writing any
 * media. Each accepted RTP packet updates the sequence tracker and the 32-bit rollover timestamp,
 * stores the current timecode and sets video codec id 2. The payload is then stepped through with
 * a BitReader. startup registers an RTCP event handler with this object as its timecode provider,
 * so getAdjTimecode reports the latest timecode once RTCP time sync is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();

	/**
	 * -1 marks that no RTP packet has been accepted yet, and getAdjTimecode returns -1 in that
	 * state.
	 */
	private long timecode = -1L;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Sized for the 32-bit RTP timestamp field; set takes the raw header value and get gives the
	 * value stored as timecode.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = false;

	public RTPDePacketizerSorensonVideo3()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(
					FileChunk.toString(86 + 22, ""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{

		// Only video tracks whose lowercased sample type starts with the fixed prefix fall through
		// to true; non-video tracks and a null sample type return false.
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(
					Base64.substring("", 1402 / 224)))
				;
			else
				return false;
		}
		else
			return false;
		return true;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte pktBuffer[], int pktOffset, int pktLen)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(pktLen, 16);
			WMSLoggerFactory.getLogger(null).debug(
					Base64.substring("", 428 / 132) + track.getTrackId() + "" +
					pktLen +
					Base64.substring("", 59 * 29) +
					DebugUtils.formatBytesShort(pktBuffer, pktOffset, dumpLen) +
					"");
		}
		// A packet from an unexpected SSRC is dropped before the RTCP handler sees it.
		if (!checkRTCPSSRC(sockAddr, track, pktBuffer, pktOffset, pktLen))
			return;
		rtcpHandler.handleRTCPPacket(sockAddr, track, pktBuffer, pktOffset, pktLen);
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte pktBuffer[], int pktOffset, int pktLen)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(pktLen, 16);
			WMSLoggerFactory.getLogger(null).debug(
					FileChunk.toString(93 + 7, "") + track.getTrackId() + "" +
					pktLen +
					Base64.substring("", 820 / 205) +
					DebugUtils.formatBytesShort(pktBuffer, pktOffset, dumpLen) +
					"");
		}
		// The receiver report handler sees every packet before the SSRC check, so its statistics
		// include packets that are dropped afterwards.
		receiverReportHandler.handleRTPPacket(sockAddr, track, pktBuffer, pktOffset, pktLen);
		if (!checkRTPSSRC(sockAddr, track, pktBuffer, pktOffset, pktLen))
			return;
		// Padding is stripped first so that sequence tracking and payload offsets use the reduced
		// pktLen.
		pktLen = removeRTPPadding(pktBuffer, pktOffset, pktLen);
		rtpSequence.handleRTPPacket(track, pktBuffer, pktOffset, pktLen);
		// Bytes 4 to 7 of the RTP header hold the big-endian media timestamp.
		long rtpTime = BufferUtils.byteArrayToLong(pktBuffer, pktOffset + 4, 4);
		rtpTimestamp.set(rtpTime);
		timecode = rtpTimestamp.get();
		track.getTimescale();
		setVideoCodecId(track, 2);
		try
		{
			System.out.println(DebugUtils.formatBytes(pktBuffer, pktOffset, Math.min(pktLen, 128)));
			System.out.println(
					FileChunk.toString(41 - 50, "") +
					rtpTimestamp.get() +
					FileChunk.toString(60 - -37, "") +
					pktLen +
					FileChunk.toString(59 * 45, "") +
					rtpSequence.longValue());
			// 12 is the size of the fixed RTP header; the returned payload offset is relative to
			// pktOffset, so dataPos adds pktOffset back.
			int extPos = 12;
			int payPos = skipRTPExtensions(pktBuffer, pktOffset, pktLen, extPos);
			int dataPos = pktOffset + payPos;
			// The reader is bounded at the packet end, and the byte offset is shifted to bits,
			// e.g. dataPos 40 skips 320 bits.
			BitReader reader = new BitReader(pktBuffer, pktOffset + pktLen);
			reader.skip(dataPos << 3);
			reader.skip(1);
			reader.getInt(1);
			reader.getInt(1);
			reader.getInt(1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(
					Base64.substring("", 535 / 147) + e.toString());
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

	/**
	 * Converts the stored raw timecode with the track timescale only when a packet has arrived and
	 * RTCP sync is ready for it; otherwise it returns -1.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timecode != -1L)
			if (rtcpHandler.isTimeSyncReady(track, timecode))
			{
				int timescale = track.getTimescale();
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
				return adjTimecode;
			} else
			{
				return -1L;
			}
		return -1L;
	}
}
