package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Extends the 16 bit RTP sequence number of each packet to a 64 bit value that keeps counting across wraps.
 */
public class RTPSequence
{
	/**
	 * -1 means no packet seen yet.
	 */
	private int lastSeq = -1;
	private long cycles = 0;
	private long value = -1;

	private static int getSequenceNumber(byte[] buf, int offset)
	{
		// Sequence number is header bytes 2..3.
		return ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
	}

	public synchronized void handleRTPPacket(RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		if (len < 4)
			return;
		int seq = getSequenceNumber(buf, offset);
		if (lastSeq == -1)
			lastSeq = seq;
		else if (seq < lastSeq && (lastSeq - seq) > 0x8000)
		{
			cycles += 0x10000;
			lastSeq = seq;
		}
		else if (seq > lastSeq && (seq - lastSeq) > 0x8000)
		{
			// late packet from before the last wrap
			value = cycles - 0x10000 + seq;
			return;
		}
		else if (seq > lastSeq)
			lastSeq = seq;
		value = cycles + seq;
	}

	public synchronized long longValue()
	{
		return value;
	}
}
