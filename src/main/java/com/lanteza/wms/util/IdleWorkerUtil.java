/*
 * Runs a thread that repeatedly calls onIdle on every registered client, aiming to start a round
 * about every pollFreq milliseconds. Clients are copied under the object lock, so registration can
 * change during a round. After each round, the thread records how long the round took, keeps a
 * maximum, and sleeps the rest of the interval, never less than minimumWaitTime. halt clears the
 * running flag, which is checked after each client and around the sleep.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	/**
	 * This is the target length of one round, in milliseconds, and it counts processing time plus
	 * sleep.
	 */
	private int pollFreq = 100;
	/**
	 * This is the smallest sleep between rounds. It keeps the thread from spinning when a round
	 * overruns.
	 */
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	/**
	 * This counts the rounds whose remaining time fell below the minimum wait.
	 */
	private int fellBehindCount = 0;
	private int index = 0;
	
	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		super(FileChunk.toString(24 - -47, "")+index);
		this.index = index;
		this.pollFreq = pollFreq;
	}
	
	public synchronized void halt()
	{
		this.running = false;
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleClients.add(client);
	}
	
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleClients.remove(client);
	}
	
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
	
	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}
	
	public int getPollFreq()
	{
		return pollFreq;
	}
	
	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}
    
	@Override
	@NoMBean
    public void run()
    {
		while(true)
		{
	    	List<IIdleNotify> clients = new ArrayList<IIdleNotify>();
			try
			{
				clients.clear();
		    	synchronized(this)
		    	{
		    		// The loop works on a snapshot, so registerIdleClient and unregisterIdleClient
		    		// can run during a round without disturbing the iteration.
		    		clients.addAll(idleClients);
		    	}

		    	long startRoundTime = System.currentTimeMillis();

		    	for (IIdleNotify client : clients)
		    	{
		    		if (client == null)
		    			continue;
		    		try
		    		{
		    			// Every client in a round gets the same start time, taken before the first
		    			// call.
		    			client.onIdle(startRoundTime);
		    		}
		    		catch (Exception e)
		    		{
		    			// A failing client is logged, and the remaining clients in the round are
		    			// still called.
		    			WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.toString(27 - -29, "") + e.toString());
		    		}
		    		
		    		if (!this.running)
		    			break;
		    	}
		    	
		    	this.lastProcessingTime = (int)(System.currentTimeMillis() - startRoundTime);
		    	if (lastProcessingTime > maxProcessingTime)
		    		maxProcessingTime = lastProcessingTime;
		    	
		    	// With pollFreq 100 and a 30 ms round, the thread sleeps 70. With a 98 ms round,
		    	// the slice is 2, which is below a minimum of 5, so it sleeps 5 and
		    	// fellBehindCount goes up by one.
		    	int sliceTime = pollFreq - lastProcessingTime;
		    	int minimumWaitTime = this.getMinimumWaitTime();
				if (sliceTime < minimumWaitTime)
				{
					fellBehindCount++;
					sliceTime = minimumWaitTime;
				}

				if (!this.running)
					break;

				clients.clear();

				if (sliceTime > 0)
					sleep(sliceTime);

				if (!this.running)
					break;
			} 
			catch (InterruptedException e)
			{
				// An interrupt is logged and the loop continues, so only the running flag ends the
				// thread.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.toString(61 * 31, "") + e.toString());
			}
		}
    }
    
}
