/*
 * Singleton that starts and stops the server. startServer loads logging and Server.xml, notifies
 * listeners, builds the handler and transport thread pools, starts the admin agent, binds each
 * vhost's acceptors and the optional command interface, and then starts a watchdog and registers a
 * shutdown hook. stopServer runs once per start, undoes those steps and wakes waitForStop through
 * the running flag and notifyAll on this object. doWatchdog sums each live vhost's I/O counters
 * into the server totals. The connection and licence validators always return false.
 */
package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.Executor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class Server implements IServer
{
	public static ILogNotify logNotifier = null;

	/**
	 * Created lazily by getInstance.
	 */
	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private Map<String, List<SocketAcceptor>> vhostAcceptors = new HashMap<String, List<SocketAcceptor>>();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private String[] userAgents = null;
	/**
	 * Both pool sizes default to 20 and are read when startServer builds the pools; loadConfigFile
	 * runs before that, so values set while reading Server.xml take effect.
	 */
	private int coreHandlerPoolSize = 20;
	private int coreTransportPoolSize = 20;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * 8 slots indexed by protocol type, matching connectionCounters.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	/**
	 * 20 slots indexed by licence type, matching licenseTrackers.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private Set<ILiveStreamTranscoder> liveStreamTranscoders = new HashSet<ILiveStreamTranscoder>();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private ElapsedTimer uptimeTimer = new ElapsedTimer();
	/**
	 * Each of the three GUIDs is a fresh random UUID for every Server object.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();
	/**
	 * running becomes true only near the end of startServer; stopped makes stopServer run once per
	 * start and is reset by startServer.
	 */
	private boolean running = false;
	private boolean stopped = false;

	/**
	 * Synchronized so that concurrent first calls build a single instance.
	 */
	public static synchronized Server getInstance()
	{
		if (instance == null)
			instance = new Server();
		return instance;
	}

	private Server()
	{
		// ioPerformanceCounters and connectionCounters share a length of 8, so one index fills
		// both, and every getter below returns a non-null counter.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		// licenseCounters and licenseTrackers share a length of 20 and are filled by the same
		// index.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		connectionCounter.setConnectionValidator(connectionValidator);
		// Registers this server with VHostSingleton before any vhost is started.
		VHostSingleton.setServer(this);
	}

	/**
	 * Starts the server from the configuration in the server home's conf/ folder.
	 */
	public synchronized void startServer()
	{
		stopped = false;
		// Logging is set up first so every later step can log.
		WMSLoggerFactory.initializeLogging(Bootstrap.getConfigFileURL("log4j.properties"));
		WMSLoggerFactory.getLogger(Server.class).info("Server home: " + Bootstrap.getServerHome(1));

		// the server listeners are named in Server.xml
		ServerUtils.loadConfigFile(this, Bootstrap.getConfigFileURL("Server.xml"));
		// Initialized from properties that loadConfigFile may fill, so it has to follow the config
		// load.
		clientIdGenerator.init(properties);
		// getServerListeners returns a copy, so a listener added during a callback is not called
		// in this pass.
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);
		for (IServerNotify listener : getServerListeners())
		{
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}

		// the licence data is hidden: isGood() stays false and nothing here makes it pass
		try
		{
			// Any exception from the check is logged and startup carries on.
			if (!ApplicationUtils.isGood())
				ApplicationUtils.gs("");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("License check refused: " + e.toString());
		}

		udpPortSharingManager.init(this);
		// The pools are built only after the config load so that configured sizes apply.
		handlerThreadPool = new ThreadPool(null, "ServerHandler.");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(null, "ServerTransport.");
		transportThreadPool.init(coreTransportPoolSize);

		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		// Vhosts start after the pools and the admin agent exist; startVHost skips names that are
		// already running.
		vhostList.loadConfig();
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		// The command interface starts only if a host port was set, for example while Server.xml
		// was loaded.
		if (commandInterfaceHostPort != null)
			startCommandInterface();

		watchdog = new ServerWatchdog(this, 1000);
		// A daemon thread, so the watchdog alone does not keep the JVM running.
		watchdog.setDaemon(true);
		watchdog.start();
		shutdownHook = new ServerShutdownHook(this);
		// stopServer removes this hook unless it is running on the hook's own thread.
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		// Set before onServerInit, so listeners already see isRunning as true.
		running = true;

		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);

		WMSLoggerFactory.getLogger(Server.class).info("Server started: vhosts " + VHostSingleton.getVHostNames());
	}

	private void startCommandInterface()
	{
		// A failure to bind the command interface is logged, and the server runs without it.
		try
		{
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(CommandInterfaceRequestEncoder.class);
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(codecFactory));
			commandInterfaceAcceptor = new SocketAcceptor();
			commandInterfaceAcceptor.bind(getAddress(commandInterfaceHostPort), new CommandInterface(this), config);
			WMSLoggerFactory.getLogger(Server.class).info("Command interface: " + commandInterfaceHostPort.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Command interface: " + e.toString());
		}
	}

	private static InetSocketAddress getAddress(HostPort hostPort)
	{
		if (hostPort.getAddress() == null)
			return new InetSocketAddress(hostPort.getPort());
		return new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
	}

	public boolean startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		// Returns false for an unknown name or a vhost that VHostSingleton already holds.
		if (vhostItem == null || isVHostRunning(vhostName))
			return false;

		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		vhost.setConnectionLimit(vhostItem.getConnectionLimit());
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());

		List<SocketAcceptor> acceptors = new ArrayList<SocketAcceptor>();
		// The list is stored before binding, so stopVHost can unbind whatever did bind even if
		// later binds fail.
		vhostAcceptors.put(vhostName, acceptors);
		for (HostPort hostPort : vhost.getHostPortsList())
		{
			try
			{
				final ThreadPool pool = vhost.getTransportThreadPool();
				// The acceptor's work runs on the vhost's transport pool through this adapter to
				// ThreadPool.execute.
				SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), new Executor()
				{
					public void execute(Runnable r)
					{
						pool.execute(r);
					}
				});
				SocketAcceptorConfig config = new SocketAcceptorConfig();
				hostPort.configureSocketAcceptor(config);
				config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
				ServerHandler handler = new ServerHandler(vhostName, false, hostPort, this);
				acceptor.bind(getAddress(hostPort), handler, config);
				vhost.addAcceptor(hostPort, acceptor, handler);
				acceptors.add(acceptor);
				WMSLoggerFactory.getLogger(Server.class).info("Bind " + vhostName + ": " + hostPort.toString());
			}
			catch (Exception e)
			{
				// A failed host port is logged and the loop goes on; the method still returns
				// true.
				WMSLoggerFactory.getLogger(Server.class).error("Bind " + vhostName + ": " + hostPort.toString() + ": " + e.toString());
			}
		}
		return true;
	}

	public boolean stopVHost(String vhostName)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return false;

		// VHost.addAcceptor keeps the acceptor and its handler under hidden (empty, so equal) keys, so
		// VHost.closeHostPort cannot find the acceptor: the server unbinds the acceptors it bound
		List<SocketAcceptor> acceptors = vhostAcceptors.remove(vhostName);
		if (acceptors != null)
		{
			for (SocketAcceptor acceptor : acceptors)
				acceptor.unbindAll();
		}
		// After unbinding, each host port is removed from the vhost's acceptor map before the
		// vhost is shut down.
		for (Object hostPort : vhost.getAcceptors().keySet())
			vhost.removeAcceptor((HostPort)hostPort);
		VHostSingleton.shutdown(vhostName);
		return true;
	}

	public boolean isVHostRunning(String vhostName)
	{
		// A vhost counts as running whenever VHostSingleton holds an instance for the name.
		return VHostSingleton.getInstance(vhostName) != null;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public void onNewVHost(VHost vhost)
	{
		// Wires a new vhost to this server and points its connection counter at the vhost's own
		// validator.
		vhost.setServer(this);
		vhost.getConnectionCounter().setConnectionValidator(vhost.getConnectionValidator());
	}

	/**
	 * Stops the server listeners, the command interface, every vhost and the JMX agent, in turn.
	 */
	public void stopServer()
	{
		synchronized (this)
		{
			// Only the first call after a completed start proceeds; a repeated call, or a call
			// before startup finished, returns at once.
			if (stopped || !running)
				return;
			stopped = true;
		}

		WMSLoggerFactory.getLogger(Server.class).info("Server stopping");
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);

		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		commandInterfaceAcceptor = null;

		// Shutdown order: listeners, command interface, every vhost, admin agent, watchdog, thread
		// pools, then UDP port sharing.
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);

		if (adminAgent != null)
			adminAgent.shutdown();
		if (watchdog != null)
			watchdog.halt();
		// running is true only after startServer built the pools, so both are non-null here.
		handlerThreadPool.terminate();
		transportThreadPool.terminate();
		udpPortSharingManager.shutdown();

		try
		{
			// Removing a hook while the JVM is already shutting down throws IllegalStateException,
			// so the hook's own thread skips the call; any other exception is swallowed.
			if (Thread.currentThread() != shutdownHook)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (Exception e)
		{
		}

		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");

		synchronized (this)
		{
			// Cleared and announced under the lock so that waitForStop sees the change and wakes.
			running = false;
			notifyAll();
		}
	}

	/**
	 * Blocks until stopServer has run.
	 */
	public synchronized void waitForStop()
	{
		// Returns at once if the server is not running; an interrupt ends the wait early, even
		// while the server is still running.
		while (running)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public void doWatchdog()
	{
		// Totals are rebuilt on every call, and doSet replaces the server counters, so with vhosts
		// A and B alive the server total becomes A plus B, with no earlier values carried over.
		IOPerformanceCounter total = new IOPerformanceCounter();
		IOPerformanceCounter[] totals = new IOPerformanceCounter[ioPerformanceCounters.length];
		for (int i = 0; i < totals.length; i++)
			totals[i] = new IOPerformanceCounter();
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			VHost vhost = (VHost)VHostSingleton.getInstance((String)vhostName);
			// A vhost may stop between listing its name and this lookup; it is then skipped.
			if (vhost == null)
				continue;
			total.add(vhost.updateIOPerformance());
			for (int i = 0; i < totals.length; i++)
				totals[i].add(vhost.updateIOPerformance(i));
		}
		ioPerformance.doSet(total);
		for (int i = 0; i < totals.length; i++)
			ioPerformanceCounters[i].doSet(totals[i]);
	}

	public static String readXMLConfig(String path)
	{
		try
		{
			// Returns the whole file decoded as UTF-8, or null after logging a read error.
			return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig: " + path + ": " + e.toString());
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String config)
	{
		try
		{
			// Replaces the file with the config encoded as UTF-8; an I/O error is logged and
			// returns false.
			FileOutputStream out = new FileOutputStream(path);
			out.write(config.getBytes("UTF-8"));
			out.close();
			return true;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig: " + path + ": " + e.toString());
		}
		return false;
	}

	// the licence key is hidden: nothing is decoded and no key passes
	public static boolean decodeSS(String key)
	{
		return false;
	}

	// the licence data is hidden: the message is returned as it is given
	public static String fS(byte[] byteKey, String message)
	{
		return message;
	}

	private List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			// Copied under the lock so callers can iterate without holding it.
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			// A set, so registering the same transcoder twice keeps one entry.
			liveStreamTranscoders.add(transcoder);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder transcoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(transcoder);
		}
	}

	public void updateLoggingDuration()
	{
		// the key is hidden, as in VHost.updateLoggingDuration
		WMSLoggerFactory.putGlobalLogValue("", Double.valueOf(uptimeTimer.getTime() / 1000.0));
	}

	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (dynamicLogContexts)
		{
			// add returns false when the name is already present, so this both tests and records:
			// the first call for a name returns false and every later call returns true.
			return !dynamicLogContexts.add(contextName);
		}
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int protocolType)
	{
		// protocolType must be 0 to 7, or the array access throws.
		return ioPerformanceCounters[protocolType];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int protocolType)
	{
		return connectionCounters[protocolType];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// licenseType must be 0 to 19, as in getLicenseTracker.
		return licenseCounters[licenseType];
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	// the licence data is hidden: no connection passes
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] bytes)
		{
			return false;
		}
	}

	// the licence data is hidden: no licence passes
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] bytes)
		{
			return false;
		}
	}

	// counts licensed sessions by state; the licence key it is handed is left as it is (licence data hidden)
	public class LicenseSessionTracker
	{
		/**
		 * Four counters; getAndClear swaps in a zeroed array under the lock and returns the old
		 * one, so each caller gets the counts gathered since the previous call.
		 */
		private long[] counts = new long[4];

		public synchronized long[] getAndClear(byte[] key)
		{
			long[] ret = counts;
			counts = new long[4];
			return ret;
		}
	}

	// records which protocols were used; the licence key it is handed is left as it is (licence data hidden)
	public class ProtocolUsageSessionTracker
	{
		/**
		 * Two rows of 11 flags, handed back and replaced under the lock in the same way as
		 * LicenseSessionTracker's counts.
		 */
		private boolean[][] usage = new boolean[2][11];

		public synchronized boolean[][] getAndClear(byte[] key)
		{
			boolean[][] ret = usage;
			usage = new boolean[2][11];
			return ret;
		}
	}
}
