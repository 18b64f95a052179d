/*
 * Exposes the server's monitoring objects through the MBean server held by the commons-modeler
 * Registry, and can also serve that MBean server remotely over an RMI JMX connector. Every
 * constructor ends in registerMBeans. When a server is given, it registers the server, its I/O and
 * connection counters, both thread pools and the AdminServerNotifier, then attaches vhost
 * listeners in all cases. start(JMXRemoteConfig) opens the RMI registry and connector. shutdown
 * reverses both halves: it unregisters the server components, then stops the connector and the
 * registry. Static helpers read single MBean attributes and return a caller default whenever the
 * read fails.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";
	/**
	 * Every object name registered or unregistered in this class is this domain prefix plus a
	 * suffix. It is computed again on each call.
	 */
	private final String getDomainName()
	{
		return Base64.substring("", 47*37);
	}
	/**
	 * Stored by start(). It stays null until start() is called.
	 */
	private JMXRemoteConfig remoteConfig = null;
	/**
	 * When server is null, registerMBeans registers no server components and shutdown unregisters
	 * none.
	 */
	private IServer server = null;
	private VHostList vhostList = null;
	/**
	 * connectorServer and rmiRegistry are set only by startJmxConnector and are cleared by
	 * stopJmxConnector.
	 */
	private JMXConnectorServer connectorServer = null;
	private Registry rmiRegistry = null;
	
	/**
	 * With no server, construction only attaches the vhost listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}

	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}

	/**
	 * Any failure gives null: a malformed name, a missing MBean or a missing attribute. The caller
	 * cannot tell these apart from an attribute whose value is null.
	 */
	public static Object getMBeanValue(String mbean, String attribute)
	{
		Object val = null;
		try
		{
			ObjectName name = new ObjectName(mbean);
			val = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(name, attribute);
		}
		catch (Exception e)
		{
		}
		return val;
	}

	/**
	 * A non-String attribute throws ClassCastException, which is swallowed here, so def is
	 * returned.
	 */
	public static String getMBeanValueStr(String mbean, String attribute, String def)
	{
		String val = def;
		try
		{
			ObjectName name = new ObjectName(mbean);
			val = (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(name, attribute);
		}
		catch (Exception e)
		{
		}
		return val;
	}

	/**
	 * Any exception from the registry lookup counts as "not running".
	 */
	public static boolean isMBeanServerRunning()
	{
		boolean running = false;
		try
		{ 
			if (org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null)
				running = true;  
		}
		catch (Exception e)
		{
			
		}
		return running;
	}
	
	/**
	 * An Integer-valued attribute fails the Long cast, and a null attribute fails unboxing. Either
	 * way def is returned, for example -1 if the caller passed -1.
	 */
	public static long getMBeanValueLong(String mbean, String attribute, long def)
	{
		long val = def;
		try
		{
			ObjectName name = new ObjectName(mbean);
			val = (Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(name, attribute);
		}
		catch (Exception e)
		{
		}
		return val;
	}

	public static int getMBeanValueInteger(String mbean, String attribute, int def)
	{
		int val = def;
		try
		{
			ObjectName name = new ObjectName(mbean);
			val = (Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(name, attribute);
		}
		catch (Exception e)
		{
		}
		return val;
	}

	public static double getMBeanValueDouble(String mbean, String attribute, double def)
	{
		double val = def;
		try
		{
			ObjectName name = new ObjectName(mbean);
			val = (Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(name, attribute);
		}
		catch (Exception e)
		{
		}
		return val;
	}

	public static float getMBeanValueFloat(String mbean, String attribute, float def)
	{
		float val = def;
		try
		{
			ObjectName name = new ObjectName(mbean);
			val = (Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(name, attribute);
		}
		catch (Exception e)
		{
		}
		return val;
	}

	/**
	 * All server registrations share one try block. The first one that throws skips every later
	 * one, the notifier included. The listener registration after the catch still runs.
	 */
	private final void registerMBeans()
	{
		try
		{			
			if (server != null)
			{
				String domainName = getDomainName();
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, domainName+FileChunk.toString(53*17, ""), server.getClass().getName());
				// The aggregate counters are registered first, then the per-index counters 0, 1,
				// 2, 4, 3, each under its own suffix. shutdown must use the same suffixes to
				// remove them.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), domainName+Base64.substring("", 127/31), server.getIoPerformanceCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), domainName+Base64.substring("", 55-(17)), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), domainName+FileChunk.toString(1325/193, ""), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), domainName+FileChunk.toString(11*53, ""), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), domainName+Base64.substring("", 47+45), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), domainName+Base64.substring("", 511/118), server.getIoPerformanceCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), domainName+FileChunk.toString(-3-43, ""), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), domainName+FileChunk.toString(381/61, ""), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), domainName+Base64.substring("", 52-27), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), domainName+FileChunk.toString(1088/209, ""), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), domainName+Base64.substring("", -59-32), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), domainName+FileChunk.toString(1190/186, ""), server.getConnectionCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), domainName+Base64.substring("", 658/117), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), domainName+Base64.substring("", 25-(31)), server.getTransportThreadPool().getClass().getName());
				
				// The notifier goes straight onto the MBeanServer with an explicit ObjectName
				// rather than through registerComponent. shutdown removes it with unregisterMBean
				// to match.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getDomainName()+Base64.substring("", 909/188)));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.substring("", 90+90)+e.toString());
		}

		// This runs whether or not a server was given and even if registration failed. Each
		// AdminAgent constructed adds one more listener to VHostSingleton.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}

	/**
	 * A null config leaves the agent without any remote connector. Only the local MBean server is
	 * then available.
	 */
	public void start(JMXRemoteConfig remoteConfig)
	{
		this.remoteConfig = remoteConfig;
		if (remoteConfig != null)
			startJmxConnector(remoteConfig);
	}
	
	/**
	 * Every setting is read up front, before the enabled check returns early.
	 */
	private final void startJmxConnector(JMXRemoteConfig remoteConfig)
	{
		boolean enabled = remoteConfig.isEnabled();
		int port = remoteConfig.getRmiConnectionPort();
		int localRegistryPort = remoteConfig.getRmiRegistryPort();
		String host = remoteConfig.getIpAddress();
		String serverHost = remoteConfig.getRmiServerHostName();
		String passwordFile = remoteConfig.getPasswordFile();
		String accessFile = remoteConfig.getAccessFile();
		boolean isSSL = remoteConfig.isSSL();
		boolean authenticate = remoteConfig.isAuthenticate();

		if (!enabled)
			return;

		HashMap<String,Object> jmxEnv = new HashMap<String,Object>();
		String serverHostOut = host;

		// Each setting is written both as a JVM-wide system property and into jmxEnv, which is
		// handed to the connector factory below. The system property therefore affects the whole
		// process.
		System.setProperty(Base64.substring("", 49*11), "");
		jmxEnv.put(Base64.substring("", 57*11), "");

		System.setProperty(Base64.substring("", -12-40), "");
		jmxEnv.put(FileChunk.toString(53-(-11), ""), "");

		// An empty or null server host leaves serverHostOut equal to host, so the logged URL then
		// matches the bound one.
		if (serverHost != null && serverHost.length() > 0)
		{
			System.setProperty(FileChunk.toString(239/42, ""), serverHost);
			jmxEnv.put(Base64.substring("", 42-(-2)), serverHost);
			serverHostOut = serverHost;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.substring("", 103+110)+serverHost);
		}
		
		// the connector binds to the configured address; the logged URL shows the public host name
		String jmxServiceUrlStr = FileChunk.toString(58-2, "")+host+""+port+Base64.substring("", -36-(-33))+host+""+localRegistryPort+FileChunk.toString(1-55, "");
		String jmxServiceUrlStrOut = FileChunk.toString(13-(-54), "")+serverHostOut+""+port+Base64.substring("", 35*29)+serverHostOut+""+localRegistryPort+Base64.substring("", 34+31);

		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.substring("", 29*47)+jmxServiceUrlStrOut);
		
		try
		{
			// A failure here, such as the port already being in use, is logged but does not stop
			// the connector from being created. rmiRegistry then stays null, and stopJmxConnector
			// skips unexporting it.
			this.rmiRegistry = LocateRegistry.createRegistry(localRegistryPort);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.toString(801/212, "")+e.toString());
		}
		
		try
		{
			// With SSL on, both socket factories go into the environment, so the client and server
			// sides of the RMI connection use SSL.
			if (isSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.substring("", 57*45));
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				jmxEnv.put(FileChunk.toString(-19-7, ""), csf);
				jmxEnv.put(FileChunk.toString(-61-4, ""), ssf);
			}

			// When authentication is required but the password file is null or unreadable, the
			// method returns before any connector exists. Remote access then stays off instead of
			// running unauthenticated.
			if (authenticate)
			{
				try
				{
					File passwordFilePathfile = new File(passwordFile == null ? "" : passwordFile);
					if (!passwordFilePathfile.canRead())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.substring("", 507/87)+passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.substring("", 233/55)+passwordFile.replace("", ""));
						jmxEnv.put(Base64.substring("", 57*63), passwordFile);
					}

					// The access file is optional. A missing access file only logs a warning, and
					// the connector still starts with password checks alone.
					if (accessFile.length() > 0)
					{
						File accessFilePathfile = new File(accessFile);
						if (!accessFilePathfile.exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.toString(55*61, "")+accessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.substring("", 25*59)+accessFile.replace("", ""));
							jmxEnv.put(Base64.substring("", 77+78), accessFile);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.substring("", 45*29)+e.toString());
				}
			}


			MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// The connector binds jmxServiceUrlStr with the assembled environment and serves the
			// same MBean server the local registrations used. If start() throws, connectorServer
			// stays set, and stopJmxConnector will still try to stop it.
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxServiceUrlStr), jmxEnv, mBeanServer);
			if (connectorServer != null) connectorServer.start();
			
			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.toString(27*5, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.toString(-51-(-13), "")+e.toString());
		}
		
	}

	/**
	 * Each resource is released independently, and its field is nulled even when releasing fails,
	 * so a second call does nothing.
	 */
	private final void stopJmxConnector()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(FileChunk.toString(839/172, ""));
			
			try
			{
				connectorServer.stop();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.toString(4-(-9), "")+e.toString());
			}
			connectorServer = null;
		}
		
		if (rmiRegistry != null)
		{
			try
			{
			    // force=true unexports the registry even while calls are in progress.
			    UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.substring("", 36-(-23))+e.toString());
			}
			rmiRegistry = null;
		}
		
	}

	/**
	 * The suffixes here must match those used in registerMBeans. As there, the first failing
	 * unregistration skips the rest, but the connector is still stopped afterwards.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(771/158, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.substring("", 25*59));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.substring("", 770/151));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(21*55, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(19*13, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(53*37, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.substring("", 8+66));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.substring("", 861/231));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(-44-57, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(310/54, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.substring("", -32-(-50)));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(33-19, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.substring("", 9*23));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.substring("", -23-29));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.toString(47*9, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getDomainName()+FileChunk.toString(-66-27, "")));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.substring("", -45-(-32))+e.toString());
		}
		
		try
		{
		    // This runs even when server is null, because start() can open a connector for an
		    // agent without a server.
		    stopJmxConnector();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.toString(1132/210, "")+e.toString());
			e.printStackTrace();
		}
		
	}
	
}
