/*
 * Declares a username and password lookup that takes a vhost and an RTP session through setters
 * and answers whether a user exists and what that user's password is.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public interface IAuthenticateUsernamePasswordProvider
{
	public void setVHost(IVHost vhost);
	public void setRTPSession(RTPSession rtpSession);
	public boolean userExists(String username);
	public String getPassword(String username);
}
