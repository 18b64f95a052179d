/*
 * Lets several logical UDP transports share one bound socket for each local address. bind finds or
 * creates a SharedPort keyed by the InetSocketAddress, binds that port's multicast or unicast
 * transport, and registers the caller's handler under its UDPTransportShared. unbind removes that
 * registration and unbinds the transport once no handlers remain. Each SharedPort receives every
 * datagram from its transport and fans it out to all registered handlers. The outer lock guards
 * the address map, and bind and unbind take a SharedPort's own lock only while already holding it.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Stays null until init runs, so isPortAutoAssigned must not be called before init.
	 */
	private UDPPortManager portManager=null;
	/**
	 * One SharedPort per bound local address, guarded by lock; bind adds entries and unbind
	 * removes an entry when its last handler leaves.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts=new HashMap<InetSocketAddress, SharedPort>();
	private Object lock=new Object();
	
	public void init(IServer server)
	{
		portManager=server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}

	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}

	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared transport=new UDPTransportShared();
		transport.init(this,isMulticast);
		return transport;
	}
	
	/**
	 * Pairs one registered handler with its own UDPRunner on the caller's executor, so each
	 * handler gets a separate dispatch path.
	 */
	class SharedHandler
	{
		UDPTransportShared shared=null;
		IUDPMessageHandler handler=null;
		UDPRunner runner = new UDPRunner();
				
		public SharedHandler(UDPTransportShared shared, IUDPMessageHandler handler,Executor executor)
		{
			this.shared=shared;
			this.handler=handler;
			this.runner.setExecutor(executor);
		}
	}
	
	class SharedPort implements IUDPMessageHandler,IUDPTransportSession
	{
		private IUDPTransport transport=null;
		private Map<UDPTransportShared,SharedHandler> handlers=new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write snapshot of the handlers' values, replaced whole after every add or
		 * remove, so handleMessage can read it without taking lock.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock=new Object();
		
		public SharedPort()
		{
			
		}

		/**
		 * Reads the snapshot once, so a handler added or removed during dispatch affects only
		 * later datagrams; each handler is reached through its own runner.
		 */
		public void handleMessage(SocketAddress sourceAddr, Object obj)
		{
			SharedHandler[] serverArray = handlerArray.get();
			if(serverArray!=null)
			{
				for(int i=0;i<serverArray.length;i++)
					serverArray[i].runner.handleMessage(sourceAddr,serverArray[i].handler,obj);
			}
		}

		/**
		 * Must run under lock after each change to handlers; the order follows HashMap iteration,
		 * so the order in which handlers are dispatched is unspecified.
		 */
		private final void rebuildHandlerArray()
		{
			SharedHandler[] newSvrArray = handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(newSvrArray);
		}
		
		public void addHandler(UDPTransportShared shared,IUDPMessageHandler handler,Executor executor)
		{
			synchronized(lock)
			{
				// A second add with the same shared key replaces the earlier handler and runner
				// rather than adding a duplicate.
				handlers.put(shared, new SharedHandler(shared,handler,executor));
				rebuildHandlerArray();
			}
		}
	
		public boolean isEmpty()
		{
			synchronized(lock)
			{
				return handlers.isEmpty();
			}
		}
		
		/**
		 * Returns null when shared was not registered; the snapshot is rebuilt either way.
		 */
		public SharedHandler removeHandler(UDPTransportShared shared)
		{
			SharedHandler removed = null;
			synchronized(lock)
			{
				removed=handlers.remove(shared);
				rebuildHandlerArray();
			}
			return removed;
		}

		public void sessionOpened(IUDPTransportSession session)
		{
			
		}
		
		public void sessionClosed(IUDPTransportSession session)
		{
			
		}

		public void write(byte[] data, int offset, int length, SocketAddress destAddr)
		{
			
		}
	}
	
	/**
	 * Under the outer lock, a new SharedPort gets an RTPMulticastTransport or an
	 * RTPUDPTransportMina according to shared's multicast flag. It copies shared's context and
	 * binds with the SharedPort as the message handler, so every handler on this address receives
	 * that socket's datagrams. An exception there is logged rather than thrown, and the port is
	 * stored in the map either way.
	 */
	public void bind(UDPTransportShared shared,InetSocketAddress newAddress,IUDPMessageHandler socketHandler,Executor executor,RTPUDPDatagramConfig bufferConfig)
	{
		SharedPort sharedPort=null;
		synchronized(lock)
		{
			sharedPort=sharedPorts.get(newAddress);
			if(sharedPort==null)
			{
				sharedPort=new SharedPort();
				try
				{
					if(shared.isMulticast())
						sharedPort.transport=new RTPMulticastTransport();
					else
						sharedPort.transport=new RTPUDPTransportMina();
					sharedPort.transport.copyContext(shared);
					sharedPort.transport.bind(bufferConfig, sharedPort, newAddress.getHostName(), newAddress.getPort(), null, -1, 1);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.substring("", 122 + 91)+shared.getLoggingContextStr()+""+(sharedPort!=null)+FileChunk.toString(9 * 39, "")+newAddress.toString()+FileChunk.toString(493 / 78, "")+e.toString());
				}
				sharedPorts.put(newAddress, sharedPort);
			}
			
			sharedPort.addHandler(shared, socketHandler, executor);
		}

		// session opened event needs to happen after added to sharedPort.handlers
		socketHandler.sessionOpened(sharedPort);

		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.toString(115 + 69, "")+shared.getLoggingContextStr()+""+(sharedPort!=null)+FileChunk.toString(5 * 41, "")+newAddress.toString());
	}

	/**
	 * The map entry is removed before the transport is unbound. A concurrent bind to the same
	 * address, once it gets the lock, therefore builds a fresh SharedPort instead of reusing one
	 * that is being torn down.
	 */
	public void unbind(UDPTransportShared shared,InetSocketAddress oldAddress)
	{
		SharedPort sharedPort=null;
		SharedHandler sharedHandler=null;
		synchronized(lock)
		{
			sharedPort=sharedPorts.get(oldAddress);
			if(sharedPort!=null)
			{
				sharedHandler=sharedPort.removeHandler(shared);
				if(sharedPort.isEmpty())
				{
					sharedPorts.remove(oldAddress);
					try
					{
						sharedPort.transport.unbind(oldAddress);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.toString(-9 - 55, "")+shared.getLoggingContextStr()+""+(sharedPort!=null)+FileChunk.toString(108 - 29, "")+oldAddress.toString()+FileChunk.toString(53 * 41, "")+e.toString());
					}					
				}
			}
		}
		
		// session closed event needs to happen after removed from sharedPort.handlers
		if (sharedHandler!=null) {
			// Runs only when shared was registered at oldAddress, and outside the lock, so the
			// callback cannot block other bind or unbind calls.
			sharedHandler.handler.sessionClosed(sharedPort);
		}
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.substring("", 53 * 61)+shared.getLoggingContextStr()+""+(sharedPort!=null)+FileChunk.toString(105 + 85, "")+oldAddress.toString());
	}
}
