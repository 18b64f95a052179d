/*
 * Handles a server stop command by answering 200 at once and shutting the server down on a
 * separate thread. The ServerStopper thread is given the request's IoSession. It closes the
 * session if there is one, waits half a second and then calls stopServer, so the reply code is set
 * before shutdown begins.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";
	
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage res)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(FileChunk.toString(729 / 204, ""));
		res.setResponseCode(200);
		// Running the stop on another thread lets invoke return and the 200 be set before the
		// server goes down.
		ServerStopper thread = new ServerStopper();
		thread.session = req.getIoSession();
		thread.start();
	}
	

	public boolean canHandle(CommandInterfaceRequestMessage req)
	{
		return true;
	}
	
	class ServerStopper extends Thread
	{
		IoSession session = null;
		
		public void run()
		{
			try
			{
				if (session != null)
					session.close();
				// sleep is static, so this pauses the stopper thread itself for 500 ms after the
				// session is closed.
				Thread.currentThread().sleep(500);
				Server.getInstance().stopServer();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(FileChunk.toString(-40 - 15, "") + e.toString());
			}
		}
	}
}
