/*
 * Listener told when writing an RTMP response starts and when it stops.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage response);

	public void onResponseWriteStop(RtmpResponseMessage response);
}
