/*
 * Keeps one filter per session, stored as a session attribute and added at the chain head on the
 * first addWriteListener. When MINA reports a message sent, the filter finds its pending request
 * by reference. Listeners then hear of the whole buffer limit as a single write, or of 0 bytes for
 * a message that is not a buffer.
 */
package org.apache.mina.common.support;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;

/**
 * Stand-in (stubs/): the write listeners of the program's MINA build (IoSession.addWriteListener),
 * done with a stock MINA filter at the head of the session's chain: it sees the encoded buffers,
 * tells the listeners when each is queued, and when MINA reports it sent, that it was written
 * and is complete. Written from the callers of IWriteListener and IoSession.
 */
public class WriteListenerFilter extends IoFilterAdapter
{
	private static final String NAME = WriteListenerFilter.class.getName();

	private final List<IWriteListener> listeners = new ArrayList<IWriteListener>();
	private final LinkedList<IoFilter.WriteRequest> pending = new LinkedList<IoFilter.WriteRequest>();

	private static WriteListenerFilter get(IoSession session, boolean create)
	{
		synchronized (session)
		{
			WriteListenerFilter filter = (WriteListenerFilter)session.getAttribute(NAME);
			if (filter == null && create)
			{
				filter = new WriteListenerFilter();
				session.setAttribute(NAME, filter);
				session.getFilterChain().addFirst(NAME, filter);
			}
			return filter;
		}
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		WriteListenerFilter filter = get(session, true);
		synchronized (filter)
		{
			if (!filter.listeners.contains(listener))
				filter.listeners.add(listener);
		}
	}

	public static void clearWriteListeners(IoSession session)
	{
		WriteListenerFilter filter = get(session, false);
		if (filter != null)
		{
			synchronized (filter)
			{
				filter.listeners.clear();
			}
		}
	}

	public static long getFirstWriteRequestId(IoSession session)
	{
		WriteListenerFilter filter = get(session, false);
		if (filter == null)
			return -1;
		synchronized (filter)
		{
			return filter.pending.isEmpty() ? -1 : filter.pending.getFirst().getWriteId();
		}
	}

	private synchronized IWriteListener[] listeners()
	{
		return listeners.toArray(new IWriteListener[listeners.size()]);
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		synchronized (this)
		{
			pending.add(writeRequest);
		}
		for (IWriteListener listener : listeners())
			listener.onQueWriteRequest(writeRequest);
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		IoFilter.WriteRequest sent = null;
		synchronized (this)
		{
			for (IoFilter.WriteRequest request : pending)
			{
				if (request.getMessage() == message)
				{
					sent = request;
					break;
				}
			}
			if (sent != null)
				pending.remove(sent);
		}
		if (sent != null)
		{
			long size = message instanceof ByteBuffer ? ((ByteBuffer)message).limit() : 0;
			for (IWriteListener listener : listeners())
			{
				listener.onWriteWriteRequest(sent, size);
				listener.onCompleteWriteRequest(sent);
			}
		}
		nextFilter.messageSent(session, message);
	}
}
