/*
 * Depacketizes an RTP audio stream whose sample type matches a fixed prefix, and rebuilds frames
 * from packet payloads. Each RTP packet passes an SSRC check and loses its padding and header
 * extensions. Its timestamp is then extended past 32-bit wraparound, and its sequence number is
 * checked against the last accepted one. Payload bytes after a one-byte header are gathered into
 * one packet, which is sent when the marker bit arrives. A forward gap, or too many gaps in a row,
 * drops the partial frame and waits for the next marker before accepting data again. RTCP goes to
 * the shared handler, whose time sync turns the latest accepted timestamp into the timecode that
 * getAdjTimecode returns.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x0080; // 10000000
	public static final int FLAGS_ISLAST = 0x0040; // 01000000
	public static final int FLAGS_ISKEY = 0x01; // 00 inter, 01 intra
	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] scratchBuffer = null;
	private byte[] headerBuffer = null;
	private Object lock = new Object();
	/**
	 * Extended timestamp of the latest accepted packet, or -1 before any, in which case
	 * getAdjTimecode returns -1.
	 */
	private long anchorTimestamp = -1;
	/**
	 * Extended sequence number of the last accepted packet; -1 skips the gap check for the first
	 * packet.
	 */
	private long lastSequence = -1;
	private boolean waitingForSync = false;
	private int waitCount = 0;
	private boolean enabled = false;
	private int frameCount = 0;
	private byte[] payloadBuffer = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
    /**
     * Extends the 32-bit RTP timestamp into a long, so timecodes keep increasing across
     * wraparound.
     */
    private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean discarding = false;
	private long firstTimestamp = -1;
	private long lastTimestamp = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts gaps and late packets since the last accepted packet; it is reset only when a packet
	 * is accepted.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
			
	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", -25-28));
	}

	/**
	 * False for non-audio tracks and for a null sample type; the prefix test is done on the
	 * lowercased sample type.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String codec = track.getSampleType();
			if ( codec != null ) 
			{
				if ( codec.toLowerCase().startsWith(Base64.substring("", 1253/241)) ) {
					return true;
				}
			}
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] pkt, int pos, int pktlen)
	{
		if ( debugLog )
		{
			int logCount = Math.min(pktlen, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(14+24,"") + track.getTrackId() + "" + pktlen + FileChunk.toString(-3-34,"") + DebugUtils.formatBytesShort(pkt, pos, logCount) + "");
		}
		
		if (!checkRTCPSSRC(addr, track, pkt, pos, pktlen))
			return;
		
		rtcpHandler.handleRTCPPacket(addr, track, pkt, pos, pktlen);
	}

	/**
	 * Creates a packet only when none is in progress, so a frame keeps the timecode of its first
	 * fragment.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(timecode);
		}
	}
	
	public static String logTimeContext(RTPTrack track)
	{		
        String datestamp = "";
		Date datestampNow = new Date();
		FastDateFormat iso8601DateFormat = FastDateFormat.getInstance(Base64.substring("", 45*31), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		datestamp = iso8601DateFormat.format(datestampNow);
		
		
		// A null track falls back to a fixed name instead of reading the stream.
		String streamName = track==null?Base64.substring("", 44-5):track.getStream().getStreamName();
		return streamName + Base64.substring("", 37*61) + datestamp + FileChunk.toString(13 - -53,"");
	}	
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] pkt, int pos, int pktlen)
	{		
		if ( debugLog )
		{
			int logCount = Math.min(pktlen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 105-14) + track.getTrackId() + "" + pktlen + Base64.substring("", 63*15) + DebugUtils.formatBytesShort(pkt, pos, logCount) + "");
		}

		// pass the packet off to the RR generator before we check the packet for errors
		receiverReportHandler.handleRTPPacket(addr, track, pkt, pos, pktlen);

		if (!checkRTPSSRC(addr, track, pkt, pos, pktlen))
			return;
		
		// sz is the length without RTP padding; all later payload bounds use it instead of pktlen.
		int sz = removeRTPPadding(pkt, pos, pktlen);

		sequence.handleRTPPacket(track, pkt, pos, sz);
		// Reads the 32-bit RTP timestamp at header bytes 4 to 7.
		long timecode = BufferUtils.byteArrayToLong(pkt, pos + 4, 4);
		this.timestampRollover.set(timecode);
		
		// set the video codec even though we are depacketizing an audio frame
		setVideoCodecId(track, 8);

		try
		{
			// pos + 12 points just past the fixed-length RTP header (bytes 0 through 11)
			// skip any RTP header extensions
			int off = skipRTPExtensions(pkt, pos, sz, 12);
			
			// The marker is the top bit of header byte 1, for example 0xE0 gives true and 0x60
			// gives false; the mask keeps sign extension from mattering.
			boolean markerBit = (((pkt[pos+1] >> 7) & 0x01) == 1);
			
			// if we're waiting for sync, then look for a frame marker before sending any packets
			if (waitingForSync)
			{
				// if this should be the last packet in a frame then start sending with the next
				// frame
				if (markerBit)
				{
					// The marker packet is not sent itself, but its sequence becomes the base, so
					// the packet that follows it passes the gap check.
					anchorTimestamp = this.timestampRollover.get();
					lastSequence = sequence.longValue();
					waitingForSync = false;
				}
							
				waitCount++;
				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.substring("", 519/138) + waitCount);
			}
			// detect missing RTP packets
			else
			{ 
				long seq = sequence.longValue();
				// For example, with lastSequence 100, a sequence of 102 is a forward gap and
				// starts resync. A sequence of 99 is a late packet and is dropped without moving
				// lastSequence. Once more than 30 such misses occur with no accepted packet
				// between them, resync starts even for late packets.
				if (lastSequence != -1 && lastSequence + 1 != seq)
				{
					outOfOrderCount++;
					if (outOfOrderCount > 30)
					{
						waitingForSync = true;
						waitCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.substring("", -63-23) + seq + Base64.substring("", 462/113) + lastSequence + FileChunk.toString(53*7, "") + outOfOrderCount);
					}						
					else if (seq > lastSequence)
					{
						waitingForSync = true;
						waitCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.substring("", 116+109) + seq + Base64.substring("", -10- -33) + lastSequence + Base64.substring("", 31-57) + outOfOrderCount);
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.toString(1223/184, "") + seq + Base64.substring("", 1282/235) + lastSequence + Base64.substring("", 57+105) + outOfOrderCount);
						return;
					}

					// drop the partial frame and wait for the next frame marker
					if (waitingForSync)
					{
						currentPacket = null;
						// Moves the base to the gap packet, so the sequence check stays consistent
						// until a marker resets it.
						lastSequence = sequence.longValue();
						return;
					}
				}	
				
				// update trackers
				anchorTimestamp = this.timestampRollover.get();
				lastSequence = sequence.longValue();
				outOfOrderCount = 0;
				
				// skip the payload header byte and store the rest of the packet payload
				byte hdr1 = 0;
				// The first payload byte is the payload header and is skipped. A packet holding
				// only that byte adds nothing and does not send the frame, even when its marker is
				// set.
				if (off < sz)
				{
					// there should be some vorbis data in the packet
					hdr1 = pkt[pos + off];
					off+=1;
					if (off < sz)
					{
						startPacket(this.timestampRollover.get());
						PacketFragment fragment = new PacketFragment(pkt, pos+off, sz-off);
						currentPacket.addFragment(fragment);
						// The marker closes the frame: every fragment gathered since startPacket
						// goes out as one packet.
						if (markerBit)
						{
							// send the completed packet
							if (currentPacket != null)
							{
								sendPacket(track, currentPacket, false);
							}
							currentPacket = null;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.substring("", 496/80) + e.toString());
			e.printStackTrace();
		}
	}	
		
	public void startup(RTPTrack track)
	{
		// When the track asks for it, nothing is accepted until the first marker packet has been
		// seen.
		waitingForSync = track.isWaitForFirstEnd();

		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);		
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
    	// Returns -1 until a packet has been accepted and RTCP time sync covers the anchor; after
    	// that it returns the anchor converted to the track timescale.
    	if (anchorTimestamp == -1)
    		return -1;
    	
    	// wait until the RTCP time sync is ready
    	if (!this.rtcpHandler.isTimeSyncReady(track, anchorTimestamp))
    		return -1;
    	
    	return rtcpHandler.convertTimeSyncTimecode(anchorTimestamp, track.getTimescale());
	}
}
