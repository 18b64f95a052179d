/*
 * handleMessage queues a message and, when no drain is active, submits this runner to the
 * executor. run drains the queue and clears the running flag under the same lock, so each runner
 * has at most one drain in flight.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Hands received datagrams to their message handlers on the executor, one at a time and in arrival order.
 */
public class UDPRunner implements Runnable
{
	class Message
	{
		SocketAddress address;
		IUDPMessageHandler handler;
		Object message;
	}

	private Executor executor = null;
	private LinkedList<Message> queue = new LinkedList<Message>();
	private boolean running = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		// With no executor the handler runs at once on the caller's thread, bypassing the queue.
		if (executor == null)
		{
			handler.handleMessage(address, message);
			return;
		}
		Message entry = new Message();
		entry.address = address;
		entry.handler = handler;
		entry.message = message;
		synchronized (queue)
		{
			queue.add(entry);
			// A drain is already active and will take this entry, so nothing more is submitted.
			if (running)
				return;
			running = true;
		}
		// Submitted outside the lock, so the executor is never called while the queue is held.
		executor.execute(this);
	}

	public void run()
	{
		while (true)
		{
			Message entry = null;
			synchronized (queue)
			{
				if (queue.isEmpty())
				{
					// Clearing the flag and leaving inside the lock means a message added
					// afterwards sees running false and starts a new drain.
					running = false;
					return;
				}
				entry = queue.removeFirst();
			}
			try
			{
				// A handler exception is swallowed so the loop goes on with the next message.
				entry.handler.handleMessage(entry.address, entry.message);
			}
			catch (Exception e)
			{
			}
		}
	}
}
