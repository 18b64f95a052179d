package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.mina.common.ByteBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/**
 * A ShoutCast stream served by the test on loopback, pulled by the ShoutCast media caster that MediaCasterFactory
 * creates for a stream named by its URL: the caster publishes the stream, connects through the virtual host's
 * media caster connection and asks for the path. The data the server sends back is not decoded: every session
 * attribute is stored under a hidden (empty) key, so MediaCasterSessionHandler.messageReceived stops at
 * (List)session.getAttribute(FileChunk.toString(32 - 35, "")) with a ClassCastException; the test hands stream
 * data on to the caster's onData as that handler would.
 */
public class ShoutCastReceiverTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 30000)
	public void shoutCastCasterConnectsToTheServerAndRequestsTheStream() throws Exception
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);

		File home = folder.getRoot();
		new File(home, "live").mkdirs();
		VHost vhost = new VHost("_defaultVHost_");
		vhost.init(home.getAbsolutePath() + File.separator);
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");

		MediaCasterItem item = new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName());
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/stream";
		IMediaCaster caster = MediaCasterFactory.createMediaCaster(new MediaCasterStreamItem(1), item, appInstance, url, "");
		assertNotNull(caster);
		assertEquals(2, caster.getMediaCasterType());
		assertEquals(url, caster.getStream().getName());

		Socket peer = server.accept();
		InputStream in = peer.getInputStream();
		byte[] request = new byte[1000];
		int len = 0;
		for (int i = 0; i < 50 && len < 16; i++)
		{
			if (in.available() > 0)
				len += in.read(request, len, request.length - len);
			else
				Thread.sleep(100);
		}
		String text = new String(request, 0, len);
		assertTrue(text.startsWith("/stream"));
		assertTrue(text.contains("127.0.0.1"));

		// what the session handler hands on: a response header, then a variable bitrate stream (a 32 kbit/s frame,
		// then 320 kbit/s frames at 44.1 kHz), four frames a packet. The first packet out stops at the live
		// stream's licence check, and the rest of that read with it; the next read sends the frames after it,
		// which the packet buffer, sized from the first frame, must grow to hold. The last packet sent starts at
		// the sixth frame, 5 * 1152 samples (130 ms) in.
		byte[] data = new byte[4 + 104 + 11 * 1044];
		System.arraycopy("\r\n\r\n".getBytes(), 0, data, 0, 4);
		for (int i = 0, off = 4; i < 12; off += i++ == 0 ? 104 : 1044)
		{
			data[off] = (byte)0xFF;
			data[off + 1] = (byte)0xFB;
			data[off + 2] = (byte)(i == 0 ? 0x10 : 0xE0);
		}
		((ShoutCastReceiver)caster).onData(ByteBuffer.wrap(data));
		((ShoutCastReceiver)caster).onData(ByteBuffer.wrap(new byte[4]));
		assertEquals(130, caster.getStream().getAudioTC());

		peer.close();
		server.close();
		caster.shutdown(true);
	}
}
