package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.server.RtmpResponseMessage;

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
		// A complete header, ending in a blank line.
		byte[] invite = "INVITE sip:stream@127.0.0.1 SIP/2.0\r\nCSeq: 1 INVITE\r\nCall-ID: a@127.0.0.1\r\n\r\n".getBytes();
		SIPRequestMessage request = new SIPRequestMessage(null, invite, 0, invite.length);
		SIPResponseMessages responses = new SIPResponseMessages(new RtmpResponseMessage("_defaultVHost_"));
		// No connection is given; refusing the call does not need one.
		SIPCore.invite(null, request, responses);

		assertEquals(1, responses.getMessageCount());
		String text = responses.toString();
		assertTrue(text.contains(" 403 "));
		// The allowed methods must appear in this order and with these separators.
		assertTrue(text.contains("INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY"));
		// serialize is only called here; its bytes are not checked.
		responses.serialize();
	}
}
