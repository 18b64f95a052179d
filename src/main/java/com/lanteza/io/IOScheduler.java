/*
 * Runs I/O requests and plain tasks on a cached thread pool whose threads are named with a running
 * counter. init must be called before execute, which marks a request with state 1 and then hands
 * it to the pool. terminate shuts the pool down and drops it, so later execute calls return
 * without running anything. The three getters report active threads, the pool's maximum size and
 * the length of the queue created in init, and each returns 0 when its object is null.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler
{
	public final static int DEFAULT_POOLSIZE = 20;
	
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private int threadCounter = 0;
	
	@NoMBean
	public void init(int poolSize)
	{
		class SimpleThreadFactory implements ThreadFactory 
		{
	         public Thread newThread(Runnable r) 
	         {
	        	 Thread t = null;
	        	 try
	        	 {
		             t = new Thread(r);
		             t.setPriority(Thread.NORM_PRIORITY);
		             // The counter is pre-incremented, so the first thread's name ends in 1, the
		             // next in 2, and so on.
		             t.setName(FileChunk.toString(859 / 161, "")+(++threadCounter));
	        	 }
	        	 catch(Exception e)
	        	 {
	        		 WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.substring("", 31 * 29) + e.toString());
	        	 }
	        	 // If building the thread throws, the error is logged and null is returned to the
	        	 // pool.
	        	 if (t == null)
	        	 {
	        		 WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.toString(-33 - 3, ""));
	        	 }
	        	 return t;
	         }
	     }

		SimpleThreadFactory threadFactory = new SimpleThreadFactory();		
		
		queue = new LinkedBlockingQueue();
		
		// The cast holds because Executors.newCachedThreadPool returns a ThreadPoolExecutor. The
		// factory is installed afterwards, which still covers every thread, since a cached pool
		// starts with none.
		executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
		executor.setThreadFactory(threadFactory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
			executor.shutdown();
		// shutdown lets tasks already submitted finish; clearing the field makes execute a no-op
		// from here on.
		executor = null;
	}
	
	@NoMBean
	public void execute(IIORequest request)
	{
		if (executor == null)
			return;
		// State 1 marks the request as scheduled but not yet run;
		// ScheduledRandomAccessReaderWrapper.awaitIO relies on this to retarget it instead of
		// waiting.
		request.setState(1);
		executor.execute((Runnable)request);
	}

	@NoMBean		
	public void executeRaw(Runnable task)
	{
		executor.execute(task);
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		if (executor != null)
			return executor.getActiveCount();
		else
			return 0;
	}
	
	public int getPoolSize()
	{
		// For a cached pool this is Integer.MAX_VALUE unless it has been changed, not a count of
		// threads.
		if (executor != null)
			return executor.getMaximumPoolSize();
		else
			return 0;
	}
	
	public int getQueueSize()
	{
		if (queue != null)
			return queue.size();
		else
			return 0;
	}

}
