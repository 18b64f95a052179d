/*
 * Turns FLV Speex audio packets into RTP packets and builds the SDP describe info for the track.
 * handleAMFPacket first sends any RTCP due, then drops packets that are too short or not Speex. It
 * strips the one-byte FLV audio header and cuts the rest into chunks, each stored after a 12-byte
 * gap and padded to a 4-byte boundary. The chunks are queued with addPendingBlock and written
 * together by writePendingBlocks. getDescribeInfo sets the timescale and channels fields from its
 * arguments and the first packet.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{	
	/**
	 * Largest payload per RTP packet, not counting the 12-byte gap or the padding.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	
	/**
	 * Both stay -1 until getDescribeInfo runs.
	 */
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex()
	{
		// 96 is the first RTP payload type in the dynamic range, so the real codec is named in the
		// SDP text.
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long ts)
	{
		int bytesWritten = 0;

		// RTCP goes out before the codec checks, so packets that are skipped below can still
		// trigger it.
		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, ts);

		try
		{
			// At least the FLV codec byte plus one data byte is needed, so audioDataSize below is
			// always at least 1.
			if (amfPacket.getSize() < 2)
				return bytesWritten;

			// 0x0B is the FLV sound format id checked for Speex; any other codec is ignored.
			int audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte()); 
			boolean isSpeex = audioCodec == 0x0B;
			
			if (!isSpeex)
				return bytesWritten;
					
			int audioCodecHdrSize = 1;
			int audioDataSize = amfPacket.getSize() - audioCodecHdrSize;
	
			byte[] data = amfPacket.getData();
	
			int rtpTimeScale = track.getTimescale();
	
			long currentPacketTs = 0;
			int offset = 0;
			do
			{
				// Takes the rest of the data, capped at maxPacketSize; e.g. 3000 data bytes give
				// chunks of 1438, 1438 and 124.
				int packetDataLen = maxPacketSize;
				if (packetDataLen > audioDataSize - offset)
					packetDataLen = audioDataSize - offset;
	
				// pad the payload to a multiple of 4 bytes
				int padding = 0;
				// e.g. a 1438-byte chunk has 1438 % 4 = 2, so 2 bytes of padding; a 124-byte chunk
				// needs none.
				if ((packetDataLen % 4) > 0)
					padding = 4 - (packetDataLen % 4);			
	
				// The first 12 bytes of the block stay empty here for the RTP header.
				int packetLen = 12 + packetDataLen + padding;
				
				byte[] newBlock = new byte[packetLen];
				
				// ts is in milliseconds and is scaled to the track clock; e.g. ts 500 at 16000 Hz
				// gives 8000. Every chunk of one AMF packet gets the same timestamp.
				currentPacketTs = (ts * rtpTimeScale) / 1000L;

				addPendingBlock(new PendingBlock(newBlock, packetLen, currentPacketTs));
				
				System.arraycopy(data, audioCodecHdrSize + offset, newBlock, 12, packetDataLen);
	
				for (int i = 0; i < padding; i++)
					newBlock[12 + packetDataLen + i] = (byte) (i == 0 ? 0x7F : 0xFF);
	
				offset += packetDataLen;
			} while (offset < audioDataSize);
			
			bytesWritten += writePendingBlocks(outputStream, track, sdpTypeId);
						
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.substring("", 1449) + ex.toString());
			ex.printStackTrace();
		}
		
		return bytesWritten;
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		// No data is held between calls, so there is nothing to flush.
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstPacket, AMFPacket stereoPacket, int trackBitrate, int timescale)
	{
		StringBuffer str = new StringBuffer();
		
		// Mono unless the FLV header byte says otherwise.
		channels = 1;
		this.timescale = timescale;
		
		try
		{
			if (firstPacket != null)
			{
				byte[] rawData = firstPacket.getData();
				
				int srcLen = firstPacket.getSize() - 1;
				
				// The 16000 default applies only when a first packet exists; with no packet a
				// non-positive timescale is passed through unchanged.
				if (this.timescale <= 0)
					this.timescale = 16000;

				int headerByte = rawData[0];	
				
				// Bit 0 of the FLV audio header byte is the sound-type flag, and 1 means stereo.
				if ((headerByte & 0x01) == 0x01)
					channels = 2;
			}
			
			str.append(Base64.substring("", 513) + sdpTypeId + Base64.substring("", 6) + this.timescale + "" + channels + Base64.substring("", 96));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.substring("", 73) + ex.toString());
		}
		
		RTPDescribeInfo sdpInfo = new RTPDescribeInfo();
		
		sdpInfo.setSDPStr(str.toString());
		sdpInfo.setTimescale(this.timescale);
		sdpInfo.setChannels(channels);
		sdpInfo.setSDPTypeId(sdpTypeId);
		
		return sdpInfo;
	}
}
