/*
 * Rebuilds H.264 frames from RTP packets carrying RFC 3984 payloads and passes each finished frame
 * on through sendPacket. Every packet goes through the receiver-report handler, an SSRC check,
 * padding removal and sequence tracking. Packets that share an RTP timestamp are collected into
 * one RTPPacket, and a change of timestamp sends the collected frame. Without fragment mode,
 * single NAL units, STAP-A aggregates and FU-A fragments are rewritten as NAL units with a 4-byte
 * big-endian length prefix. In fragment mode the raw payload is appended and start codes are
 * turned into lengths at send time. sendPacket holds each frame back by one so that a decreasing
 * timecode can be rewritten as a time offset.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Fed every accepted packet before longValue() is read, so longValue() always refers to the
	 * packet being handled.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being built for lastTimestamp; it is null between frames and is created lazily by
	 * startPacket.
	 */
	private RTPPacket currentPacket = null;

	private byte[] fragmentBuffer = null;

	private byte[] pendingBuffer = null;
	
	private Object lock = new Object();
	
	/**
	 * RTP timestamp of the last in-sequence packet, or -1 before there is one; getAdjTimecode
	 * reads it.
	 */
	private long lastTimecode = -1;
	/**
	 * -1 turns off the gap check, so the first packet never counts as out of order.
	 */
	private long lastSequence = -1;
	
	/**
	 * While true, every packet is dropped until one arrives with a new RTP timestamp.
	 */
	private boolean waitingForKeyFrame = false;
	private int droppedCount = 0;
	private boolean pendingFlag = false;
	
	/**
	 * FU-A state: lengthBuffer is the 5-byte header already added to currentPacket, and
	 * lengthCounter is the NAL size that flushLengthHeader later writes into its first four bytes.
	 */
	private int lengthCounter = 0;
	private byte[] lengthBuffer = null;
	
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	/**
	 * Set from each packet's 32-bit RTP timestamp; its get() value is what frames are grouped and
	 * timed by.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigSeen = false;
	/**
	 * Timecode of the last frame actually handed to super.sendPacket; used to average a reordered
	 * timecode.
	 */
	private long previousTimecode =-1;
	private long lastTimestamp = -1;
	/**
	 * One-frame delay slot used by sendPacket.
	 */
	private RTPPacket previousPacket = null;
	/**
	 * Number of consecutive sequence gaps; only an in-sequence packet resets it.
	 */
	private int sequenceErrors = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	private boolean useFragments = false;

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		// The default is the current value, false, so fragment mode is off unless the property
		// enables it.
		useFragments = properties.getPropertyBoolean(FileChunk.toString(25 * 19, ""), useFragments);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(56 + 34, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
			return true;

		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack trackContext, byte[] buffer, int offset, int size)
	{
		if (debugLog)
		{
			int sizeToLog = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(75 - 57, "")+trackContext.getTrackId()+""+size+Base64.substring("", -28 - -60)+DebugUtils.formatBytesShort(buffer, offset, sizeToLog)+"");
		}

		if (!checkRTCPSSRC(address, trackContext, buffer, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(address, trackContext, buffer, offset, size);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Latches: once the track reports codec config, later calls return true without asking the
		// track again.
		if (!codecConfigSeen)
			codecConfigSeen  = track.isCodecConfig();
		return codecConfigSeen;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	// writes the accumulated fragment length into the pending length header
	private final void flushLengthHeader()
	{
		if (lengthBuffer != null)
		{
			lengthBuffer[0] = (byte)((lengthCounter >> 24) & 0xFF);
			lengthBuffer[1] = (byte)((lengthCounter >> 16) & 0xFF);
			lengthBuffer[2] = (byte)((lengthCounter >> 8) & 0xFF);
			lengthBuffer[3] = (byte)(lengthCounter & 0xFF);
		}
		// Clearing the reference means a later flush cannot overwrite a header that is already
		// complete.
		lengthBuffer = null;
		lengthCounter = 0;
	}
	
	/**
	 * Creates the frame only if none exists, so the frame keeps the timecode of its first packet;
	 * the frame type is always 1.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			int frameType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name, or fixed text when there is no track, and the
	 * current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack trackContext)
	{
		String retstr = "";
		Date now = new Date();
		FastDateFormat df = FastDateFormat.getInstance(FileChunk.toString(18 + 5, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		retstr += (trackContext == null ? FileChunk.toString(1161 / 211, "") : trackContext.getStream().getStreamName()) + FileChunk.toString(91 + 101, "") + df.format(now) + Base64.substring("", 107 - 75);

		return retstr;
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack trackContext, byte[] buffer, int offset, int size)
	{
		int sizeToLog;
		int skipSize;
		long sequenceValue;
		int nalType;
		int fragType;
		int packetLength;
		boolean firstFragment;
		boolean handledSequenceError;
		int nalReferrence;

		if (debugLog)
		{
			sizeToLog = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(913 / 141, "")+trackContext.getTrackId()+""+size+FileChunk.toString(55 - 23, "")+DebugUtils.formatBytesShort(buffer, offset, sizeToLog)+"");
		}

		// The receiver-report handler sees every packet, including those that the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(address, trackContext, buffer, offset, size);
		
		if (!checkRTPSSRC(address, trackContext, buffer, offset, size))
			return;
		
		// Later length arithmetic uses this reduced size, so padding bytes are never copied into a
		// frame.
		size = removeRTPPadding(buffer, offset, size);

		sequence.handleRTPPacket(trackContext, buffer, offset, size);
		// Bytes 4 to 7 of the fixed RTP header hold the timestamp.
		long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(rtpTimestamp);
		
		setVideoCodecId(trackContext, 7);

		try
		{
			boolean markerFlag = (buffer[offset + 1] >> 7 & 0x01) == 1 ? true : false;
			boolean sentPendingPacket = false;
			
			// a new timestamp starts a new frame: send the collected one
			if(timestamp.get()!=lastTimestamp)
			{
				if(currentPacket!=null)
				{
					flushLengthHeader();
					sendPacket(trackContext,currentPacket,false);
				}
				currentPacket=null;
				// sentPendingPacket marks the first packet of a new timestamp after the very first
				// one; this is the only signal that ends waitingForKeyFrame.
				if(lastTimestamp>=0)
					sentPendingPacket=true;
				lastTimestamp = timestamp.get();
			}

			int cubrtpHeaderOffset = 12;

			// skip over header extensions if they exist
			skipSize = skipRTPExtensions(buffer, offset, size, cubrtpHeaderOffset);

			// Resuming depends only on a timestamp change; the NAL type of the packet is not
			// examined.
			if (waitingForKeyFrame)
			{
				if (sentPendingPacket)
				{
					lastTimecode = timestamp.get();
					// so that the current packet counts as being in sequence
					lastSequence = sequence.longValue() - 1;
					waitingForKeyFrame = false;
				}
				else
				{
					droppedCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(trackContext) + FileChunk.toString(43 * 43, "") + droppedCount);
					return;
				}
			}
			
			sequenceValue = sequence.longValue();

			// check the sequence for out of order pending packets
			if (lastSequence != -1 && ((lastSequence + 1) != sequenceValue))
			{
				handledSequenceError = false;

				sequenceErrors++;
				
				// Late packets raise sequenceErrors without resetting it, so more than 30 gaps in
				// a row force a resync even when the newest one is late.
				if (sequenceErrors > 30)
				{
					waitingForKeyFrame = true;
					handledSequenceError = true;
					droppedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(trackContext) + FileChunk.toString(27 * 31, "") + sequenceValue + FileChunk.toString(23 + 118, "") + lastSequence + Base64.substring("", 55 * 51) + sequenceErrors);
				}
				else
				{
					// if the current sequence number is less than the last, must be a late
					// packet so just ignore
					if (sequenceValue <= lastSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(trackContext) + Base64.substring("", 55 * 25) + sequenceValue + Base64.substring("", 37 + 85) + lastSequence + Base64.substring("", 47 - -42) + sequenceErrors);
						return;
					}

					// A forward gap means part of the frame was lost, so the frame is abandoned.
					waitingForKeyFrame = true;
					handledSequenceError = true;
					droppedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(trackContext) + FileChunk.toString(52 + 50, "") + sequenceValue + FileChunk.toString(1359 / 201, "") + lastSequence + Base64.substring("", 57 * 39) + sequenceErrors);
				}

				// Both branches above set the flag: the partial frame is dropped, and the current
				// sequence is stored so the same gap is not counted twice.
				if (waitingForKeyFrame)
				{
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}

			// An in-sequence packet updates the timing state and ends the error run.
			lastTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			sequenceErrors = 0;
			// A packet with no payload after its headers adds nothing.
			if (skipSize < size)
			{
				if (useFragments)
				{
					startPacket(timestamp.get());
					
					PacketFragment packetFragment = new PacketFragment(buffer, offset + skipSize, size - skipSize);
					currentPacket.addFragment(packetFragment);
				}
				else
				{
					// The low five bits of the NAL header byte give the NAL unit type.
					nalType = buffer[offset + skipSize + 0] & 0x1F;
		
					if (nalType == 30)
					{
						// type 30 packet: skip 12 bytes
						skipSize += 12;
						nalType = buffer[offset + skipSize + 0] & 0x1F;
					}
		
					// Single NAL units, types 0 to 23, are copied whole behind a length prefix; a
					// 1200-byte unit gets the prefix 00 00 04 B0.
					if ((nalType >= 0x00) && (nalType <= 0x17))
					{
						packetLength = size - skipSize;
		
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(17 * 33, "") + timestamp.get() + Base64.substring("", 35 * 17) + packetLength);
						
						if (packetLength > 0)
						{
							startPacket(timestamp.get());
							
							// Completes the header of any FU-A unit in progress before this unit
							// follows it.
							flushLengthHeader();
							
							byte[] lengthBytes = new byte[4];
							lengthBytes[0] = (byte)((packetLength >> 24) & 0xFF);
							lengthBytes[1] = (byte)((packetLength >> 16) & 0xFF);
							lengthBytes[2] = (byte)((packetLength >> 8) & 0xFF);
							lengthBytes[3] = (byte)(packetLength & 0xFF);
		
							PacketFragment packetFragment = new PacketFragment(lengthBytes, 0, lengthBytes.length);
							currentPacket.addFragment(packetFragment);
							
							packetFragment = new PacketFragment(buffer, offset + skipSize, size - skipSize);
							currentPacket.addFragment(packetFragment);
						}
					}
					else if (nalType == 24)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 63 * 63) + timestamp.get());
					
						// aggregateSize leaves out the STAP-A header byte.
						int aggregateSize = size - skipSize - 1;
						int aggregateStart = offset + skipSize + 1;
						int aggregateOffset = 0;
						do
						{	
							if ((aggregateSize - aggregateOffset) < 2)
								return;
		
							// Worked example: after the header come 00 05, five bytes, 00 03 and
							// three bytes, so aggregateSize is 12. The first pass reads 5 and
							// copies from offset 2, leaving offset 7. The second reads 3 and
							// copies from offset 9, leaving offset 12, which ends the loop.
							packetLength = BufferUtils.byteArrayToInt(buffer, aggregateStart + aggregateOffset, 2);
		
							if (packetLength == 0)
								return;
		
							aggregateOffset += 2;
		
							// A unit that claims more bytes than remain is not copied, but the
							// offset still moves past it, which ends the loop.
							if ((packetLength > 0) && (packetLength <= (aggregateSize - aggregateOffset)))
							{
								nalType = buffer[aggregateStart + aggregateOffset] & 0x1F;
								
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 9 - -62) + timestamp.get() + Base64.substring("", -23 - -16) + packetLength);

								// Inside an aggregate, types 0 and 14 are skipped, while all other
								// types from 1 to 23 are kept.
								if ((nalType >= 0x01) && (nalType <= 0x17) && (nalType != 14)) // Single NAL unit packet per H.264
								{
									startPacket(timestamp.get());
		
									flushLengthHeader();
									
									byte[] lengthBytes = new byte[4];
									lengthBytes[0] = (byte)((packetLength >> 24) & 0xFF);
									lengthBytes[1] = (byte)((packetLength >> 16) & 0xFF);
									lengthBytes[2] = (byte)((packetLength >> 8) & 0xFF);
									lengthBytes[3] = (byte)(packetLength & 0xFF);
		
									PacketFragment packetFragment = new PacketFragment(lengthBytes, 0, lengthBytes.length);
									currentPacket.addFragment(packetFragment);
									
									packetFragment = new PacketFragment(buffer, aggregateStart + aggregateOffset, packetLength);
									currentPacket.addFragment(packetFragment);
								}
							}
							
							aggregateOffset += packetLength;
						} while (aggregateOffset < aggregateSize);
						return;
					}
					else if (nalType == 28) // FUA fragment units
					{
						// At least the FU header byte must be present.
						if (skipSize + 1 < size)
						{
							firstFragment = (((buffer[offset + skipSize + 1] >> 7) & 0x01) == 1) ? true : false;
		
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 382 / 98) + timestamp.get() + FileChunk.toString(25 - 2, "") + firstFragment);
							
							startPacket(timestamp.get());
							
							if(firstFragment) // first packet
							{
								// A start fragment begins a new NAL unit, so the previous FU-A
								// header is completed first.
								flushLengthHeader();
					
								nalReferrence = buffer[offset + skipSize] & 0xFF;
								fragType = buffer[offset + skipSize + 1] & 0xFF & 0x1F;
		
								// The original NAL header joins the indicator's top three bits
								// with the header's type: an indicator of 0x7C and a header of
								// 0x85 give 0x60 | 0x05 = 0x65.
								nalReferrence &= 0xE0;
								
								nalType = 0;
								nalType |= nalReferrence;
								nalType |= fragType;
								
								// Four placeholder length bytes, filled in later by
								// flushLengthHeader, followed by the rebuilt NAL header byte.
								lengthBuffer = new byte[5];
								// The count is the payload after the 2-byte FU header plus the
								// rebuilt header byte: for size 1412 and skipSize 12 it is 1412 -
								// 12 - 2 + 1 = 1399.
								lengthCounter = size - skipSize - 2 + 1;
								
								lengthBuffer[4] = (byte)(nalType & 0xFF);
		
								PacketFragment packetFragment = new PacketFragment(lengthBuffer, 0, lengthBuffer.length);
								currentPacket.addFragment(packetFragment);
							}
							else
							{
								// Middle and end fragments add their payload bytes; the end bit is
								// not read, so the length is written when the next unit starts or
								// when the frame is sent.
								lengthCounter += size - skipSize - 2;
							}
							
							PacketFragment packetFragment = new PacketFragment(buffer, offset + skipSize + 2, size - skipSize - 2);
							currentPacket.addFragment(packetFragment);
						}
					}
					else if (nalType == 25)
					{
						// Types 25, 26, 27 and 29 (STAP-B, MTAP16, MTAP24, FU-B) are not rebuilt;
						// a throttled warning is logged and the payload is discarded.
						if (logThrottle.doLog()) WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.substring("", 315 / 55));
					}
					else if (nalType == 26)
					{
						if (logThrottle.doLog()) WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.toString(-57 - -6, ""));
					}
					else if (nalType == 27)
					{
						if (logThrottle.doLog()) WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.substring("", -27 - 13));
					}
					else if (nalType == 29)
					{
						if (logThrottle.doLog()) WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.toString(23 + 43, ""));
					}
				}

			} // end if
			
		}
		catch (Exception ex)
		{
			// An exception, such as one from indexing a truncated payload, is logged and the
			// packet is abandoned; all fields keep the values they had at that point.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.substring("", 813 / 134) + ex.toString());
			ex.printStackTrace();
		}

	}
	
	/**
	 * Sets the starting wait state from the track and registers this object as the timecode
	 * provider for the RTCP handler's events.
	 */
	public void startup(RTPTrack trackContext)
	{
		waitingForKeyFrame =  trackContext.isWaitForFirstEnd();
		timecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,trackContext);
	}

	public void shutdown(RTPTrack trackContext)
	{
	}

	/**
	 * Returns lastTimecode converted by RTCP time sync, or -1 when no packet has been accepted yet
	 * or sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack trackContext)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(trackContext, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, trackContext.getTimescale());
		
		return -1;
	}

	@Override
	protected void sendPacket(RTPTrack trackContext, RTPPacket packet, boolean marker)
	{
		// In fragment mode the payload was stored raw, so start codes are converted to length
		// prefixes here.
		if (useFragments)
			packet.h264StartCodesToLengths();
		
		// packets are held back by one so out of order timecodes can be adjusted
		RTPPacket curPacket = null;
		if (previousPacket != null)
		{
			curPacket = previousPacket;
			long t1 = curPacket.getTimecode();
			long t2 = packet.getTimecode();
			
			// When the new frame's timecode is lower, the held frame is given the new one,
			// averaged with previousTimecode when known, and the difference becomes its offset.
			// Example: previousTimecode 3000, t1 9000, t2 6000 gives a timecode of 4500 and an
			// offset of convert(9000) minus convert(4500).
			if (t2 < t1)
			{
				long adjT1 = t1;
				long adjT2 = t2;
				
				if (previousTimecode != -1)
				{
					adjT2 = (previousTimecode + t2) / 2;
				}
				
				int timescale = trackContext.getTimescale();
				long timecodeAdj1 = rtcpHandler.convertTimeSyncTimecode(adjT2, timescale);
				long timecodeAdj2 = rtcpHandler.convertTimeSyncTimecode(adjT1, timescale);
				curPacket.setTimecode(adjT2);
				long diff = timecodeAdj2 - timecodeAdj1;
				curPacket.setTimeoffset(diff);
			}
		}
		previousPacket = packet;
		if (curPacket!=null)
		{
			// Recorded so that the next reordered timecode can be averaged against it.
			previousTimecode = curPacket.getTimecode();
			super.sendPacket(trackContext, curPacket, marker);
		}
	}
}
