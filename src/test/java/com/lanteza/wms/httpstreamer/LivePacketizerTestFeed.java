package com.lanteza.wms.httpstreamer;

import static com.lanteza.wms.stream.LiveRecordTestHost.proxy;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test feed for the live packetizers: a live stream of an application instance and vhost that are proxies
 * hands its packets to a LiveStreamPacketizerRunner, as the live receiver does; the runner has the stream map
 * create the packetizer from its definition (class by name, then init) and feeds it. The packets are those a
 * publisher sends: codec configs, then H.264 video every 40 ms (a key frame every 2 s) and AAC frames every 21 ms.
 */
public class LivePacketizerTestFeed
{
	// avcC of a 320x240 baseline stream: SPS 67 42 C0 1E DA 05 07 E4, PPS 68 CE 3C 80
	static final byte[] AVCC = {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4, 1, 0, 4, 0x68, (byte)0xCE, 0x3C, (byte)0x80};
	// AAC LC, sample rate index 3 (48 kHz), 2 channels
	static final byte[] AAC_CONFIG = {(byte)0xAF, 0, 0x11, (byte)0x90};

	/**
	 * feed puts the packetizer definition into this list, and the vhost proxy returns the list.
	 */
	private final LiveStreamPacketizerList list = new LiveStreamPacketizerList();
	private final ThreadPool threadPool = new ThreadPool(null, "test");
	private final IVHost vhost = proxy(IVHost.class, "getIdleWorkers", new IdleWorkersUtil(), "getLiveStreamPacketizerList", list, "getName", "_defaultVHost_", "getHandlerThreadPool", threadPool);
	private final IApplicationInstance appInstance = proxy(IApplicationInstance.class, "getVHost", vhost, "getName", "_definst_", "getApplication", proxy(IApplication.class, "getName", "live"),
		"getProperties", new WMSProperties(), "getLiveStreamPacketizerProperties", new WMSProperties(), "getHTTPStreamerProperties", new WMSProperties(), "getModFunctions", new ModuleFunctions());
	private final MediaStreamMap streams = new MediaStreamMap(appInstance);
	/**
	 * Codec IDs 7 and 10 are the FLV IDs for AVC and AAC.
	 */
	private final IMediaStream stream = proxy(IMediaStream.class, "getName", "myStream", "getContextStr", "live/_definst_/myStream", "getPublishVideoCodecId", 7, "getPublishAudioCodecId", 10, "getStreams", streams);

	/**
	 * The packet is sized to the data and stamped with an absolute timecode.
	 */
	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	// publishes durationMs of the live stream to the packetizer of the given class and returns the packetizer
	public ILiveStreamPacketizer feed(String name, Class<?> packetizerClass, long durationMs) throws Exception
	{
		threadPool.init(1);
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());	// as the server's start does
		list.getLiveStreamPacketizerDefs().put(name, new LiveStreamPacketizerItem(name, packetizerClass.getName()));
		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(stream, threadPool);
		Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
		// A null entry names a packetizer that the runner has yet to create from its definition.
		packetizers.put(name, null);
		runner.setLiveStreamPacketizers(packetizers);
		// The codec configs go first, at time 0, ahead of any frame.
		runner.handlePacket(packet(9, 0, AVCC));
		runner.handlePacket(packet(8, 0, AAC_CONFIG));
		long audioTime = 0;
		// Video goes every 40 ms up to and including durationMs, so 2000 ms gives 51 frames.
		for (long t = 0; t <= durationMs; t += 40)
		{
			// All audio up to t is sent before the video frame at t, so timecodes handed on never
			// go back.
			for (; audioTime <= t; audioTime += 21)
				runner.handlePacket(packet(8, audioTime, new byte[] {(byte)0xAF, 1, 0x21, 0x10, 0x05, 0x20}));
			// Key frames fall at t = 0, 2000, 4000 and so on.
			boolean key = t % 2000 == 0;
			// Each NAL carries a 4-byte length prefix. 0x65 is an IDR slice, and 0x41 is a non-IDR
			// slice.
			byte[] nal = key ? new byte[] {0, 0, 0, 5, 0x65, (byte)0x88, (byte)0x84, 0x21, (byte)0xA0} : new byte[] {0, 0, 0, 4, 0x41, (byte)0x9A, 0x02, 0x05};
			// The 5-byte video header is the frame/codec byte, AVC packet type 1, and a 3-byte
			// composition time of 0.
			byte[] video = new byte[5 + nal.length];
			// 0x17 is an AVC key frame, and 0x27 is an AVC inter frame.
			video[0] = (byte)(key ? 0x17 : 0x27);
			video[1] = 1;
			System.arraycopy(nal, 0, video, 5, nal.length);
			runner.handlePacket(packet(9, t, video));
		}
		// The packetizer is created on the thread pool, so the test waits until the map holds it.
		await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return streams.getLiveStreamPacketizer(stream.getName(), name, false) != null;
			}
		});
		// This may still be null if the packetizer was not created within the wait.
		return streams.getLiveStreamPacketizer(stream.getName(), name, false);
	}

	// waits (at most 10 s) until the packets handed on have done what the condition checks
	public static void await(Callable<Boolean> condition) throws Exception
	{
		// This waits 200 × 50 ms = 10 s at most. On timeout it returns without failing, so the
		// caller checks the result.
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(50);
	}
}
