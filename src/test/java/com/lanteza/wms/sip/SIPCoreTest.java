package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import org.apache.mina.common.ByteBuffer;

/**
 * A SIP request as SIPRequestAdapter hands it to SIPCore, and the response SIPCore builds: SIP calls are
 * refused with 403 and the list of methods the server knows. The request parser stops at the hidden
 * charset name (SIPRequestMessage.parseHeaders: new String(headerBytes, Base64.substring("", 17+7))) and
 * SIPResponseMessage.serialize at getBytes(Base64.substring("", 11*29)), so the response is read from the list.
 */
public class SIPCoreTest
{
	@Test
	public void inviteIsRefusedWithTheAllowedMethods()
	{
		byte[] invite = "INVITE sip:stream@127.0.0.1 SIP/2.0\r\nCSeq: 1 INVITE\r\nCall-ID: a@127.0.0.1\r\n\r\n".getBytes();
		SIPRequestMessage request = new SIPRequestMessage(null, invite, 0, invite.length);
		SIPResponseMessages responses = new SIPResponseMessages(new RtmpResponseMessage("_defaultVHost_"));
		SIPCore.invite(null, request, responses);

		assertEquals(1, responses.getMessageCount());
		String text = responses.toString();
		assertTrue(text.contains(" 403 "));
		assertTrue(text.contains("INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY"));
		responses.serialize();
	}

	@Test
	public void dataArrivingWhileARequestIsDeferredIsDecodedOnce()
	{
		byte[] options = "OPTIONS sip:stream@127.0.0.1 SIP/2.0\r\nCSeq: 1 OPTIONS\r\n\r\n".getBytes();
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "_defaultVHost_");
		final int[] packets = {0};
		sessionInfo.addRTPInterleaveHandler(0, (from, buffer, offset, length) -> packets[0]++);
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, "_defaultVHost_", 40, false);
		sessionInfo.setPendingRequest(request.clone(options, 0, options.length));
		request.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 1, 2}));
		SIPRequestAdapter.service(null, request, new RtmpResponseMessage("_defaultVHost_"));

		assertEquals(1, packets[0]);
	}
}
