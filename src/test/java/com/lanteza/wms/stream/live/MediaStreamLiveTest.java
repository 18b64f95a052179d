package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.LiveRecordTestHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Audio and video packets published into a MediaStreamLive and read by the LivePlayer of
 * a play stream, both created by MediaStreamFactory from the "live" stream type.
 * Publishing stops at the licence check of LiveReceiver.addVideoData/addAudioData: the licence
 * data is hidden, so LiveReceiver.java:900 "if (!licenseHolder.isValid())" refuses, line 903
 * (ModuleConnect.getN(145), a hidden table) throws, and later packets return at line 910. The
 * player is therefore given, as MediaStreamMediaCasterPlay does, a source stream that holds the
 * packets a receiver keeps behind that check.
 */
public class MediaStreamLiveTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The payload lengths, 5 and 11, reappear as the message length fields in the chunk headers
	 * checked below.
	 */
	static final byte[] AUDIO = {(byte)0xAF, 1, 0x21, 0x22, 0x23};
	static final byte[] VIDEO = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88};

	/**
	 * AMFPacket is given the payload size up front, then the bytes are copied in and the absolute
	 * timecode and sequence number are set.
	 */
	static AMFPacket packet(int type, byte[] data, long timecode, long seq)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.setSeq(seq);
		return packet;
	}

	@Test
	public void publishedPacketsArePlayedByLivePlayer()
	{
		LiveRecordTestHost host = new LiveRecordTestHost(folder.getRoot());
		host.addStreamType("live", MediaStreamLive.class, MediaStreamLivePlay.class);

		IMediaStream publisher = host.streams.getStreamClientless(1, "live");
		publisher.setName("cam");
		assertTrue(publisher instanceof MediaStreamLive);

		IMediaStream viewer = host.streams.getStreamClientless(2, "live");
		viewer.setPlay(true);
		viewer.setOpen(true);
		viewer.setClient(new Client(host.vhost, 7));
		viewer.setName("cam", null, "", "", -2, -1, 1);
		assertTrue(viewer.getPlayer() instanceof MediaStreamLivePlay);

		// Naming the publisher "cam" registered it, so a lookup by that name returns the very same
		// instance.
		assertTrue(host.streams.getStream("cam") == publisher);

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(packet(9, VIDEO, 1000, 1));
		packets.add(packet(8, AUDIO, 1010, 2));
		IMediaStream source = LiveRecordTestHost.proxy(IMediaStream.class, "getPlayPackets", packets, "getLastKeyFrame", packets.get(0), "getName", "cam");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The AMFObj numbers become the chunk stream ids in the output: 4 for audio and 5 for
		// video.
		int written = ((MediaStreamLivePlay)viewer.getPlayer()).play(source, out, new AMFObj(4), new AMFObj(5), new AMFObj(6), new long[8]);
		// The returned count equals the bytes actually written to the stream.
		assertEquals(out.size(), written);

		// RTMP chunks on the viewer's stream (id 2): video on chunk stream 5, audio on 4, timecodes
		// from the first packet played
		String sent = hex(out.toByteArray());
		// Twelve-byte chunk header: 5 is the chunk stream, 0,0,0 the timestamp, 0,0,11 the length,
		// 9 the type, and 2,0,0,0 the viewer's stream id 2 in little-endian order; the video bytes
		// follow.
		assertTrue(sent.contains(hex(new byte[] {5, 0, 0, 0, 0, 0, 11, 9, 2, 0, 0, 0}) + hex(VIDEO)));
		// The timestamp 0,0,10 is 1010 − 1000, counted from the first packet played; the length is
		// 5.
		assertTrue(sent.contains(hex(new byte[] {4, 0, 0, 10, 0, 0, 5, 8, 2, 0, 0, 0}) + hex(AUDIO)));
	}

	@Test
	public void switchToAStreamWithoutMetaDataProviderPlaysTheNewStream()
	{
		LiveRecordTestHost host = new LiveRecordTestHost(folder.getRoot());
		host.addStreamType("live", MediaStreamLive.class, MediaStreamLivePlay.class);

		IMediaStream viewer = host.streams.getStreamClientless(2, "live");
		viewer.setPlay(true);
		viewer.setOpen(true);
		viewer.setClient(new Client(host.vhost, 8));
		viewer.setName("cam", null, "", "", -2, -1, 1);

		List<AMFPacket> camPackets = new ArrayList<AMFPacket>();
		camPackets.add(packet(9, VIDEO, 1000, 1));
		camPackets.add(packet(8, AUDIO, 1010, 2));
		camPackets.add(packet(9, VIDEO, 1040, 3));
		IMediaStream cam = LiveRecordTestHost.proxy(IMediaStream.class, "getPlayPackets", camPackets, "getLastKeyFrame", camPackets.get(0), "getName", "cam");

		// the stream switched to has no metadata provider (the proxy answers null)
		byte[] video2 = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x99};
		List<AMFPacket> cam2Packets = new ArrayList<AMFPacket>();
		cam2Packets.add(packet(9, video2, 1000, 1));
		cam2Packets.add(packet(8, AUDIO, 1010, 2));
		cam2Packets.add(packet(9, video2, 1040, 3));
		// The "cam2" stream's last key frame is its third packet (timecode 1040). Its payload ends
		// 0x99 where cam's ends 0x88, so the output shows which stream was played.
		host.streams.setStreamName(LiveRecordTestHost.proxy(IMediaStream.class, "getPlayPackets", cam2Packets, "getLastKeyFrame", cam2Packets.get(2), "getName", "cam2"), "cam2");

		MediaStreamLivePlay player = (MediaStreamLivePlay)viewer.getPlayer();
		// The switch is requested before play, so this play pass, though handed cam, must send
		// cam2's packets and rename the viewer.
		player.switchName("cam2", null, "", "", -2, -1, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		player.play(cam, out, new AMFObj(4), new AMFObj(5), new AMFObj(6), new long[8]);

		assertEquals("cam2", viewer.getName());
		assertTrue(hex(out.toByteArray()).contains(hex(video2)));
	}

	@Test
	public void aNullStreamPropertyIsClonedWithTheOthers()
	{
		LiveRecordTestHost host = new LiveRecordTestHost(folder.getRoot());
		host.addStreamType("live", MediaStreamLive.class, MediaStreamLivePlay.class);
		// A null value is stored, so copying it must not drop the key or stop at it.
		host.appInstance.getStreamProperties().setProperty("a", null);
		host.appInstance.getStreamProperties().setProperty("b", "x");

		IMediaStream stream = host.streams.getStreamClientless(1, "live");
		// "a" is still present after copying, with its null value, next to the ordinary "b".
		assertTrue(stream.getProperties().containsKey("a"));
		assertEquals("x", stream.getProperties().getPropertyStr("b"));
	}

	@Test
	public void lookingUpAnExistingStreamDoesNotNotifyItsCreationAgain()
	{
		LiveRecordTestHost host = new LiveRecordTestHost(folder.getRoot());
		host.addStreamType("live", MediaStreamLive.class, MediaStreamLivePlay.class);
		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		host.streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				created.add(stream);
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
			}
		});

		IMediaStream stream = host.streams.getStreamClientless(1, "live");
		// Asking again for id 1 returns the existing stream rather than creating a new one.
		assertTrue(host.streams.getStreamClientless(1, "live") == stream);
		assertEquals(1, created.size());
	}

	/**
	 * Each byte becomes two lower-case hex digits; Formatter treats a negative byte as unsigned,
	 * so (byte)0xAF gives "af".
	 */
	private static String hex(byte[] data)
	{
		StringBuilder ret = new StringBuilder();
		for (byte b : data)
			ret.append(String.format("%02x", b));
		return ret.toString();
	}
}
