/*
 * Shares one RTPMulticastListener2 thread among all binds on the same local port, so several hosts
 * on one port use one receiver. bind creates and starts that listener only for the first bind on a
 * port, then registers the host address and message handler with it. unbind removes one host and
 * stops the listener once its reported session count reaches zero. unbindAll stops every listener.
 * Access to the map is guarded by synchronizing on the map itself.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();

	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			super();
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	public RTPMulticastTransport2()
	{
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String localHost, int localPort, String remoteHost, int remotePort, int direction)
	{
		InetSocketAddress socketAddress = null;
		MulticastListener mlistener = null;
		boolean startup = false;
		try
		{
			Executor executor = getExecutor();
			// Only the local host and port are read here. A null host gives the wildcard address,
			// whose host string then becomes the registered host.
			socketAddress = (localHost == null)?new InetSocketAddress(localPort):new InetSocketAddress(localHost, localPort);
			// If localHost does not resolve, getAddress() returns null. The resulting exception is
			// caught, so the address is returned but nothing is registered.
			String hostIP = socketAddress.getAddress().getHostAddress();
			Integer portValue = new Integer(localPort);
			// Lookup and insertion happen under one lock, so two concurrent binds on a new port
			// cannot create two listeners. startup marks the single caller that must start the
			// thread.
			synchronized(listeners)
			{
				mlistener = listeners.get(portValue);
				if(mlistener == null)
				{
					mlistener = new MulticastListener(socketAddress, new RTPMulticastListener2(config, localPort, executor));
					listeners.put(portValue, mlistener);
					startup = true;
				}
			}
			
			// Registration runs outside the map lock, for new and existing listeners alike.
			mlistener.listener.bind(hostIP, messageHandler);
			if(startup)
			{
				mlistener.listener.setDaemon(true);
				mlistener.listener.start();
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.substring("", 1389 / 210)+e.toString());
			e.printStackTrace();
		}
		
		return socketAddress;
	}

	public void unbindAll()
	{
		try
		{
			// Listeners are copied and the map cleared under the lock, then stopped outside it, so
			// the unbindAll and quit calls do not hold the map lock.
			List<MulticastListener> llisteners = new ArrayList<MulticastListener>();
			synchronized(listeners)
			{
				llisteners.addAll(listeners.values());
				listeners.clear();
			}
			Iterator<MulticastListener> it = llisteners.iterator();
			while(it.hasNext())
			{
				MulticastListener mlistener = it.next();
				mlistener.listener.unbindAll();
				mlistener.listener.quit();
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.toString(1491 / 232, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			// The port selects the shared listener and the host string selects the registration
			// within it, matching how bind keyed them.
			int localPort = socketAddress.getPort();
			Integer portValue = new Integer(localPort);
			synchronized(listeners)
			{
				MulticastListener mlistener = listeners.get(portValue);
				if(mlistener != null)
				{
					int sessionCount = mlistener.listener.unbind(socketAddress.getAddress().getHostAddress());
					// Zero means no host remains on this port, so the thread is told to quit and
					// the entry is removed. A later bind on that port then creates and starts a
					// new listener.
					if(sessionCount == 0)
					{
						mlistener.listener.quit();
						listeners.remove(portValue);
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.substring("", -66 + 112)+e.toString());
			e.printStackTrace();
		}
	}
}
