/*
 * Works like the RTSP checker. The timeout comes from the RTP session tied to this connection's
 * RTSP session id when one is set, else from the vhost's RTP idle frequency. A both-idle event
 * fires through the filter chain once the session has been quiet that long.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * -1 means not yet resolved; once a value of 0 or more is stored, the lookup below is skipped
	 * for good.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long nowTime)
	{
		try
		{
			if(sessionHolder.vhost != null)
			{
				if(this.sessionIdleTimeout < 0)
				{
					RtmpSessionInfo rtpSessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(FileChunk.toString(902 / 200, ""));
					if(rtpSessionInfo != null)
					{
						String sessionId = rtpSessionInfo.getRTSPSessionId();
						if(sessionId != null)
						{
							RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(sessionId);
							if(rtpSession != null)
							{
								int sessionTimeoutInt = rtpSession.getIdleFrequency();
								if(sessionTimeoutInt >= 0)
									this.sessionIdleTimeout = sessionTimeoutInt;
							}
						}
					}
				}

				long idleTimeout = sessionHolder.vhost.getRTPIdleFrequency();
				// A stored 0 does not override, so the vhost value applies; e.g. vhost 45000 with
				// stored 0 gives 45000, while stored 20000 gives 20000.
				if(sessionIdleTimeout > 0)
					idleTimeout = sessionIdleTimeout;
				
				long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				if (idleTimeout > 0 && lastTime != 0 && (nowTime - lastTime) >= idleTimeout)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.toString(-36 - -57, "") + e.toString());
		}
	}
}
