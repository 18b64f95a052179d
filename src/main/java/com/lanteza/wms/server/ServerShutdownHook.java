/*
 * Thread meant to stop the server on JVM shutdown: run logs, then calls stopServer, which works
 * only if the given IServer is a Server instance.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread
{
	IServer server = null;

	public ServerShutdownHook(IServer server)
	{
		super();
		this.server = server;
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(Base64.substring("", 9));
		((com.lanteza.wms.server.Server)server).stopServer();
	}

}
