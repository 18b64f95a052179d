/*
 * Runs a background thread that calls the module's ping every interval milliseconds, 4000 by
 * default, until doStop is called. A failed ping or an interrupted sleep is logged and the loop
 * carries on.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread {

	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	
	protected int interval = 4000;	// 4 seconds
	
	public VerimatrixPinger()
	{
		super();
	}
	
	public void setInterval(int millis)
	{
		this.interval = millis;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void run()
	{
		boolean bRun = true;
		while(bRun)
		{
			try
			{
				if (module != null)
					module.ping();
				Thread.currentThread().sleep(interval);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(FileChunk.toString(931, "")+e.toString());
			}
			
			// The stop flag is read only after each sleep, so doStop can take up to one interval
			// to end the thread.
			synchronized(lock)
			{
				bRun = running;
			}
		}
	}
	
}
