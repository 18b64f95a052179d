package com.lanteza.wms.rtp.transport;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

import com.lanteza.wms.vhost.IVHost;

/**
 * A datagram acceptor on the virtual host's transport threads, with the recycler that keeps its sessions by remote address.
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	/**
	 * I/O events run on the virtual host's transport thread pool, not on the handler pool that
	 * UDPTransportBase.getExecutor returns. Each instance gets its own recycler.
	 */
	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		ret.acceptor = new DatagramAcceptor(new ExecutorExecutor(vhost.getTransportThreadPool().getExecutor()));
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
