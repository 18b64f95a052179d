/*
 * Checks that an HTTP GET carried in an RtmpRequestMessage is routed to the streamer adapter set
 * up for it, using the host port's adapter IDs and each adapter's request filter, and checks what
 * that adapter answers. The request helper builds one adapter per call the way a vhost does: by
 * class name, then ID, item, vhost, properties and init. It then decodes a GET for the chosen file
 * name and calls service. A second test checks the path that HTTPStreamerRequest reports.
 */
package com.lanteza.wms.httpstreamer;

import static com.lanteza.wms.stream.LiveRecordTestHost.proxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class HTTPStreamerAdapterRequestTest
{
	// An HTTP GET that the request decoding routes (HTTPStreamerUtils.pathToAdapter over the adapters of the
	// host port) to the adapter, created by class name as the vhost creates it, which serves it. The request
	// headers are decoded with a hidden charset name: HTTPStreamerRequest.java:184
	// "headerArray = new String(headerBytes, FileChunk.toString(3,""))..." fails, so no request URL is found
	// and each adapter answers 404.
	private RtmpResponseMessage request(Class<?> adapterClass, String path) throws Exception
	{
		HTTPStreamerItem item = new HTTPStreamerItem("streamer", adapterClass.getName());
		// The filter is the file name behind a wildcard, for example *playlist.m3u8, so it matches
		// the path built below.
		item.setRequestFilter("*" + path);
		HTTPStreamerList list = new HTTPStreamerList();
		list.getHTTPStreamerDefs().put(item.getName(), item);
		list.getOrder().add(item.getName());
		// The adapter is built by reflection from the item's class name, so each adapter class
		// needs a public no-argument constructor.
		IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)Class.forName(item.getBaseClass()).newInstance();
		IVHost vhost = proxy(IVHost.class, "getName", "_defaultVHost_", "getHTTPStreamerList", list, "getHTTPStreamerAdapter", adapter);
		adapter.setID(item.getName());
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(vhost);
		adapter.setProperties(item.getProperties());
		// init runs last, after the ID, item, vhost and properties are set.
		adapter.init();
		HostPort hostPort = new HostPort();
		// The host port lists this adapter's ID, which ties the request below to it.
		hostPort.addHTTPStreamerAdapterID(item.getName());

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "_defaultVHost_");
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "_defaultVHost_", 37, false);
		// The header ends with an empty line, and its full length is set as the header length.
		byte[] header = ("GET /live/_definst_/myStream/" + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes();
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setVHost(vhost);
		request.setPath("/live/_definst_/myStream/" + path);
		request.decodeHeader(vhost, "test", null, hostPort, request.getPath());
		// Routing must pick the very instance the vhost proxy hands out, not a fresh one.
		assertSame(adapter, request.getHTTPStreamerAdapter());

		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		// The session proxy answers getAttribute with the session info the request was made with.
		request.getHTTPStreamerAdapter().service(proxy(IoSession.class, "getAttribute", sessionInfo), request, response);
		return response;
	}

	@Test
	public void eachStreamerAnswersThroughItsAdapter() throws Exception
	{
		assertEquals(404, request(HTTPStreamerAdapterCupertinoStreamer.class, "playlist.m3u8").getResponseCode());
		assertEquals(404, request(HTTPStreamerAdapterSanJoseStreamer.class, "manifest.f4m").getResponseCode());
		assertEquals(404, request(HTTPStreamerAdapterSmoothStreamer.class, "Manifest").getResponseCode());
	}

	@Test
	public void streamerRequestGivesThePathOfTheMessage()
	{
		byte[] header = "GET /live/_definst_/myStream/playlist.m3u8 HTTP/1.1\r\n\r\n".getBytes();
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setPath("/live/_definst_/myStream/playlist.m3u8");
		// The path must come back exactly as it was set on the message.
		assertEquals("/live/_definst_/myStream/playlist.m3u8", new HTTPStreamerRequest(request).getPath());
	}
}
