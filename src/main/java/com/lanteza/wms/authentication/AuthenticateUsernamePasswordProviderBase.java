/*
 * Base class for username/password providers. It stores the virtual host and RTP session set on it
 * for subclasses, which answer whether a user exists and what its password is.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	protected IVHost vhost = null;
	protected RTPSession rtpSession = null;

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public abstract boolean userExists(String username);

	public abstract String getPassword(String username);
}
