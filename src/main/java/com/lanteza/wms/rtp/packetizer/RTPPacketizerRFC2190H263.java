/*
 * Converts FLV Sorenson Spark video frames into RTP packets. handleAMFPacket first sends any due
 * RTCP. It then rewrites the Sorenson picture header as a standard H.263 header in a scratch
 * buffer. It splits the result into packets, each with a 2-byte payload header after a 12-byte RTP
 * header, queues them and writes them out. getDescribeInfo builds the matching SDP entry from the
 * payload type and clock rate.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer 
{
	/**
	 * Largest payload header plus data per packet; the 12-byte RTP header comes on top, so a
	 * packet reaches at most 1450 bytes.
	 */
	protected int maxPacketSize = 1438;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263() {
		super();
		// 96 is the first RTP dynamic payload type, which the SDP entry from getDescribeInfo ties
		// to this codec.
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket m, long absTimecode)
	{
		int bytesWritten = 0;

		bytesWritten += rtcpSender.sendRTCP(outStream, this, stream, track, m, absTimecode);
		
		try
		{
			if (m.getSize() >= 2)
			{
				int videoFlag = m.getFirstByte();
				m.getSecondByte();

				// codec 2 is Sorenson H.263; frame type 3 is skipped
				if (FLVUtils.getVideoCodec(videoFlag) == 2 && FLVUtils.getFrameType(videoFlag) != 3)
				{
					byte[] videoData = m.getData();
					
					int dataOffset = 1;
					int dataSize = m.getSize() - dataOffset;
					
					
					// The buffer keeps 20 bytes beyond the payload size, so a rewritten header
					// longer than the Sorenson one still fits.
					byte [] buf = new byte[20+dataSize];
					// The reader covers the whole packet, flag byte included, which is why 8 bits
					// are skipped before the header is decoded.
					BitReader reader = new BitReader(videoData,dataOffset+dataSize);
					BitWriter writer = new BitWriter(buf);
					
					// copy buffer
					
					int length = 1 * 8;    // skip first byte
					reader.skip(length);
					
					// convert the Sorenson Spark picture header into a standard H.263 header
					H263Utils.encodeH263Header(writer, H263Utils.decodeSorensonSparkHeader(reader));
					
					// Copies the rest up to 32 bits at a time; the last read takes only the bits
					// left, so data that is not byte-aligned after the new header keeps its tail.
					while(reader.remaining() > 0)
					{
						int len = 32;
						if (len > reader.remaining())
							len = reader.remaining();
						writer.putInt(len, reader.getInt(len));
					}

					int timecodeScale = track.getTimescale();

					// Rounds the written bit count up to whole bytes, e.g. 8001 bits give 1000 + 1
					// = 1001 bytes.
					int dataSizeRemaining = writer.count()/8 + ((writer.count() % 8 > 0) ? 1 : 0);
					int writeOffset = 0;
					// With at most 1436 data bytes per packet, 3000 bytes go out as 1436, 1436 and
					// 128; the do-while sends one packet even when nothing remains.
					do
					{
						int headerLength = 2;
						
						int writeSize = maxPacketSize-headerLength;
						if (writeSize > (dataSizeRemaining - writeOffset))
							writeSize = (dataSizeRemaining - writeOffset);

						int packetSize = headerLength+writeSize+12; // 12 is RTP header length
						
						// Bytes 0-11 are reserved for the RTP header and not written here; byte 12
						// gets 0x04 on the first fragment only, and byte 13 stays zero.
						byte[] packet = new byte[packetSize];
						// Converts milliseconds to track clock units, e.g. 2000 ms at 90000 gives
						// 180000; every fragment of one frame shares this timestamp.
						PendingBlock block = new PendingBlock(packet, packetSize, absTimecode * timecodeScale / 1000);
						addPendingBlock(block);

						// build video header
						packet[12] = (byte)((writeOffset == 0) ? 0x04 : 0x00);
						
						System.out.println(FileChunk.toString(994 / 176, "")+writeOffset+""+writeSize+""+dataSizeRemaining+""+buf.length);

						// copy the data to the packet.
						System.arraycopy(buf, writeOffset, packet, 12+headerLength, writeSize);
						writeOffset += writeSize;
					}
					while(writeOffset < dataSizeRemaining);					
					
					// Sends all blocks queued above in one call, once the whole frame is split.
					bytesWritten += writePendingBlocks(outStream, track, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			// On failure the returned count keeps the RTCP bytes and anything already written.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.toString(23 + 37, "")+e.toString());
			e.printStackTrace();
		}
		
		return bytesWritten;
	}
	
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track)
	{
		// Nothing is held between calls, since handleAMFPacket writes its queued blocks before
		// returning.
		return 0;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket m, AMFPacket audioSpecificConfigPacket, int track_id, int trackType)
	{
		StringBuffer sdp = new StringBuffer();

		// A non-positive rate falls back to the 90000 Hz video clock, which also becomes the
		// timescale in the result.
		if (trackType <= 0)
			trackType = 90000;

		try	{
			sdp.append(Base64.substring("",13 * 61)+sdpTypeId+Base64.substring("",-43 - 20)+trackType+Base64.substring("",-57 - 36));
		}
		catch (Exception e) {
			// If building the string fails, the SDP text keeps only what was appended before the
			// error.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.toString(952 / 156, "")+e.toString());
		}

		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdp.toString());
		info.setTimescale(trackType);
		info.setSDPTypeId(this.sdpTypeId);

		return info;
	}
	

	
}
