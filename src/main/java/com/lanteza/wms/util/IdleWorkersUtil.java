/*
 * Runs a pool of daemon IdleWorkerUtil threads and hands idle clients to them in turn. It tells
 * listeners as each worker is started or halted. The worker count, poll frequency and minimum wait
 * take effect only at the next start().
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkersUtil
{
	private int workerCount = 4;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private int nextWorker = 0;

	public synchronized void start()
	{
		for (int i = 0; i < workerCount; i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			worker.start();
			workers.add(worker);
			// Listeners are copied before notifying, so a listener may add or remove listeners
			// inside its callback.
			for (IIdleWorkerNotify listener : new ArrayList<IIdleWorkerNotify>(listeners))
				listener.onIdleWorkerCreate(worker);
		}
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : new ArrayList<IIdleWorkerNotify>(listeners))
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// Before start() or after halt() there are no workers, and the client is dropped.
		if (workers.size() == 0)
			return;
		// Clients are assigned round-robin: with 4 workers, successive clients go to workers 0, 1,
		// 2, 3, 0.
		workers.get(nextWorker++ % workers.size()).registerIdleClient(client);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		// Which worker took the client is not recorded, so every worker is asked to unregister it.
		for (IdleWorkerUtil worker : workers)
			worker.unregisterIdleClient(client);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
}
