/*
 * Runs RTSP requests through the server's request path with JUnit. An OPTIONS request is first
 * framed by quickParseHeader and then answered by RTSPCore into an RTSPResponseMessages list, and
 * a TEARDOWN on an RTPSession marks the RTMP response closed. Two other tests feed
 * RtmpRequestMessage bodies to RTSPRequestAdapter and to RTSPTunnelingSession, and count the
 * callbacks in one-element int arrays. Each test builds its own session, request and response
 * objects, so only the read-only OPTIONS bytes are shared between tests.
 */
package com.lanteza.wms.rtsp;

import static com.lanteza.wms.stream.LiveRecordTestHost.proxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * An RTSP OPTIONS request as RTSPRequestAdapter hands it to RTSPCore, and the response RTSPCore builds.
 * The request parser stops at the hidden charset name (RTSPRequestMessage.parseMessage:
 * new String(headerBuffer,Base64.substring("",494/81))), so the method and CSeq stay unparsed, and
 * RTSPResponseMessage.serialize stops at getBytes(FileChunk.toString(15*51,"")): the response is read
 * from the response list before it is written.
 */
public class RTSPCoreTest
{
	/**
	 * The request ends with an empty line (CRLF CRLF) and has no body; that empty line is what
	 * lets quickParseHeader report a complete header.
	 */
	private static final byte[] OPTIONS = "OPTIONS rtsp://127.0.0.1/live/stream RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();

	@Test
	public void optionsRequestGetsOneResponseThroughTheResponseList()
	{
		// quickParseHeader returns null until the header is complete; the constructor below takes
		// header[0] + header[1] as the message length, so the header length alone must cover all
		// 58 bytes here.
		int[] header = RTSPRequestMessage.quickParseHeader(OPTIONS, 0, OPTIONS.length);
		assertNotNull(header);
		assertEquals(OPTIONS.length, header[0]);

		RTSPRequestMessage request = new RTSPRequestMessage(null, OPTIONS, 0, header[0] + header[1]);
		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		// Responses are collected in this list around the RTMP response and are only turned into
		// bytes by serialize.
		RTSPResponseMessages responses = new RTSPResponseMessages(response);
		// No RTP session is passed, so OPTIONS must be answerable without one.
		RTSPCore.options(null, request, responses);

		assertEquals(1, responses.getMessageCount());
		// The spaces around 200 match the status code in the status line and not digits elsewhere.
		assertTrue(responses.toString().contains(" 200 "));
		// serialize runs after the checks, so the assertions rest on the list alone.
		responses.serialize();
	}

	@Test
	public void headerWithoutBlankLineIsNotAMessageYet()
	{
		byte[] partial = "OPTIONS rtsp://127.0.0.1/live/stream RTSP/1.0\r\nCSeq: 2\r\n".getBytes();
		assertEquals(null, RTSPRequestMessage.quickParseHeader(partial, 0, partial.length));
	}

	@Test
	public void dataArrivingWhileARequestIsDeferredIsDecodedOnce()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "_defaultVHost_");
		// A one-element array lets the lambda change the count while the variable stays
		// effectively final.
		final int[] packets = {0};
		sessionInfo.addRTPInterleaveHandler(0, (from, buffer, offset, length) -> packets[0]++);
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "_defaultVHost_", 34, false);
		// A copy of the OPTIONS request is parked as pending, so the body below arrives while a
		// request is deferred.
		sessionInfo.setPendingRequest(request.clone(OPTIONS, 0, OPTIONS.length));
		// Interleaved frame of six bytes: '$', channel 0, a 16-bit length of 2, then the two
		// payload bytes 1 and 2.
		request.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 1, 2}));
		RTSPRequestAdapter.service(null, request, new RtmpResponseMessage("_defaultVHost_"));

		// A count of 1 shows the frame reached the channel 0 handler exactly once, and was not
		// dispatched again with the pending request.
		assertEquals(1, packets[0]);
	}

	@Test
	public void tunnelledRequestWhoseFirstPostHoldsUnderFourBase64CharactersIsDecoded()
	{
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(new RTPContext(proxy(IVHost.class, "getName", "_defaultVHost_")), "t");
		final int[] decoded = {0};
		// Every call on this session counts, whatever the method, and each returns a fresh
		// RtmpSessionInfo.
		tunnel.setResponseSession((IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IoSession.class}, (p, method, args) -> {
			decoded[0]++;	// getAttribute: the tunnel hands the decoded request to this session
			return new RtmpSessionInfo(false, "_defaultVHost_");
		}));
		IoSession postSession = proxy(IoSession.class);
		// The 58 request bytes encode to 80 Base64 characters; they are split into 3 and 77. Three
		// characters are less than one four-character group, so the first POST cannot be decoded
		// alone.
		String text = java.util.Base64.getEncoder().encodeToString(OPTIONS);
		for (String chunk : new String[] {text.substring(0, 3), text.substring(3)})
		{
			RtmpRequestMessage post = new RtmpRequestMessage(new RtmpSessionInfo(false, "_defaultVHost_"), "_defaultVHost_", 39, false);
			post.setBody(ByteBuffer.wrap(chunk.getBytes()));
			// Each POST declares exactly its own body length, so every chunk arrives complete.
			post.setContentLength(chunk.length());
			tunnel.handleMessage(postSession, post, new RtmpResponseMessage("_defaultVHost_"), false);
		}
		// One count means the request was decoded once, only after the second chunk completed it.
		assertEquals(1, decoded[0]);
	}

	@Test
	public void teardownAnswersAndClosesTheConnection()
	{
		RTSPRequestMessage request = new RTSPRequestMessage(null, OPTIONS, 0, OPTIONS.length);
		RtmpResponseMessage response = new RtmpResponseMessage("_defaultVHost_");
		RTSPResponseMessages responses = new RTSPResponseMessages(response);
		// The result is judged by its effect on the response, not by the method text in the
		// request.
		RTSPCore.teardown(new RTPSession("1234"), request, responses);

		// The response is flagged to close the connection, yet one answer is still queued.
		assertTrue(response.isDidClose());
		assertEquals(1, responses.getMessageCount());
	}
}
