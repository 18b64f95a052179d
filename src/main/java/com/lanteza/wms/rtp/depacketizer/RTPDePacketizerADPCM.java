/*
 * Depacketizes RTP audio for tracks whose sample type begins with a fixed prefix, turning each RTP
 * packet into one audio packet. For each packet, it feeds the receiver report handler, checks the
 * SSRC, strips padding, tracks the sequence and extends the 32-bit timestamp. It then builds a
 * packet with codec 1 and a header byte derived from the channel count and timescale, and adds the
 * payload after any extensions as a single fragment. The packet is written with the synced time
 * once the shared RTCP handler is ready; otherwise it is dropped. startup registers a generic SDES
 * handler, and getAdjTimecode exposes the synced time of the last packet.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler=new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int packetCount = 0;
	private boolean initialized = true;
	
	public RTPDePacketizerADPCM()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 11 - 10));
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.substring("", 1153 / 190)))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int maxPackets = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 1725 / 254)+rtpTrack.getTrackId()+""+length+Base64.substring("", 19 * 31)+DebugUtils.formatBytesShort(data,offset,maxPackets)+"");
		}
		
		if (!checkRTCPSSRC(socketAddress, rtpTrack, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, data, offset, length);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
	{
		if (debugLog)
		{
			int maxPackets = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 296 / 93)+rtpTrack.getTrackId()+""+length+FileChunk.toString(398 / 62, "")+DebugUtils.formatBytesShort(data,offset,maxPackets)+"");
		}
		
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, data, offset, length);
		
		if (!checkRTPSSRC(socketAddress, rtpTrack, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(rtpTrack, data, offset, length);
		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		this.timecodeRollover.set(timecode);
		lastTimecode = timecodeRollover.get();
		
		int timescale = rtpTrack.getTimescale();
		int audioChannels = rtpTrack.getChannelCount();
		
		setAudioCodecId(rtpTrack, 1);
		
		try
		{
			int ext = skipRTPExtensions(data, offset, length, 12);
			int _audioConfigIndex = 0;

			// currentPacket is cleared at the end of each pass. If an exception skips that step,
			// the next RTP payload is added to the same packet with its earlier timecode.
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);			
				currentPacket.setCodec(1);
				
				// Mono gives 2 and stereo gives 3, and sample-rate bits are then added. For
				// example, 16000 Hz stereo gives 3|8 = 0x0B, and 8000 Hz mono stays 2.
				int bb = 2+(audioChannels-1);
				
				// add sample rate flags based on the timescale
				if (timescale > 22050)
					bb = (byte)(bb | 0xC);
				else if (timescale > 11025)
					bb = (byte)(bb | 8);
				else if (timescale > 8000)
					bb = (byte)(bb | 4);
				
				System.out.println(FileChunk.toString(926 / 140, "")+timescale+""+audioChannels+""+Integer.toHexString(bb&0xff));

				currentPacket.setFrameType(bb);
				currentPacket.setTimecode(timecodeRollover.get());
			}
			
			
			// The payload starts after the 12-byte header and any extensions, so each RTP packet
			// becomes exactly one fragment.
			PacketFragment fragment = new PacketFragment(data, offset+ext+_audioConfigIndex, length-(ext+_audioConfigIndex));
			currentPacket.addFragment(fragment);
			packetCount++;
				
			// Until sync is ready, packets are discarded and only the missing-RTCP warning check
			// runs.
			boolean syncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if (!syncReady)
			{
				if (!syncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long ts = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				
				currentPacket.write(rtpTrack, ts);
			}
			
			currentPacket = null;
			packetCount = 0;
		}
		catch(Exception e)
		{
			// Errors are logged at debug level only, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(49 * 49, "")+e.toString());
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

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 when no packet has arrived yet or when sync is not ready.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		return -1;
	}
}
