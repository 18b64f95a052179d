/*
 * Fires idle handling for HTTP streamer sessions: it reaches the streamer adapter through a
 * session-info attribute and, once the adapter's idle frequency has passed, fires a both-idle
 * event through the session's filter chain. Any missing link (vhost, session, session info or
 * adapter) skips the check for that tick.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long nowTime)
	{
		try
		{
			if (sessionHolder.vhost != null && sessionHolder.session != null)
			{
				RtmpSessionInfo rtpSessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(FileChunk.toString(-28 - -51, ""));
				if (rtpSessionInfo != null)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = rtpSessionInfo.getHTTPStreamerAdapter();
					if (httpStreamerAdapter != null)
					{
						long idleFrequency = httpStreamerAdapter.getIdleFrequency();

						long lastTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

						// Elapsed time here counts from the last idle event only, not last I/O;
						// lastTime just stops a session with neither time set from firing. E.g.
						// frequency 5000, last idle 1000, now 6000 fires even with I/O at 5900.
						long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
						
						if (idleFrequency > 0 && lastTime != 0 && (nowTime - lastIdleTime) >= idleFrequency)
						{
							sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
							sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
						}
					}					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.substring("", 27 * 19) + e.toString());
		}
	}

}
