/*
 * Turns audio RTP packets whose sample type starts with one of two prefixes (codec ids 7 and 8)
 * into one output packet per RTP packet. canHandle picks the codec id, and startup registers RTCP
 * listeners with this object as the timecode provider. handleRTCPPacket filters RTCP by source and
 * passes it to the shared handler, which sets up time sync. handleRTPPacket filters by source,
 * trims padding and extensions, and writes the payload with a synced timecode, dropping packets
 * until sync is ready.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric	rtcpEventHandler	= new RTCPEventHandlerGeneric();

	private RTPSequence				rtpSequence			= new RTPSequence();

	private long					lastTimecode		= -1;
	/**
	 * Turns the 32-bit RTP timestamp into a value that keeps rising across wraparound.
	 */
	private RolloverLong			timecodeRollover	= new RolloverLong(32);

	private RTPPacket				currentPacket		= null;
	private int						fragmentCount		= 0;
	private boolean					firstFrame			= true;
	
	private int						codecId				= 0;
	
	public RTPDePacketizerG711ALaw()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(82 + 99, ""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String payloadName = rtpTrack.getSampleType();
			if (payloadName != null)
			{
				payloadName = payloadName.toLowerCase();
				if (payloadName.startsWith(Base64.substring("", 638 / 93)))
				{
					// canHandle records the codec id as a side effect, and handleRTPPacket reuses
					// it.
					codecId = 7;
					return true;
				}
				else if (payloadName.startsWith(FileChunk.toString(31 * 13, "")))
				{
					codecId = 8;
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddress, RTPTrack rtpTrack, byte[] rtpPacketBuf, int offset, int rtpPacketLen)
	{
		if (debugLog)
		{
			int bufLen = rtpPacketLen;
			if (bufLen > 16)
				bufLen = 16;
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 61 * 15) + rtpTrack.getTrackId() + "" + rtpPacketLen + FileChunk.toString(-63 - -52, "") + DebugUtils.formatBytesShort(rtpPacketBuf, offset, bufLen) + "");
		}

		if (!checkRTCPSSRC(sockAddress, rtpTrack, rtpPacketBuf, offset, rtpPacketLen))
			return;

		rtcpHandler.handleRTCPPacket(sockAddress, rtpTrack, rtpPacketBuf, offset, rtpPacketLen);
	}

	public void handleRTPPacket(SocketAddress sockAddress, RTPTrack rtpTrack, byte[] rtpPacketBuf, int offset, int rtpPacketLen)
	{
		if (debugLog)
		{
			int bufLen = rtpPacketLen;
			if (bufLen > 16)
				bufLen = 16;
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 24 + 74) + rtpTrack.getTrackId() + "" + rtpPacketLen + Base64.substring("", 117 - 23) + DebugUtils.formatBytesShort(rtpPacketBuf, offset, bufLen) + "");
		}

		// The receiver report handler sees every packet, including those the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(sockAddress, rtpTrack, rtpPacketBuf, offset, rtpPacketLen);
		
		if (!checkRTPSSRC(sockAddress, rtpTrack, rtpPacketBuf, offset, rtpPacketLen))
			return;

		rtpPacketLen = removeRTPPadding(rtpPacketBuf, offset, rtpPacketLen);

		// Update sequence numbers
		rtpSequence.handleRTPPacket(rtpTrack, rtpPacketBuf, offset, rtpPacketLen);

		long rawTimecode = BufferUtils.byteArrayToLong(rtpPacketBuf, offset + 4, 4);
		timecodeRollover.set(rawTimecode);
		lastTimecode = timecodeRollover.get();

		int timescale = rtpTrack.getTimescale();

		int channelCount = rtpTrack.getChannelCount();
		// A track with no channel count is treated as mono.
		if (channelCount <= 0)
			channelCount = 1;

		setAudioCodecId(rtpTrack, codecId);

		try
		{
			int payloadPos = skipRTPExtensions(rtpPacketBuf, offset, rtpPacketLen, 12);

			int framePos = 0;

			// Gets the codec id from the sample type when canHandle did not set it.
			if (codecId <= 0)
			{
				String payloadName = rtpTrack.getSampleType();
				if (payloadName != null)
				{
					payloadName = payloadName.toLowerCase();
					if (payloadName.startsWith(FileChunk.toString(93 - 66, "")))
						codecId = 7;
					else if (payloadName.startsWith(FileChunk.toString(-35 - 29, "")))
						codecId = 8;
				}
			}
			
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(codecId);

				// The low bits hold 2 plus channel count minus one, and bits 2-3 a rate step
				// chosen by the timescale. Mono at 8000 gives 2, mono at 16000 gives 2|8 = 10, and
				// stereo at 44100 gives 3|12 = 15.
				int frameType = 2 + (channelCount - 1);
				if (timescale > 22050)
					frameType = (byte) (frameType | (0x03 << 2));
				else if (timescale > 11025)
					frameType = (byte) (frameType | (0x02 << 2));
				else if (timescale > 8000)
					frameType = (byte) (frameType | (0x01 << 2));

				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(timecodeRollover.get());
			}

			// The payload runs from after the 12-byte header and any extension to the
			// padding-trimmed end.
			PacketFragment pktFrag = new PacketFragment(rtpPacketBuf, offset + payloadPos + framePos, rtpPacketLen - (payloadPos + framePos));
			currentPacket.addFragment(pktFrag);
			fragmentCount++;

			// Until RTCP gives a time sync for this timecode the packet is dropped, and only the
			// missing-RTCP warning is checked.
			boolean hasTimecode = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if (!hasTimecode)
			{
				if (!hasTimecode)
					checkRTCPMissingWarning();
			}
			else
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);

				if (debugLog)
					currentPacket.setDebugLog(true);

				currentPacket.write(rtpTrack, timecode);
			}

			// Each RTP packet builds its own output packet, so this state is cleared whether or
			// not it was written.
			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			// Errors are logged at debug level only, so a bad packet is skipped quietly.
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 1 + 45) + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 before the first RTP packet or while RTCP time sync is not ready.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale()); // use the RTP timescale
		return -1;
	}
}
