/*
 * Binds RTP UDP endpoints through MINA datagram acceptors and connectors, taken round-robin from
 * the context's UDPTransportManager. Each endpoint is recorded in acceptorHolders under the
 * address the caller asked for. bind first reserves that address with the base class inside its
 * socket lock, then either connects (direction 2) or binds an acceptor, adding an ExecutorFilter
 * so handler events run on the base executor. unbind and unbindAll remove holders under the map's
 * lock, release the reserved address, and tear down the acceptor binding, handler and open
 * sessions outside that lock. The packet-count getters read the counters of the handler stored in
 * each holder.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{	
	/**
	 * Maps the requested address to its holder; the holder's bindAddress can differ from the key
	 * when bind fell back to the wildcard interface.
	 */
	Map<InetSocketAddress,AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress,AcceptorHolder>();
	
	/**
	 * Probes an address by opening a DatagramSocket on it and closing it at once. Any failure to
	 * open, such as the port being in use or the host not being local, yields false, and close
	 * errors are ignored.
	 */
	private final boolean canBind(InetSocketAddress bindAddress)
	{
		boolean canBind = false;
		
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(bindAddress);
			canBind =true;
		}
		catch (Exception e) {}
		
		try
		{
			if(socket!=null)
				socket.close();
			socket = null;
		}
		catch (Exception e) {}
		
		return canBind;
	}
	
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler udpHandler, String localHost,int localPort,String remoteHost,int remotePort, int direction)
	{
		// A null localHost means the wildcard address. This address is the key used for the
		// reservation, for the holder map and for the return value.
		InetSocketAddress selectorAddress = null;
		
		if(localHost==null)
			selectorAddress = new InetSocketAddress(localPort);
		else
			selectorAddress = new InetSocketAddress(localHost, localPort);
		
		InetSocketAddress bindAddress = selectorAddress;

		
		boolean hasSocket = false;
		synchronized(this.getSocketLock())
		{
			// If the base class will not hand out this address, bind logs a warning and returns
			// null without touching MINA.
			if(!acquireSocketAddress(selectorAddress))
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.substring("", 19 * 21) + loggingContextStr + Base64.substring("", 9 * 31) + selectorAddress.toString());		
			}	
			else
			{
				// If the named interface cannot be bound right now, bind falls back to all
				// interfaces on the same port but keeps selectorAddress as the key. For example, a
				// host on port 6970 that fails the probe is bound as the wildcard on 6970, yet is
				// still stored and returned under that host and 6970.
				if(localHost != null && !canBind(bindAddress))
					bindAddress = new InetSocketAddress(localPort);

				hasSocket = true;
			}
		}
		
		if(!hasSocket)
			return null;
		
		Executor executor = getExecutor();
		
		boolean registered = false;
		try
		{
			// Direction 2 connects from bindAddress to the remote end; every other value binds a
			// listening acceptor.
			if (direction == 2)
			{
				InetSocketAddress connectAddress = null;
				// With no positive remote port, connectAddress stays null and is passed to connect
				// as null.
				if (remotePort > 0)
				{
					if(remoteHost == null)
						connectAddress = new InetSocketAddress(remotePort);
					else
						connectAddress = new InetSocketAddress(remoteHost,remotePort);
				}
				DatagramConnectorConfig udpConfig = new DatagramConnectorConfig();
				UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();
				// The MANUAL thread model together with the ExecutorFilter below means MINA adds
				// no executor of its own, and handler events are dispatched through the base
				// class's executor.
				udpConfig.setThreadModel(ThreadModel.MANUAL);
				udpConfig.getFilterChain().addLast(FileChunk.toString(79 - 36, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				udpConfig.setSessionRecycler(connector.getRecycler());

				IoSessionConfig sessionConfig = udpConfig.getSessionConfig();
				// A null datagramConfig leaves MINA's default socket options. Otherwise the
				// options are applied, but only when the session config is the datagram kind.
				if (datagramConfig != null)
				{
					if (sessionConfig instanceof DatagramSessionConfig)
						datagramConfig.configureSessionConfig((DatagramSessionConfig) sessionConfig);
				}
				RTPUDPHandler rtpHandler = new RTPUDPHandler(udpHandler,bindAddress,rtpContext);

				DatagramConnector udpCon = connector.getConnector();
				boolean success = false;
				String errStr = Base64.substring("", 49 * 11);
				try
				{
					udpCon.connect(connectAddress, bindAddress, rtpHandler, udpConfig);
					success = true;
				}
				catch (Exception e)
				{
					errStr = e.toString();
				}

				if(success)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 47 * 45) + loggingContextStr + Base64.substring("", 563 / 104) +bindAddress.toString() + Base64.substring("", 712 / 233) + (connectAddress == null ? Base64.substring("", 282 / 54) : connectAddress.toString()));
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.toString(31 * 31, "") +loggingContextStr + Base64.substring("", 23 - 15) + bindAddress.toString() + Base64.substring("", 290 / 55) + errStr);				

				// The holder is recorded whether or not connect succeeded, with a null acceptor
				// since a connector has nothing to unbind, so a later unbind still releases the
				// address.
				registered = true;
				synchronized (acceptorHolders)
				{
					acceptorHolders.put(selectorAddress, new AcceptorHolder(rtpHandler,null,direction,bindAddress));
				}
			}
			else
			{
				DatagramAcceptorConfig udpConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor acceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
				udpConfig.setThreadModel(ThreadModel.MANUAL);
				udpConfig.getFilterChain().addLast(FileChunk.toString(55 * 3, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// Unbinding the acceptor leaves its sessions open; unbind and unbindAll close the
				// handler's active sessions themselves.
				udpConfig.setDisconnectOnUnbind(false);
				udpConfig.setSessionRecycler(acceptor.getRecycler());
				IoSessionConfig sessionConfig = udpConfig.getSessionConfig();
				if (datagramConfig != null)
				{
					if (sessionConfig instanceof DatagramSessionConfig)
						datagramConfig.configureSessionConfig((DatagramSessionConfig) sessionConfig);
				}
				RTPUDPHandler rtpHandler = new RTPUDPHandler(udpHandler,bindAddress,rtpContext);
				DatagramAcceptor udpAcc = acceptor.getAcceptor();

				boolean success = false;
				String errStr = Base64.substring("", 37 * 9);
				try
				{
					udpAcc.bind(bindAddress, rtpHandler, udpConfig);
					success = true;
				}
				catch (Exception e)
				{
					errStr = e.toString();
				}

				if(success)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 39 * 47) + loggingContextStr + FileChunk.toString(52 - 25, "") + bindAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.substring("", 17 * 39) +loggingContextStr + Base64.substring("", 27 - 62) + bindAddress.toString() + FileChunk.toString(27 * 47, "") + errStr);
				
				registered = true;
				synchronized (acceptorHolders)
				{
					// udpAcc is stored so unbind can undo the acceptor binding on bindAddress, the
					// address that was actually bound.
					acceptorHolders.put(selectorAddress, new AcceptorHolder(rtpHandler,udpAcc,direction,bindAddress));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.toString(-45 - -4, "") +loggingContextStr + FileChunk.toString(1142 / 243, "") + e.toString());
			e.printStackTrace();
		}
		
		// registered stays false only if setup threw before a holder was stored. The reservation
		// is then given back so the address can be acquired again.
		if(!registered && selectorAddress != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 38 - -54) +loggingContextStr + FileChunk.toString(49 * 29, "") + selectorAddress.toString());
			releaseSocketAddress(selectorAddress);
		}
		
		// Returns the requested address, not a fallen-back bindAddress, so callers unbind and
		// query counts with the same key.
		return selectorAddress;
	}

	@Override
	public void unbindAll()
	{
		try
		{
			// The map is copied and cleared under the lock, then torn down outside it, so slow
			// MINA calls do not hold acceptorHolders.
			Map<InetSocketAddress,AcceptorHolder> h = new HashMap<InetSocketAddress,AcceptorHolder>();
			synchronized (acceptorHolders)
			{
				h.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
			for(InetSocketAddress address:h.keySet())
			{
				AcceptorHolder holder = h.get(address);
				if(holder !=null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 30 - -11) +loggingContextStr + Base64.substring("", 30 + 14) + address.toString());
					
					// The address is released before its binding is torn down. Errors while
					// tearing down one holder are swallowed so the loop still reaches the rest.
					releaseSocketAddress(address);					
					try
					{
						if(holder.acceptor!=null)
							holder.acceptor.unbind(holder.bindAddress);
						holder.handlerAdapter.unbind();
						for(IoSession session:holder.handlerAdapter.getActiveSessions())
							session.close();
					}
					catch (Exception e) {	} 
				}
			}    		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.substring("", 405 / 70) +loggingContextStr + Base64.substring("", 1309 / 240) + e.toString());
			e.printStackTrace();		
		}		
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		long ret = 0;
		// An unknown address yields 0 rather than failing; the same holds for the sent count
		// below.
		AcceptorHolder holder = this.acceptorHolders.get(address);
		if(holder != null)
			ret = holder.handlerAdapter.getReceivedPacketCount();
		return ret;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress address)
	{
		long ret = 0;
		AcceptorHolder holder = this.acceptorHolders.get(address);
		if(holder != null)
			ret = holder.handlerAdapter.getSentPacketCount();
		return ret;
	}

    /**
     * Records one bound endpoint: its handler for counts and sessions, the acceptor (null for a
     * connector), the bind direction and the address actually bound.
     */
    class AcceptorHolder
    {
    	public RTPUDPHandler handlerAdapter = null;
    	public DatagramAcceptor acceptor = null;
    	public int direction = 0;
    	public InetSocketAddress bindAddress = null;
    	
    	public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor,int direction,InetSocketAddress bindAddress)
    	{
    		this.acceptor = acceptor;
    		this.handlerAdapter = handlerAdapter;
    		this.direction = direction;
    		this.bindAddress  = bindAddress;
    	}
    }

	@Override
	public void unbind(InetSocketAddress address)
	{
		AcceptorHolder acceptorHolder = null;
		try
		{
			synchronized (acceptorHolders)
			{
				// Removal happens under the lock, so a second unbind of the same address finds
				// nothing and does nothing.
				acceptorHolder = acceptorHolders.remove(address);
			}
			if (acceptorHolder != null)
			{
				// Counts are read before teardown so the log line reports the endpoint's totals.
				long receivedPacketCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = acceptorHolder.handlerAdapter.getSentPacketCount();
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(122 + 112, "") +loggingContextStr + Base64.substring("", 394 / 76) +address.toString() + Base64.substring("", 23 * 5) + sentPacketCount + Base64.substring("", 58 - -18) + receivedPacketCount);
					
				releaseSocketAddress(address);						
				try
				{
					if(acceptorHolder.acceptor!=null)
						acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);	
					acceptorHolder.handlerAdapter.unbind();	
					for(IoSession session:acceptorHolder.handlerAdapter.getActiveSessions())
						session.close();
				}
				catch (Exception e) {	}	
			}

		} catch (Exception e) 
		{
		    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.substring("", 578 / 163) +loggingContextStr + Base64.substring("", 59 * 57) + e.toString());
		    e.printStackTrace();
		}
	}
}
