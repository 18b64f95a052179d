/*
 * Adds a config-loaded callback, which Server calls after onServerCreate and before onServerInit.
 */
package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}
