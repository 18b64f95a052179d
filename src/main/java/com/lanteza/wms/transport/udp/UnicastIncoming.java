/*
 * Binds incoming unicast UDP endpoints across a fixed-size pool of MINA DatagramAcceptors. Each
 * acceptor fills up to MINCONNECTIONS before the next one is used, and after that the least-loaded
 * acceptor is chosen. init must run first: it sizes the pool and takes the executor from the
 * vhost's transport thread pool. bind returns a UnicastIncomingConnection that records its
 * acceptor index, and unbind uses that index to lower the acceptor's count. lock guards the pool,
 * the connection list and the total count.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Public, static and mutable, so changing it alters acceptor selection for every instance of
	 * this class.
	 */
	public static int MINCONNECTIONS=20;
	private IVHost vhost=null;
	private int maxConnectors=-1;
	/**
	 * Has maxConnectors slots, filled lazily by selectConnectorIndex; slots never needed stay
	 * null.
	 */
	private ConnectorHolder[] connectorHolders=null;
	private List<UnicastIncomingConnection> connections=new ArrayList<UnicastIncomingConnection>();
	private Object lock=new Object();
	private Executor executor=null;
	private long connectionCount=0;
	
	/**
	 * An acceptor plus the number of live connections bound through it; count changes only under
	 * the outer lock.
	 */
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor=null;
		public int count=0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor=acceptor;
		}
	}
	
	public UnicastIncoming()
	{
		
	}

    public void init(int maxConnectors, IVHost vhost)
    {
        this.maxConnectors = maxConnectors;
        this.connectorHolders = new ConnectorHolder[maxConnectors];
        this.vhost = vhost;
        this.executor = vhost.getTransportThreadPool().getExecutor();
    };
    
    
	/**
	 * Caller must hold lock. Slots are scanned in order: a null slot gets a new acceptor and is
	 * chosen at once, and a slot below MINCONNECTIONS is chosen at once. Otherwise the lowest
	 * count wins, with ties going to the earliest slot. With MINCONNECTIONS 20 and counts 25, 21,
	 * 30, the minimum moves to 25 at slot 0, then to 21 at slot 1, and 30 does not beat it, so 1
	 * is returned.
	 */
	private final int selectConnectorIndex()
	{
		int selectedConnectorIndex=0;
		int minConnections=Integer.MAX_VALUE;
		for(int i=0;i<this.connectorHolders.length;i++)
		{
			if(this.connectorHolders[i]==null)
			{
		        DatagramAcceptor acceptor = new DatagramAcceptor(new ExecutorExecutor(executor));
		        this.connectorHolders[i]=new ConnectorHolder( acceptor ); 
				selectedConnectorIndex=i;
				// create new connector if one does not exist
				break;
			}
			else if(this.connectorHolders[i].count<MINCONNECTIONS)
			{
				selectedConnectorIndex=i;
				break;
			}
			else
			{
				if(this.connectorHolders[i].count<minConnections)
				{
					minConnections=this.connectorHolders[i].count;
					selectedConnectorIndex=i;
					continue;
				}
			}
		}
		return selectedConnectorIndex;
	}
	
	
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig bufferConfig,IUDPMessageHandler handler,String localAddressArg, int localPort)
	{
		UnicastIncomingConnection ret = null;
		
		try
		{
			synchronized(this.lock)
			{
				int idx=selectConnectorIndex();
				ConnectorHolder holder=this.connectorHolders[idx];
				InetSocketAddress addr=null;
				// With a null address the endpoint is the wildcard address on localPort.
				if(localAddressArg==null)
					addr=new InetSocketAddress(localPort);
				else
					addr = new InetSocketAddress(localAddressArg, localPort);
				DatagramAcceptorConfig dc = new DatagramAcceptorConfig();
                // MANUAL keeps MINA from adding a thread pool of its own; the ExecutorFilter added
                // next runs session events on the vhost executor instead.
                dc.setThreadModel(ThreadModel.MANUAL);
                dc.getFilterChain().addLast(Base64.substring("", 94 + 51), new ExecutorFilter(new ExecutorExecutor(this.executor)));
                
                IoSessionConfig sc = dc.getSessionConfig();
				// Buffer settings are applied only when a config is given and the session config
				// is a datagram one.
				if (bufferConfig != null && (sc instanceof DatagramSessionConfig))
					bufferConfig.configureSessionConfig((DatagramSessionConfig)sc);
                
                boolean didBind=false;
    			RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler,addr,null);
    			String errMsg=Base64.substring("", 33 * 59);
                try
                {
    				holder.acceptor.bind( addr, handlerAdapter, dc);
    				didBind=true;
                }
                catch(Exception e)
                {
                	errMsg=e.toString();
				}

                // A failed bind to a specific host is retried once on the wildcard address with
                // the same port. It uses a fresh RTPUDPHandler so the adapter holds the address
                // actually tried; when getAddress() is already null, no retry happens.
                if(!didBind && addr.getAddress()!=null)
                {
                	// retry with wildcard address
    				addr = new InetSocketAddress(addr.getPort());
        			handlerAdapter = new RTPUDPHandler(handler,addr,null);
                    try
                    {
        				holder.acceptor.bind( addr, handlerAdapter, dc);
        				didBind=true;
        			}
    				catch(Exception e)
    				{
    					errMsg=e.toString();
    				}
                }
                
                if(didBind)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.toString(22 + 109, "")+addr.toString());
                else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.toString(79 - 30, "")+addr.toString()+FileChunk.toString(58 - 41, "")+errMsg);
                
                
                // The connection is recorded and counted whether or not a bind succeeded, so the
                // caller must pass it to unbind to release its slot.
                ret = new UnicastIncomingConnection(this,holder.acceptor,idx,handlerAdapter);
				this.connections.add(ret);
				holder.count++;
				this.connectionCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.toString(1214 / 218, "")+e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Only connections created here and still listed are handled, so repeated or foreign calls do
	 * nothing. Bookkeeping happens under lock; the socket teardown happens afterwards under the
	 * connection's own monitor, so it does not hold up other binds.
	 */
	public void unbind(IUDPTransportIncomingConnection transport)
	{
		UnicastIncomingConnection unicastIncoming = null;
		
		try
		{
			synchronized(this.lock)
			{
				if(	transport instanceof UnicastIncomingConnection &&
					this.connections.contains(transport))
				{
					unicastIncoming=(UnicastIncomingConnection)transport;
					int idx=unicastIncoming.connectorIndex;
					this.connectorHolders[idx].count--;
					this.connectionCount--;
					this.connections.remove(unicastIncoming);
				}
			}
			
			if(unicastIncoming!=null)
			{
				synchronized(unicastIncoming)
				{
					unicastIncoming.handlerAdapter.unbind();
					unicastIncoming.acceptor.unbind(unicastIncoming.getAddress());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.toString(7 + 99, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		synchronized(this.lock)
		{
			return this.connectionCount;
		}
	}
}
