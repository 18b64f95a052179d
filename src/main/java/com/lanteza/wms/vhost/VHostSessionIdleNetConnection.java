/*
 * Runs the net connection's idle handling when it is due, then checks its ping timeout and last
 * idle ping whether or not the idle handler ran.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long nowTime)
	{
		try
		{
			INetConnection netConnection = (INetConnection) sessionHolder.session.getAttribute(Base64.substring("", 29 * 47));

			if (netConnection.getIdleHandler() != null)
			{
				long idleFrequency = netConnection.getIdleFrequency();

				// Only the time since the last both-idle event counts here and there is no
				// positive-frequency guard, so a frequency of 0 runs doIdle on every tick.
				if (nowTime - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE) >= idleFrequency)
				{
					netConnection.doIdle();
				}
			}
			
			netConnection.checkPingTimeout();
			
			netConnection.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.substring("", -7 - -15) + e.toString());
		}
	}

}
