/*
 * Opens outgoing TCP sessions for casters through one SocketConnector per instance. The connector
 * is sized and threaded from the virtual host's caster settings. connect blocks until the connect
 * attempt completes and returns the session, or null when MINA reports a failure.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection {
	
	private VHost vHost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	public MediaCasterConnection(VHost vHost)
	{
		this.vHost = vHost;
	}
	
	/**
	 * Built on first use together with connectorConfig, so anything that reads connectorConfig
	 * must go through this first. It uses the host's processor count and wraps the host thread
	 * pool's executor for I/O work.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
	        connector = new SocketConnector(vHost.getMediaCasterSettings().getMediaCasterProcessorCount(),new ExecutorExecutor(vHost.getThreadPool().getExecutor()));
	                
	        connectorConfig = new SocketConnectorConfig();
	        
	        vHost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
        return connector;
	}
	
	/**
	 * Connects without binding a chosen local address.
	 */
	public IoSession connect(IoHandlerAdapter sessionHandler, String ip, int port, int connectTimeoutMS)
	{
		return connect(sessionHandler, ip, port, connectTimeoutMS, null);
	}
	
	/**
	 * A given localAddress is bound with port 0, so the operating system chooses the local port.
	 * join waits until the future completes. A RuntimeIOException is logged with the target ip and
	 * port, and null is returned.
	 */
	public IoSession connect(IoHandlerAdapter sessionHandler, String ip, int port, int connectTimeoutMS, String localAddress)
	{
		SocketConnector connector = getConnector();
		IoSession ioSession = null;
		try 
		{
			ConnectFuture connectFuture = null;
			if (localAddress != null)
				connectFuture = connector.connect(new InetSocketAddress(ip, port), new InetSocketAddress(localAddress, 0), sessionHandler, connectorConfig);
			else
				connectFuture = connector.connect(new InetSocketAddress(ip, port),sessionHandler, connectorConfig);
	        connectFuture.join();
	        ioSession = connectFuture.getSession();
		}
        catch (RuntimeIOException e) 
		{
        	WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(FileChunk.toString(1064 / 202, "")+ip+""+port+FileChunk.toString(3 - 1, "")+e.toString());
		}	
		
        return ioSession;
	}
	
}
