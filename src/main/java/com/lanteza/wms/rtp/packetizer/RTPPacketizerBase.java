/*
 * Shared machinery for RTP packetizers. Subclasses build payload buffers that leave the first 12
 * bytes free and queue them as pending blocks. They then call writePendingBlocks, which stamps
 * each block with an RTP header, sends it through the track and updates the packet and byte
 * counters. The sequence counter carries across every flush until resetSequence clears it. init
 * must run before a subclass uses rtcpSender.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	/**
	 * Fixed RTP header length; payload buffers reserve exactly this many leading bytes for
	 * fillHeader to overwrite.
	 */
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;

	/*
	 * An RTP packet buffer queued for sending, with its size and RTP timestamp
	 */
	protected class PendingBlock
	{
		byte[] buffer = null;
		int size = 0;
		long timecode = 0;

		public PendingBlock(byte[] buffer, int size, long timecode)
		{
			this.buffer = buffer;
			this.size = size;
			this.timecode = timecode;
		}
	}

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();

	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}

	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = FileChunk.toString(1435 / 227, "");
	protected int sdpTypeId = 0;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	protected void fillHeader(byte[] buffer, boolean marker, long sequence, long timecode, long ssrc, int payloadType)
	{
		// 0x80 sets version 2 with no padding, no extension and no CSRC entries.
		buffer[0] = (byte) (0x80 & 0xFF);
		// The marker goes in the top bit and the payload type in the low seven, so payloadType is
		// expected to fit in 7 bits.
		buffer[1] = (byte) (((marker ? 1 : 0) << 7) + payloadType);
		BufferUtils.longToByteArray(sequence, buffer, 2, 2);
		BufferUtils.longToByteArray(timecode, buffer, 4, 4);
		BufferUtils.longToByteArray(ssrc, buffer, 8, 4);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long getByteCount()
	{
		return byteCount.get();
	}

	public long getRTCPOctetCount()
	{
		long rc = 0;

		rc = byteCount.get();
		// Subtracts 12 header bytes per packet so only payload is counted, e.g. 3 packets
		// totalling 1036 bytes give 1000.
		rc -= packetCount.get() * RTPPacketizerBase.RTPHEADERSIZE;

		return rc;
	}

	protected int writePendingBlocks(OutputStream outputStream, RTPTrack rtpTrack, int stdpTypeId)
	{
		int rc = 0;
		int count = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();

		if (count > 0)
		{
			PendingBlock block = null;

			for (int i = 0; i < count; i++)
			{
				block = pendingBlocks.get(i);

				// Pre-increment means the first packet after resetSequence carries 1; only the low
				// 16 bits reach the header.
				sequence++;
				// Only the last block of a flush gets the marker bit, so a frame split across
				// several blocks is marked on its final packet alone.
				boolean marker = i == (count - 1);

				fillHeader(block.buffer, marker, sequence, block.timecode, ssrc, stdpTypeId);

				rtpTrack.sendRTPMessage(outputStream, block.buffer, 0, block.size);
				rc += block.size;

				packetCount.incrementAndGet();
				byteCount.addAndGet(block.size);
			}

			// Blocks go out in insertion order and the list is emptied so the next flush starts
			// clean.
			pendingBlocks.clear();
		}

		return rc;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
	{
		sequence = 0;
	}

	public int getNextSequence()
	{
		// Predicts the sequence number the next header will carry, wrapped to 16 bits, e.g.
		// sequence 65535 gives 0.
		return (int) ((sequence + 1) & 0xFFFFL);
	}

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket audioCodecConfigPacket)
	{
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
