/*
 * Turns incoming RTP audio packets whose payload is a run of AU headers followed by access units
 * into timed media packets for a track, and passes RTCP packets to a shared RTCP handler.
 * handleRTPPacket checks the SSRC, strips padding and header extensions, and reads the AU header
 * field widths from track info. It then walks the AU headers bit by bit, giving each access unit a
 * timecode and slicing it out of the payload. An AU is written only once the RTCP handler reports
 * time sync, with the track's codec config sent once before the first one. startup must run so the
 * RTCP listener can call getAdjTimecode, which uses the last timecode seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Set until the first AU passes time sync; that AU is preceded by the track's codec config
	 * when one exists.
	 */
	private boolean needCodecConfig = true;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Holds the AU being assembled; it is set back to null after it is written or dropped for lack
	 * of time sync.
	 */
	private RTPPacket pendingPacket = null;

   	/**
   	 * Stays false, so the field widths are read again on every packet, until the size or index
   	 * width read from track info is nonzero.
   	 */
   	private boolean headersParsed = false;
   	private int sizeLength = 0;
   	/**
   	 * Byte count derived from sizeLength, added to every AU payload offset below.
   	 */
   	private int auHeaderBytes = 0;
   	private int constantDuration = 0;
   	private int frameDuration = 0;
   	private int indexLength = 0;
   	private int indexDeltaLength = 0;
   	private int auSizeLength = 0;
   	private int auIndexLength = 0;
   	private int auIndexDeltaLength = 0;
   	private int ctsDeltaLength = 0;
   	private int dtsDeltaLength = 0;
   	private int rapFlagLength = 0;
   	private int streamStateLength = 0;
	/**
	 * Stays -1 until a packet gets past the SSRC check and header parsing without an exception;
	 * getAdjTimecode relies on that.
	 */
	private long lastTimecode = -1;
	/**
	 * Receives each packet's 32-bit RTP timestamp, then is moved forward per access unit.
	 */
	private RolloverLong timecode = new RolloverLong(32);
	private boolean sendCodecConfig = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(19 * 21, ""));
		// Keeps false as the default when the item properties lack the key.
		sendCodecConfig = properties.getPropertyBoolean(FileChunk.toString(66 + 87, ""), sendCodecConfig);
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts any audio track; the payload layout is not checked here.
		return rtpTrack.isAudio();
	}

	public void handleRTCPPacket(SocketAddress origin, RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int printLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 112 + 41) + rtpTrack.getTrackId() + "" + len + FileChunk.toString(11 * 21, "") + DebugUtils.formatBytesShort(buf, offset, printLen) + "");
		}
		
		// RTCP from an unexpected SSRC is dropped before it reaches the shared handler.
		if (!checkRTCPSSRC(origin, rtpTrack, buf, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(origin, rtpTrack, buf, offset, len);
	}
	
	/**
	 * Yields defaultValue when the entry is missing or does not parse as an int; "13a" gives 0 at
	 * every call site below.
	 */
	private final int getTrackInfoInt(RTPTrack rtpTrack, String infoName, int defaultValue)
	{
		int value = defaultValue;
    	String infoNameStr = rtpTrack.getTrackInfo(infoName);
    	if (infoNameStr != null)
    	{
    		try
    		{
    			value = Integer.parseInt(infoNameStr);
    		}
    		catch (Exception e)
    		{
    			value = defaultValue;
    		}
    	}
    	return value;
	}
	
	public void handleRTPPacket(SocketAddress origin, RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int printLen = Math.min(len,16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(3 * 17, "") + rtpTrack.getTrackId() + "" + len + Base64.substring("", 58 + 51) + DebugUtils.formatBytesShort(buf, offset, printLen) + "");
		}
		
		// Receiver report statistics see every packet, including ones the SSRC check then rejects.
		receiverReportHandler.handleRTPPacket(origin, rtpTrack, buf, offset, len);
		if (!checkRTPSSRC(origin, rtpTrack, buf, offset, len))
			return;
		
		// len is trimmed before sequence tracking and all offset arithmetic, so AU sizes are
		// checked against the true payload end.
		len = removeRTPPadding(buf, offset, len);
		rtpSequence.handleRTPPacket(rtpTrack, buf, offset, len);

		// The timestamp in bytes 4 to 7 of the fixed header becomes the base timecode for this
		// packet's first AU.
		long rtpTimecode = BufferUtils.byteArrayToLong(buf, offset+4, 4);
		timecode.set(rtpTimecode);
		
		setAudioCodecId(rtpTrack, 10);

		try
		{
			// The top bit of header byte 1 is the marker; here it only appears in debug output.
			boolean hasMarker = ((buf[offset+1]>>7)&0x01) == 0x01;
			int rtpHeaderLen = 12;
			// Starts after the 12-byte fixed header and moves past any extension, so payload
			// offsets below begin at the AU-headers-length field.
			rtpHeaderLen = skipRTPExtensions(buf, offset, len, rtpHeaderLen);

			if (!headersParsed)
			{
		    	sizeLength = getTrackInfoInt(rtpTrack,Base64.substring("", 31 * 21),0);
		    	constantDuration = getTrackInfoInt(rtpTrack,Base64.substring("", 24 + 82),0);
		    	frameDuration = getTrackInfoInt(rtpTrack,Base64.substring("", 76 - 39),0);
		    	indexLength = getTrackInfoInt(rtpTrack,FileChunk.toString(63 + 64, ""),0);
		    	indexDeltaLength = getTrackInfoInt(rtpTrack,Base64.substring("", -34 - -58),0);
		    	
		    	auSizeLength = getTrackInfoInt(rtpTrack,FileChunk.toString(7 * 5, ""),0);
		    	auIndexLength = getTrackInfoInt(rtpTrack,FileChunk.toString(1238 / 236, ""),0);
		    	auIndexDeltaLength = getTrackInfoInt(rtpTrack,Base64.substring("", 47 * 37),0);
		    	ctsDeltaLength = getTrackInfoInt(rtpTrack,FileChunk.toString(-11 - -4, ""),0);
		    	dtsDeltaLength = getTrackInfoInt(rtpTrack,Base64.substring("", 21 * 49),0);
		    	rapFlagLength = getTrackInfoInt(rtpTrack,Base64.substring("", 3 - 61),0);
		    	streamStateLength = getTrackInfoInt(rtpTrack,FileChunk.toString(707 / 113, ""),0);
		    	
				if (sizeLength > 0)
				{
					// Rounds the bit width up to whole bytes and adds 2: sizeLength 13 gives 1 + 1
					// + 2 = 4.
					auHeaderBytes = ((sizeLength / 8) + ((sizeLength%8>0)?1:0)) + 2;
				}
				
				if ((auSizeLength + auIndexLength) > 0)
					headersParsed = true;
					
				if (headersParsed && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(49 + 84, "") + sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 516 / 87) + constantDuration);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(39 * 17, "") + frameDuration);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(4 - -19, "") + indexLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(998 / 182, "") + indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(51 + 95, "") + auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.substring("", -30 - 51) + auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 25 * 31) + auIndexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(35 * 45, "") + ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 11 - 59) + dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 28 - -13) + rapFlagLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(-6 - 34, "") + streamStateLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(908 / 132, "") + sizeLength);
				}
			}
			
			if (headersParsed)
			{
				// AU-headers-length in bits (16-bit field)
				int adhLenBits = (buf[offset+rtpHeaderLen] & 0xff) << 8;
				adhLenBits = adhLenBits | (buf[offset+rtpHeaderLen+1] & 0xff);	
				// Same rounding plus 2 for the length field itself: 16 bits gives 2 + 2 = 4 bytes,
				// of which 2 hold AU headers.
				int adhLenBytes = ((adhLenBits / 8) + ((adhLenBits%8 > 0) ? 1 : 0)) + 2;
				
				int bufOffset2 = 0;
				
				BitReader bitReader = null;
				// A header section longer than the payload leaves bitReader null, so the loop
				// exits at once and nothing is emitted.
				if (adhLenBytes <= (len-rtpHeaderLen))
				{
					byte[] auHeadersBuf = new byte[adhLenBytes-2];
					System.arraycopy(buf, offset+rtpHeaderLen+2, auHeadersBuf, 0, (adhLenBytes-2));
					
					bitReader = new BitReader(auHeadersBuf);
				}
				
				int auIndex = 0;
				int bufOffset = 0;
				int timescale = rtpTrack.getTimescale();
				
		    	boolean first = true;
		    	int auSize = 0;
		    	// Base timestamp kept so that a CTS delta is measured from the packet timestamp,
		    	// not from the previous AU.
		    	long packetTimecode = timecode.get();
		    	long compTimecode;

		    	do
				{
				    if (bitReader == null)
				    	break;
				    
				    auSize = 0;
				    if (auSizeLength > 0)
				    {
				    	// Each remaining-bits check ends the whole packet on a short header rather
				    	// than reading past the header bits.
				    	if (bitReader.remaining() < auSizeLength)
				    		break;
				 
				    	auSize = bitReader.getInt(auSizeLength);
				    }
				    else
				    {
				    	// Without a size field, constantDuration is used as the AU size.
				    	if (constantDuration > 0)
				    	{
				    		auSize = constantDuration;
				    	}
				    }
				    
				    // next unit >
				    bufOffset += auSize;
				    
				    int curAuIndex = -1;
				    
					// The first header carries a full index and later ones carry deltas, summed
					// into auIndex.
					if (first && (auIndexLength > 0))
					{
						if (bitReader.remaining() < auIndexLength)
				    		break;

						curAuIndex = bitReader.getInt(auIndexLength);
						auIndex += curAuIndex;
					}
					else if (!first && (auIndexDeltaLength > 0))
					{
						if (bitReader.remaining() < auIndexDeltaLength)
				    		break;

						curAuIndex = bitReader.getInt(auIndexDeltaLength);
						auIndex += curAuIndex;
					}

					boolean hasCTS = false;
					int ctsDelta = 0;
					if (ctsDeltaLength > 0)
					{
						if (bitReader.remaining() < 1)
				    		break;

						hasCTS = bitReader.getBit() > 0;
						if (hasCTS)
						{
							if (bitReader.remaining() < ctsDeltaLength)
					    		break;

							ctsDelta = bitReader.getIntSigned(ctsDeltaLength);
						}
					}
					
					boolean hasDTS = false;
					int dtsDelta = 0;
					if (dtsDeltaLength > 0)
					{
						if (bitReader.remaining() < 1)
				    		break;

						hasDTS = bitReader.getBit() > 0;
						if (hasDTS)
						{
							if (bitReader.remaining() < dtsDeltaLength)
					    		break;
					    		
							dtsDelta = bitReader.getIntSigned(dtsDeltaLength);
						}
					}
						
					int rapFlag = 0;
					if (rapFlagLength > 0)
					{
						if (bitReader.remaining() < 1)
				    		break;
						rapFlag = bitReader.getBit();
					}
				
					int ssi = 0;
					if (streamStateLength > 0) 
					{
						if (bitReader.remaining() < streamStateLength)
				    		break;
						ssi = bitReader.getInt(streamStateLength);
					}
					
					// The first AU keeps the packet timestamp; later ones step forward, e.g. base
					// 90000 with frameDuration 1024 gives 90000, 91024, 92048.
					if (!first)
					{
						// set composition delta
						compTimecode = timecode.get();
						if (hasCTS)
							compTimecode = packetTimecode + ctsDelta;
						else if (frameDuration > 0)
							compTimecode += frameDuration;
						else
							compTimecode += rtpTrack.getSamplesPerFrame();
						
						timecode.setAbs(compTimecode);
					}
					
					// A DTS delta shifts the current timecode further, after any composition step.
					if (hasDTS)
					{
						compTimecode = timecode.get();
						compTimecode += dtsDelta;
						timecode.setAbs(compTimecode);
					}
					
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 88 + 104)+hasMarker+Base64.substring("", 683 / 225)+timecode.get()+FileChunk.toString(14 + 89, "")+auSize+Base64.substring("", 110 + 50)+auIndex+FileChunk.toString(-52 - -13, "")+ctsDelta+Base64.substring("", 105 - 88)+dtsDelta+Base64.substring("", 1549 / 245)+rapFlag+FileChunk.toString(45 + 64, "")+ssi);
					}

					if (auSize > 0)
					{
						// Bytes left from this AU's start to the packet end: with header 12,
						// adhLenBytes 4, auHeaderBytes 4, len 300 and no earlier AUs, 280 remain.
						int dataLen = offset+len-(offset+rtpHeaderLen+adhLenBytes+auHeaderBytes+(bufOffset-auSize));
						if (dataLen >= auSize)
						{
							// The packet's timecode is taken when it is created, after the
							// timecode updates above.
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(timecode.get());
							}	
							
							// The fragment refers into buf at the AU's start instead of copying
							// the bytes.
							PacketFragment fragment = new PacketFragment(buf, offset+rtpHeaderLen+adhLenBytes+auHeaderBytes+(bufOffset-auSize), auSize);
							pendingPacket.addFragment(fragment);
							
							// remove ADTS headers 
							IPacketFragment firstFragment = pendingPacket.getFragments().get(0);
							if (firstFragment != null)
							{
								if (firstFragment.getLen() >= 7)
								{
									AACFrame aacFrame = AACUtils.decodeFrame(firstFragment.getBuffer(), firstFragment.getOffset());
									if (aacFrame != null)
									{
										if (debugLog)
											WMSLoggerFactory.getLogger(null).info(FileChunk.toString(479 / 81, "")+pendingPacket.getSize()+FileChunk.toString(33 * 51, "")+aacFrame.toString());
										
										if (aacFrame.getSize() == pendingPacket.getSize())
										{
											// A missing track codec config is filled from the
											// decoded header, encoded into 2 bytes.
											if (rtpTrack.getCodecConfig() == null)
											{
												byte[] codecConfig = new byte[2];
												AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
												rtpTrack.setCodecConfig(codecConfig);
											}
											
											firstFragment.setOffset(firstFragment.getOffset()+7);
											firstFragment.setLen(firstFragment.getLen()-7);
											pendingPacket.setSize(pendingPacket.getSize() - 7);
										}
									}
								}
							}
							
							// Without time sync the AU is discarded, not queued for a later
							// packet.
							boolean timeSyncOK = rtcpHandler.isTimeSyncReady(rtpTrack, pendingPacket.getTimecode());
							if (!timeSyncOK)
								pendingPacket = null;

							if (timeSyncOK)
							{
								// Converts the RTP timecode to the synced timeline using the track
								// timescale.
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(), timescale);
								
								if (needCodecConfig)
								{
									byte[] codecConfig = rtpTrack.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(FileChunk.toString(10 + 123, "")+ DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(FileChunk.toString(1314 / 212, "")+aacFrame.toString());
										}
										
										RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, codecConfig);
									}
									// Cleared even when the track had no codec config, so it is
									// attempted only once.
									needCodecConfig = false;
								}
							
								if (debugLog)
									pendingPacket.setDebugLog(true);
								
								pendingPacket.write(rtpTrack, adjTimecode);
								// Each written AU gets a new packet; the next AU starts fresh.
								pendingPacket = null;
							}
							else
							{
								// Takes the place of writing while RTCP time sync is missing.
								checkRTCPMissingWarning();
							}
						}
					}			
					// From here on the index is read as a delta and timecodes step forward.
					first = false;
					
				}while(bitReader.count() < adhLenBits);
			}
			
			// Recorded after all AUs, so it reflects the packet's last AU timecode.
			lastTimecode = timecode.get();
		}
		catch (Exception e)
		{
			// Any failure while parsing, such as an index past the end of a short buffer, is
			// logged and the rest of the packet is dropped.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.substring("", 515 / 115)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		// Registers this object so RTCP events can ask getAdjTimecode for the current synced
		// position.
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// -1 means no timecode yet, or time sync not ready as checked below.
		if (lastTimecode == -1)
			return -1;
		
		if (rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
    		int timescale = rtpTrack.getTimescale();
    		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, timescale);
		}
		
		return -1;
	}
}
