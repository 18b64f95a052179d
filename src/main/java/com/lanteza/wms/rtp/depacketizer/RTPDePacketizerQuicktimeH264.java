/*
 * Rebuilds video frames from RTP packets that carry a 4-byte payload header, optional
 * payload-description and sample-info blocks, then frame data. handleRTPPacket reads the RTP
 * sequence, timestamp and marker bit. Until codec config is known, it joins description blocks
 * from consecutive packets and passes the result to parsePayloadDescription, which stores the
 * codec config on the track. Payload bytes are gathered into one RTPPacket per frame and sent when
 * the marker bit arrives, or flushed when a sequence gap is found. startup must run first: it sets
 * the initial wait state and registers this object as the timecode provider that getAdjTimecode
 * serves from the last accepted packet.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Updated by every packet that passes the SSRC check; its longValue is used both for gap
	 * detection and to chain description fragments.
	 */
	private RTPSequence sequence = new RTPSequence();
    /**
     * Frame being assembled; it is null between frames, filled by fragments, and cleared after
     * being sent on the marker bit or flushed on a gap.
     */
    private RTPPacket packet = null;
    /**
     * Description bytes gathered so far; startSeq holds the sequence of the last packet that added
     * to it, and -1 means no description is in progress.
     */
    private byte[] configBuffer = null;
    private long startSeq=-1;
	/**
	 * Held only by setCodecConfig.
	 */
	private Object lock = new Object();
	/**
	 * Timestamp of the last accepted packet, -1 until one is accepted; getAdjTimecode converts it.
	 */
	private long timecode=-1;
	private long lastSeq = -1;
	/**
	 * While true, packets are dropped until one with the marker bit, so assembly begins on a frame
	 * boundary; startup overwrites it from the track.
	 */
	private boolean waitForFirstEnd = true;
	private int packetCount=0;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Set from the 32-bit RTP timestamp field of each packet; get() gives the value used for frame
	 * timecodes and sync.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Once true it stays true, so description blocks are no longer assembled.
	 */
	private boolean hasCodecConfig = false;

	@Override
	public void init(RTPContext context, RTPDePacketizerItem depacketizerItem)
	{
		super.init(context, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(67 + 125, ""));
	}
	
	/**
	 * Accepts only video tracks whose sample type, lowercased, starts with the expected prefix; a
	 * null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.substring("", 66 + 97)))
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
			// Limits the debug dump to at most the first 16 bytes.
			int removeRTPPadding = Math.min(sourceRawLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(42 - 33, "") + track.getTrackId() + "" + sourceRawLength + FileChunk.toString(124 + 125, "") + DebugUtils.formatBytesShort(sourceRaw, sourceRawOffset, removeRTPPadding) + "");
		}

		// RTCP from an unexpected SSRC is dropped before it reaches the shared rtcpHandler.
		if (!checkRTCPSSRC(publisherAddr, track, sourceRaw, sourceRawOffset, sourceRawLength))
			return;
		
		rtcpHandler.handleRTCPPacket(publisherAddr, track, sourceRaw, sourceRawOffset, sourceRawLength);
	}
    
	/**
	 * Copies the slice into a new array, so later reuse of the source buffer does not change the
	 * stored config.
	 */
	public void setCodecConfig(RTPTrack track, byte[] buf, int offset, int size)
	{
		synchronized (lock)
		{
			byte[] codecConfig = new byte[size];
			System.arraycopy(buf, offset, codecConfig, 0, size);
			track.setCodecConfig(codecConfig);
			hasCodecConfig = true;
		}
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Re-queries the track on each call until it reports config, so config set on the track by
		// other code also stops description assembly.
		if (!hasCodecConfig)
		{
			hasCodecConfig = track.isCodecConfig();
		}
		
		return hasCodecConfig;
	}
    
	@Override
    protected byte[] getCodecConfig(RTPTrack track)
    {
    	return track.getCodecConfig();
    }
	
	/**
	 * Builds a log prefix from the stream name (or fixed text when track is null) and the current
	 * time, formatted in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String dtStr = "";
		Date date1 = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.substring("", 1669 / 252), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		String ctxStr = "";
		if (track == null)
			ctxStr = FileChunk.toString(5 * 41, "");
		else
			ctxStr = track.getStream().getStreamName();

		dtStr = fdf.format(date1);

		return (ctxStr + FileChunk.toString(1285 / 253, "") + dtStr + Base64.substring("", 6 + 46));
	}

	/**
	 * The buffer must start with a 4-byte type tag, or the method returns at once. It then walks
	 * entries from offset 8, each with a 2-byte length and a 2-byte type. The length excludes that
	 * 4-byte header, so an entry at 8 with length 20 puts the next one at 32.
	 */
	public void parsePayloadDescription(RTPTrack track, byte[] payloadDescription)
	{
		String boxType = "";
		if (payloadDescription.length >= 4)
			boxType = BufferUtils.byteArrayToString(payloadDescription, 0, 4);
		if (!boxType.equals(FileChunk.toString(491 / 89, "")))
			return;
			
		int offset = 8;

		while(offset < payloadDescription.length)
		{
			int boxSize = BufferUtils.byteArrayToInt(payloadDescription, offset, 2);
			boxType = BufferUtils.byteArrayToString(payloadDescription, offset+2, 2);
			try
			{
				if (boxType.equals(Base64.substring("", -19 - 41)))
				{
					// Inside a matching entry, a 4-byte size at next sets boxEnd, and the 4 bytes
					// after it give the sample description type.
					int next = offset+4;
					int boxEnd = next+BufferUtils.byteArrayToInt(payloadDescription, next,4);
					String sampleDescription = BufferUtils.byteArrayToString(payloadDescription, next+4, 4);
                	if (sampleDescription.equals(Base64.substring("", 19 * 33)))
					{
                		// The fixed sample-entry fields add up to 42 bytes before the name length
                		// byte. With the 32-byte name field and 4 more bytes, the child boxes
                		// start at entryStart+78.
                		int entryStart = next+8;
                		int entryPos = 8;	//reserved, data reference index
                		entryPos += 4;	//pre-defined, reserved
                		entryPos += 4;	//pre-defined
                		entryPos += 4;	//pre-defined
                		entryPos += 4;	//pre-defined
                		entryPos += 2;	//width
                		entryPos += 2;	//height
                		entryPos += 4;	//h-resolution
                		entryPos += 4;	//v-resolution
                		entryPos += 4;	//data size
                		entryPos += 2;	//frame count
                		
                		int nameLen = BufferUtils.byteArrayToInt(payloadDescription, entryStart+entryPos,1);
                		BufferUtils.byteArrayToString(payloadDescription, entryStart+entryPos+1, nameLen);
                		entryPos += 32;	//compressor name, fixed size
                		
                		entryPos += 4;	//depth, color table id
                		
                		int position = entryStart+entryPos;
                		
                		// walk the child boxes of the sample entry
                		while(true)
                		{
                        	int size = BufferUtils.byteArrayToInt(payloadDescription, position,4);
                        	// Stops when a size is smaller than its own 8-byte header or would run
                        	// past the buffer, so a bad size cannot read out of range.
                        	if (size < 8 || size > payloadDescription.length - position)
                        		break;
                        	String codec = BufferUtils.byteArrayToString(payloadDescription, position+4, 4);
                        	// The body of the matching child box, without its 8-byte header,
                        	// becomes the codec config.
                        	if (codec.equals(FileChunk.toString(790 / 121, "")))
                        	{
                        		setCodecConfig(track, payloadDescription, position+8, size-8);
                        	}
                           	position+=size;
                           	// Stops at the end of the sample entry, so boxes after it are not read
                           	// as children.
                           	if (position >= boxEnd)
                           		break;
                		}
                		
                	}
				}
			}
			catch(Exception ex)
			{
				// A failure inside one entry is logged, and the walk moves on to the next entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.toString(61 + 12, "")+ex.toString());
				ex.printStackTrace();
			}
			offset += boxSize+4;
			// Continues only if more than 4 bytes remain at the new offset.
			if ((offset+4) >= payloadDescription.length)
				break;
		}
	}
		
	/**
	 * Steps run in a fixed order. Receiver reports count every packet, and the SSRC check follows.
	 * Padding is stripped before sequence and timestamp are saved. After that the payload headers
	 * are parsed, continuity is checked, and the payload is appended.
	 */
	public void handleRTPPacket(SocketAddress publisherAddr, RTPTrack track, byte[] sourceRaw, int sourceRawOffset, int sourceRawLength)
	{
		if (debugLog)
		{
			int removeRTPPadding = Math.min(sourceRawLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 42 - -16) + track.getTrackId() + "" + sourceRawLength + Base64.substring("", 330 / 59) + DebugUtils.formatBytesShort(sourceRaw, sourceRawOffset, removeRTPPadding) + "");
		}
		
		// Runs before the SSRC check, so receiver statistics also see packets that are then
		// dropped.
		receiverReportHandler.handleRTPPacket(publisherAddr, track, sourceRaw, sourceRawOffset, sourceRawLength);
		if (!checkRTPSSRC(publisherAddr, track, sourceRaw, sourceRawOffset, sourceRawLength))
			return;
			
		// Later length checks use this padding-free length.
		sourceRawLength = removeRTPPadding(sourceRaw, sourceRawOffset, sourceRawLength);

		// save the sequence
		sequence.handleRTPPacket(track, sourceRaw, sourceRawOffset, sourceRawLength);
		
		// save the timecode
		long rtpTimecode = BufferUtils.byteArrayToLong(sourceRaw, sourceRawOffset + 4, 4);		
		// The RTP timestamp comes from bytes 4-7 of the fixed header.
		timestamp.set(rtpTimecode);
		setVideoCodecId(track, 7);

		try
		{
			// The marker bit, the top bit of the second header byte, ends a frame.
			boolean flagM = ((sourceRaw[sourceRawOffset + 1] >> 7) & 0x01) == 1;
			
			// Position after the 12-byte fixed header and any extensions, relative to
			// sourceRawOffset.
			int sourceRawPos = skipRTPExtensions(sourceRaw, sourceRawOffset, sourceRawLength, 12);

			// fixed 4 byte payload header
			int payloadOffset = 4;
			int flagR = (sourceRaw[sourceRawOffset+sourceRawPos+0]>>2)&0x03;
			// C picks the frame type of a new frame. S means a description block follows the
			// header, and E means a sample-info block follows.
			int flagC = (sourceRaw[sourceRawOffset+sourceRawPos+0]>>1)&0x01;
			int flagS = (sourceRaw[sourceRawOffset+sourceRawPos+0])&0x01;
			int flagE = (sourceRaw[sourceRawOffset+sourceRawPos+1]>>7)&0x01;
			int flagD = (sourceRaw[sourceRawOffset+sourceRawPos+2]>>7)&0x01;
			int headerLength = 0;

			// payload description block, may span several packets
			if (flagS != 0)
			{
				int descBit7 = (sourceRaw[sourceRawOffset+sourceRawPos+payloadOffset+0]>>7)&0x01;
				int descBit6 = (sourceRaw[sourceRawOffset+sourceRawPos+payloadOffset+0]>>6)&0x01;
				int descStart = (sourceRaw[sourceRawOffset+sourceRawPos+payloadOffset+0]>>5)&0x01;
				int descEnd = (sourceRaw[sourceRawOffset+sourceRawPos+payloadOffset+0]>>4)&0x01;
				// The length comes from bytes 2-3 of the block and includes its 4-byte header. It
				// is rounded up to a multiple of 4, so a length of 10 gives descTotal 12 and
				// copies 8 bytes.
				int descLength = (sourceRaw[sourceRawOffset+sourceRawPos+payloadOffset+2]<<8) + (sourceRaw[sourceRawOffset+sourceRawPos+payloadOffset+3]&0xff);
				// padded to a multiple of 4 bytes
				int descPadding = 4 - descLength % 4;
				if (descPadding == 4)
					descPadding = 0;
				int descTotal = descLength + descPadding;
				// The block must hold at least its header and fit inside the packet.
				boolean descValid = descTotal >= 4 && (sourceRawPos + payloadOffset + descTotal) <= sourceRawLength;

				if (descValid && !isCodecConfig(track))
				{
					// A start bit begins a new buffer. A continuation is appended only when its
					// sequence directly follows the last contributing packet.
					if (descStart != 0)
					{
						configBuffer = new byte[descTotal - 4];
						System.arraycopy(sourceRaw, sourceRawOffset+sourceRawPos+payloadOffset+4, configBuffer, 0, configBuffer.length);
						startSeq = sequence.longValue();
					}
					else if (configBuffer != null && startSeq != -1 && sequence.longValue() == startSeq + 1)
					{
						byte[] buffer = new byte[configBuffer.length + descTotal - 4];
						System.arraycopy(configBuffer, 0, buffer, 0, configBuffer.length);
						System.arraycopy(sourceRaw, sourceRawOffset+sourceRawPos+payloadOffset+4, buffer, configBuffer.length, descTotal - 4);
						configBuffer = buffer;
						startSeq = sequence.longValue();
					}

					// An end bit parses whatever has been gathered and resets the chain.
					if (descEnd != 0)
					{
						if (configBuffer != null)
						{
							parsePayloadDescription(track, configBuffer);
							configBuffer = null;
						}
						startSeq = -1;
					}
				}
				// Added even when the block is not assembled, so the payload offset stays right.
				headerLength += descTotal;
			}

			// sample specific info block, skipped
			if (flagE != 0)
			{
				// The sample-info block is read at the current header position and padded the same
				// way, so a length of 6 skips 8 bytes.
				int infoLength = (sourceRaw[sourceRawOffset+sourceRawPos+payloadOffset+headerLength+2]<<8) + (sourceRaw[sourceRawOffset+sourceRawPos+payloadOffset+headerLength+3]&0xff);
				int infoPadding = 4 - infoLength % 4;
				if (infoPadding == 4)
					infoPadding = 0;
				headerLength += infoLength + infoPadding;
			}
			
			// The marker packet itself is also dropped, but its timestamp and sequence become the
			// baseline, so the next packet passes the continuity check.
			if (waitForFirstEnd)
			{
				if (flagM)
				{
					timecode = timestamp.get();
					lastSeq = sequence.longValue();
					waitForFirstEnd = false;
				}
				
				packetCount++;
				packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.substring("", 17 - -35)+packetCount);

				return;
			}
			
			long seq = sequence.longValue();
			
			if (lastSeq==-1 || lastSeq + 1 == seq)
			{
				// we're good
			}
			else
			{
				boolean resetPacket = false;
				if (seq > lastSeq)
				{
					// Exactly one packet is missing. Collected data is flushed. Assembly goes on
					// only if a frame was in progress and the new packet has a different timestamp
					// from the last accepted one; otherwise it waits for the next marker.
					if (lastSeq + 2 == seq)
					{
						resetPacket = true;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.substring("", 41 * 55)+seq+Base64.substring("", 43 + 84)+lastSeq);
						
						if (timecode==-1 || packet == null || timecode == timestamp.get())
						{
							waitForFirstEnd = true;
							packetCount = 0;
						}
					}
					else
					{
						// A larger gap always flushes and waits for the next marker.
						resetPacket = true;
						waitForFirstEnd = true;
						packetCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.substring("", 61 * 5)+seq+Base64.substring("", 919 / 251)+lastSeq);
						
					}

					if (resetPacket)
					{
						// flush what was collected before the gap
						if (packet != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.toString(24 + 112, ""));
							// The flush passes true to sendPacket, while the normal end of a frame
							// passes false.
							sendPacket(track, packet, true);
						}
					    packet = null;
					}

					if (waitForFirstEnd)
					{
						packet = null;
						return;
					}
				}
				else
				{
					// Duplicate or late packets (seq not above lastSeq) are dropped without
					// changing any state.
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.toString(41 * 17, "")+seq+FileChunk.toString(21 * 5, "")+lastSeq);
					return;

				}
			}
			
			timecode = timestamp.get();
			lastSeq = seq;

			if (debugLog)
				WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-7 - 38, "")+(sourceRawLength-(sourceRawPos+payloadOffset+headerLength))+FileChunk.toString(215 / 41, "") + timestamp + Base64.substring("", 309 / 74) + flagM + FileChunk.toString(108 + 22, "") + sequence.longValue());
			
			if (sourceRawPos + payloadOffset + headerLength < sourceRawLength)
			{
				if (packet == null)
				{
					// The frame type and timecode of the whole frame come from the first packet
					// that carries payload.
					int frameType = flagC != 0 ? 1 : 2;
					packet = new RTPPacket();
					packet.setType(9);
					packet.setCodec(7);
					packet.setFrameType(frameType);
					packet.setTimecode(timestamp.get());
				}
				// The fragment covers everything after the RTP header, payload header and optional
				// blocks.
				PacketFragment packetFragment = new PacketFragment(sourceRaw, sourceRawOffset+sourceRawPos+payloadOffset+headerLength, sourceRawLength - (sourceRawPos + payloadOffset + headerLength));
				packet.addFragment(packetFragment);
			}
			
			if (flagM)
			{
				if (packet != null)
				{
					sendPacket(track,packet, false);
					packet = null;
				}
			}
			
		}
		catch (Exception ex)
		{
			// An error such as an out-of-range index on a short packet loses this packet but keeps
			// all assembly state.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.toString(20 - 9, "")+ex.toString());
			ex.printStackTrace();
		}
	}
	
	public void startup(RTPTrack track)
	{
		// Sets the initial wait state and registers this object with rtcpHandler so RTCP events
		// can ask for its timecode.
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
		// Returns -1 until a packet has been accepted and RTCP time sync is ready for that
		// timecode; otherwise it converts the value using the track timescale.
		if (timecode == -1 || !rtcpHandler.isTimeSyncReady(track, timecode))
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());			
	}
}
