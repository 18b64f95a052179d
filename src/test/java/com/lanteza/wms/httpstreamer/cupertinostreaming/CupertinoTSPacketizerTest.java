/*
 * Checks that CupertinoTSPacketizer turns an H.264 key frame into 188-byte transport packets
 * carrying one video PES with PCR, PTS, DTS and Annex B units. It also checks that an AAC packet
 * group becomes one audio PES of ADTS frames. The helpers build AMF packets and read 33-bit PES
 * timestamps back out of the output.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CupertinoTSPacketizerTest
{
	/**
	 * Copies the bytes into the buffer that AMFPacket allocates at the given size; the tests pass
	 * type 9 for video and 8 for audio.
	 */
	private static AMFPacket packet(int type, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		return packet;
	}

	private static long timestamp(byte[] b, int o)
	{
		// Rebuilds a 33-bit PTS or DTS from five bytes and skips their marker bits. The first term
		// is widened to long because its bit 32 would overflow an int.
		return ((long)(b[o] & 0x0E) << 29) | ((b[o + 1] & 0xFF) << 22) | ((b[o + 2] & 0xFE) << 14) | ((b[o + 3] & 0xFF) << 7) | ((b[o + 4] & 0xFE) >> 1);
	}

	@Test
	public void keyFrameBecomesOnePESWithPCRPTSDTSAndAnnexBNalUnits()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		packetizer.videoCodecConfigIngest(packet(9, new byte[] {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 2, 0x67, 0x42, 1, 0, 2, 0x68, (byte)0xCE}));
		// key frame, composition offset 80 ms, one 400 byte IDR NAL unit
		byte[] video = new byte[5 + 4 + 400];
		video[0] = 0x17;
		video[1] = 1;
		video[4] = 80;
		video[7] = 0x01;
		video[8] = (byte)0x90;
		video[9] = 0x65;
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet(9, video), 9, 7, false, 1000, 90000);
		holder.setKey(true);
		byte[] ts = packetizer.videoPacketToTS(holder);

		// The PES is 19 header bytes plus 422 elementary bytes, 441 in all. Packet one carries 176
		// of them after its 8-byte PCR adaptation field, packet two carries 184, and the last 81
		// fill a third packet.
		assertEquals(3 * 188, ts.length);
		ByteArrayOutputStream pes = new ByteArrayOutputStream();
		for (int i = 0; i < ts.length; i += 188)
		{
			assertEquals(0x47, ts[i] & 0xFF);
			assertEquals(i == 0 ? 0x41 : 0x01, ts[i + 1] & 0xFF);	// payload start on the first packet, PID 0x100
			assertEquals(i / 188, ts[i + 3] & 0x0F);	// continuity counter
			// The payload starts after the 4-byte header, plus the adaptation field's length byte
			// and its length when flag 0x20 is set.
			int payload = 4 + ((ts[i + 3] & 0x20) != 0 ? 1 + (ts[i + 4] & 0xFF) : 0);
			pes.write(ts, i + payload, 188 - payload);
		}
		// first adaptation field: random access and PCR equal to the DTS
		assertEquals(0x50, ts[5] & 0xFF);
		// Only the 33-bit PCR base is read; the extension is ignored.
		long pcr = ((ts[6] & 0xFFL) << 25) | ((ts[7] & 0xFF) << 17) | ((ts[8] & 0xFF) << 9) | ((ts[9] & 0xFF) << 1) | ((ts[10] & 0x80) >> 7);
		assertEquals(90000, pcr);

		byte[] p = pes.toByteArray();
		assertArrayEquals(new byte[] {0, 0, 1, (byte)0xE0}, Arrays.copyOf(p, 4));
		assertEquals(0xC0, p[7] & 0xFF);
		// The PTS is the DTS plus the 80 ms composition offset at 90 ticks per ms: 90000 + 7200.
		assertEquals(90000 + 80 * 90, timestamp(p, 9));
		assertEquals(90000, timestamp(p, 14));
		byte[] es = Arrays.copyOfRange(p, 19, p.length);
		assertArrayEquals(new byte[] {0, 0, 0, 1, 9, (byte)0xF0, 0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, (byte)0xCE, 0, 0, 0, 1, 0x65}, Arrays.copyOf(es, 23));
		// The elementary stream is a 6-byte delimiter, SPS 4+2, PPS 4+2, then the IDR unit with
		// its start code, 4+400.
		assertEquals(6 + 6 + 6 + 4 + 400, es.length);
		assertTrue((ts[2 * 188 + 3] & 0x20) != 0);	// the last packet is stuffed through its adaptation field
	}

	@Test
	public void audioGroupBecomesOnePESOfADTSFramesWithTheSequenceHeadersConfig()
	{
		List<CupertinoPacketHolder> group = new ArrayList<CupertinoPacketHolder>();
		// AAC sequence header: LC, sample rate index 3 (48 kHz), 1 channel; then two raw frames of 3 bytes
		group.add(new CupertinoPacketHolder(packet(8, new byte[] {(byte)0xAF, 0, 0x11, (byte)0x88}), 8, 10, true, 0, 0));
		group.add(new CupertinoPacketHolder(packet(8, new byte[] {(byte)0xAF, 1, 1, 2, 3}), 8, 10, false, 0, 1800));
		group.add(new CupertinoPacketHolder(packet(8, new byte[] {(byte)0xAF, 1, 4, 5, 6}), 8, 10, false, 21, 3690));
		byte[] ts = new CupertinoTSPacketizer().audioPacketsToTS(group);

		assertEquals(188, ts.length);
		assertEquals(0x41, ts[1] & 0xFF);	// PID 0x101
		int payload = 4 + 1 + (ts[4] & 0xFF);
		byte[] p = Arrays.copyOfRange(ts, payload, 188);
		// PES length = 3 flag bytes + 5 PTS bytes, plus two frames of 7 ADTS bytes and 3 raw bytes
		// each.
		assertArrayEquals(new byte[] {0, 0, 1, (byte)0xC0, 0, 8 + 2 * 10}, Arrays.copyOf(p, 6));	// audio PES with its length
		assertEquals(1800, timestamp(p, 9));
		byte[] adts = {(byte)0xFF, (byte)0xF1, 0x4C, 0x40, 0x01, 0x5F, (byte)0xFC, 1, 2, 3};
		assertArrayEquals(adts, Arrays.copyOfRange(p, 14, 24));
		// The second frame's first raw byte sits at 14 + 10 + 7 = 31.
		assertEquals(4, p[31]);
	}
}
