/*
 * Rebuilds screen-codec video frames from RTP and writes each frame to the track once a packet
 * with the end bit arrives. The first payload byte carries start and end bits, a frame type and a
 * type id that selects codec id 3 or 6; the 2-byte header is stripped and the rest is appended to
 * the current frame. A sequence gap, including the very first packet, discards the partial frame
 * and waits for a packet with the start bit. A frame that completes before RTCP time sync is ready
 * for its timecode is dropped, and a missing-RTCP warning check runs.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	private RTPPacket currentPacket = null;
	private long lastSequence = -1;
	/**
	 * Starts true, so payload is taken only once a packet with the start bit arrives.
	 */
	private boolean waitingForKeyFrame = true;

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(1168 / 169, ""));
	}

	public boolean canHandle(RTPTrack trackContext)
	{
		if (trackContext.isVideo())
		{
			String sampleType = trackContext.getSampleType();
			// The sample type is matched case-insensitively by prefix; a null sample type never
			// matches.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.toString(873 / 142, "")))
				return true;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack trackContext, byte[] buffer, int offset, int size)
	{
		if (debugLog)
		{
			int sizeToLog = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(21 + 76, "")+trackContext.getTrackId()+""+size+Base64.substring("", 40 - 28)+DebugUtils.formatBytesShort(buffer, offset, sizeToLog)+"");
		}

		if (!checkRTCPSSRC(address, trackContext, buffer, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(address, trackContext, buffer, offset, size);
	}

	private final void clearPacket()
	{
		currentPacket = null;
	}

	/**
	 * The codec id, frame type and timecode come from the first packet of the frame; later packets
	 * only add fragments.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int cubType, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);

			currentPacket.setCodec(cubType == 0 ? 3 : 6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack trackContext, byte[] buffer, int offset, int size)
	{
		if (debugLog)
		{
			int sizeToLog = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 43 * 11)+trackContext.getTrackId()+""+size+FileChunk.toString(775 / 199, "")+DebugUtils.formatBytesShort(buffer, offset, sizeToLog)+"");
		}

		// eval rr packets
		receiverReportHandler.handleRTPPacket(address, trackContext, buffer, offset, size);

		if (!checkRTPSSRC(address, trackContext, buffer, offset, size))
			return;

		size = removeRTPPadding(buffer, offset, size);

		sequence.handleRTPPacket(trackContext, buffer, offset, size);

		long timestamp2 = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(timestamp2);
		// Updated for every packet that passes the SSRC check, including packets that are dropped
		// later.
		lastTimecode = timestamp.get();
		int timescale = trackContext.getTimescale();

		try
		{
			int cubheaderOffset = 12;
			int cubspacketStart;
			int cubpacketEnd;
			int cubtypeId;
			int cubframeType;

			// skip over header extensions if they exist
			int skipSize = skipRTPExtensions(buffer, offset, size, cubheaderOffset);

			// get byte 0 in the cub header
			cubspacketStart = buffer[offset + skipSize + 0] & 0x40;
			cubspacketStart = (cubspacketStart == 0x40) ? 1 : 0;

			cubpacketEnd = buffer[offset + skipSize + 0] & 0x20;
			cubpacketEnd = (cubpacketEnd == 0x20) ? 1 : 0;

			// Example: a header byte of 0x6A has the start bit 0x40 and the end bit 0x20 set, a
			// frame type of (0x6A >> 3) & 3 = 1 and a type id of (0x6A >> 1) & 3 = 1, giving codec
			// id 6.
			cubframeType = buffer[offset + skipSize + 0] >> 3 & 0x03;
			cubtypeId = buffer[offset + skipSize + 0] >> 1 & 0x03;

			// skip over the cub header
			skipSize += 2;

			setVideoCodecId(trackContext, cubtypeId == 0 ? 3 : 6);

			RTPPacket targetPacket = null;

			// With lastSequence at -1, the first packet also counts as a break, so decoding always
			// starts in the waiting state.
			if (lastSequence == -1 || ((lastSequence + 1) != sequence.longValue()))
			{
				waitingForKeyFrame = true;
				clearPacket();
			}

			// The packet with the start bit both ends the wait and begins the new frame.
			if (waitingForKeyFrame && cubspacketStart != 0)
			{
				waitingForKeyFrame = false;
			}

			if (waitingForKeyFrame)
			{
				clearPacket();
			}
			else
			{
				targetPacket = getOrCreatePacket(timestamp.get(), cubtypeId, cubframeType);
				targetPacket.addFragment(new PacketFragment(buffer, offset + skipSize, size - skipSize));
			}

			// check for last packet

			if (targetPacket != null && cubpacketEnd != 0)
			{
				boolean hasTimecode = rtcpHandler.isTimeSyncReady(trackContext, targetPacket.getTimecode());

				if (!hasTimecode)
				{
					// no timecode: drop this packet
					clearPacket();

					if (!hasTimecode)
						checkRTCPMissingWarning();
				}
				else
				{
					// Uses the current packet's timestamp, not the frame's stored timecode, for
					// the written time.
					long timecodeAdj = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

					if (debugLog)
						targetPacket.setDebugLog(true);

					targetPacket.write(trackContext, timecodeAdj);

					clearPacket();
				}
			}

			// Updated for dropped packets as well, so gaps are measured between consecutive
			// arrivals.
			lastSequence = sequence.longValue();

		}
		catch (Exception ex)
		{
			// If an exception happens before lastSequence is updated, the next packet is seen as a
			// gap and its frame is restarted.
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(5 - -9, "") + ex.toString());
		}

	}

	public void startup(RTPTrack trackContext)
	{
		waitForFirstEnd = trackContext.isWaitForFirstEnd();
		timecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,trackContext);
	}

	public void shutdown(RTPTrack trackContext)
	{
	}

	/**
	 * Returns lastTimecode converted by RTCP time sync, or -1 before any packet or while sync is
	 * not ready.
	 */
	public long getAdjTimecode(RTPTrack trackContext)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(trackContext, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, trackContext.getTimescale());
		
		return -1;
	}

}
