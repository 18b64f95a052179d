/*
 * Listener contract for the stages of a virtual host's life (create, init, shutdown start,
 * shutdown complete), plus a client connect that also carries the client, its request function and
 * the AMF parameter list.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IVHostNotify
{
	public void onVHostCreate(IVHost vhost);

	public void onVHostInit(IVHost vhost);

	public void onVHostShutdownStart(IVHost vhost);

	public void onVHostShutdownComplete(IVHost vhost);

	public void onVHostClientConnect(IVHost vhost, IClient inClient, RequestFunction function, AMFDataList params);
}
