/*
 * Starts and tracks one multicast listener per bound address, keyed by the socket address that
 * bind returns. bind picks the local or remote endpoint from direction. It then starts an
 * RTPMulticastListener with the inherited executor, logging context, time-to-live and interface
 * address, and records it. The returned address is the handle callers pass to unbind and to the
 * packet count queries. unbindAll and unbind call unbind on the listeners and drop them from the
 * map.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the address built in bind; a second bind to an equal address replaces the earlier
	 * entry in this map.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			super();
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
	
	public RTPMulticastTransport()
	{
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String localHost, int localPort, String remoteHost, int remotePort, int direction)
	{
		InetSocketAddress socketAddress = null;
		try
		{
			String hostIP = null;
			int hostport = 0;  
			// Direction 1 uses the local endpoint and any other value uses the remote one. A null
			// host gives a wildcard address on that port: remoteHost null with remotePort 5004
			// yields the wildcard address with port 5004.
			if(direction == 1)
			{
				hostIP = localHost;
				hostport = localPort;
				socketAddress = (localHost == null)?new InetSocketAddress(localPort):new InetSocketAddress(localHost, localPort);
			}
			else
			{
				hostIP = remoteHost;
				hostport = remotePort;
				socketAddress = (remoteHost == null)?new InetSocketAddress(remotePort):new InetSocketAddress(remoteHost, remotePort);
			}
			RTPMulticastListener listener = new RTPMulticastListener();
			Executor executor = getExecutor();
			listener.setLoggingContextStr(this.loggingContextStr);
			listener.bind(config, executor, messageHandler, hostIP, hostport, direction);
			// The entry is added only after the listener's bind returns. If that call throws,
			// nothing is recorded, but the address already built is still returned, so a caller
			// can get an address with no listener behind it.
			listeners.put(socketAddress, new MulticastListener(socketAddress, listener));
			// Time-to-live and interface address come from the base class and are applied after
			// bind but before the listener is started.
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.substring("", 32 + 61)+e.toString());
			e.printStackTrace();
		}

		// Null only when building the address itself failed.
		return socketAddress;
	}

	public void unbindAll()
	{
		try
		{
			// The loop is inside the try, so if one listener's unbind throws, the remaining
			// listeners are skipped and the map is not cleared.
			Iterator<InetSocketAddress> it = listeners.keySet().iterator();
			while(it.hasNext())
			{
				InetSocketAddress addr = it.next();
				MulticastListener mlistener = listeners.get(addr);
				if(mlistener != null)
					mlistener.listener.unbind();
			}
			listeners.clear();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.substring("", 87 + 101)+e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			MulticastListener mlistener = listeners.remove(socketAddress);
			if(mlistener != null)
				mlistener.listener.unbind();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.substring("", 187 / 59)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		// An address with no listener reports zero rather than failing.
		long count = 0;
		MulticastListener mlistener = listeners.get(socketAddress);
		if(mlistener != null)
			count = mlistener.listener.getReceivedPacketCount();
		return count;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long count = 0;
		MulticastListener mlistener = listeners.get(socketAddress);
		if(mlistener != null)
			count = mlistener.listener.getSentPacketCount();
		return count;
	}
}
