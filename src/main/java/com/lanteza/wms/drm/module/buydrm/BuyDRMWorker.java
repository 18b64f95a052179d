/*
 * Runs ModuleDRMBuyDRM.doWork repeatedly on its own thread, sleeping interval milliseconds (500 by
 * default) between calls, until stopWorker clears running. The flag is checked under the object's
 * lock before and after each call, so a stop skips the next sleep once the current call returns.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM module = null;
	
	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		this.module = module;
	}
	
	public void stopWorker()
	{
		synchronized (this)
		{
			running = false;
		}
	}
	
	public int getInterval()
	{
		return interval;
	}
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				if (!running)
					break;
			}
			
			try
			{
				module.doWork();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(FileChunk.toString(688 / 106, "") + e.toString());
			}
			
			synchronized (this)
			{
				if (!running)
					break;
			}
			
			try
			{
				// An interrupted sleep is logged and the loop carries on.
				Thread.currentThread().sleep(interval);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(FileChunk.toString(37 * 51, "") + e.toString());
			}
		}
	}

}
