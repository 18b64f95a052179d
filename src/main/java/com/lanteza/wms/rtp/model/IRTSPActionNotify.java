/*
 * One callback for each RTSP method a session receives, from DESCRIBE to TEARDOWN. Each gets the
 * session, the parsed request and the responses being built for that request.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	/**
	 * DESCRIBE asks for the session description of a stream.
	 */
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages);
	/**
	 * ANNOUNCE sends a session description to the server.
	 */
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages);
	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages);
	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages);
	public void onOptions(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages);
	public void onPause(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages);
	/**
	 * PLAY starts delivery, while PAUSE halts it without ending the session.
	 */
	public void onPlay(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages);
	public void onRecord(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages);
	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages);
	/**
	 * SETUP sets up the transport for one track, and TEARDOWN ends the session.
	 */
	public void onSetup(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages);
	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages);
}
