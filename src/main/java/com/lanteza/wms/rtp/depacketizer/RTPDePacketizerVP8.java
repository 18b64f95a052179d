/*
 * Reassembles video frames from RTP for tracks with a matching sample type. After a one-byte
 * payload header, the rest of each packet is appended as a fragment to a pending RTPPacket with
 * type 9 and codec 8. A packet with the RTP marker bit closes the frame: it is flagged as a key
 * frame from that packet's header and passed to sendPacket in the base class. Sequence gaps throw
 * away the partial frame and make the class wait for the next marker, and packets at or behind the
 * last accepted number are dropped. The last accepted timestamp feeds getAdjTimecode for the RTCP
 * event handler registered in startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * The frame being assembled; it is null between frames and created on demand by ensurePacket.
	 */
	private RTPPacket packet = null;
	private byte[] frameBuffer = null;
	private byte[] frameBackup = null;
	private Object lock = new Object();
	private long timecode = -1L;
	/**
	 * -1 until the first packet is accepted; while it is -1 the gap check is skipped.
	 */
	private long lastSequenceNumber = -1L;
	/**
	 * While true, packets are discarded until one carries the marker bit.
	 */
	private boolean waitingForStart = false;
	/**
	 * Counts packets discarded while waiting, for debug output; reset to 0 whenever a gap starts a
	 * new wait.
	 */
	private int frameCount = 0;
	private boolean pendingDiscard = false;
	private int skipCount = 0;
	private byte[] pendingBuffer = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean initialized = false;
	private long lastTimecode = -1L;
	private long lastKeyTimecode = -1L;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts gap events in a row; reset by any packet that passes the sequence check.
	 */
	private int lostPacketCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public RTPDePacketizerVP8()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 29 + 87));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{

		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.substring("", 28 - 11)))
				return true;
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte pktBuffer[], int pktOffset, int pktLen)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(pktLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 55 * 3) + track.getTrackId() + "" + pktLen + FileChunk.toString(-35 - 39, "") + DebugUtils.formatBytesShort(pktBuffer, pktOffset, dumpLen) + "");
		}

		if (!checkRTCPSSRC(sockAddr, track, pktBuffer, pktOffset, pktLen))
			return;

		rtcpHandler.handleRTCPPacket(sockAddr, track, pktBuffer, pktOffset, pktLen);
	}


	private final void ensurePacket(long ts)
	{
		// A packet is created only when none is pending, so the timestamp of the frame's first
		// fragment becomes its timecode. Frame type 2 is the default, and completion changes it to
		// 1 for key frames.
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(ts);
		}
	}

	// Builds a log prefix from the stream name and the current time
	public static String logTimeContext(RTPTrack track)
	{
		// A null track uses a fixed placeholder in place of the stream name; the time is formatted
		// with the system default time zone and locale.
		String context = "";
		Date d = new Date();
		FastDateFormat outputFormat = FastDateFormat.getInstance(FileChunk.toString(15 * 9, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		context = (track == null ? FileChunk.toString(-56 - -48, "") : track.getStream().getStreamName()) + FileChunk.toString(37 * 17, "") + outputFormat.format(d) + FileChunk.toString(915 / 207, "");
		return context;
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte pktBuffer[], int pktOffset, int pktLen)
	{

		if (debugLog)
		{
			int dumpLen = Math.min(pktLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 115 + 76) + track.getTrackId() + "" + pktLen + Base64.substring("", 12 + 85) + DebugUtils.formatBytesShort(pktBuffer, pktOffset, dumpLen) + "");
		}

		receiverReportHandler.handleRTPPacket(sockAddr, track, pktBuffer, pktOffset, pktLen);

		if (!checkRTPSSRC(sockAddr, track, pktBuffer, pktOffset, pktLen))
			return;

		pktLen = removeRTPPadding(pktBuffer, pktOffset, pktLen);
		rtpSequence.handleRTPPacket(track, pktBuffer, pktOffset, pktLen);

		long rtpTime = BufferUtils.byteArrayToLong(pktBuffer, pktOffset + 4, 4);
		rtpTimestamp.set(rtpTime);

		setVideoCodecId(track, 8);

		try
		{
			int extPos = 12;
			int payPos = skipRTPExtensions(pktBuffer, pktOffset, pktLen, extPos);

			// The marker is the top bit of the second RTP header byte.
			boolean marker = (((pktBuffer[pktOffset + 1] >> 7) & 0x1) == 1) ? true : false;

			// if we're starting up, wait for the first end of frame to make sure we have a full frame
			if (waitingForStart)
			{
				// The marker packet itself is not kept; its timestamp and sequence number become
				// the baseline, so the next packet, e.g. 101 after marker 100, passes the gap
				// check and starts a new frame.
				if (marker)
				{
					timecode = rtpTimestamp.get();
					lastSequenceNumber = rtpSequence.longValue();
					waitingForStart = false;
				}

				frameCount++;
				packet = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.substring("", 43 - -59) + frameCount);
			}
			else
			{
				// detect missed packets by comparing sequence number with last received number
				long sequenceNumber = rtpSequence.longValue();
				if (lastSequenceNumber != -1L)
				{
					// Any number other than last+1 is a gap. After more than 30 gaps in a row,
					// waiting is forced even when the number went backwards. Otherwise a forward
					// jump such as 205 after 200 forces a wait, and a backward or repeated number
					// such as 199 after 200 is dropped with the state left unchanged.
					if ((lastSequenceNumber + 1) != sequenceNumber)
					{
						// missed packets so restart and wait which will wipe partially received frames
						lostPacketCount++;

						if (lostPacketCount > 30)
						{
							// wait for the next end of frame
							waitingForStart = true;
							frameCount = 0;

							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(960 / 252, "") + sequenceNumber + FileChunk.toString(98 - 88, "") + lastSequenceNumber + FileChunk.toString(29 * 51, "") + lostPacketCount);
						}
						else
						{
							if (sequenceNumber > lastSequenceNumber)
							{
								waitingForStart = true;   // wait for the next end of frame
								frameCount = 0;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.substring("", 2 + 62) + sequenceNumber + Base64.substring("", 13 * 19) + lastSequenceNumber + FileChunk.toString(113 - 31, "") + lostPacketCount);
							}
							else
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.substring("", 376 / 73) + sequenceNumber + FileChunk.toString(22 + 24, "") + lastSequenceNumber + Base64.substring("", 84 + 100) + lostPacketCount);

								return;
							}
						}

						if (waitingForStart)
						{
							// wipe out our half formed frame
							packet = null;
							// The gap packet becomes the new baseline, but it is not used, because
							// waitingForStart stays set until a marker arrives.
							lastSequenceNumber = rtpSequence.longValue();
							return;
						}
					}
				}

				timecode = rtpTimestamp.get();
				lastSequenceNumber = rtpSequence.longValue();
				lostPacketCount = 0;

				int dataPos = payPos;

				// Both checks compare offsets relative to pktOffset, so packets with no payload,
				// or with only the header byte, add nothing to the frame.
				if (dataPos < pktLen)
				{
					byte header = pktBuffer[pktOffset + dataPos];
					dataPos += 1;

					// Only the header of the marker packet decides the frame type, because
					// isKeyFrame is local to each packet.
					boolean isKeyFrame = ((header & 0x01) == 1) ? true : false;

					if (dataPos < pktLen)
					{
						ensurePacket(rtpTimestamp.get());

						PacketFragment fragment = new PacketFragment(pktBuffer, pktOffset + dataPos, pktLen - dataPos);
						packet.addFragment(fragment);

						if (marker)
						{
							if (packet != null)
							{
								if (isKeyFrame)
									packet.setFrameType(1);
								// Called with checkState false; packet is cleared right after,
								// whether or not sendPacket wrote it.
								sendPacket(track, packet, false);
							}
							packet = null;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.toString(35 * 37, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// The initial wait comes from the track, so a stream can start mid-frame and skip to the
		// first frame end.
		waitingForStart = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Reports -1 until a packet has set timecode, and also while RTCP sync is not ready;
		// otherwise it converts with the track timescale.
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
