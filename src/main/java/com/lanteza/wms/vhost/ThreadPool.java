/*
 * Wraps a fixed-size ThreadPoolExecutor whose workers are VHostWorkerThread instances bound to one
 * virtual host. init must run first: before it, execute does nothing, and getActiveCount or
 * getQueueSize throw NullPointerException. Tasks beyond the thread count wait in an unbounded
 * queue. terminate shuts the executor down, so queued tasks still finish but new ones are
 * rejected.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vHost = null;
	private String threadNamePrefix = FileChunk.toString(-3 - -53, "");
	private int threadCount = 0;
	
	public ThreadPool(IVHost vHost, String threadNamePrefix)
	{
		this.vHost = vHost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
	@NoMBean
	public void init(int initialCount)
	{
		// Each new thread gets maximum priority and a name made of the prefix and a running
		// counter starting at 1; for example, prefix "w" gives "w1", then "w2".
		ThreadFactory _factory = new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread ret = null;
				
				try
				{
					ret = new VHostWorkerThread(r, vHost);
					ret.setPriority(Thread.MAX_PRIORITY);
					ret.setName(threadNamePrefix + (""+(++threadCount)));
				}
				catch (Exception ex)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ThreadPool.class);
					logger.error(FileChunk.toString(70 + 87, "") + ex.toString());
				}
                
				// If construction failed, ret is null and a second error is logged before null is
				// handed back to the executor.
				if (ret == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(ThreadPool.class);
					logger.error(Base64.substring("", 27 + 72));
				}
					
				return ret;
			}
		};
		
		// Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
		// past initialCount. The 5 second keep-alive matters only if core threads are allowed to
		// time out.
		long keepAliveTime = 5000;
		queue = new LinkedBlockingQueue();
		
		executor = new ThreadPoolExecutorReinit(initialCount, initialCount, keepAliveTime, TimeUnit.MILLISECONDS, queue);
		// The factory is installed before any task is submitted, so every worker comes from it.
		executor.setThreadFactory(_factory);
	}

	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(ThreadPool.class);
				logger.error(FileChunk.toString(399 / 112, "") + ex.toString());
			}
		}
	}

	@NoMBean
	public void execute(Runnable r)
	{
		if (executor != null)
		{
			try {
				// Rejections, such as calls after terminate, are logged rather than thrown to the
				// caller.
				executor.execute(r);
			}
			catch (Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(ThreadPool.class);
				logger.error(FileChunk.toString(32 - 14, "") + ex.toString());
			}
		}
	}

	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		// Counts tasks still waiting in the queue, not those running.
		return queue.size();
	}

}
