/*
 * Implemented by clients registered with IdleWorkersUtil; receives the current time.
 */
package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long nowTime);
}
