/*
 * Runs a background loop that calls doWatchdog on its VHost, then sleeps intervalMillis, until
 * halt clears the running flag. halt and the loop's exit check both hold this object's monitor, so
 * the flag is written and read under one lock. After halt, the thread can take up to one more pass
 * plus one sleep to leave the loop.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	private int intervalMillis = 1000;
	private boolean running = true;
	private boolean debugEnabled = false;
	private long runCount = 0;

	public VHostWatchdog(VHost vhost, int intervalMillis)
	{
		super(vhost);
		this.vhost = vhost;
		this.intervalMillis = intervalMillis;
	}

	public synchronized void halt()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(33 * 49, ""));
		running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}

	@SuppressWarnings("static-access")
	public void run()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", 7 - 48));
		while (true)
		{
			try
			{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(125 + 40, "") + vhost);
				// Counts passes started, including passes that throw.
				runCount++;
				if (vhost != null)
					vhost.doWatchdog();

				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", 46 - -42) + intervalMillis);

				// An interrupted sleep or an exception from doWatchdog lands in the catch block
				// and the loop goes on, skipping the running check for that pass; only halt ends
				// the thread.
				this.currentThread().sleep(intervalMillis);
				
				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", 740 / 130) + running);
				
				synchronized (this)
				{
					if (running == false)
						break;
				}
			}
			catch (Exception ex)
			{
				if (debugEnabled)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.toString(57 * 7, "") + ex.toString());
			}
		}
		if (debugEnabled)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", -36 + 44));
	}
}
