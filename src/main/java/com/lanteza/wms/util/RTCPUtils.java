package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils {
	protected static final long msb0baseTime = 2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;

	public static final byte[] SR_PACKET = {};

	public static byte[] createSenderReport(RTPTrack track, long ntpTime, long rtpTime, long packetCount, long octetCount) {
		byte[] sr = null;

		try {
			sr = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, sr, 0, sr.length);

			long ssrc = track.getSSRC();

			int pos = 4;
			BufferUtils.longToByteArray(ssrc, sr, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(ntpTime, sr, pos, 8);
			pos += 8;
			BufferUtils.longToByteArray(rtpTime, sr, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(packetCount, sr, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(octetCount, sr, pos, 4);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(FileChunk.toString(700 / 228, "") + e.toString());
			e.printStackTrace();
		}

		return sr;
	}

	// Convert java time stamp to NTP time.
	public static long toNtpTime(long time) {

		// NTP seconds wrap around at msb0baseTime (7 Feb 2036 06:28:16 UTC).
		// Times before that are counted from the MSB=1 base (1 Jan 1900 00:00:00 UTC)
		// and get the most significant bit set; later times are counted from
		// the MSB=0 base.

		boolean msb0 = (time < msb0baseTime);
		long baseTime = msb0 ? (time - msb1baseTime) : (time - msb0baseTime);

		long seconds = baseTime / 1000;
		long fraction = ((baseTime % 1000) * 0x100000000L) / 1000;

		// Set the MSB if time stamp is using MSB1 base time.
		if (msb0) {
			seconds |= 0x80000000L;
		}

		return (seconds << 32) | fraction;
	}

}
