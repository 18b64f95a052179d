/*
 * Decides when to fire a both-idle event through the filter chain for media caster sessions, using
 * the idle timeout of the IMediaCaster stored as a session attribute.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long nowTime)
	{
		try
		{
			// If the attribute is absent, calling getIdleTimeout throws a NullPointerException,
			// which the catch below logs, so the tick does nothing.
			IMediaCaster mediaCaster = (IMediaCaster) sessionHolder.session.getAttribute(FileChunk.toString(7 + 27, ""));
			long idleFrequency = mediaCaster.getIdleTimeout();

			long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
			if (idleFrequency > 0 && lastTime != 0 && (nowTime - lastTime) >= idleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(FileChunk.toString(337 / 55, "") + e.toString());
		}
	}

}
