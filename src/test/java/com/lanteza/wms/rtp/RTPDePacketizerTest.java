package com.lanteza.wms.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerADPCM;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MP3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2250MPEG2;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3106MPEG4;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerScreenCodec;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerSorensonVideo3;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerSpeex;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperPacketSorter;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption;
import com.lanteza.wms.rtp.depacketizer.RTPReceiverReportHandler;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRTCPSender;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/**
 * RTP packets made by the test through the RFC 2250 MP3 depacketizer of a published RTP stream: an RTCP sender
 * report gives the time base, then an MPEG audio frame in one RTP packet is counted for the receiver report, sets
 * the stream's audio codec and is written to the live stream. The write stops at the licence check of the live
 * receiver (LiveReceiver.addDataData: licenseHolder.isValid() is false, then ModuleConnect.getN(145) reads the hidden
 * table), so the test asserts the steps before it.
 */
public class RTPDePacketizerTest
{
	private static final long SSRC = 0x1234abcdL;

	private static byte[] rtp(int seq, long timestamp, byte[] payload)
	{
		byte[] packet = new byte[12 + 4 + payload.length];
		packet[0] = (byte)0x80;
		packet[1] = (byte)(0x80 | 14);
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
		{
			packet[4 + i] = (byte)(timestamp >> (24 - 8 * i));
			packet[8 + i] = (byte)(SSRC >> (24 - 8 * i));
		}
		System.arraycopy(payload, 0, packet, 16, payload.length);
		return packet;
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mp3FrameInRTPReachesThePublishedStream()
	{
		IRTPDePacketizer depacketizer = new RTPDePacketizerRFC2250MP3();
		RTPTrack track = publish(depacketizer);
		IMediaStream stream = track.getRTPStream().getStream();
		assertNotNull(stream);

		byte[] frame = new byte[417]; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz
		frame[0] = (byte)0xFF;
		frame[1] = (byte)0xFB;
		frame[2] = (byte)0x90;
		frame[3] = (byte)0x64;
		byte[] packet = rtp(7, 9000, frame);
		depacketizer.handleRTPPacket(SENDER, track, packet, 0, packet.length);

		byte[] report = new byte[24];
		assertTrue(depacketizer.getReceiverReportHandler().fillInRTCP(report, 0, 0));
		assertEquals(SSRC, ((report[0] & 0xffL) << 24) | ((report[1] & 0xff) << 16) | ((report[2] & 0xff) << 8) | (report[3] & 0xff));
		assertEquals(7, report[11]);

		assertEquals(2, stream.getPublishAudioCodecId());
	}

	@Test
	public void timecodeProviderGivesTheSyncedTimecodeOfTheLastPacket()
	{
		byte[] senderReport = RTPPacketizerRTCPSender.createSenderReport(SSRC, System.currentTimeMillis(), 9000, 0, 0);
		byte[] first = rtp(7, 18000, new byte[8]);
		byte[] next = rtp(8, 27000, new byte[8]);
		for (IRTPDePacketizer depacketizer : new IRTPDePacketizer[] { new RTPDePacketizerADPCM(), new RTPDePacketizerG711ALaw(), new RTPDePacketizerRFC2250MPEG2(),
				new RTPDePacketizerRFC2250MP3(), new RTPDePacketizerRFC3106MPEG4(), new RTPDePacketizerSpeex(), new RTPDePacketizerSorensonVideo3(),
				new RTPDePacketizerRFC2190H263(), new RTPDePacketizerScreenCodec() })
		{
			IRTPTimecodeProvider provider = (IRTPTimecodeProvider)depacketizer;
			RTPTrack track = new RTPTrack("trackID=0");
			track.setStream(new RTPStream(null, "1"));
			track.setTimescale(9000);
			depacketizer.init(null, null);
			depacketizer.startup(track);
			depacketizer.handleRTCPPacket(SENDER, track, senderReport, 0, senderReport.length);
			depacketizer.handleRTPPacket(SENDER, track, first, 0, first.length);
			long adjTimecode = provider.getAdjTimecode(track);
			depacketizer.handleRTPPacket(SENDER, track, next, 0, next.length);
			assertEquals(depacketizer.getClass().getSimpleName(), adjTimecode + 1000, provider.getAdjTimecode(track));
		}
	}

	@Test
	public void receiverReportCountsLossAcrossTheSequenceWrap()
	{
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();
		for (int seq : new int[] { 65534, 65535, 1 })
		{
			byte[] packet = rtp(seq, 0, new byte[0]);
			handler.handleRTPPacket(null, null, packet, 0, packet.length);
		}
		byte[] report = new byte[24];
		assertTrue(handler.fillInRTCP(report, 0, 0x11223344L));
		assertEquals(64, report[4] & 0xff); // 1 of 4 expected packets lost
		assertEquals(1, report[7]);
		assertEquals(1, report[9]); // extended highest sequence 0x00010001
		assertEquals(1, report[11]);
		assertEquals(0x44, report[19]);
	}

	/** A track of a published RTP stream, its depacketizer started and given a sender report. */
	private RTPTrack publish(IRTPDePacketizer depacketizer)
	{
		File home = folder.getRoot();
		new File(home, "live").mkdirs();
		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(home.getAbsolutePath() + File.separator);
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
		RTPSession session = new RTPSession("1");
		session.setVHost(vhost);
		session.setAppInstance(new Application("live", vhost).getAppInstance("_definst_"));
		RTPStream rtpStream = new RTPStream(vhost.getRTPContext(), "1");
		rtpStream.setSession(session);
		rtpStream.setAppName("live");
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName("rtpstream");
		rtpStream.setStreamType("live");
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		assertTrue(rtpStream.createStream(new RTPRequestStatus()));
		RTPTrack track = new RTPTrack("trackID=0");
		track.setStream(rtpStream);
		track.setTimescale(90000);
		depacketizer.init(vhost.getRTPContext(), null);
		depacketizer.startup(track);
		byte[] senderReport = RTPPacketizerRTCPSender.createSenderReport(SSRC, System.currentTimeMillis(), 9000, 0, 0);
		depacketizer.handleRTCPPacket(SENDER, track, senderReport, 0, senderReport.length);
		return track;
	}

	private static final InetSocketAddress SENDER = new InetSocketAddress("127.0.0.1", 5000);

	// Video depacketizers and the wrappers around them, on a published stream: the frame a depacketizer
	// writes sets the stream's video packet size before the write stops at the licence check.

	/** A screen video packet: two header bytes (flags 0x40 frame start, 0x20 frame end) then payloadLen bytes. */
	private static byte[] screen(int seq, int flags, int payloadLen)
	{
		byte[] packet = rtp(seq, 9000, new byte[payloadLen]);
		packet[12] = (byte)flags;
		return packet;
	}

	@Test
	public void h263FrameIsWrittenWhenTheNextFrameStarts()
	{
		RTPDePacketizerRFC2190H263 depacketizer = new RTPDePacketizerRFC2190H263();
		RTPTrack track = publish(depacketizer);
		for (int i = 1; i <= 3; i++) // the first frame is skipped; the second is written when the third starts
		{
			byte[] packet = rtp(i, 9000 + 3000 * i, new byte[30]);
			depacketizer.handleRTPPacket(SENDER, track, packet, 0, packet.length);
		}
		assertEquals(2 + 30 + 1, track.getRTPStream().getStream().getVideoSize());
	}

	@Test
	public void screenVideoDropsThePartialFrameBeforeASequenceGap()
	{
		RTPDePacketizerScreenCodec depacketizer = new RTPDePacketizerScreenCodec();
		RTPTrack track = publish(depacketizer);
		for (byte[] packet : new byte[][] { screen(1, 0x40, 10), screen(3, 0x60, 20) })
			depacketizer.handleRTPPacket(SENDER, track, packet, 0, packet.length);
		assertEquals(2 + 20 + 1, track.getRTPStream().getStream().getVideoSize());
	}

	@Test
	public void packetSorterStillSortsAfterADuplicatePacket() throws Exception
	{
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(new RTPDePacketizerScreenCodec());
		RTPTrack track = publish(sorter);
		byte[] first = screen(1, 0x40, 10);
		sorter.handleRTPPacket(SENDER, track, first, 0, first.length);
		sorter.handleRTPPacket(SENDER, track, first, 0, first.length);
		Thread.sleep(700); // past the 500 ms sort delay
		byte[] last = screen(3, 0x20, 20);
		sorter.handleRTPPacket(SENDER, track, last, 0, last.length);
		Thread.sleep(50);
		byte[] middle = screen(2, 0, 10);
		sorter.handleRTPPacket(SENDER, track, middle, 0, middle.length);
		Thread.sleep(1000);
		sorter.shutdown(track);
		assertEquals(12 + 12 + 22 + 1, track.getRTPStream().getStream().getVideoSize());
	}

	@Test
	public void reChunkDropsThePendingTailWhenANewStartPacketIsTaken()
	{
		final List<Integer> chunks = new ArrayList<Integer>();
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption reChunk = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		reChunk.setDePacketizer(new RTPDePacketizerScreenCodec()
		{
			@Override
			public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
			{
				chunks.add(len);
			}
		});
		byte[] start = new byte[188 + 100]; // a TS packet and the head of the next one
		start[0] = start[188] = 0x47;
		byte[] other = new byte[2 * 188]; // two whole TS packets that do not continue it
		other[0] = other[188] = 0x47;
		reChunk.handleRTPPacket(SENDER, null, start, 0, start.length);
		for (int i = 0; i < 41; i++) // the queue holds 40 packets before it hands on the oldest
			reChunk.handleRTPPacket(SENDER, null, other, 0, other.length);
		assertEquals(Arrays.asList(188, 2 * 188), chunks);
	}
}
