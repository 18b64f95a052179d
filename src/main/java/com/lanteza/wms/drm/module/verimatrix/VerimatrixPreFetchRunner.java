/*
 * Caches DRM keys by position id and gets them from the module's key server either on demand in
 * getKey or ahead of time through a queue. preFetchKey queues resources that are not cached and,
 * through runIfNeeded, submits this runnable to the thread pool; run then works through the queue
 * one request at a time and stores each good key. The isRunning flag is set before submission and
 * cleared only when run finds the queue empty, so at most one drain is in flight. trim evicts
 * stale entries, and deactivate blocks new drains, ends a running one after its current request
 * and turns trim into a no-op.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable {

	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	
	/**
	 * Milliseconds since last access after which trim drops a key; 600000 is ten minutes.
	 */
	protected int trimTimeout = 600000;
	
	public VerimatrixPreFetchRunner()
	{
		super();
	}
	
	/**
	 * Must be called before getKey or preFetchKey, because the pool and module are used without
	 * null checks.
	 */
	public void init(ThreadPool pool, ModuleDRMVerimatrix module)
	{
		this.threadPool = pool;
		this.module = module;
	}
	
	/**
	 * Returns the cached key for this position or else fetches it synchronously when the module
	 * reports the server available, caching it only if the response is a good key; returns null
	 * when neither yields one. The network request runs outside the lock, so other callers are not
	 * held up by it.
	 */
	public VerimatrixResource getKey(long streamId, long secondTime, String streamName)
	{
		VerimatrixResource streamKey = null;
		String posId = VerimatrixResource.getPositionId(streamId, secondTime, streamName);
		
		if (streamKey == null)
		{
			synchronized(lock)
			{
				streamKey = resourceList.get(posId);
			}
			
			if (streamKey != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.toString(1037, "")+posId);
			}
		}
		
		if (streamKey == null)
		{
			try
			{
				if (module.isServerAvailable() == true)
				{
					VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, streamId, streamName, secondTime);
					if (response.isGoodKey())
					{
						streamKey = new VerimatrixResource(streamId, secondTime, streamName);
						streamKey.key = response.key;
						streamKey.location = response.location;
						streamKey.locationBase = response.locationBase;
						streamKey.lastAccessTime = System.currentTimeMillis();
						
						synchronized(lock)
						{
							resourceList.put(posId, streamKey);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.substring("", 25)+e.toString());
			}
			
			if (streamKey != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.toString(4, "")+posId);
			}
		}
		
		if (streamKey == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.toString(6, "")+posId);
		}
		
		return streamKey;
	}
	
	public void preFetchKey(long streamId, long secondTime, String streamName)
	{
		preFetchKey(new VerimatrixResource(streamId, secondTime, streamName));
	}
	
	/**
	 * A cached key only has its access time refreshed, which keeps it from being trimmed;
	 * otherwise the resource is queued once, with duplicates judged by VerimatrixResource
	 * equality.
	 */
	public void preFetchKey(VerimatrixResource streamKey)
	{
		String posId = streamKey.getPositionId();
		long timeNow = System.currentTimeMillis();
		synchronized(lock)
		{
			VerimatrixResource existingKey = resourceList.get(posId);
			if (existingKey != null)
			{
				existingKey.lastAccessTime = timeNow;
			}
			else
			{
				if (fetchQueue.contains(streamKey) == false)
					fetchQueue.add(streamKey);
			}
			
			runIfNeeded();
		}
	}
	
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return this.trimTimeout;
	}
	
	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}
	
	public boolean isRunning()
	{
		boolean b;
		synchronized(lock)
		{
			b = isRunning;
		}
		return b;
	}
	
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
    		// isRunning is set before execute under the lock, so a second caller cannot submit
    		// another drain.
    		if (active && !isRunning(  ))
    		{
    			if (isWorkWaiting())
    			{
    				isRunning = true;
    				threadPool.execute(this);
    			}
    		}
		}
	}

	public boolean isWorkWaiting()
	{
		boolean b;
		synchronized(lock)
		{
			b = fetchQueue.size() > 0;
		}
		return b;
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	/**
	 * Snapshots the cache under the lock, then tests each entry under the lock again, so lookups
	 * are not blocked for the whole scan. Example: with trimTimeout 600000, an entry last accessed
	 * 700000 ms ago is removed, and one accessed 500000 ms ago stays.
	 */
	public void trim()
	{
		List<VerimatrixResource> resources = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (active == false)
				return;
			
			resources.addAll(resourceList.values());
		}

		long timeNow = System.currentTimeMillis();
		for(VerimatrixResource streamKey : resources)
		{
			String posId = streamKey.getPositionId();
			boolean bRemove = false;
			synchronized(lock)
			{
				if ((timeNow - streamKey.lastAccessTime) > this.trimTimeout)
				{
					resourceList.remove(posId);
					bRemove = true;
				}

				if (active == false)
					break;
			}
			
			if (bRemove && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.substring("", 45)+posId);
		}
	}
	
	/**
	 * The first pass has no resource, so it only takes one off the queue; each later pass fetches
	 * the resource taken on the previous pass.
	 */
	public void run()
	{
		VerimatrixResource streamKey = null;
		boolean bRun = true;
		while(bRun)
		{
			try
			{
				if (streamKey != null && module.isServerAvailable() == true)
				{
					VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, streamKey.resourceId, streamKey.resourceName, streamKey.position);
					if (response.isGoodKey())
					{
						String posId = streamKey.getPositionId();
						streamKey.key = response.key;
						streamKey.location = response.location;
						streamKey.locationBase = response.locationBase;
						streamKey.lastAccessTime = System.currentTimeMillis();

						synchronized(lock)
						{
							resourceList.put(posId, streamKey);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.toString(43, "")+e.toString());
			}

			// Checking the queue and clearing isRunning in one locked block means a concurrent
			// preFetchKey either sees isRunning true, and this loop drains its item, or sees it
			// false and submits a new drain.
			bRun = false;
			synchronized(lock)
			{
				if (active && fetchQueue.size() > 0)
				{
					streamKey = fetchQueue.remove(0);
					bRun = true;
				}
				else
				{
					isRunning = false;
				}
			}
		}
	}
	
}
