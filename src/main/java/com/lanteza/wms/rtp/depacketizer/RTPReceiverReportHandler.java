/*
 * Tracks one source's packets. handleRTPPacket() records the source id, extended sequence range,
 * packet count and interarrival jitter. fillInRTCP() turns them into a report block and saves the
 * counts, so each report's loss fraction covers only the time since the previous report.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.net.SocketAddress;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Keeps the reception statistics of one RTP source and writes them as an RTCP receiver report block (RFC 3550 6.4.2).
 */
public class RTPReceiverReportHandler
{
	private long ssrc = -1;
	private long baseSeq = -1;
	private long maxSeq = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	private long lastTransit = Long.MIN_VALUE;
	private RTPSequence sequence = new RTPSequence();

	public synchronized void handleRTPPacket(SocketAddress sockAddress, RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		// A packet shorter than the 12-byte fixed header is ignored.
		if (len < 12)
			return;
		// Bytes 8 to 11 of the header; the id of the last packet wins.
		ssrc = readUInt32(buf, offset + 8);
		sequence.handleRTPPacket(rtpTrack, buf, offset, len);
		// The extended value keeps counting across 16-bit wraps, so maxSeq - baseSeq stays correct
		// past 65535.
		long seq = sequence.longValue();
		if (baseSeq == -1)
			baseSeq = seq;
		if (seq > maxSeq)
			maxSeq = seq;
		received++;

		int timescale = rtpTrack == null ? 0 : rtpTrack.getTimescale();
		if (timescale > 0)
		{
			// Arrival time in track clock units; at 90000 Hz, 1000 ms becomes 90000.
			long arrival = (System.currentTimeMillis() * timescale) / 1000;
			long transit = arrival - readUInt32(buf, offset + 4);
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				// Each new difference moves the estimate one sixteenth of the way, so starting
				// from 0 a difference of 160 makes jitter 10.
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	/**
	 * Writes a 24 byte report block at offset; lastSRTimestamp is the timestamp of the last sender report.
	 * @return false while no RTP packet has been received
	 */
	public synchronized boolean fillInRTCP(byte[] buf, int offset, long lastSRTimestamp)
	{
		if (received == 0)
			return false;
		// For example, a first sequence of 100, a highest of 199 and 95 packets received give
		// expected 100 and lost 5; duplicates can make lost negative.
		long expected = maxSeq - baseSeq + 1;
		long lost = expected - received;
		long expectedInterval = expected - expectedPrior;
		long lostInterval = expectedInterval - (received - receivedPrior);
		expectedPrior = expected;
		receivedPrior = received;
		// The lost share scaled to 256: 5 lost of 100 gives 1280 / 100 = 12; zero or negative
		// interval loss reports 0.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);
		// Clamped to the signed 24-bit range of the three bytes it fills.
		if (lost > 0x7fffff)
			lost = 0x7fffff;
		else if (lost < -0x800000)
			lost = -0x800000;

		writeUInt32(buf, offset, ssrc);
		buf[offset + 4] = (byte)fraction;
		buf[offset + 5] = (byte)(lost >> 16);
		buf[offset + 6] = (byte)(lost >> 8);
		buf[offset + 7] = (byte)lost;
		writeUInt32(buf, offset + 8, maxSeq);
		writeUInt32(buf, offset + 12, (long)jitter);
		writeUInt32(buf, offset + 16, lastSRTimestamp);
		writeUInt32(buf, offset + 20, 0); // the report is sent as the sender report arrives
		return true;
	}

	private static long readUInt32(byte[] buf, int offset)
	{
		// The first byte is widened to long, so its shift cannot make the value negative.
		return ((long)(buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16) | ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
	}

	private static void writeUInt32(byte[] buf, int offset, long value)
	{
		// Only the low 32 bits are written, high byte first.
		buf[offset] = (byte)(value >> 24);
		buf[offset + 1] = (byte)(value >> 16);
		buf[offset + 2] = (byte)(value >> 8);
		buf[offset + 3] = (byte)value;
	}
}
