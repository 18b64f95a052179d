/*
 * Declares stock MINA 1.0's filter contract, except that each WriteRequest here also carries a
 * write id and a client id, which stock MINA lacks.
 */
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in (stubs/): MINA 1.0's IoFilter as the program's MINA build has it: mina-core 1.0.10's
 * members, and a write request that also carries an id (in the order requests are made) and the
 * id of the client that wrote it (-1 when unknown), written from their callers.
 */
public interface IoFilter
{
	void init() throws Exception;

	void destroy() throws Exception;

	void onPreAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	void onPostAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	void onPreRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	void onPostRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception;

	void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception;

	void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception;

	void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception;

	void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception;

	void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	void filterClose(NextFilter nextFilter, IoSession session) throws Exception;

	void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception;

	public interface NextFilter
	{
		void sessionCreated(IoSession session);

		void sessionOpened(IoSession session);

		void sessionClosed(IoSession session);

		void sessionIdle(IoSession session, IdleStatus status);

		void exceptionCaught(IoSession session, Throwable cause);

		void messageReceived(IoSession session, Object message);

		void messageSent(IoSession session, Object message);

		void filterWrite(IoSession session, WriteRequest writeRequest);

		void filterClose(IoSession session);
	}

	public static class WriteRequest
	{
		private static final AtomicLong nextWriteId = new AtomicLong();

		private final Object message;
		private final WriteFuture future;
		private final SocketAddress destination;
		/**
		 * Drawn from one static counter at construction, so ids start at 0 and rise across all
		 * sessions rather than per session.
		 */
		private final long writeId = nextWriteId.getAndIncrement();
		/**
		 * Stays -1 until setClientId is called.
		 */
		private int clientId = -1;

		public WriteRequest(Object message)
		{
			this(message, null, null);
		}

		public WriteRequest(Object message, WriteFuture future)
		{
			this(message, future, null);
		}

		// a request without a future gets one that nobody waits on
		public WriteRequest(Object message, WriteFuture future, SocketAddress destination)
		{
			if (message == null)
				throw new NullPointerException("message");
			this.message = message;
			this.future = future == null ? new org.apache.mina.common.support.DefaultWriteFuture(null) : future;
			this.destination = destination;
		}

		public WriteFuture getFuture()
		{
			return future;
		}

		public Object getMessage()
		{
			return message;
		}

		public SocketAddress getDestination()
		{
			return destination;
		}

		public long getWriteId()
		{
			return writeId;
		}

		public int getClientId()
		{
			return clientId;
		}

		public void setClientId(int clientId)
		{
			this.clientId = clientId;
		}

		public String toString()
		{
			return message.toString();
		}
	}
}
