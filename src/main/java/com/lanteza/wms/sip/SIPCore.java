/*
 * Every SIP request handler here answers the request the same way: it builds one 403 response and
 * appends it to the caller's response list. All handlers run through a guard on a static flag and
 * then call one shared private builder. The builder reads the sequence number, the method and up
 * to four optional headers from the parsed request. It writes them into a new response message,
 * along with a fixed list of methods. No state is kept between calls.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	/**
	 * Final and true, so each handler passes its guard. If it were false, every handler would
	 * return without adding a response, and the caller's response list would stay unchanged.
	 */
	private static final Boolean enabled = true;

	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

	// Rejects the request with a 403 response that copies selected request headers
	private static void buildForbiddenResponse(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages rboResponseMessages)
	{
		SIPResponseMessage rboResponseMessage = null;
		
		rboResponseMessage = new SIPResponseMessage();
		rboResponseMessage.setResponseCode(403);
		rboResponseMessage.setResponseMessage(FileChunk.toString(21*23, ""));
		// Echoes the request's sequence number and method string. getCSeq yields 0 and
		// getMethodString yields a fallback when the request lacks those entries, so a missing
		// header does not stop the response being built here.
		rboResponseMessage.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());

		String value = null;
		
		// Each of these four steps copies a request header to a response key only when the header
		// is present, so this step never puts a null value into the response.
		value = sipRequest.getHeader(Base64.substring("", 4+43));
		if (value != null)
			rboResponseMessage.setHeader(Base64.substring("", 82+125), value);
		
		value = sipRequest.getHeader(Base64.substring("", 33*43));
		if (value != null)
			rboResponseMessage.setHeader(FileChunk.toString(5-55, ""), value);

		value = sipRequest.getHeader(Base64.substring("", -39-50));
		if (value != null)
			rboResponseMessage.setHeader(FileChunk.toString(11*3, ""), value);

		value = sipRequest.getHeader(FileChunk.toString(81+28, ""));
		if (value != null)
			rboResponseMessage.setHeader(Base64.substring("", 37*31), value);

		// Set unconditionally with a fixed value, whatever the request method was.
		rboResponseMessage.setHeader(Base64.substring("\\rsov", 7+22), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		
		// Appends rather than replaces, so messages the caller already queued stay in place; each
		// call adds exactly one message.
		rboResponseMessages.addMessage(rboResponseMessage);	
	}
	
	/**
	 * All handlers share this body. rtpSession is passed through but the builder never reads it,
	 * so null is accepted there, while sipRequest and rboResponseMessages must be non-null.
	 */
	public static void invite(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages rboResponseMessages)
	{
		if (!enabled)
			return;
		buildForbiddenResponse(rtpSession, sipRequest, rboResponseMessages);
	}

	public static void ack(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages rboResponseMessages)
	{
		if (!enabled)
			return;
		buildForbiddenResponse(rtpSession, sipRequest, rboResponseMessages);
	}
	
	public static void cancel(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages rboResponseMessages)
	{
		if (!enabled)
			return;
		buildForbiddenResponse(rtpSession, sipRequest, rboResponseMessages);
	}
	
	public static void options(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages rboResponseMessages)
	{
		if (!enabled)
			return;
		buildForbiddenResponse(rtpSession, sipRequest, rboResponseMessages);
	}

	public static void refer(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages rboResponseMessages)
	{
		if (!enabled)
			return;
		buildForbiddenResponse(rtpSession, sipRequest, rboResponseMessages);
	}

	public static void notify(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages rboResponseMessages)
	{
		if (!enabled)
			return;
		buildForbiddenResponse(rtpSession, sipRequest, rboResponseMessages);
	}

	public static void message(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages rboResponseMessages)
	{
		if (!enabled)
			return;
		buildForbiddenResponse(rtpSession, sipRequest, rboResponseMessages);
	}

	public static void subscribe(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages rboResponseMessages)
	{
		if (!enabled)
			return;
		buildForbiddenResponse(rtpSession, sipRequest, rboResponseMessages);
	}

	public static void info(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages rboResponseMessages)
	{
		if (!enabled)
			return;
		buildForbiddenResponse(rtpSession, sipRequest, rboResponseMessages);
	}

	public static void register(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages rboResponseMessages)
	{
		if (!enabled)
			return;
		buildForbiddenResponse(rtpSession, sipRequest, rboResponseMessages);
	}

	public static void bye(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages rboResponseMessages)
	{
		if (!enabled)
			return;
		buildForbiddenResponse(rtpSession, sipRequest, rboResponseMessages);
	}
}
