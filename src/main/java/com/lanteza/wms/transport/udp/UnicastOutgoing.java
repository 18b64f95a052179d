/*
 * Opens outgoing unicast UDP connections over a fixed-size pool of MINA DatagramConnectors, using
 * the same fill-then-least-loaded choice as the incoming side. init must run first to size the
 * pool and take the vhost's transport executor. connect chooses a connector and starts an
 * asynchronous connect. It wraps the resulting ConnectFuture in a UnicastOutgoingConnection that
 * remembers the connector index. disconnect lowers that connector's count, marks the connection
 * closed and closes its session, with lock guarding the pool, list and count.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	public static int MINCONNECTIONS=20;
	private IVHost vhost=null;
	private int maxConnectors=-1;
	private ConnectorHolder[] connectorHolders=null;
	private List<UnicastOutgoingConnection> connections=new ArrayList<UnicastOutgoingConnection>();
	private Object lock=new Object();
	private Executor executor=null;
	private long connectionCount=0;
	
	class ConnectorHolder
	{
		public DatagramConnector connector=null;
		public int count=0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector=connector;
		}
	}
	
	public UnicastOutgoing()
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
	 * Caller must hold lock. With MINCONNECTIONS 20 and slots holding 20, 20 and null, neither
	 * full slot is below 20, so slot 2 gets a new connector and is returned.
	 */
	private final int selectConnectorIndex()
	{
		int selectedConnectorIndex=0;
		int minConnections=Integer.MAX_VALUE;
		for(int i=0;i<this.connectorHolders.length;i++)
		{
			if(this.connectorHolders[i]==null)
			{
		        DatagramConnector connector = new DatagramConnector(new ExecutorExecutor(executor)); 
		        this.connectorHolders[i]=new ConnectorHolder(connector); 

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
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig bufferConfig,String address,int port)
	{
		UnicastOutgoingConnection ret = null;
		
		try
		{
			synchronized(this.lock)
			{
				int idx=selectConnectorIndex();
				ConnectorHolder holder = this.connectorHolders[idx];
				InetSocketAddress addr=null;
				// A null address makes the target the wildcard address on port.
				if(address==null)
					addr=new InetSocketAddress(port);
				else
					addr = new InetSocketAddress(address, port);
				DatagramConnectorConfig dc = new DatagramConnectorConfig();
				dc.setThreadModel(ThreadModel.MANUAL);
				// MANUAL threading plus this ExecutorFilter runs session events on the vhost
				// executor rather than a MINA-created pool.
				dc.getFilterChain().addLast(FileChunk.toString(47 * 5, ""), new ExecutorFilter(new ExecutorExecutor(this.executor)));
				dc.setSessionRecycler(new ExpiringSessionRecycler(0));
				
				IoSessionConfig sc = dc.getSessionConfig();
				if (bufferConfig != null && (sc instanceof DatagramSessionConfig))
					bufferConfig.configureSessionConfig((DatagramSessionConfig)sc);
                
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null,addr,null);
				// The connect is asynchronous, so the connection is returned before a session
				// exists. sendMessage writes only once the future yields a connected session.
				ConnectFuture cf = holder.connector.connect(addr, handlerAdapter, dc);
				ret = new UnicastOutgoingConnection(this,holder.connector,idx,handlerAdapter,cf);
				this.connections.add(ret);
				holder.count++;
				this.connectionCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.substring("", -39 - -9)+e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Unknown or already-disconnected connections are ignored. isOpen is cleared under the
	 * connection's monitor, the same one sendMessage synchronizes on, so no write can start once
	 * closing begins.
	 */
	public void disconnect(IUDPTransportOutgoingConnection transport)
	{
		IoSession session=null;
		UnicastOutgoingConnection unicastOutgoing = null;
		
		try
		{
			synchronized(this.lock)
			{
				if(	transport instanceof UnicastOutgoingConnection &&
					this.connections.contains(transport))
				{
					unicastOutgoing=(UnicastOutgoingConnection)transport;
					int idx=unicastOutgoing.getConnectorIndex();
					this.connectorHolders[idx].count--;
					this.connectionCount--;
					session=unicastOutgoing.getConnectFuture().getSession();
					this.connections.remove(unicastOutgoing);
				}
			}
			
			if(unicastOutgoing!=null)
			{
				synchronized(unicastOutgoing)
				{
					unicastOutgoing.isOpen=false;
					if(session!=null)
						session.close();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.toString(1383 / 215, "")+e.toString());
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
