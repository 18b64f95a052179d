package com.lanteza.wms.logging;

// lets a repeated log message through at most once per interval
public class WMSLoggingThrottle
{
	private long interval = 1000;
	private long lastLogTime = 0;

	public WMSLoggingThrottle()
	{
	}

	public WMSLoggingThrottle(long interval)
	{
		this.interval = interval;
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// A zero lastLogTime means nothing has been logged yet, so the first call always passes.
		if (lastLogTime != 0 && now - lastLogTime < interval)
			return false;
		lastLogTime = now;
		return true;
	}
}
