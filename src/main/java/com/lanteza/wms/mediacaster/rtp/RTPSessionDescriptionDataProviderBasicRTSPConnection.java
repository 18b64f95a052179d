/*
 * Opens outbound TCP connections through one MINA SocketConnector that is shared by a process-wide
 * singleton and built lazily. getInstance creates the instance under a class lock. The constructor
 * sets reuse-address and keep-alive on a HostPortConfig, and that config is copied into the
 * connector configuration the first time getConnector runs. connect writes the timeout into that
 * shared configuration, starts the connection, blocks until it completes and returns the session,
 * or null when MINA reports an I/O failure.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection 
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object classLock = new Object();
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();

	/**
	 * The check and the creation both happen while classLock is held, so concurrent first callers
	 * receive the same object.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(classLock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		// set reuse address and keep alive
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}
	
	// lazily creates the shared connector and its configuration
    private final SocketConnector getConnector()
    {
		// connector and connectorConfig are created together. connect depends on this, because it
		// reads connectorConfig right after calling getConnector.
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		
        return connector;
    }
    
	public IoSession connect(IoHandlerAdapter ioHandler, String host, int port, int connectTimeout, String localAddress)
	{
		ConnectFuture connectFuture = null;
		IoSession ioSession = null;
	    
	    try
	    {
	    	SocketConnector connector = this.getConnector();
	    	// The timeout is stored on the shared configuration, so it also applies to later
	    	// connections until another call changes it.
	    	connectorConfig.setConnectTimeout(connectTimeout);
	    	connectFuture = null;
	    	
	    	// Local port 0 lets the operating system pick an ephemeral port on the given local
	    	// address.
	    	if (localAddress != null)
	    		connectFuture = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(localAddress, 0), ioHandler, connectorConfig);
	    	else
	    		connectFuture = connector.connect(new InetSocketAddress(host, port), ioHandler, connectorConfig);
	    		
	    	// join blocks until the attempt ends. In MINA, getSession throws RuntimeIOException
	    	// for a failed connect, and that exception lands in the catch below.
	    	connectFuture.join();
	    	ioSession = connectFuture.getSession();
	    }
	    catch(RuntimeIOException e)
	    {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(FileChunk.toString(974 / 146, "")+host+""+port+FileChunk.toString(110 + 37, "")+e.toString());
			// Callers must check for null. A failure is only logged, with the host, the port and
			// the exception text.
			ioSession = null;
	    }

		return ioSession;
	}
    
}
