/*
 * Serializes one session's handler events on an Executor. addEvent appends to a queue under a lock
 * and submits this Runnable only when none is scheduled, so at most one run drains a session at a
 * time and events keep their arrival order. run polls until the queue is empty, then clears the
 * scheduled flag under the same lock. The protocol field, set from outside, decides through
 * isThreaded whether callers queue events at all.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0;

	// protocols whose events are dispatched on the executor
	public boolean isThreaded()
	{
		// Any other value, including the initial 0, makes callers invoke the handler inline.
		return (protocol == 1 || protocol == 16 || protocol == 17);
	}

	public boolean isProtocolUnknown()
	{
		return (protocol == 0);
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		super();
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}

	public void addEvent(int type, Object objectData, IdleStatus idleStatus, Throwable cause)
	{
		synchronized(lock)
		{
			// consecutive idle events are collapsed into one
			boolean eventAdded = false;
			// Only the last queued event is checked, so a new idle event behind a queued idle
			// event is dropped along with its status. If the earlier idle event was already taken
			// by run, the new one is queued.
			if (type==5)
			{
				if (events.size() > 0)
				{
					ServerHandlerEvent lastEvent = events.getLast();
					if (lastEvent.getType() == 5)
					{
						eventAdded = true;
					}									
				}				
			}
		
			if (!eventAdded)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(type, objectData, idleStatus, cause);
				events.add(event);
				// The scheduled flag is set and read only under lock, so a submission cannot be
				// missed while run is deciding to exit.
				if (!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}				
			}
		}
	}

	public void run()
	{
		do
		{

			Object objectData = null;
			ServerHandlerEvent event = null;
			synchronized(lock)
			{
				event = events.poll();
				if (event == null)
				{
					// Clearing the flag in the same locked block that found the queue empty lets
					// the next addEvent resubmit this Runnable.
					scheduled = false;
					break; // if there are no events to process, quit the
							// scheduler
				}
			}
			// The handler runs outside the lock so addEvent is never blocked by slow handling.
			try {
				switch (event.getType())
				{
					case 4:
						handler.messageReceived(session, event.getMessage());
						break;
					case 6:
						handler.exceptionCaught(session, event.getCause());
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 1:
						handler.sessionCreated(session);
						break;
					case 5:
						handler.sessionIdle(session, event.getStatus());
						break;
					case 2:
						handler.sessionOpened(session);
						break;
				}
			}
			catch (Exception e) {
				// A failing handler call is only logged at debug level, and the loop goes on with
				// the next event.
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.substring("", 1321 / 192) + e.toString());
			}

		} while (true);
	}
}
