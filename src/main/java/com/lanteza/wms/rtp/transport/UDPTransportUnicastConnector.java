package com.lanteza.wms.rtp.transport;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.DatagramConnector;

import com.lanteza.wms.vhost.IVHost;

/**
 * A datagram connector on the virtual host's transport threads, with the recycler that keeps its sessions by remote address.
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	/**
	 * I/O events run on the virtual host's transport thread pool, not on the handler pool that
	 * UDPTransportBase.getExecutor returns. Each instance gets its own recycler.
	 */
	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		ret.connector = new DatagramConnector(new ExecutorExecutor(vhost.getTransportThreadPool().getExecutor()));
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
