/*
 * Background thread that calls doWatchdog on the server, sleeps interval milliseconds and repeats
 * until halt is called. Logging happens only when the debug flag is true.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;

	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.substring("", 6));
		this.server = server;
		// Replaces the 500 ms default, so the caller's value sets the pause between doWatchdog
		// calls.
		this.interval = interval;
	}

	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(-41 - -32, ""));
		// Written under the object's monitor, as is the read in run, so the loop sees the change.
		// It stops only after its current sleep ends, up to one interval later.
		running = false;
	}

	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(51 * 15, ""));

		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(6, "") + server);
				if (server != null)
				{
					((com.lanteza.wms.server.Server)server).doWatchdog();
				}
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", 90 + 43) + interval);
				// Sleep is static, so this pauses the watchdog thread itself.
				Thread.currentThread().sleep(interval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", -8 - 5) + running);
				synchronized(this)
				{
					// The flag is checked only after doWatchdog and the sleep, so one more
					// doWatchdog call can follow halt.
					if (!running)
					{
						break;
					}
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt skips that pass's running check and starts another loop pass, so
				// interrupting alone does not stop the thread.
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.substring("", 9 + 71) + e.toString());
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", 47 * 13));
	}
}
