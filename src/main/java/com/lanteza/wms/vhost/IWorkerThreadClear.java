/*
 * Lets a worker thread reset its own state; ThreadPoolExecutorReinit calls clear after each task
 * that runs on such a thread.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void clear();
}
