package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * Idles an RTP session that has no RTSP connection of its own (a pulled RTP stream) at the session's idle frequency.
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;
	private long lastIdleTime = -1;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	/**
	 * The first call only records the time. Later calls fire doIdle once at least the session's
	 * idle frequency has passed. While that frequency is still -1, every later call fires.
	 */
	public void onIdle(long nowTime)
	{
		if (lastIdleTime == -1)
			lastIdleTime = nowTime;
		else if ((nowTime - lastIdleTime) >= rtpSession.getIdleFrequency())
		{
			lastIdleTime = nowTime;
			rtpSession.doIdle();
		}
	}
}
