/*
 * For sessions bound to a client, calls the client's doIdle instead of firing a filter chain
 * event, once the client's idle frequency has passed since the later of last I/O and last idle
 * time.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long nowTime)
	{
		try
		{
			// This reads sessionHolder.client, so the client must be set on the holder before this
			// checker is registered.
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			if (idleFrequency > 0 && lastTime != 0 && (nowTime - lastTime) >= idleFrequency)
			{
				sessionHolder.client.doIdle();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.substring("", 1472 / 252) + e.toString());
		}
	}

}
