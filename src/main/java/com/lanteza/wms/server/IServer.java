/*
 * Server-wide contract covering listeners, dynamic logging properties, the command-interface
 * handler and its host and port, admin objects, user agents, the core handler and transport pool
 * sizes and their pools, I/O and connection counters, and the UDP port manager.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public void addServerListener(IServerNotify listener);

	/**
	 * In Server this call also records the name: the first call for a name returns false and later
	 * calls return true.
	 */
	public boolean isDynamicLogContextLoaded(String contextName);

	public Properties getDynamicLogProperties();

	public void setDynamicLogProperties(Properties dynamicLogProperties);

	public WMSProperties getProperties();

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);

	public List<String> getAdminInterfaceObjectList();

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public int getCoreHandlerPoolSize();

	/**
	 * Server reads the pool sizes only when startServer builds the pools.
	 */
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public ThreadPool getHandlerThreadPool();

	public ThreadPool getTransportThreadPool();

	public IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * Server indexes these by protocol type over 8 slots, so a type outside 0 to 7 throws.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int protocolType);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int protocolType);

	public UDPPortManager getUDPPortManager();
}
