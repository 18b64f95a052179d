/*
 * Turns RTP audio packets for tracks with a matching sample type into one RTPPacket each, with
 * type 8 and codec 11. Trailing terminator bytes are trimmed from the payload before it is added
 * as a fragment. The packet is written only once RTCP time sync is ready, with the timestamp
 * converted through the RTCP handler; otherwise it is dropped after the missing-RTCP check. The
 * latest raw timecode is also kept for getAdjTimecode, which the registered RTCP event handler
 * uses as its timecode provider.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Holds -1 until the first accepted packet, so getAdjTimecode reports -1 before then.
	 */
	private long timecode = -1L;
	private RolloverLong rtpTimestamp = new RolloverLong(32);

	/**
	 * Built at the start of a call when null and reset to null at the end of the try block,
	 * together with fragmentCount.
	 */
	private RTPPacket packet = null;
	private int fragmentCount = 0;

	/**
	 * Cleared after the first timescale warning, so the warning is logged once per instance.
	 */
	private boolean timescaleWarningPending = true;

	public RTPDePacketizerSpeex()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(41 * 49, ""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{

		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			// Only audio tracks whose lowercased sample type starts with the fixed prefix are
			// accepted; a null sample type is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.substring("", 70 - 20)))
				return true;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte pktBuffer[], int pktOffset, int pktLen)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(pktLen, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(915 / 153, "") + track.getTrackId() + "" + pktLen + FileChunk.toString(61 * 7, "") + DebugUtils.formatBytesShort(pktBuffer, pktOffset, dumpLen) + "");
		}

		if (!checkRTCPSSRC(sockAddr, track, pktBuffer, pktOffset, pktLen))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, track, pktBuffer, pktOffset, pktLen);
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] pktBuffer, int pktOffset, int pktLen)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(pktLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 19 * 45) + track.getTrackId() + "" + pktLen + Base64.substring("", 1070 / 251) + DebugUtils.formatBytesShort(pktBuffer, pktOffset, dumpLen) + "");
		}

		// Receiver report statistics count each packet before the SSRC check can drop it.
		receiverReportHandler.handleRTPPacket(sockAddr, track, pktBuffer, pktOffset, pktLen);

		if (!checkRTPSSRC(sockAddr, track, pktBuffer, pktOffset, pktLen))
			return;

		// Padding is removed before any offsets are computed, so the trim loop inspects the real
		// last payload bytes.
		pktLen = removeRTPPadding(pktBuffer, pktOffset, pktLen);
		rtpSequence.handleRTPPacket(track, pktBuffer, pktOffset, pktLen);

		long rtpTime = BufferUtils.byteArrayToLong(pktBuffer, pktOffset + 4, 4);
		rtpTimestamp.set(rtpTime);
		timecode = rtpTimestamp.get();

		int timescale = track.getTimescale();
		int extPos = 12;
		int channels = track.getChannelCount();

		setAudioCodecId(track, 11);

		try
		{
			int payPos = skipRTPExtensions(pktBuffer, pktOffset, pktLen, extPos);
			int dataPos = pktOffset + payPos;

			if (packet == null)
			{
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(11);
				// One extra unit per additional channel: 1 channel gives 2 and 2 channels give 3;
				// a channel count of 0 would give 1.
				int frameHeader = 2 + (channels - 1);

				// A timescale other than 16000 only triggers a warning, and the packet is still
				// built.
				if (timescale != 16000)
				{
					if (timescaleWarningPending)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(-11 - -17, ""));
						timescaleWarningPending = false;
					}
				}
				packet.setFrameType(frameHeader);
				// This timestamp is what the RTCP readiness check below tests.
				packet.setTimecode(rtpTimestamp.get());
			}

			int frameEndBytes = 0;

			// trailing 0xFF/0x7F terminator bytes are not part of the audio data
			for (int i = 1; i < 3; i++)
			{
				// Scans at most the last two bytes from the end. 0xFF (-1) counts and keeps
				// scanning, 0x7F counts and stops, and any other byte stops. For example, a
				// payload ending 0x7F 0xFF trims 2 bytes, and one ending 0xFF 0x7F trims 1.
				if ((pktBuffer[pktOffset + pktLen - i] == -1) || (pktBuffer[pktOffset + pktLen - i] == 127))
				{
					frameEndBytes++;
					if (pktBuffer[pktOffset + pktLen - i] == 127)
						break;
				}
				else
				{
					break;
				}

			}

			// Fragment length excludes the header and the trimmed bytes, e.g. pktLen 60, payPos 12
			// and one terminator give 47 bytes starting at dataPos.
			PacketFragment fragment = new PacketFragment(pktBuffer, dataPos, pktLen - payPos - frameEndBytes);
			packet.addFragment(fragment);
			fragmentCount++;

			boolean isRTCPTimeSync = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			if (isRTCPTimeSync)
			{
				// Converts with the current RTP timestamp and the track timescale, then writes the
				// packet at that adjusted time.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
				if (debugLog)
					packet.setDebugLog(true);
				packet.write(track, adjTimecode);
			}
			else if (!isRTCPTimeSync)
				checkRTCPMissingWarning();

			// Reached whether or not the packet was written, so audio that arrives before RTCP
			// sync is discarded rather than queued.
			packet = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			// When an exception skips the reset above, packet stays non-null and the next call
			// appends its fragment to it.
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 45 * 31) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has set timecode, and also while RTCP sync is not ready for
		// it; otherwise it returns the RTCP-converted value.
		if (timecode != -1L)
		{
			if (rtcpHandler.isTimeSyncReady(track, timecode))
			{
				int timescale = track.getTimescale();
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
				return adjTimecode;
			}
			else
			{
				return -1L;
			}
		}
		return -1L;
	}

}
