/*
 * Fires idle handling for HTTP sessions: once the session has been quiet for the vhost keep-alive
 * timeout, it bumps the both-idle count and fires a both-idle event down the filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long nowTime)
	{
		try
		{
			long idleFrequency = sessionHolder.vhost.getKeepAliveTimeout();

			// Quiet time runs from the later of last I/O and last idle time, so an idle event
			// restarts the wait; e.g. timeout 2000, last I/O 10000, now 12500 fires, and a timeout
			// of 0 disables it.
			long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
			if (idleFrequency > 0 && lastTime != 0 && (nowTime - lastTime) >= idleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(FileChunk.toString(-51 - -25, "") + e.toString());
		}
	}

}
