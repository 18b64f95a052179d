/*
 * Contract for one application on a virtual host. It looks up, lists and shuts down its named
 * instances and accepts listeners for instance events. It also exposes its paths, properties,
 * connection and I/O counters (overall or per stream type), its running time and its host.
 * shutdown takes a flag saying whether the application itself is shutting down.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public IApplicationInstance getAppInstance(String appInstanceName);
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int streamType);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int streamType);
	public String getName();
	public com.lanteza.wms.application.WMSProperties getProperties();
	public void getProtocolUsage(boolean[] usedProtocols);
	public double getTimeRunningSeconds();
	public IVHost getVHost();
	public boolean isAppInstanceLoaded(String name);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void shutdown(boolean appIsShuttingDown);
	public void shutdownAppInstance(String appInstanceName);
}
