/*
 * Each test builds its inputs by hand and checks the bytes or state that come out. The packetizer
 * test feeds one FLV audio packet to an interleaved track and collects the output in memory. It
 * then splits that output into channel-tagged frames and checks the RTCP report and the RTP
 * packets field by field. The listener tests run each listener as a daemon thread and stop it with
 * unbind or quit.
 */
package com.lanteza.wms.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastListener;
import com.lanteza.wms.rtp.transport.RTPMulticastListener2;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.VHost;

/**
 * A live MP3 audio packet through the RFC 2250 packetizer of an interleaved RTP track: an RTCP sender report
 * goes first, then the frame is cut into RTP packets with consecutive sequence numbers, the fragment offset
 * in the MPEG audio header and the marker bit on the last one. The multicast listeners that carry RTP: a
 * send-only one stops when unbound, and a shared one hands a datagram to the group bound on its port.
 */
public class RTPPacketizerTest
{
	/**
	 * Big-endian unsigned 16-bit read; masking with 0xff stops sign extension, so bytes 0x01 0xF4
	 * give 500, not a negative number.
	 */
	private static int u16(byte[] b, int o)
	{
		return ((b[o] & 0xff) << 8) | (b[o + 1] & 0xff);
	}

	/**
	 * The cast to long before the shift keeps values from 0x80000000 up positive, so they compare
	 * equal to the long SSRC.
	 */
	private static long u32(byte[] b, int o)
	{
		return ((long)u16(b, o) << 16) | u16(b, o + 2);
	}

	@Test
	public void liveMP3PacketBecomesSenderReportAndRTPPackets()
	{
		RTPSession session = new RTPSession("1");
		RTPStream rtpStream = new RTPStream(null, "stream");
		rtpStream.setSession(session);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		// Interleaved output carries a channel byte per frame; channels 2 and 3 are the values
		// checked below for RTP and RTCP.
		track.setInterleaved(true);
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);
		track.setTimescale(90000);

		IRTPPacketizer packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.init(new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_"), session);

		// One flag byte plus 2000 payload bytes; data[1] is 1, so first[16] == 1 shows the payload
		// starts right after the 12-byte RTP header and the 4-byte MPEG audio header.
		byte[] data = new byte[2001];
		data[0] = 0x2F; // FLV audio tag: codec 2 (MP3)
		for (int i = 1; i < data.length; i++)
			data[i] = (byte)i;
		AMFPacket packet = new AMFPacket(8, 1, data.length);
		packet.addData(data, 0, data.length);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Timecode 1000 ms at timescale 90000 gives the RTP timestamp 90000 that the asserts
		// expect.
		packetizer.handleAMFPacket(out, null, track, packet, 1000);

		List<byte[]> frames = new ArrayList<byte[]>();
		List<Integer> channels = new ArrayList<Integer>();
		byte[] bytes = out.toByteArray();
		// Each interleaved frame is '$', a channel byte, a 16-bit length, then the packet, so pos
		// advances by 4 + len.
		for (int pos = 0; pos < bytes.length; )
		{
			assertEquals('$', bytes[pos]);
			int len = u16(bytes, pos + 2);
			byte[] frame = new byte[len];
			System.arraycopy(bytes, pos + 4, frame, 0, len);
			channels.add(bytes[pos + 1] & 0xff);
			frames.add(frame);
			pos += 4 + len;
		}
		assertEquals(3, frames.size());

		byte[] sr = frames.get(0);
		assertEquals(3, (int)channels.get(0));
		// Sender report: packet type 200 at byte 1, SSRC at byte 4, RTP timestamp at byte 16.
		assertEquals(28, sr.length);
		assertEquals(200, sr[1] & 0xff);
		assertEquals(track.getSSRC(), u32(sr, 4));
		assertEquals(90000, u32(sr, 16));

		byte[] first = frames.get(1);
		byte[] last = frames.get(2);
		assertEquals(2, (int)channels.get(1));
		assertEquals(0x80, first[0] & 0xff);
		// Payload type 14 is MPEG audio; only the last packet has the marker bit 0x80.
		assertEquals(14, first[1] & 0xff);
		assertEquals(0x80 | 14, last[1] & 0xff);
		assertEquals(u16(first, 2) + 1, u16(last, 2));
		assertEquals(90000, u32(first, 4));
		assertEquals(track.getSSRC(), u32(last, 8));
		// Bytes 14-15 hold the fragment offset: 0 for the first packet, then the count of payload
		// bytes already sent.
		assertEquals(0, u16(first, 14));
		assertEquals(first.length - 16, u16(last, 14));
		assertEquals(2000, first.length - 16 + last.length - 16);
		assertEquals(1, first[16]);
		assertEquals(packetizer.getNextSequence(), u16(last, 2) + 1);
	}

	@Test
	public void sendOnlyMulticastListenerStopsOnUnbind() throws Exception
	{
		RTPMulticastListener listener = new RTPMulticastListener();
		listener.bind(new RTPUDPDatagramConfig(), null, new RTPPort(null, 5004, "239.1.2.3", 5004, true), "239.1.2.3", 5004, 2);
		listener.setDaemon(true);
		listener.start();
		listener.unbind();
		// The timed join keeps the test from hanging if the thread does not stop.
		listener.join(3000);
		assertFalse(listener.isRunning());
	}

	@Test
	public void sharedMulticastListenerHandsDatagramToItsGroup() throws Exception
	{
		// Opening and closing a socket yields a port number to bind the listener on.
		DatagramSocket sender = new DatagramSocket();
		int port = sender.getLocalPort();
		sender.close();
		final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		listener.bind("239.1.2.4", new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session) {}
			public void sessionClosed(IUDPTransportSession session) {}
			public void handleMessage(SocketAddress remoteAddress, Object message)
			{
				received.add(message);
			}
		});
		listener.setDaemon(true);
		listener.start();
		sender = new DatagramSocket();
		// Sent to loopback at the port, not to the group address, yet it is expected at the
		// handler bound for the group.
		sender.send(new DatagramPacket(new byte[12], 12, InetAddress.getLoopbackAddress(), port));
		sender.close();
		Object message = received.poll(2, TimeUnit.SECONDS);
		// quit runs before the assert, so the thread stops whether or not a message came in the 2
		// s poll.
		listener.quit();
		assertNotNull(message);
	}
}
