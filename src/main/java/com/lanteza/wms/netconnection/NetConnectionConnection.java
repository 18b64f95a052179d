/*
 * Opens outgoing socket sessions for a virtual host through one MINA SocketConnector that is built
 * on first use and then shared by every connect call. The connector takes its processor count and
 * thread pool from the vhost. Its config gets the vhost's host and port settings plus a codec
 * filter, so each session speaks the RTMP wire format. connect blocks until the attempt ends and
 * returns the session, or null when it fails.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{

	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private Object lock = new Object();
		
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	private final SocketConnector getConnector()
	{
		// The lock makes the lazy build happen once even when several threads connect together;
		// connector and connectorConfig are both set inside it.
		synchronized(lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), new ExecutorExecutor(vhost.getThreadPool().getExecutor()));
				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				connectorConfig.getFilterChain().addLast(Base64.substring("", 4 + 66), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}			
		}
		return connector;
	}
	
	public IoSession connect(INetConnection netConnection, String host, int port, int timeout)
	{
		return connect(netConnection, host, port, timeout, null);
	}
	
	public IoSession connect(INetConnection netConnection, String host, int port, int timeout, IoHandlerAdapter ioHandler)
	{
		SocketConnector connector = getConnector();
		IoSession ioSession = null;
		
		try {
			IoHandlerAdapter ioha = null;
			if (ioHandler == null)
				ioha = new NetConnectionSessionHandler(netConnection);
			else
				ioha = ioHandler;
			
			// MINA takes the connect timeout in whole seconds, so milliseconds are divided down
			// with a floor of one: 2500 gives 2, and 500 gives 0, which becomes 1. The value is
			// written into the single shared config before each attempt.
			int timeoutInSecounds = timeout / 1000;
			if (timeoutInSecounds == 0)
				timeoutInSecounds = 1;
			connectorConfig.setConnectTimeout(timeoutInSecounds);
			
			ConnectFuture future = connector.connect(new InetSocketAddress(host, port), ioha, connectorConfig);
			// join waits until the attempt ends; a failed attempt surfaces as RuntimeIOException
			// from getSession and is caught below.
			future.join();
			ioSession = future.getSession();
		}
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.substring("", 115 - 25)+host+""+port+FileChunk.toString(30 - -19, "")+e.toString());
			ioSession = null;
		}
		return ioSession;
	}
	
}
