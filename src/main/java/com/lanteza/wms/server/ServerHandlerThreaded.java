/*
 * Adapts MINA I/O callbacks to a ServerHandler, choosing per session whether each event runs
 * inline on the I/O thread or is queued for an Executor. sessionCreated builds a
 * ServerHandlerThreadedSession and stores it as a session attribute, and later callbacks fetch it
 * back. messageReceived refreshes its protocol from an RtmpSessionInfo attribute when one is
 * present. For protocols that isThreaded accepts, closed, message, idle and exception events are
 * queued and replayed in order. Otherwise the handler is called directly, and created and opened
 * events are always delivered inline.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
	public static final String MESSAGEQUEUE = "";

	private ServerHandler handler = null;
	private Executor executor = null;

	public ServerHandlerThreaded(ServerHandler handler, Executor executor)
	{
		super();
		this.handler = handler;
		this.executor = executor;
	}
	
	/**
	 * Returns the session attribute cast to ServerHandlerThreadedSession. Every caller
	 * dereferences the result without a null check, so the attribute must exist for any session
	 * that reaches those callbacks.
	 */
	private final ServerHandlerThreadedSession getThreadedSession(IoSession session)
	{
		return (ServerHandlerThreadedSession) session.getAttribute(Base64.substring("", -20 - -46));
	}
	
	private final void enqueueEvent(ServerHandlerThreadedSession threadedSession, IoSession session, int messageType, Object message, IdleStatus idleStatus, Throwable cause) {
		threadedSession.addEvent(messageType, message, idleStatus, cause);
	}

	public void sessionCreated(IoSession session)
	{
		// Each session gets its own queue wrapper, which shares the one handler and executor. Its
		// protocol starts at 0, so events run inline until messageReceived sets a threaded
		// protocol.
		ServerHandlerThreadedSession threadedSession = new ServerHandlerThreadedSession(session, handler, executor);
		session.setAttribute(FileChunk.toString(-26 - 20, ""), threadedSession);
		handler.sessionCreated(session);
	}

	public void sessionOpened(IoSession session) throws Exception
	{
		handler.sessionOpened(session);
	}

	public void sessionClosed(IoSession session)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		if (threadedSession.isThreaded())
			enqueueEvent(threadedSession, session, 3, null, null, null); // session closed
		else 
			handler.sessionClosed(session);
	}

	public void messageReceived(IoSession session, Object message)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);

		// The protocol is copied before the isThreaded test, so the message that first carries a
		// threaded protocol is already queued rather than handled inline.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", 93 - 68));
		if (sessionInfo != null)
			threadedSession.setProtocol(sessionInfo.getProtocol());

		if (threadedSession.isThreaded())
			enqueueEvent(threadedSession, session, 4, message, null, null); // message received
		else 
			handler.messageReceived(session, message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		if (threadedSession.isThreaded())
			enqueueEvent(threadedSession, session, 5, null, status, null); // session idle
		else 
			handler.sessionIdle(session, status);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		if (threadedSession.isThreaded())
			enqueueEvent(threadedSession, session, 6, null, null, cause); // exception caught
		else 
			handler.exceptionCaught(session, cause);
	}

	public ServerHandler getServerHandler()
	{
		return handler;
	}

}
