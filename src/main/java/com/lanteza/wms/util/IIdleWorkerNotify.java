/*
 * IdleWorkersUtil calls these as it starts and halts each worker thread.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil util);

	public void onIdleWorkerDestroy(IdleWorkerUtil util);
}
