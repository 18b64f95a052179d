/*
 * Listener for the server lifecycle; Server calls onServerCreate then onServerInit while starting,
 * and onServerShutdownStart then onServerShutdownComplete while stopping.
 */
package com.lanteza.wms.server;

public interface IServerNotify
{
	public void onServerCreate(IServer server);

	public void onServerInit(IServer server);

	public void onServerShutdownStart(IServer server);

	public void onServerShutdownComplete(IServer server);
}
