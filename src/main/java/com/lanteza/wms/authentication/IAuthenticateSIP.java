/*
 * Declares one check that returns whether a SIP request is authenticated for an RTP session, given
 * a set of SIP responses.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

public interface IAuthenticateSIP
{
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages responses);
}
