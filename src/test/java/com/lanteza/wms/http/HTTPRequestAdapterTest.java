package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * An HTTP request as ServerHandler hands it on, through HTTPRequestAdapter to the host port's
 * providers, with the response body read back. The decoder does not get here by itself: RtmpRequestDecoder
 * tells HTTP from RTMP by its signature list, whose strings are hidden
 * ("String[] sigList = new String[] { Base64.substring(\"\",-41 - 40), ..."), so the test starts at the adapter.
 */
public class HTTPRequestAdapterTest
{
	/**
	 * This builds the request as the decoder leaves it: the whole header as body, its byte length,
	 * no content, and a path without the leading slash.
	 */
	private static RtmpRequestMessage request(HostPort hostPort, String path)
	{
		byte[] header = ("GET /" + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes();
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		request.setPath(path);
		request.setHostPort(hostPort);
		return request;
	}

	// HTTPServerVersion writes the version twice, its wrapping text is hidden
	private static String versionPage()
	{
		// The product name and version are separated by a space, while the build number follows
		// the version directly.
		String version = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + ReleaseInfo.getBuildNumber();
		return version + version;
	}

	/**
	 * Null means no provider wrote a body.
	 */
	private static String body(RtmpResponseMessage response)
	{
		ByteBuffer body = response.getBody();
		if (body == null)
			return null;
		// Only the bytes from the buffer's current position are read.
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return new String(bytes);
	}

	@Test
	public void serverVersionProviderWritesTheVersionIntoTheResponse()
	{
		HostPort hostPort = new HostPort();
		HTTPServerVersion provider = new HTTPServerVersion();
		provider.init();
		hostPort.addHttpProvider(provider);

		RtmpResponseMessage response = new RtmpResponseMessage("rtmp-test-http");
		HTTPRequestAdapter.service(request(hostPort, "ServerVersion"), response);

		assertEquals(versionPage(), body(response));
	}

	@Test
	public void onlyAProviderWhoseFilterMatchesThePathIsCalled()
	{
		HostPort hostPort = new HostPort();
		HTTPServerVersion provider = new HTTPServerVersion();
		// With the wildcard filter "version*", "crossdomain.xml" must not reach the provider.
		provider.setRequestFilters("version*");
		provider.init();
		hostPort.addHttpProvider(provider);

		RtmpResponseMessage skipped = new RtmpResponseMessage("rtmp-test-http");
		HTTPRequestAdapter.service(request(hostPort, "crossdomain.xml"), skipped);
		assertNull(body(skipped));

		// the query string is dropped before the filter is matched
		RtmpResponseMessage handled = new RtmpResponseMessage("rtmp-test-http");
		HTTPRequestAdapter.service(request(hostPort, "version?x=1"), handled);
		assertEquals(versionPage(), body(handled));
	}
}
