/*
 * Packetizes FLV MP3 audio into RTP. handleAMFPacket sends any due RTCP, then splits the bytes
 * after the flag byte into packets. Each packet has a 4-byte audio header carrying the fragment
 * offset; the packets are queued and then written out. getDescribeInfo reads the first MP3 frame
 * header to set the sample rate and channel count fields. It then places both in the SDP entry and
 * the returned description.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer 
{
	/**
	 * Leaves 1356 data bytes per packet after the 4-byte audio header; the 12-byte RTP header
	 * comes on top.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	/**
	 * Both fields are -1 until getDescribeInfo sets them.
	 */
	protected int timecodeScale = -1;
	protected int numChannels = -1;

	public RTPPacketizerRFC2250MP3() {
		super();
		// 14 is the static RTP payload type for MPEG audio.
		sdpTypeId = 14;
	}

	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket m, long absTimecode) 
	{
		int bytesWritten = 0;

		bytesWritten += rtcpSender.sendRTCP(outStream, this, stream, track, m, absTimecode);

		try {
			if (m.getSize() >= 2)
			{
				int flvFlag = m.getFirstByte();
				// codec 2 is MP3
				if (FLVUtils.getAudioCodec(flvFlag) == 2)
				{
					byte [] audioData = m.getData();
					int dataOffset = 1;
					int dataSize = m.getSize() - dataOffset;

					// This local hides the field of the same name, so packet timestamps use the
					// track's timescale rather than the rate found by getDescribeInfo.
					int timecodeScale = track.getTimescale();

					int dataSizeRemaining = dataSize;
					int writeOffset = 0;
					// For 3000 data bytes the loop sends 1356, 1356 and 288 bytes at offsets 0,
					// 1356 and 2712; an empty frame still yields one header-only packet.
					do
					{
						int headerLength = 4;
						
						int writeSize = maxPacketSize-headerLength;
						if (writeSize > (dataSizeRemaining - writeOffset))
							writeSize = (dataSizeRemaining - writeOffset);

						int packetSize = headerLength+writeSize+12; // 12 is RTP header length
						
						// The offset goes in two bytes at packet index 14, the second half of the
						// audio header, so each fragment can be placed; bytes 12-13 stay zero.
						byte[] packet = new byte[packetSize];
						PendingBlock block = new PendingBlock(packet, packetSize, absTimecode * timecodeScale / 1000);
						addPendingBlock(block);

						// build audio header
						BufferUtils.intToByteArray(writeOffset,packet,12+2,2);

						// copy the data to the packet.
						System.arraycopy(audioData, dataOffset + writeOffset, packet, 12+headerLength, writeSize);
						// Offsets count from the byte after the flag, which is why the copy source
						// adds dataOffset.
						writeOffset += writeSize;
					}
					while(writeOffset < dataSizeRemaining);					
					
					// Sends every block queued for this frame in one call.
					bytesWritten += writePendingBlocks(outStream,track, sdpTypeId);
				}
			} 
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.toString(15 * 41, "")+e.toString());
			e.printStackTrace();
		}
		return bytesWritten;
	}

	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}


	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket m, AMFPacket audioSpecificConfigPacket, int id, int timescale)
	{
		StringBuffer sdp = new StringBuffer();
		// Each call resets the channel count to 0 and the rate to the caller's timescale; a
		// decoded header replaces the rate only when that timescale is not positive.
		numChannels = 0;
		timecodeScale = timescale;

		try	{
			if (m != null) {
				byte[] mp3Data = m.getData();
				int dataOffset = 1;
				int dataSize = m.getSize() - dataOffset;
				byte[] headerBytes = new byte[4];
				// Takes the 4 bytes after the flag byte; a packet shorter than 5 bytes throws
				// here, leaving the SDP text empty.
				System.arraycopy(mp3Data, dataOffset, headerBytes, 0, headerBytes.length);
				MP3HeaderData header = new MP3HeaderData();
				int resyncValue = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, header);
				// A zero result means no frame sync was found, so the channel count stays 0 and
				// the rate stays as passed in.
				if (resyncValue != 0)
				{
					MP3BufferedDecoder.decodeHeader(resyncValue, 0, header);
					
					if (this.timecodeScale <= 0)
						this.timecodeScale = MP3BufferedDecoder.frequency(header);
					
					numChannels = 0;
					// Modes 0 to 2 carry two channels and mode 3 one; any other value keeps 0.
					switch(header.h_mode)
					{
						case 0: // stereo
							numChannels = 2;
							break;
						case 1: // joint stereo
							numChannels = 2;
							break;
						case 2: // dual channel
							numChannels = 2;
							break;
						case 3: // single channel
							numChannels = 1;
							break;
						default:
							break;
					}
				}
			}
			
			sdp.append(Base64.substring("", 11 * 43)+sdpTypeId+Base64.substring("", 21 - -64)+this.timecodeScale+""+numChannels+FileChunk.toString(6 - -38, ""));

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.substring("",19 + 91)+e.toString());
		}

		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdp.toString());
		// Reports the field, which holds the header's sample rate when the caller passed no
		// positive timescale.
		info.setTimescale(timecodeScale);
		info.setChannels(numChannels);
		info.setSDPTypeId(this.sdpTypeId);
		
		return info;
	}


}
