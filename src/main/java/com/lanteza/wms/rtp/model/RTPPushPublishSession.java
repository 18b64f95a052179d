/*
 * Pairs an RTP session, which can be read and set, with SDP text that only has a setter.
 */
package com.lanteza.wms.rtp.model;

public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String SDPData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setSDPData(String SDPData)
	{
		this.SDPData = SDPData;
	}
}
