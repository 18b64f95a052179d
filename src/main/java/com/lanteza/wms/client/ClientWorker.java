package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Decodes a client's queued RTMP bytes into functions and runs them, one block after the other, on a vhost pool thread.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * Only hands the bytes to the client; vhost is not used here, and decoding happens later in
	 * run.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int start, int length)
	{
		client.addRequestData(buffer, start, length, null);
	}

	public void run()
	{
		synchronized(this)
		{
			// Records the running thread for getThread; it is cleared again when the loop stops.
			thread = Thread.currentThread();
		}
		while (true)
		{
			RequestData requestData = null;
			// taking the next block and stopping happen under the lock that Client.addRequestData holds,
			// so a block added meanwhile either is taken here or starts a new run
			synchronized(this)
			{
				// When running is false, no further block is taken and the worker stops even if
				// data is still queued.
				if (running)
					requestData = client.getNextRequestData();
				if (requestData == null)
				{
					running = false;
					thread = null;
					return;
				}
			}
			try
			{
				IVHost vhost = client.getVHost();
				List functions = new ArrayList();
				RequestProcessData.processNextRequest(vhost, client, requestData.buffer, requestData.start, requestData.length, functions);
				RequestProcessFunctions.processFunctions(vhost, client, functions);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + e.toString());
			}
			// Touched after every block, whether it succeeded or not.
			client.touch();
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
