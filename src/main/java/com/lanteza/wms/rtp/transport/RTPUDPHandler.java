/*
 * Adapts MINA I/O events for one UDP binding to an IUDPMessageHandler. It records the current MINA
 * session and all active sessions, and wraps each opened session in an RTPUDPTransportMinaSession
 * for the handler. It forwards received messages with the sender address and counts packets. After
 * unbind or sessionClosed runs, the handler is marked closed and sessions created later are killed
 * through the RTPContext's transport manager. Shared fields are read and written under lock, and
 * handler callbacks run outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public final static String TRANSPORTSESSION = "";

	private IUDPMessageHandler messageHandler = null;
	/**
	 * Atomic, so increments from concurrent callers are not lost.
	 */
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	private InetSocketAddress bindAddress = null;
	/**
	 * Guards messageHandler, session, open and activeSessions.
	 */
	private Object lock = new Object();
	/**
	 * Read once in the constructor, so later log level changes do not affect this handler.
	 */
	private boolean debugEnabled = false;
	private IoSession session = null;
	/**
	 * Starts true and is only ever set to false, by sessionClosed or unbind.
	 */
	private boolean open = true;
	private RTPContext context = null;
	
    private List<IoSession> activeSessions = new ArrayList<IoSession>();

	public InetSocketAddress getBindAddress()
	{
		return bindAddress;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}

	/**
	 * For callers that send; this class itself only reads the sent count.
	 */
	public long incSentPacketCount()
	{
		return sentPacketCount.incrementAndGet();
	}
	
	
	public IoSession getSession()
	{
		IoSession sess = null;
		synchronized(lock)
		{
			sess = session;
		}
		
		return sess;
	}
	
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress bindAddress, RTPContext context)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		synchronized(lock)
		{
			this.messageHandler = messageHandler;
		}
		this.bindAddress = bindAddress;
		this.context = context;
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.substring("", 236 / 71)+ messageHandler);
		}
	}
	
	@Override
	public void sessionCreated(IoSession session) 
	{
		boolean killSession = false;
		synchronized(lock)
		{
			// After close, a new session is still added to activeSessions but is not made current.
			// It is killed below when a context exists; with a null context it stays open.
			if(open)
				this.session = session;
			else
				killSession = true;
            activeSessions.add(session);
		}
		
		// The kill runs outside the lock, so the transport manager's work does not hold it.
		if(killSession && context != null)
			context.getUDPTransportManager().killSession(session);
		
        if(debugEnabled)
            WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.toString(-43 - -24, ""));
    }
	
	@Override
	public void sessionOpened(IoSession session)
	{	
		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
		}
		
        if(debugEnabled)
            WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.substring("", 90 + 40)+ handler);
        
        // With no handler attached, for example after unbind, no wrapper is created, and
        // sessionClosed later finds no attribute and sends no close notification.
        if(handler != null)
		{
			// The wrapper is stored on the MINA session so that sessionClosed can look it up and
			// pass it to the handler.
			RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
			transportSession.init(session, this);
			session.setAttribute(Base64.substring("", 291 / 46), transportSession);
			
			handler.sessionOpened(transportSession);
		}
		
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
        if(debugEnabled)
            WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.toString(475 / 150, ""));
        
        IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			handler = messageHandler;
			// Marks the handler closed for good, so any session created afterwards is killed in
			// sessionCreated.
			open = false;
			this.session = null;
            activeSessions.remove(session);
		}
		
        if(handler != null)
        {
        	// If no transport session attribute is found, the handler is not notified.
        	RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(Base64.substring("", 17 * 3));
        	if(transportSession != null)
        		handler.sessionClosed(transportSession);
        }
	}

	public List<IoSession> getActiveSessions()
	{
		// Returns a copy, so callers can iterate without holding the lock.
		List<IoSession> sessions = new ArrayList<IoSession>();
		synchronized(lock)
		{
			sessions.addAll(activeSessions);
		}
		return sessions;
	}
	
	/**
	 * Detaches the handler so later events are ignored. Returns the current session, which may be
	 * null, for the caller to close; this method does not close it.
	 */
	public IoSession unbind()
	{
		IoSession sess = null;
		
        if(debugEnabled)
            WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.toString(23 * 17, ""));
		
		synchronized(lock)
		{
			sess = session;
			
			messageHandler = null;
			open = false;
			session = null;
		}
		return sess;
	}
	
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler handler = null;
		synchronized(lock)
		{
			// The handler is read under the lock but called outside it, so a concurrent unbind is
			// not blocked by a running callback.
			handler = messageHandler;
		}

        if(handler != null)
		{
        	SocketAddress remoteSocketAddress = null;
        	if(session instanceof IoSession)
        	{
	        	IoSession datagramSession = session;
	        	remoteSocketAddress = datagramSession.getRemoteAddress();
        	}
			handler.handleMessage(remoteSocketAddress, message);
			
			// Counted only after the handler returns and only while a handler is attached. The
			// first packet logs the bind and sender addresses once.
			long receivedCount = receivedPacketCount.incrementAndGet();
			if(receivedCount == 1)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 40 + 52)+bindAddress+Base64.substring("", 32 - -13)+((remoteSocketAddress == null)?FileChunk.toString(16 - -34, ""):remoteSocketAddress.toString()));

		}
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Exceptions are never rethrown; they are logged only if debug logging was on at
		// construction.
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.substring("", 73 + 114)+cause.toString()+Base64.substring("", 1206 / 232)+((cause.getCause() != null)?cause.getCause().toString():FileChunk.toString(66 + 25, "")));
		}
		
	}
}
