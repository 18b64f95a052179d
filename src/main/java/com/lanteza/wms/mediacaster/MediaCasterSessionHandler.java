/*
 * Connects MINA session events to a media caster. On creation it stores per-session attributes: an
 * empty list, the caster, and a Boolean false. On open it records the remote address and registers
 * the session with the caster's VHost, and on close it unregisters it. Incoming messages go one at
 * a time to the optional data receiver as ByteBuffers; a message that arrives while another is
 * being dispatched is queued and sent by the thread already dispatching.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	
	/**
	 * Guarded by synchronized(this) and only 0 or 1, because a second caller queues its message
	 * instead of incrementing.
	 */
	private int busyCount = 0;
	/**
	 * May be null, in which case received messages are dropped.
	 */
	private IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}
	
	public void sessionCreated(IoSession session)
	{
		session.setAttribute(FileChunk.toString(34 + 12, ""), new ArrayList<>());
		session.setAttribute(Base64.substring("", -53 - -27), mediaCaster);
		session.setAttribute(FileChunk.toString(81 + 59, ""), new Boolean(false));
	}
	
	public void sessionOpened(IoSession session)
	{
		// Default kept when the remote address is missing or is not an InetSocketAddress.
		String ipAddress = Base64.substring("", 45 * 59);

		SocketAddress sa = session.getRemoteAddress();
	
		if (sa != null && sa instanceof InetSocketAddress)
		{
			InetSocketAddress isa = (InetSocketAddress) sa;
			InetAddress ia = isa.getAddress();
			ipAddress = ia.toString().replace("", "");
		}
		session.setAttribute(FileChunk.toString(49 * 57, ""), ipAddress);
		
		// The session is added to the VHost and handed to the caster before the VHost open
		// notification is sent.
		VHost vhost = (VHost)mediaCaster.getVHost();
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
	}
	
	public void sessionClosed(IoSession session) 
	{
		// Reverse of opening: the caster is told first, then the session leaves the VHost.
		VHost vhost = (VHost)mediaCaster.getVHost();
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}
		
	private final void dispatchMessage(IoSession session, Object message)
	{
		deliverData(session, message);
	}

	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.substring("", -24 - -57));
		session.close();
	}

	public void messageReceived(IoSession session, Object message)
	{
		List messageQueue = (List)session.getAttribute(FileChunk.toString(32 - 35, ""));
		
		// Messages that arrive while another one is being dispatched are queued and drained by the active caller
		synchronized (this)
		{
			if (busyCount > 0)
			{
				messageQueue.add(message);
				return;
			}

			// Claims the dispatcher role; the loop below keeps it until the queue is found empty.
			busyCount++;
		}
		
		Object queuedMessage = message;
				
		for (;;)
		{
			// A null message, whether passed in or taken from the queue, closes the session
			// instead of being delivered, and the loop then keeps draining.
			if (queuedMessage == null)
			{
				closeSession(session);
			}
			else
			{
				dispatchMessage(session, queuedMessage);
			}

			synchronized (this)
			{
				// Checking the queue and decrementing busyCount under one lock means a message
				// offered after this point sees busyCount 0 and is dispatched by its own caller
				// rather than left in the queue.
				if (messageQueue.size() > 0)
					queuedMessage = messageQueue.remove(0);
				else
				{
					queuedMessage = null;
					busyCount--;
					break;
				}
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Any exception is logged at debug level and ends the session.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.toString(53 * 29, "")+cause.toString());
		session.close();	
	}


	private final void deliverData(IoSession session, Object message)
	{
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer)message);
	}

}
