/*
 * Callback for a ping outcome: client, request id, latency and an ispong flag.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long requestid, int latency, boolean ispong);
}
