/*
 * sendRTCP is called with each packet and limits itself by wallclock time. createSenderReport
 * builds the fixed-size report, and writeUInt32 lays out each of its big-endian words. The only
 * state is the time of the last send.
 */
package com.lanteza.wms.rtp.packetizer;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Sends an RTCP sender report (RFC 3550 6.4.1) on the track's RTCP channel with the first packet and then every
 * interval: it maps the packet's time to wallclock (NTP) time and carries the packetizer's packet and octet counts.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final long NTPOFFSET = 2208988800000L; // 1900 to 1970 in milliseconds
	/**
	 * 4 header bytes + SSRC 4 + NTP 8 + RTP timestamp 4 + packet count 4 + octet count 4, with no
	 * report blocks; the length field becomes 28/4 - 1 = 6.
	 */
	public static final int SENDERREPORTSIZE = 28;

	private int interval = 5000;
	/**
	 * -1 means nothing has been sent yet, so the first call always sends.
	 */
	private long lastSendTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long absTimecode)
	{
		long now = System.currentTimeMillis();
		// With interval 5000 and a last send at 9000, a call at 12000 returns 0 and a call at
		// 14000 sends.
		if (lastSendTime >= 0 && (now - lastSendTime) < interval)
			return 0;
		lastSendTime = now;

		int timescale = rtpTrack.getTimescale();
		// A missing or non-positive track timescale falls back to 90000.
		if (timescale <= 0)
			timescale = 90000;
		long packetCount = 0;
		long octetCount = 0;
		// Counts come only from an RTPPacketizerBase; any other packetizer reports zero packets
		// and octets.
		if (packetizer instanceof RTPPacketizerBase)
		{
			packetCount = ((RTPPacketizerBase)packetizer).getPacketCount();
			octetCount = ((RTPPacketizerBase)packetizer).getRTCPOctetCount();
		}
		// absTimecode in milliseconds is scaled to the track clock: 2000 ms at 90000 gives 180000.
		byte[] report = createSenderReport(rtpTrack.getSSRC(), now, Math.round(absTimecode * timescale / 1000.0), packetCount, octetCount);
		return rtpTrack.sendRCTPMessage(outputStream, report, 0, report.length);
	}

	public static byte[] createSenderReport(long ssrc, long wallclockMillis, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] report = new byte[SENDERREPORTSIZE];
		// 0x80 is version 2 with no padding and a report count of 0; 200 is the sender report
		// packet type.
		report[0] = (byte)0x80;
		report[1] = (byte)200;
		report[2] = 0;
		report[3] = (byte)((SENDERREPORTSIZE / 4) - 1);
		writeUInt32(report, 4, ssrc);
		long ntpMillis = wallclockMillis + NTPOFFSET;
		writeUInt32(report, 8, ntpMillis / 1000);
		// The NTP fraction is the millisecond remainder scaled to 2^32: a remainder of 250 gives
		// (250 << 32) / 1000 = 1073741824, a quarter second.
		writeUInt32(report, 12, ((ntpMillis % 1000) << 32) / 1000);
		writeUInt32(report, 16, rtpTimestamp);
		writeUInt32(report, 20, packetCount);
		writeUInt32(report, 24, octetCount);
		return report;
	}

	private static void writeUInt32(byte[] buf, int offset, long value)
	{
		// Only the low 32 bits are written, most significant byte first; higher bits of value are
		// dropped.
		buf[offset] = (byte)(value >> 24);
		buf[offset + 1] = (byte)(value >> 16);
		buf[offset + 2] = (byte)(value >> 8);
		buf[offset + 3] = (byte)value;
	}
}
