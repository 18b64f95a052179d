/*
 * Runs one virtual host of the media server. It loads the host's configuration, owns its thread
 * pools, idle workers, IO scheduler and watchdog thread, and keeps the maps of connected clients
 * and loaded applications behind one read-write lock. A host is built, given its server through
 * setServer, and then init reads the config sources and starts the threads; shutdown kills
 * clients, unloads applications under the write lock and then stops the threads. Applications are
 * created lazily by getApplication when a matching folder or remote config entry exists, and the
 * periodic doWatchdog times out idle clients and unloads applications with no instances.
 * Connection and license events from each application are relayed by inner notifier classes into
 * host-level counters, and host-level validators add this host's own limits before deferring to
 * the server's validators.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost
{
	/**
	 * Clients keyed by client id. Lookups take applicationLock's read lock and inserts or removals
	 * take its write lock. reparentClient moves entries from another host's map into this one.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();
	/**
	 * Raw map from application name to Application. getApplication fills it lazily and
	 * unloadApplication empties it. Every access goes through applicationLock, and callers copy
	 * keys or values out before doing slow work on them.
	 */
	private Map applications = new HashMap();
	private ClientID clientId = new ClientID(100);
	/**
	 * Both counters start at 100 and are advanced only inside synchronized blocks on the counter
	 * object itself, in getNextNetConnectionId and getNextMediaCasterId.
	 */
	private NetConnectionID netConnectionId = new NetConnectionID(100);
	private MediaCasterID mediaCasterId = new MediaCasterID(100);
	/**
	 * Milliseconds of inactivity after which checkClientTimeout kills a client; 90000 is 90
	 * seconds, measured against the client's last touch time.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524288 bytes; exposed only through its getter and setter here.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	/**
	 * The three idle-worker settings are handed to idleWorkers once, in init. The setters only
	 * change these fields, so a value set after init does not reach workers that are already
	 * running.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;
	/**
	 * Pool sizes read in init. A size of zero or less skips creating this host's own pool, and
	 * getTransportThreadPool or getHandlerThreadPool then fall back to the server's shared pools.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	/**
	 * Number of threads passed to ioScheduler.init during init.
	 */
	private int fileIOPoolSize = 20;
	/**
	 * Created and started in init with a 500 value, halted in shutdown; getWatchDogThread returns
	 * null before init.
	 */
	private VHostWatchdog watchDog = null;
	private HostPortList hostPorts = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();
	/**
	 * Map from HostPort to a two-entry map that holds the acceptor and its handler under fixed
	 * keys. Every method that changes it synchronizes on this map; closeHostPort reads the
	 * acceptor entry back from it.
	 */
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	/**
	 * Besides configured values, also holds the optional module instance and its class stored by
	 * initWinMediaModule.
	 */
	protected WMSProperties properties = new WMSProperties();
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String name;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Per-protocol totals indexed by protocol type. This array and connectionCounters are both 8
	 * long and filled in the constructor, so any protocol or connection type outside 0..7 throws
	 * an index exception.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One license counter per license type 0..19, each wired to licenseValidator in the
	 * constructor; getLicenseCounter returns null for ids of 20 and above.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private IServer server = null;
	private ElapsedTimer uptimeTimer = new ElapsedTimer();
	/**
	 * Zero disables the host-level limit; ConnectionValidator only rejects when this is positive.
	 */
	private int connectionLimit = 0;
	public Map mp3TagMap = new HashMap();
	/**
	 * Guards the clients and applications maps. A reentrant read-write lock lets a thread that
	 * already holds the write lock, as shutdown, startApplicationInstance and
	 * unloadIdleApplications do, call getApplication, removeClient or unloadApplication, which
	 * lock again.
	 */
	private ReadWriteLock applicationLock = new ReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * Loaded by setByteArrayOutputStreamBaseClassPath; stays null if the class could not be
	 * loaded, and getOutputStream then returns null.
	 */
	private Class outputStreamClass = null;
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Filled through addStartupStream, which synchronizes on the list; startStartupStreams and
	 * stopStartupStreams walk it in insertion order.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;
	private DvrStoreList dvrStoreList = new DvrStoreList();

	public VHost(String name)
	{
		// Only builds objects here; nothing is started until init. The connection objects receive
		// this host before its config is loaded.
		this.name = name;
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		this.idleWorkers = new IdleWorkersUtil();
		// The client id generator comes from the Server singleton, so ids are unique across hosts
		// and the server must exist before any VHost is built.
		this.clientIdGenerator = Server.getInstance().getClientIdGenerator();

		// The setter also tries to load the output stream class at once; a failure is only logged
		// and leaves outputStreamClass null.
		setByteArrayOutputStreamBaseClassPath(Base64.substring("", 657 / 94));

		// ioPerformanceCounters and connectionCounters have the same length, so this one loop
		// fills both arrays.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		// Each license counter gets its own index as its type and the shared licenseValidator,
		// which checks both server limits and the transcode cap.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Runs last so the optional module receives a fully built host.
		initWinMediaModule();
	}

	/**
	 * Optionally loads a module class by name through reflection, creates it with its no-argument
	 * constructor and calls a one-argument method on it with this host. Any exception, for example
	 * when the class is not on the class path, is swallowed, so the host runs without the module.
	 * On success the instance and its class are stored in properties, where invokeWinMediaMethod
	 * looks them up.
	 */
	private final void initWinMediaModule()
	{
		try
		{
			Class moduleClass = Class.forName(FileChunk.toString(62 - 36, ""));
			if (moduleClass == null)
				return;
			Object module = moduleClass.newInstance();
			if (module == null)
				return;
			Method method = moduleClass.getMethod(FileChunk.toString(85 - 51, ""), new Class[]{IVHost.class});
			if (method == null)
				return;
			method.invoke(module, new Object[]{this});
			properties.put(FileChunk.toString(8 - -31, ""), module);
			properties.put(FileChunk.toString(27 + 12, ""), moduleClass);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Looks up the module class and instance that initWinMediaModule stored in properties and
	 * calls the named no-argument method on the instance. If either is missing it returns quietly,
	 * and exceptions from the lookup or from the call itself are swallowed.
	 */
	private final void invokeWinMediaMethod(String methodName)
	{
		try
		{
			Class moduleClass = (Class)properties.get(Base64.substring("", 49 * 31));
			if (moduleClass == null)
				return;
			Object module = properties.get(Base64.substring("", 92 + 86));
			if (module == null)
				return;
			Method method = moduleClass.getMethod(methodName);
			if (method == null)
				return;
			method.invoke(module);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The init, start and stop hooks each forward a fixed method name to invokeWinMediaMethod;
	 * init calls initWinMedia as its last step, after the pools and contexts are running.
	 */
	public void initWinMedia()
	{
		invokeWinMediaMethod(FileChunk.toString(120 + 109, ""));
	}

	public void startWinMedia()
	{
		invokeWinMediaMethod(Base64.substring("", 21 * 51));
	}

	public void stopWinMedia()
	{
		invokeWinMediaMethod(FileChunk.toString(944 / 170, ""));
	}

	@NoMBean
	public void setServer(IServer server)
	{
		// Must be set before connections or licenses are validated, because ConnectionValidator
		// and LicenseValidator cast this field to Server and call its validators.
		this.server = server;
	}

	@NoMBean
	public void init(String homePath)
	{
		// Set the home path
		this.homePath = resolveHomePath(homePath);

		// Load all the configuration files
		loadConfigFiles();

		// Initialize logging for this VHost
		initLogging();

		// Start up the idle application watchdog thread
		watchDog = new VHostWatchdog(this, 500);
		// Config files are loaded before this point, so the pool sizes and idle-worker settings
		// read below already hold configured values rather than field defaults.
		watchDog.setName(Base64.substring("", 13 + 41));
		// A daemon thread does not keep the JVM alive after the other threads end.
		watchDog.setDaemon(true);
		watchDog.start();

		// Start up IO scheduler
		ioScheduler.init(fileIOPoolSize);

		// Start up thread pools for this host
		if (coreTransportPoolSize > 0)
		{
			// Pool name is a fixed prefix followed by the host name, so threads of different hosts
			// are told apart.
			transportThreadPool = new ThreadPool(this, Base64.substring("", 1316 / 232) + name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, Base64.substring("", 1644 / 254) + name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		// Start the idle workers
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		// Settings are copied into idleWorkers before start so the workers begin with configured
		// values.
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();

		// The UDP transport manager is initialized before the RTP context, whose init follows it.
		udpTransportManager.init(this);
		rtpContext.init();
		httpStreamerContext.init();

		initWinMedia();
	}

	public boolean isHomePathAppPath()
	{
		// When the server reads its configuration from a URL, the home path is never treated as
		// the server home.
		if (Bootstrap.isServerURLConfig())
			return false;
		String serverHome = Bootstrap.getServerHome(1);
		// File.equals compares abstract path names, not canonical ones, so two spellings of the
		// same directory count as different homes.
		return (new File(homePath).equals(new File(serverHome)));
	}

	private final void initLogging()
	{
		// Host-specific logging is set up only when the host has its own home. A logging file
		// under the home wins; otherwise the remote config URL is queried with the host name; with
		// neither, the global logging setup stays in effect.
		if (!isHomePathAppPath())
		{
			String path = homePath + File.separatorChar + FileChunk.toString(110 - 63, "") + File.separatorChar + Base64.substring("", 23 * 47);
			if (new File(path).exists())
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(path), this);
			else if (Bootstrap.getConfigURL() != null)
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.substring("", 12 + 32) + URLUtils.encodeValue(this.getName()) + FileChunk.toString(58 + 39, "") + URLUtils.encodeValue(Base64.substring("", 94 + 28))), this);
		}
	}

	/**
	 * Streaming contexts and idle workers stop first. Then, under the write lock, every client is
	 * killed and every application is unloaded together with its instances, and only afterwards
	 * are the watchdog, pools and IO scheduler stopped.
	 */
	public void shutdown()
	{
		List list = new ArrayList();
		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		idleWorkers.halt();
		applicationLock.writeLock().lock();
		try
		{
			// Keys are copied into a list because killClient removes entries from the clients map
			// while the copy is walked.
			list.addAll(this.clients.keySet());
			for (Iterator<Integer> iter = list.iterator(); iter.hasNext();)
			{
				Integer key = iter.next();
				killClient(key);
			}
			list.clear();
			// Application names are copied for the same reason: unloadApplication removes each
			// entry from the map.
			for (Iterator iter = applications.keySet().iterator(); iter.hasNext();)
			{
				String key = (String)iter.next();
				list.add(new String(key));
			}
			for (Iterator iter = list.iterator(); iter.hasNext();)
			{
				String appName = (String)iter.next();
				IApplication application = getApplication(appName);
				// The logging context is cleared before and after each unload so one application's
				// context does not stay on this thread for the next.
				VHostUtils.clearLoggingContext();
				if (application != null)
					unloadApplication(application, true);
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		}
		catch (Exception e)
		{
			// An exception here stops the remaining clients or applications from being handled,
			// but the finally block still releases the lock and the threads below are still
			// stopped.
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(1305 / 214, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}


		watchDog.halt();

		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}

		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		if (ioScheduler != null)
			ioScheduler.terminate();

		// After shutdown getIOScheduler returns null.
		ioScheduler = null;
	}

	public void shutdownApplication(String name)
	{
		// The write lock keeps the application from being recreated or touched by other threads
		// while its instances are shut down.
		applicationLock.writeLock().lock();
		try
		{
			Application application = (Application)applications.get(name);
			if (application != null)
			{
				for (Iterator iter = application.getAppInstanceNames().iterator(); iter.hasNext();)
				{
					String instanceName = (String)iter.next();
					// Each instance is shut down by name; unloadApplication is then called with
					// false so instances are not shut down a second time. An unknown name does
					// nothing.
					application.shutdownAppInstance(instanceName);
				}
				unloadApplication(application, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 362 / 74) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public boolean startApplicationInstance(String name)
	{
		return startApplicationInstance(name, null);
	}

	/**
	 * Null names fall back to fixed default application and instance names. getApplication may
	 * create the Application when its folder exists, and the result is true only when
	 * getAppInstance returns an instance.
	 */
	public boolean startApplicationInstance(String name, String instanceName)
	{
		boolean found = false;
		applicationLock.writeLock().lock();
		try
		{
			if (name == null)
				name = FileChunk.toString(7 * 53, "");
			if (instanceName == null)
				instanceName = Base64.substring("", 22 - -41);

			IApplication application = getApplication(name);
			if (application != null)
			{
			IApplicationInstance appInstance = application.getAppInstance(instanceName);
				if (appInstance != null)
					found = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(1455 / 253, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return found;
	}

	public boolean touchApplicationInstance(String name)
	{
		return touchApplicationInstance(name, null);
	}

	/**
	 * Same lookup as startApplicationInstance, but the found instance is also touched; returns
	 * false when the application or instance is not found.
	 */
	public boolean touchApplicationInstance(String name, String instanceName)
	{
		boolean found = false;
		applicationLock.writeLock().lock();
		try
		{
			if (name == null)
				name = FileChunk.toString(25 * 51, "");
			if (instanceName == null)
				instanceName = FileChunk.toString(6 + 84, "");
			
			IApplication application = getApplication(name);
			if (application != null)
			{
			IApplicationInstance appInstance = application.getAppInstance(instanceName);
				if (appInstance != null)
				{
					appInstance.touch();
					found = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(102 - 2, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return found;
	}

	/**
	 * Collects names of subdirectories under the host's applications path, then appends any names
	 * the remote config URL reports. Names present in both sources are not merged, so a name can
	 * appear twice.
	 */
	public List getApplicationFolderNames()
	{
		List list = new ArrayList();
		String path = getHomePath() + FileChunk.toString(4 - -21, "");
		File file = new File(path);
		if (file.exists())
		{
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				File appdir = files[i];
				if (!appdir.getName().startsWith(""))
				{
					if (appdir.exists() && appdir.isDirectory())
						list.add(appdir.getName());
				}
			}
		}
		if (Bootstrap.getConfigURL() != null)
			list.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.substring("", 93 + 99) + URLUtils.encodeValue(this.getName()) + FileChunk.toString(37 + 110, "") + URLUtils.encodeValue(FileChunk.toString(56 + 81, "")))));
		return list;
	}

	public List getApplicationNames()
	{
		// Returns a snapshot of loaded application names only, taken under the read lock; folders
		// that exist but are not loaded are not listed.
		List list = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			list.addAll(applications.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(117 + 75, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Adds the application's IO totals into the host counter before shutting it down, so the host
	 * keeps the traffic of applications that are gone. Callers shutdown, shutdownApplication and
	 * unloadIdleApplications already hold the write lock; the lock taken here only covers the map
	 * removal. Listeners are told after the entry is removed.
	 */
	private final void unloadApplication(IApplication application, boolean shutdownInstances)
	{
		// accumulate IO performance data before destroying the application instance
		((Application)application).addIOPerformance(ioPerformance);
		application.shutdown(shutdownInstances);
		applicationLock.writeLock().lock();
		try
		{
			String appName = application.getName();
			applications.remove(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(59 * 55, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		notifyApplicationDestroy(application);
	}

	private final String resolveHomePath(String homePath)
	{
		// Returns its argument unchanged; the home path is used exactly as passed to init.
		return homePath;
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	/**
	 * Every section follows one pattern: a file at a fixed path under the home is used if it
	 * exists, otherwise the remote config URL is queried with the host name and a section name,
	 * otherwise an error naming the local path is logged. The transcoder and DVR sections log
	 * nothing when both sources are missing. The sections run in this fixed order.
	 */
	private final void loadConfigFiles()
	{
		String configURL = Bootstrap.getConfigURL();

		// Load the streams configuration
		String streamsPath = homePath + File.separatorChar + FileChunk.toString(65 + 77, "") + File.separatorChar + Base64.substring("", 108 + 35);
		// StreamUtils fills streamTypes directly; the later sections that receive this host store
		// their results through it.
		if (new File(streamsPath).exists())
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(streamsPath));
		else if (configURL != null)
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL, FileChunk.toString(61 - 7, "") + URLUtils.encodeValue(this.getName()) + Base64.substring("", 1098 / 175) + URLUtils.encodeValue(FileChunk.toString(-18 - -42, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 34 - -59) + streamsPath);

		// Load the media readers configuration
		String mediaReadersPath = homePath + File.separatorChar + Base64.substring("", 35 * 11) + File.separatorChar + FileChunk.toString(9 * 43, "");
		if (new File(mediaReadersPath).exists())
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(mediaReadersPath));
		else if (configURL != null)
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL, FileChunk.toString(35 * 7, "") + URLUtils.encodeValue(this.getName()) + FileChunk.toString(-41 - 44, "") + URLUtils.encodeValue(Base64.substring("", 1006 / 168))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(108 - 29, "") + mediaReadersPath);

		// Load the media writers configuration
		String mediaWritersPath = homePath + File.separatorChar + Base64.substring("", 51 * 33) + File.separatorChar + Base64.substring("", 1258 / 187);
		if (new File(mediaWritersPath).exists())
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(mediaWritersPath));
		else if (configURL != null)
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL, FileChunk.toString(65 + 90, "") + URLUtils.encodeValue(this.getName()) + FileChunk.toString(1237 / 228, "") + URLUtils.encodeValue(Base64.substring("", 101 + 110))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 2 - 61) + mediaWritersPath);

		// Load the MP3 tag map
		String mp3TagsPath = homePath + File.separatorChar + Base64.substring("", 1211 / 192) + File.separatorChar + FileChunk.toString(622 / 89, "");
		if (new File(mp3TagsPath).exists())
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(mp3TagsPath));
		else if (configURL != null)
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL, Base64.substring("", 127 + 102) + URLUtils.encodeValue(this.getName()) + FileChunk.toString(112 + 120, "") + URLUtils.encodeValue(Base64.substring("", 61 * 53))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 211 / 67) + mp3TagsPath);

		// HTTP Streamer configuration
		String httpStreamerPath = homePath + File.separatorChar + FileChunk.toString(2 + 80, "") + File.separatorChar + FileChunk.toString(-31 - -64, "");
		if (new File(httpStreamerPath).exists())
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamerPath));
		else if (configURL != null)
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.substring("", 741 / 144) + URLUtils.encodeValue(this.getName()) + FileChunk.toString(23 * 21, "") + URLUtils.encodeValue(Base64.substring("", 2 + 22))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 63 * 51) + httpStreamerPath);

		// Live stream packetizer configuration
		String liveStreamPacketizerPath = homePath + File.separatorChar + Base64.substring("", 68 - 30) + File.separatorChar + FileChunk.toString(31 * 39, "");
		if (new File(liveStreamPacketizerPath).exists())
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamPacketizerPath));
		else if (configURL != null)
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.substring("", 1172 / 179) + URLUtils.encodeValue(this.getName()) + FileChunk.toString(19 + 66, "") + URLUtils.encodeValue(Base64.substring("", 20 - 27))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 19 - -4) + liveStreamPacketizerPath);

		// Live Stream Transcoder
		String liveStreamTranscoderPath = homePath + File.separatorChar + FileChunk.toString(55 * 23, "") + File.separatorChar + Base64.substring("", 38 + 9);
		// No else branch: without a local file or config URL the transcoder list keeps its
		// defaults silently.
		if (new File(liveStreamTranscoderPath).exists())
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveStreamTranscoderPath));
		else if (configURL != null)
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.substring("", 66 + 23) + URLUtils.encodeValue(this.getName()) + FileChunk.toString(6 - -21, "") + URLUtils.encodeValue(FileChunk.toString(45 * 21, ""))));

		// Live DVR
		String dvrPath = homePath + File.separatorChar + FileChunk.toString(43 * 47, "") + File.separatorChar + Base64.substring("", 990 / 246);
		// Same as the transcoder section, a missing DVR config is not logged.
		if (new File(dvrPath).exists())
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrPath));
		else if (configURL != null)
			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, FileChunk.toString(1147 / 211, "") + URLUtils.encodeValue(this.getName()) + Base64.substring("", 127 + 10) + URLUtils.encodeValue(Base64.substring("", 29 * 9))));

		// VHost configuration
		String vhostUtilsPath = homePath + File.separatorChar + Base64.substring("", 1249 / 198) + File.separatorChar + FileChunk.toString(26 - -28, "");
		// Values that init reads afterwards, such as pool sizes and idle-worker settings, keep
		// their field defaults unless one of these loads changes them.
		if (new File(vhostUtilsPath).exists())
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostUtilsPath));
		else if (configURL != null)
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, FileChunk.toString(827 / 157, "") + URLUtils.encodeValue(this.getName()) + FileChunk.toString(548 / 147, "") + URLUtils.encodeValue(FileChunk.toString(9 * 63, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 49 - -27) + vhostUtilsPath);

		// MediaCaster configuration
		String mediaCasterPath = homePath + File.separatorChar + FileChunk.toString(637 / 161, "") + File.separatorChar + Base64.substring("", -52 - -8);
		if (new File(mediaCasterPath).exists())
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCasterPath));
		else if (configURL != null)
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, FileChunk.toString(2 - -30, "") + URLUtils.encodeValue(this.getName()) + Base64.substring("", 22 - -14) + URLUtils.encodeValue(Base64.substring("", 7 * 13))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 99 + 94) + mediaCasterPath);

		// RTP
		String rtpPath = homePath + File.separatorChar + Base64.substring("", 224 / 34) + File.separatorChar + FileChunk.toString(515 / 164, "");
		// RTP settings are loaded into the RTP context rather than into this host.
		if (new File(rtpPath).exists())
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(rtpPath));
		else if (configURL != null)
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(configURL, FileChunk.toString(1151 / 233, "") + URLUtils.encodeValue(this.getName()) + FileChunk.toString(77 - 52, "") + URLUtils.encodeValue(Base64.substring("", -18 - -2))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 814 / 168) + rtpPath);

		// Authentication
		String authenticationPath = homePath + File.separatorChar + Base64.substring("", 60 - 27) + File.separatorChar + Base64.substring("", 38 + 73);
		if (new File(authenticationPath).exists())
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationPath));
		else if (configURL != null)
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.substring("", -14 - 62) + URLUtils.encodeValue(this.getName()) + FileChunk.toString(-22 - -33, "") + URLUtils.encodeValue(Base64.substring("", 53 - 51))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 656 / 208) + authenticationPath);

		// StartupStreams
		String startupStreamsPath = homePath + File.separatorChar + FileChunk.toString(115 - 37, "") + File.separatorChar + Base64.substring("", 37 * 3);
		if (new File(startupStreamsPath).exists())
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupStreamsPath));
		else if (configURL != null)
			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL, Base64.substring("", 108 + 107) + URLUtils.encodeValue(this.getName()) + FileChunk.toString(19 - 22, "") + URLUtils.encodeValue(FileChunk.toString(39 - 29, ""))));
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 62 + 22) + startupStreamsPath);

		// Runs after every section has loaded, so any adapters registered while they loaded are
		// initialized.
		initHttpStreamerAdapters();
	}

	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	public int getNextNetConnectionId()
	{
		int netConnectionId = 0;
		// Synchronizing on the counter object makes the increment atomic across threads that
		// request ids at once.
		synchronized(this.netConnectionId)
		{
			netConnectionId = this.netConnectionId.incNetConnectionID();
		}
		return netConnectionId;
	}

	public int getNextMediaCasterId()
	{
		int mediaCasterId = 0;
		synchronized(this.mediaCasterId)
		{
			mediaCasterId = this.mediaCasterId.incMediaCasterID();
		}
		return mediaCasterId;
	}

	/**
	 * An id of -1 asks for a new client: only with createIfNotFound is an id taken from the shared
	 * generator and a new Client registered under the write lock; -1 without it returns null. Any
	 * other id is a plain lookup that never creates and returns null when the id is not
	 * registered.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean createIfNotFound)
	{
		IClient client = null;
		if (clientId == -1)
		{
			if (createIfNotFound)
			{
				int newId = clientIdGenerator.getNextId();
				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, newId);
					clients.put(new Integer(newId), client);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 45 * 29) + e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			applicationLock.readLock().lock();
			client = clients.get(new Integer(clientId));
			applicationLock.readLock().unlock();
		}
		return client;
	}

	@NoMBean
	public void reparentClient(IClient client)
	{
		// The client's current host must be a VHost, because its map and lock are reached
		// directly.
		VHost sourceVHost = (VHost)client.getVHost();
		// Removal from the source host and insertion here use the two hosts' locks one after the
		// other, never both at once, so two hosts moving clients toward each other cannot
		// deadlock; for a moment the client is in neither map.
		sourceVHost.applicationLock.writeLock().lock();
		int clientId = client.getClientId();
			try
			{
				sourceVHost.clients.remove(new Integer(clientId));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 46 - 44) + e.toString());
			}
			finally
			{
				sourceVHost.applicationLock.writeLock().unlock();
			}

		applicationLock.writeLock().lock();
		try
		{
				// The client is told about its new host before it becomes visible in this host's
				// map.
				client.reparentClient(this);
				clients.put(new Integer(clientId), client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(35 + 67, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	/**
	 * Snapshots names under the read lock, then for each application runs its own watchdog and,
	 * under the write lock, unloads it when it has no instances left. The instance count is read
	 * after doWatchdog, so changes that doWatchdog makes are seen.
	 */
	private final void unloadIdleApplications()
	{
		applicationLock.readLock().lock();
			List list = new ArrayList(applications.keySet());
		applicationLock.readLock().unlock();
		for (Iterator iter = list.iterator(); iter.hasNext();)
		{
			String name = (String)iter.next();
			Application application = (Application)getApplication(name);
			if (application != null)
			{
				VHostUtils.clearLoggingContext();
				application.doWatchdog();
				// This local holds the same lock object as the field.
				ReadWriteLock applicationLock = getApplicationLock();
				applicationLock.writeLock().lock();
				try
				{
					if (application.getInstanceCount() == 0)
						unloadApplication(application, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 988 / 162) + e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		list.clear();
	}

	@NoMBean
	public void doWatchdog()
	{
		// output is fixed at false, so the info lines below never log. Each step has its own try
		// so a failure in one does not skip the rest; the order is client timeouts, idle
		// applications, IO totals, UDP idle work, then the RTP watchdog.
		boolean output = false;

		// Check for idle clients
		try
		{
			if (output) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(638 / 153, ""));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 101 - 47) + e.toString());
		}

		// Check for idle applications
		try
		{
			if (output) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(33 * 39, ""));
			unloadIdleApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 35 * 51) + e.toString());
		}

		// Update application IO performance data
		try
		{
			if (output) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(516 / 81, ""));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(198 / 44, "") + e.toString());
		}

		try
		{
			getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 55 * 33) + e.toString());
		}
		
		try
		{
			getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(-14 - 42, "") + e.toString());
		}
	}

	@NoMBean
	public void updateApplicationIOPerformance()
	{
		// Values are copied under the read lock and updated outside it, so slow updates do not
		// block application creation or removal.
		boolean output = false;

		// update all the application io performance counter data
		applicationLock.readLock().lock();
			List list = new ArrayList(applications.values());
		applicationLock.readLock().unlock();

		if (output) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", 17 + 124) + list.size());
		
		Application application;
		for (Iterator iter = list.iterator(); iter.hasNext();)
		{
			application = (Application)iter.next();
			if (output) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.toString(88 - 10, "") + application.getName());
			application.updateIOPerformance();
		}
	}

	@NoMBean
	public void checkClientTimeout()
	{
		// One timestamp is used for every client in this pass, so all clients are judged against
		// the same moment.
		long time = System.currentTimeMillis();

		List list = null;
		List clientIDs = new ArrayList();

		applicationLock.readLock().lock();
			clientIDs.addAll(clients.keySet());
		applicationLock.readLock().unlock();

		// First pass: collect ids of clients whose last touch is older than clientTimeout and that
		// are not waiting on IO. Example: clientTimeout 90000, touch 1000, time 92000 gives 91000
		// > 90000, so the client is collected; at time 91000 the gap equals the timeout and it
		// survives.
		for (Iterator iteratorClientIDs = clientIDs.iterator(); iteratorClientIDs.hasNext();)
		{
			Integer key = (Integer)iteratorClientIDs.next();
			IClient client = null;
			// Each client is looked up again under the read lock, since it may have been removed
			// after the ids were copied.
			applicationLock.readLock().lock();
				client = clients.get(key);
			applicationLock.readLock().unlock();

			if (client != null)
			{
				long touch = ((Client)client).getTouch();
				if (!((Client)client).isWaitingForIO() && (touch > 0 && time - touch > clientTimeout))
				{
					if (list == null)
						list = new ArrayList();
					list.add(key);
				}
				else
				{
					// A touch of 0 means never touched; such a client is touched now, so its
					// timeout starts from this check instead of never firing.
					if (touch == 0)
						((Client)client).touch();
				}
			}
		}

		if (list != null)
		{
			int clientId;
			for (Iterator iter = list.iterator(); iter.hasNext();)
			{
				Integer key = (Integer)iter.next();
				clientId = key.intValue();
				// The client may be gone by now; it is then null, the context step is skipped, and
				// killClient still runs for the id.
				applicationLock.readLock().lock();
					Client client =	(Client)clients.get(key);
				applicationLock.readLock().unlock();

				try
				{
					// Sets the thread context so the log line below carries this client's context.
					if (client != null)
					client.setThreadContext();
				}
				catch (Exception e)
				{
				}

				WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.toString(125 - 40, "") + clientId + Base64.substring("", 10 - 27), FileChunk.toString(365 / 58, ""), "", 401, clientId + "");
				killClient(clientId);
				// When running on a VHostWorkerThread, the thread's state is cleared after the
				// kill so this client's context does not carry into the next kill or later work on
				// the thread.
				try
				{
					Thread thread = Thread.currentThread();
					if (thread instanceof VHostWorkerThread)
						((VHostWorkerThread)thread).clear();
				}
				catch (Exception e)
				{
				}

			}
		}
	}

	/**
	 * Scans the current sessions for one whose session info holds the given RTSP session id and
	 * closes the first match; sessions without info or without an RTSP id are skipped. It does not
	 * call removeSession or removeClient itself, and the debug line is logged whether or not a
	 * session matched.
	 */
	public void killRTSPSession(String rtspSessionIdToKill)
	{
		try
		{
			IoSession sessionToKill = null;
			List<IoSession> sessions = (List<IoSession>)sessionMap.getSessions();

			for(IoSession session : sessions)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", 42 - 3));
				if(sessionInfo == null)
				{
					continue;
				}
			
				String rtspSessionId = sessionInfo.getRTSPSessionId();
				
				if(rtspSessionId == null)
				{
					continue;
				}
				
				if(rtspSessionId.equals(rtspSessionIdToKill))
				{
					sessionToKill = session;
					break;
				}
			}
			
			WMSLoggerFactory.getLogger((Class)null).debug(Base64.substring("", 54 + 58) + rtspSessionIdToKill);
			
			if(sessionToKill != null)
			{
				sessionToKill.close();
			}	
			
			return;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 81 + 92) + e.toString());
		}	
	}
	
	/**
	 * Matching sessions are collected first and closed afterwards, so the session list is not
	 * changed while being scanned. Each close and removal has its own try so one failing session
	 * does not stop the rest, and removeClient runs even when no session matched.
	 */
	public void killClient(int clientId)
	{
		Object session;
		List list = new ArrayList();
		for (Iterator iter = sessionMap.getSessions().iterator(); iter.hasNext();)
		{
			session = iter.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)((IoSession)session).getAttribute(Base64.substring("", 61 - -1));
			if (sessionInfo == null)
				continue;
			if (sessionInfo.getClientId() == clientId)
			{
				list.add(session);
			}
		}
		for (Iterator iter = list.iterator(); iter.hasNext();)
		{
			session = iter.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.substring("", 32 - 27) + clientId + "");
			try
			{
				((IoSession)session).close();
			}
			catch (Exception e)
			{
			}
			try
			{
				removeSession(session);
			}
			catch (Exception e)
			{
			}
		}
		WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.toString(40 - -39, "") + clientId + "" + list.size() + "");
		try
		{
			removeClient(clientId);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The id is released back to the shared generator even when no client was stored under it.
	 */
	public void removeClient(int clientId)
	{
		IClient client = null;
		applicationLock.writeLock().lock();
			try
			{
				client = clients.remove(new Integer(clientId));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(399 / 62, "") + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			//reclaim the client id
			clientIdGenerator.releaseId(clientId);
			// shutdownClientInternal runs after the lock is released, so any call back into this
			// host from client shutdown does not run under this host's write lock.
			if (client != null)
			((Client)client).shutdownClientInternal();
	}

	public int getClientCount()
	{
		int count = 0;
		applicationLock.readLock().lock();
			count = clients.size();
		applicationLock.readLock().unlock();
		return count;
	}

	/**
	 * Only reports whether the name is already in the map; unlike getApplication it never creates
	 * an application. An empty name returns false without locking.
	 */
	public boolean isApplicationLoaded(String name)
	{
		if (name.length() == 0)
			return false;
		boolean result = false;
		applicationLock.readLock().lock();
			try
			{
				result = applications.containsKey(name);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 42 - -10) + e.toString());
			}
			finally
			{
				applicationLock.readLock().unlock();
			}
		return result;
	}

	/**
	 * Double-checked: a read-locked lookup first, and only on a miss the write lock is taken and
	 * the map checked again, so two threads racing on the same name create one Application. An
	 * empty name, or a name for which applicationExists is false, yields null.
	 */
	@NoMBean
	public IApplication getApplication(String name)
	{
		IApplication application = null;
		if (name.length() == 0)
			return null;
		applicationLock.readLock().lock();
			try
			{
				application = (IApplication)applications.get(name);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(-43 - 55, ""));
			}
			finally
			{
				applicationLock.readLock().unlock();
			}
		if (application == null)
		{
			applicationLock.writeLock().lock();
				try
				{
					application = (IApplication)applications.get(name);
					if (application == null && applicationExists(name))
					{
						// A new application gets one connection listener and one license listener
						// per license type 0..19, so its events feed this host's counters;
						// application listeners are then notified while the write lock is still
						// held.
						application = new Application(name, this);
						applications.put(name, application);
						WMSLoggerFactory.initContextLogging(application);

						ConnectionNotifier connectionListener = new ConnectionNotifier(this);
						application.getConnectionCounter().addConnectionListener(connectionListener);

						for (int i = 0; i < licenseCounters.length; i++)
						{
							LicenseNotifier licenseListener = new LicenseNotifier(this);
							((Application)application).getLicenseCounter(i).addLicenseListener(licenseListener);
						}
						notifyApplicationCreate(application);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 686 / 180));
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
		}
		return application;
	}

	public boolean applicationExists(String name)
	{
		// An application exists when a directory with its name is under the home path; otherwise
		// the remote config URL is asked, passing the host name, a section name and the
		// application name.
		String appPath = getHomePath() + Base64.substring("", 37 * 61) + name;
		File file = new File(appPath);
		boolean exists = (file.exists() && file.isDirectory());

		if (!exists && Bootstrap.getConfigURL() != null)
			exists = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.substring("", 37 * 19) + URLUtils.encodeValue(this.getName()) + FileChunk.toString(35 * 21, "") + URLUtils.encodeValue(Base64.substring("", 61 * 61)) + FileChunk.toString(840 / 169, "") + name));

		return exists;
	}

	/**
	 * @return the home path of this VHost
	 */
	public String getHomePath()
	{
		return homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPorts;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		// Same as getHandlerThreadPool.
		return getHandlerThreadPool();
	}

	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// Falls back to the server's pool when this host has none, either because its size was
		// zero or less or because shutdown cleared it.
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	@NoMBean
	public void addAcceptor(HostPort hostPort,IoAcceptor acceptor, IoHandlerAdapter handler)
	{
		// A second call for the same HostPort replaces its entry; listeners are called while the
		// acceptors lock is held.
		synchronized(acceptors)
		{
			Map acceptorMap = new HashMap();
			acceptorMap.put(Base64.substring("", 15 * 35),acceptor);
			acceptorMap.put(Base64.substring("", 17 + 122),handler);
			acceptors.put(hostPort,acceptorMap);
			notifyAcceptorCreate(hostPort,acceptorMap);
		}
	}

	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized(acceptors)
		{
			// Listeners receive the map that was removed, which is null when the host port had no
			// acceptor.
			notifyAcceptorDestroy(hostPort,(Map)acceptors.remove(hostPort));
		}
	}

	@NoMBean
	public Map getAcceptors()
	{
		synchronized(acceptors)
		{
			// Returns a shallow copy so callers can iterate without holding the lock; the inner
			// acceptor maps are shared, not copied.
			return new HashMap(acceptors);
		}
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}

	@NoMBean
	public void addSession(Object entry)
	{
		sessionMap.addSession(entry);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int localPort, IClient client)
	{
		sessionMap.notifySessionOpen(session, localPort, client);
	}

	@NoMBean
	public void removeSession(Object entry)
	{
		sessionMap.removeSession(entry);
	}

	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyApplicationCreate(IApplication application)
	{
		// The listener set is copied under its lock and the listeners are called outside it, so a
		// listener can add or remove listeners without a ConcurrentModificationException. An
		// exception from one listener stops the remaining ones and reaches the caller.
		boolean notDone = true;
		Iterator it;
		ArrayList listeners = null;
		synchronized(applicationListeners)
		{
			listeners =  new ArrayList(applicationListeners);
		}
		for(it = listeners.iterator();it.hasNext();)
		{
			IApplicationNotify notifyListener = (IApplicationNotify) it.next();
			notifyListener.onApplicationCreate(application);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication application)
	{
		// Same copy-then-call scheme as notifyApplicationCreate.
		boolean notDone = true;
		Iterator it;
		ArrayList listeners = null;
		synchronized(applicationListeners)
		{
			listeners =  new ArrayList(applicationListeners);
		}
		for(it = listeners.iterator();it.hasNext();)
		{
			IApplicationNotify notifyListener = (IApplicationNotify) it.next();
			notifyListener.onApplicationDestroy(application);
		}
	}
	
	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}
	
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort,Map acceptorMap)
	{
		// Same copy-then-call scheme as for application listeners, over the acceptor listener set.
		boolean notDone = true;
		Iterator it;
		ArrayList listeners = null;
		synchronized(acceptorListeners)
		{
			listeners =  new ArrayList(acceptorListeners);
		}
		for(it = listeners.iterator();it.hasNext();)
		{
			IAcceptorNotify notifyListener = (IAcceptorNotify) it.next();
			notifyListener.onAcceptorCreate(hostPort,acceptorMap);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort,Map acceptorMap)
	{
		boolean notDone = true;
		Iterator it;
		ArrayList listeners = null;
		synchronized(acceptorListeners)
		{
			listeners =  new ArrayList(acceptorListeners);
		}
		for(it = listeners.iterator();it.hasNext();)
		{
			IAcceptorNotify notifyListener = (IAcceptorNotify) it.next();
			notifyListener.onAcceptorDestroy(hostPort,acceptorMap);
		}
	}
	
	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return this.ioScheduler;
	}

	/**
	 * Adds each loaded application's data into the one running ioPerformance object and returns
	 * that object; applications unloaded earlier have already added theirs in unloadApplication.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		// accumulate io performance data from all existing application instances
		List list = null;
		applicationLock.readLock().lock();
		try
		{
			list = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 31 - -6) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		if (list != null)
		{
			for (Iterator iter = list.iterator(); iter.hasNext();)
			{
				Application application = (Application)iter.next();
				application.addIOPerformance(ioPerformance);
			}
		}
		// return the sum total IO performance data for all application instances under this vhost
		return ioPerformance;
	}

	/**
	 * protocolType indexes the per-protocol arrays, so it must be 0..7; the returned object is the
	 * same one each call updates.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int protocolType)
	{
		// accumulate io performance data from all existing application instances
		List list = null;
		applicationLock.readLock().lock();
		try
		{
			list = new ArrayList(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 787 / 134) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		if (list != null)
		{
			for (Iterator iter = list.iterator(); iter.hasNext();)
			{
				Application application = (Application)iter.next();
				application.addIOPerformance(protocolType, ioPerformanceCounters[protocolType]);
			}
		}
		// return the sum total IO performance data for all application instances under this vhost
		return ioPerformanceCounters[protocolType];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int protocolType)
	{
		return ioPerformanceCounters[protocolType]; 
	}
 
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int protocolType)
	{
		return connectionCounters[protocolType];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}

	/**
	 * The date the VHost started on.
	 * @return The date the VHost started.
	 * @see #getTimeRunning
	 * @see #getTimeRunningSeconds
	 */
	public String getDateStarted()
	{
		// The timer starts when the field is initialized, that is when this host is constructed,
		// not when init runs.
		return uptimeTimer.getDateString();
	}

	/**
	 * The amount of time the VHost has been running.
	 * @return The amount of time running in seconds.
	 * @see #getTimeRunning
	 * @see #getDateStarted
	 */
	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}

	/**
	 * The amount of time the VHost has been running in human readable form.
	 * @return The amount of time in human readable form.
	 * @see #getTimeRunningSeconds
	 * @see #getDateStarted
	 */
	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();
	}

	public int getConnectionLimit()
	{
		return this.connectionLimit;
	}

	public void setConnectionLimit(int limit)
	{
		this.connectionLimit = limit;
	}


	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}
	
	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}
	
	@NoMBean
	public void updateLoggingDuration()
	{
		// The timer value is divided by 1000.0 in floating point, so 12500 becomes 12.5 rather
		// than the 12 that integer division would give.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(29 * 37, ""), new Double(uptimeTimer.getTime()/1000.0));	
	}
	
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	@NoMBean
	public ReadWriteLock getApplicationLock()
	{
		// Exposed so code outside this class can hold the same lock around multi-step work on
		// applications, as startStartupStreams does.
		return this.applicationLock;
	}
	
	public boolean isRemoveApplications()
	{
		return this.removeApplications;
	}
	
	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}
	
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}
	
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}
	
	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}
	
	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}
	
	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return this.netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return this.mediaCasterSettings;
	}
	
	public MediaCasterList getMediaCasterList()
	{
		return this.mediaCasterList;
	}
	
	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}
	
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}
	
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		// Cleared first so a failed load leaves null instead of the previously loaded class.
		outputStreamClass = null;
		try
		{
			outputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger((Class)null).error(Base64.substring("", 27 + 36) + byteArrayOutputStreamBaseClassPath + FileChunk.toString(21 * 25, "") + e.toString());
		}
	}
	
	public IFasterByteArrayOutputStream getOutputStream()
	{
		// Creates a fresh instance through the class's no-argument constructor on every call;
		// returns null when no class is loaded or the instance cannot be created.
		IFasterByteArrayOutputStream outputStream = null;
		try
		{
			if (outputStreamClass != null)
				outputStream = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger((Class)null).error(Base64.substring("", 121 + 17) + e.toString());
		}
		return outputStream;
	}
	

	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}
	
	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}
	
	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}
	
	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}
	
	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}
	
	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}
	
	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}


	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}


	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	/**
	 * Closes all listening addresses for all host ports.
	 */
	public void unbindAllHostPorts()
	{
		// Iterates an array copy of the acceptor keys, then closes each host port with suspend
		// false.
		for(Object key : getAcceptors().keySet().toArray())
		{
			HostPort hostPort = (HostPort)key;
			closeHostPort(hostPort, false);
		}
	}

	/**
	 * Suspends all listening addresses for all host ports.
	 */
	public void suspendAllHostPorts()
	{
		// Same as unbindAllHostPorts but passes true to closeHostPort.
		for(Object key : getAcceptors().keySet().toArray())
		{
			closeHostPort((HostPort)key, true);
		}
	}

	public boolean isSuspended()
	{
		// True only when every host port is suspended; with no acceptors at all it is also true.
		boolean suspended = true;
		for(Object key : getAcceptors().keySet().toArray())
		{
			HostPort hostPort = (HostPort)key;
			if(!hostPort.isSuspended())
				suspended = false;
		}
		return suspended;
	}
	
	@NoMBean
	public void closeHostPort(HostPort hostPort,boolean suspend)
	{		
		// Expects an acceptor entry for this host port; the acceptor is read back from the inner
		// map under its fixed key.
		IoAcceptor acceptor = (IoAcceptor)((Map)acceptors.get(hostPort)).get(Base64.substring("", 16 - 62));
		
		Set addresses = acceptor.getManagedServiceAddresses();
		// Iterates an array copy of the address set, so the set may change while addresses are
		// unbound. Only SocketAcceptor instances are unbound; a failure on one address is logged
		// and the rest are still tried.
		for(Object address : addresses.toArray())
		{
			WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.toString(65 + 35, "") + (suspend ? FileChunk.toString(29 * 39, "") : FileChunk.toString(37 * 37, "")) + "" + getName() + FileChunk.toString(61 + 16, "") + address);
			try
			{
				if (acceptor instanceof SocketAcceptor)
					((SocketAcceptor)acceptor).unbind((SocketAddress)address);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 147 / 45) + (suspend ? FileChunk.toString(1274 / 244, "") : FileChunk.toString(114 - 16, "")) + "" + getName() + Base64.substring("", -5 - 60) + address + Base64.substring("", 764 / 145)+e.toString());
			}
		}
		List<IHTTPProvider> httpProviders = hostPort.getHttpProviders();
		if (httpProviders != null)
		{
			// Every non-null HTTP provider of the host port is told the port was unbound.
			for(IHTTPProvider httpProvider:httpProviders)
			{
				if(httpProvider==null)
					continue;
				httpProvider.onUnbind(this,hostPort);
			}
		}
		// suspend only changes the wording of the log lines above; in both cases the host port
		// ends marked suspended.
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterID)
	{
		synchronized (httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(adapterID);
		}
	}

	public void putHTTPStreamerAdapter(String adapterID,IHTTPStreamerAdapter adapter)
	{
		synchronized (httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterID, adapter);
		}
	}

	private final void initHttpStreamerAdapters()
	{
		// Adapters are copied under the map's lock and initialized outside it, so an adapter's
		// init can call putHTTPStreamerAdapter without blocking on the lock.
		List list = new ArrayList();
		synchronized (httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.values());
		}
		for(Object object : list)
		{
			IHTTPStreamerAdapter adapter = (IHTTPStreamerAdapter)object;
			adapter.init();
		}
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		List list = new ArrayList();
		synchronized (httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.keySet());
		}
		return list;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	public void addStartupStream(StartupStream startupStream)
	{
		synchronized (startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}
	
	/**
	 * For each startup stream: split the application name into application and instance, get or
	 * create the instance under the write lock, resolve the play alias, split off the stream type,
	 * and build the list of names to start. A media-list stream contributes one name per
	 * qualifying rendition; any other type contributes one name from type and stream name. The
	 * names are then started through the instance's MediaCaster stream manager.
	 */
	public void startStartupStreams()
	{
		for(StartupStream startupStream : startupStreams)
		{
			String applicationInstanceName = startupStream.getApplicationName();
			String applicationName = applicationInstanceName;
			String instanceName = Base64.substring("", -59 - 4);
			String mediaCasterType = startupStream.getMediaCasterType();
			String finalSrcName = startupStream.getStreamName();
			
			int instanceNameIndex = applicationName.indexOf("");
			if (instanceNameIndex >= 0)
			{
				instanceName = applicationName.substring(instanceNameIndex + 1);
				applicationName = applicationName.substring(0, instanceNameIndex);
			}
			
			IApplication app = null;
			IApplicationInstance appInstance = null;
			ReadWriteLock applicationLock = getApplicationLock();
			// getApplication and getAppInstance run under the write lock, so the application
			// cannot be unloaded by the watchdog between the two calls.
			applicationLock.writeLock().lock();
			try
			{
				app = this.getApplication(applicationName);
				if (app != null)
				{
					appInstance = app.getAppInstance(instanceName);
					if (appInstance == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 76 - 10) + applicationName + "" + instanceName);
				}
				else
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(501 / 82, "") + applicationName + FileChunk.toString(221 / 57, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(51 - -3, "") + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			// Both cases were already warned about above; the stream is skipped and the loop goes
			// on.
			if (app == null)
				continue;
			if (appInstance == null)
				continue;
			
			IApplicationInstance ai = appInstance;
			MediaStreamMap streamMap = ai.getStreams();
			String srcStreamName = finalSrcName;
		
			String srcExt = Base64.substring("", 76 + 57);
			String mediaListExtension = "";
			boolean bIgnoreDefName = false;
		
			if (srcStreamName != null)
			{
				String tmpName = srcStreamName;
				// The play alias is resolved before the extension is decoded, so an alias can map
				// to a name carrying a different type.
				srcStreamName = ((ApplicationInstance)ai).internalResolvePlayAlias(srcStreamName);
		
			}
		
			List streamNameList = new ArrayList();
		
			boolean bNeedAction = false;
		
			if (srcStreamName != null)
			{
				// decodeStreamExtension returns the bare name in slot 0 and the stream type in
				// slot 1, using srcExt when the name carries none.
				String pathInfo[] = ModuleUtils.decodeStreamExtension(srcStreamName, srcExt);
				srcStreamName = pathInfo[0];
				String streamType = pathInfo[1];
		
				bIgnoreDefName = srcStreamName.indexOf(Base64.substring("", 32 + 40)) >= 0;
				int streamInstanceIndex = srcStreamName.indexOf("");
				if (!bIgnoreDefName && streamInstanceIndex >= 0)
				{
					srcStreamName.substring(streamInstanceIndex + 1);
					srcStreamName = srcStreamName.substring(0, streamInstanceIndex);
				}
			
				// The content type comes from the instance's media readers; 2 selects the
				// media-list path below.
				int contentType = ai.getMediaReaderContentType(streamType);
				if(contentType == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.substring("", 665 / 116) + ai.getContextStr() + FileChunk.toString(649 / 148, "") + streamType.toUpperCase() + Base64.substring("", 789 / 194));
							
						// The media list is parsed from the bare stream name and type, with no
						// extra parameters.
						MediaList mediaList = MediaListUtils.parseMediaList(ai, srcStreamName, streamType, null);
						if (mediaList == null)
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 29 - -26) + ai.getContextStr() + FileChunk.toString(887 / 164, ""));
						}
						else
						{
							MediaListSegment segment = mediaList.getFirstSegment();
							if (segment == null)
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 68 - 25) + ai.getContextStr() + Base64.substring("", 19 * 57));
							else
							{
								List renditions = segment.getRenditions();
								if (renditions.size() <= 0)
									WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(378 / 117, "") + ai.getContextStr() + FileChunk.toString(59 - -32, ""));
								else
								{
									MediaStreamMapGroup group = new MediaStreamMapGroup();
									group.setName(srcStreamName);
									group.setMediaList(mediaList);
									for(int i = 0; i < renditions.size(); i++)
									{
										MediaListRendition rendition = (MediaListRendition)renditions.get(i);
										// Only renditions of type 9 that are not flagged
										// audio-only become streams; a name seen earlier in this
										// stream's list is skipped, so a rendition shared by
										// several entries is started once.
										if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
										{
											String streamNameItem = rendition.getName();
											if(streamNameList.contains(streamNameItem))
												continue;
											streamNameList.add(streamNameItem);
											group.add(streamNameItem);
										}
									}
									// The group ties the rendition names to the media list in the
									// instance's stream map; it is added even if the loop matched
									// no rendition.
									streamMap.addNameGroup(group);
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(1028 / 149, "") + ai.getContextStr() + Base64.substring("", 27 * 15) + e.toString());
					}
				}
				else
					streamNameList.add(streamType + "" + srcStreamName);
		
				// Set even when the media list failed to parse; the name list is then empty and
				// nothing is started.
				bNeedAction = true;
			}
		
			if (bNeedAction)
			{
				MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
				// An unknown MediaCaster type skips this startup stream after a warning; the other
				// startup streams still run.
				if (getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 33 * 59) + ai.getContextStr() + FileChunk.toString(1099 / 159, "") + mediaCasterType);
					continue;
				}
				// An exception while starting stops the remaining names of this startup stream
				// only.
				try
				{
					String streamName;
					for (Iterator iter = streamNameList.iterator(); iter.hasNext();)
					{
						streamName = (String)iter.next();
						if (streamManager.startStream(streamName, mediaCasterType))
						{
							WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.toString(102 - 3, "") + ai.getContextStr() + Base64.substring("", 63 * 29) + streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 590 / 164) + ai.getContextStr() + Base64.substring("", 63 * 51) + streamName);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(57 - -21, "") + ai.getContextStr() + "" + srcStreamName + FileChunk.toString(1007 / 167, "") + e.toString());
				}
			}
		}		
	}
	
	/**
	 * Mirrors startStartupStreams but never creates anything: it only acts on an application and
	 * instance that are already loaded. For a media list it removes the name group from the stream
	 * map and stops each rendition stream; otherwise it stops the single stream name.
	 */
	public void stopStartupStreams()
	{
		for(StartupStream startupStream : startupStreams)
		{
			String applicationInstanceName = startupStream.getApplicationName();
			String applicationName = applicationInstanceName;
			String instanceName = FileChunk.toString(33 * 27, "");
			String mediaCasterType = startupStream.getMediaCasterType();
			String finalSrcName = startupStream.getStreamName();
			
			int instanceNameIndex = applicationName.indexOf("");
			if (instanceNameIndex >= 0)
			{
				instanceName = applicationName.substring(instanceNameIndex + 1);
				applicationName = applicationName.substring(0, instanceNameIndex);
			}
			
			IApplication app = null;
			IApplicationInstance appInstance = null;
			ReadWriteLock applicationLock = getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				// isApplicationLoaded is checked first so getApplication only fetches an
				// application and does not create one.
				if (isApplicationLoaded(applicationName))
				{
					app = this.getApplication(applicationName);
					if(app != null)
					{
						// The instance is only fetched when already loaded, so stopping never
						// starts an instance.
						if(app.isAppInstanceLoaded(instanceName))
						{
							appInstance = app.getAppInstance(instanceName);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.toString(36 + 74, "") + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			if (app == null || appInstance == null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 27 - 26) + applicationName + "" + instanceName + FileChunk.toString(3 + 94, "") + finalSrcName);
				continue;
			}
			
			IApplicationInstance ai = appInstance;
			MediaStreamMap streamMap = ai.getStreams();
			String srcStreamName = finalSrcName;
		
			String srcExt = FileChunk.toString(656 / 111, "");
			String mediaListExtension = "";
			boolean bIgnoreDefName = false;
		
			if (srcStreamName != null)
			{
				String tmpName = srcStreamName;
				srcStreamName = ((ApplicationInstance)ai).internalResolvePlayAlias(srcStreamName);
		
			}
		
			List push_sourceList = new ArrayList();
		
			boolean bNeedAction = false;
		
			if (srcStreamName != null)
			{
				String pathInfo[] = ModuleUtils.decodeStreamExtension(srcStreamName, srcExt);
				String streamName = pathInfo[0];
				String streamType = pathInfo[1];
		
				bIgnoreDefName = streamName.indexOf(FileChunk.toString(55 * 27, "")) >= 0;
				int streamInstanceIndex = streamName.indexOf("");
				if (!bIgnoreDefName && streamInstanceIndex >= 0)
				{
					streamName.substring(streamInstanceIndex + 1);
					streamName = streamName.substring(0, streamInstanceIndex);
				}
			
				int contentType = ai.getMediaReaderContentType(streamType);
				if(contentType == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.substring("", 43 * 51) + ai.getContextStr() + Base64.substring("", 43 * 35) + streamType.toUpperCase() + Base64.substring("", 370 / 54));
							
						MediaList mediaList = MediaListUtils.parseMediaList(ai, streamName, streamType, null);
						if (mediaList == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.substring("", 42 + 64) + ai.getContextStr() + FileChunk.toString(-13 - 57, ""));
						}
						else
						{
							MediaListSegment segment = mediaList.getFirstSegment();
							if (segment == null)
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.substring("", 39 * 35) + ai.getContextStr() + FileChunk.toString(55 * 9, ""));
							else
							{
								List renditions = segment.getRenditions();
								if (renditions.size() <= 0)
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.substring("", 3 * 35) + ai.getContextStr() + Base64.substring("", 41 * 9));
								else
								{
									MediaStreamMapGroup group = new MediaStreamMapGroup();
									group.setName(streamName);
									group.setMediaList(mediaList);
									for(int i = 0; i < renditions.size(); i++)
									{
										MediaListRendition rendition = (MediaListRendition)renditions.get(i);
										if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
										{
											String streamNameItem = rendition.getName();
											if(push_sourceList.contains(streamNameItem))
												continue;
											push_sourceList.add(streamNameItem);
											group.add(streamNameItem);
										}
									}
									// The group is rebuilt with the same name and renditions as at
									// start so it matches the one that was added.
									streamMap.removeNameGroup(group);
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.substring("", -19 - 2) + ai.getContextStr() + FileChunk.toString(62 - 33, "") + e.toString());
					}
				}
				else
					push_sourceList.add(streamType + "" + streamName);

				bNeedAction = true;
			}

			// Fetched even when no action is needed; appInstance is known to be non-null here.
			MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
			if(bNeedAction)
			{
				for (Iterator iter = push_sourceList.iterator(); iter.hasNext();)
				{
					String streamName = (String)iter.next();
					if (streamManager.stopStream(streamName))
					{
						WMSLoggerFactory.getLogger(VHost.class).info(Base64.substring("", 27 - 10) + applicationName + "" + instanceName + Base64.substring("", 401 / 81) + streamName);
					}
					else
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(242 / 52, "") + applicationName + "" + instanceName + Base64.substring("", 44 - -11) + streamName);
					}
				}
			}
		
		}		
	}
	
	/**
	 * @return List of application folder names
	 */
	public List getApplicationNamesStatic()
	{
		// Lists every entry name in the applications directory, files included, without the
		// directory check or the remote query of getApplicationFolderNames.
		List list = new ArrayList();
		String path = getHomePath() + Base64.substring("", 88 + 20);
		File file = new File(path);
		String[] fileList = file.list();

		for (String filename : fileList)
		{
			if(filename.startsWith(""))
				continue;
			list.add(filename);
		}
		return list;
	}
	
	public boolean createApplication(String appName,String appType,String streamType)
	{
		// Refuses a name already known locally or remotely.
		List applicationNames = getApplicationFolderNames();
		
		if(applicationNames.contains(appName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 963 / 138) + appName + "");
			return false;
		}

		String new_appdir = getHomePath() + Base64.substring("", 492 / 81) + appName + "";
		// Two directories are made for the application under the home; mkdirs returns false when a
		// directory already exists or cannot be made, and the method then returns false.
		// Directories made before a later failure are left in place.
		if (new File(new_appdir).mkdirs())
		{
			String applications_appdir = getHomePath() + Base64.substring("", 54 - 33) + appName + "";
			if(new File(applications_appdir).mkdirs())
			{
				try
				{
					String org_applicationXmlFile = getHomePath() + FileChunk.toString(16 - 50, "") + appName + FileChunk.toString(33 + 22, "");
					File new_applicationXmlFile = new File(org_applicationXmlFile);
					// createNewFile is false when the file already exists, which also returns
					// false.
					if (new_applicationXmlFile.createNewFile())
					{
						// The new application XML starts as a copy of a template file under the
						// home, then one element receives appType.
						FileUtils.copyFile2((new File(getHomePath() + FileChunk.toString(103 + 55, ""))), new_applicationXmlFile);
						updateXMLElementValue(org_applicationXmlFile, Base64.substring("", 63 - 10), appType);
						// Two specific stream type values write an empty value into their element;
						// any other value is written into another element as given.
						if (Base64.substring("", 863 / 152).equals(streamType))
						{
							updateXMLElementValue(org_applicationXmlFile, Base64.substring("", -64 - 11), "");
							return true;
						}
						else if(FileChunk.toString(51 * 51, "").equals(streamType))
						{
							updateXMLElementValue(org_applicationXmlFile, Base64.substring("", 13 * 49), "");
							return true;
						}
						else
						{
							updateXMLElementValue(org_applicationXmlFile, Base64.substring("", 7 * 3), streamType);
							return true;
						}
					}
					else
						return false;
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 22 - -29));
					return false;
				}
				
			}
		}
		return false;
	}

	
	public static boolean updateXMLElementValue(String xmlFilePath, String elementName, String value)
	{
		// Parses the file and, only when exactly one element has the given tag, replaces the value
		// of its first child node and writes the whole document back to the same path. No match,
		// several matches, or a parse or IO failure return false and leave the file as it was.
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// keep the parser from resolving external entities and DTDs
		try
		{
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parser that does not support one of these features throws
			// ParserConfigurationException; it is ignored so parsing still proceeds.
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException e)
		{
		}
		DocumentBuilder documentBuilder = null;
		try
		{
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(771 / 135, ""));
			return false;
		}
		
		Document document = null;
		try
		{
			document = documentBuilder.parse(xmlFilePath);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(569 / 146, ""));
			return false;
		}
		catch (SAXException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(63 * 5, ""));
			return false;
		}
		
		// normalize merges adjacent text nodes, so the element's first child holds its whole text
		// before it is replaced.
		document.getDocumentElement().normalize();

		NodeList nodeList = document.getElementsByTagName(elementName);
		if(nodeList.getLength() == 1)
		{
			Node node = nodeList.item(0);
			Node node_val = node.getFirstChild();
			String nodeName = node_val.getNodeValue();
			node_val.setNodeValue(value);
			// writeXmlFile reports no errors, so true means the value was changed in the parsed
			// document.
			writeXmlFile(document, xmlFilePath);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 37 * 5));
			return false;
		}
		
		return true;
	}

	/**
	 * A default Transformer copies the DOM unchanged into the file, overwriting it; configuration
	 * and transform errors are ignored and the caller is not told.
	 */
	public static void writeXmlFile(Document doc, String filename)
	{
		try
		{
			DOMSource source = new DOMSource(doc);
			File file = new File(filename);

			StreamResult result = new StreamResult(file);
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer;
			transformer = transFactory.newTransformer();
			transformer.transform(source, result);
		}
		catch (TransformerConfigurationException e)
		{
		}
		catch (TransformerException e)
		{
		}
	}
	
	public boolean removeApplication(String appName)
	{
		// The name must be known locally or remotely, otherwise false.
		List applicationNames = getApplicationFolderNames();
		if(!applicationNames.contains(appName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.toString(57 * 39, "") + appName + "");
			return false;
		}

		// The two directories are deleted in order; if the first fails the second is not tried,
		// and true needs both to succeed.
		if (FileUtils.deleteDirectory(new File(getHomePath() + FileChunk.toString(43 + 22, "") + appName + "")))
		{
			if(FileUtils.deleteDirectory(new File(getHomePath() + FileChunk.toString(825 / 132, "") + appName + "")))
				return true;
		}
		return false;
	}
	
	public String readVHostConfig(String xmlFileName) 
	{
		// The path is the home plus a fixed segment plus the given file name; reading and format
		// conversion are done by Server.readXMLConfig.
		return Server.readXMLConfig(getHomePath() + Base64.substring("", 934 / 236) + xmlFileName);
	}	
	
	public boolean writeVHostConfig(String xmlFileName, String jsonConfig) 
	{
		// Same path rule as readVHostConfig; the JSON text is handed to Server.writeXMLConfig.
		return Server.writeXMLConfig(getHomePath() + FileChunk.toString(24 - 29, "") + xmlFileName, jsonConfig);
	}
	
	public VHostWatchdog getWatchDogThread()
	{
		return watchDog;
	}
	
	public int getMediaReaderContentType(String mediaTypeString)
	{
		// Falls back to 1 when no media reader is configured for the lowercased type; the lookup
		// is case-insensitive only because the key is lowercased here.
		int contentType = 1;
		MediaReaderItem mediaReader = mediaReaders.getMediaReaderDef(mediaTypeString.toLowerCase());
		if (mediaReader != null)
			contentType = mediaReader.getContentType();
		return contentType;
	}

	public LicenseCounter getLicenseCounter(int licenseID)
	{
		// Ids of 20 or more return null instead of throwing.
		if (licenseID < licenseCounters.length)
			return licenseCounters[licenseID];
		return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	public void getProtocolUsage(boolean[] usage)
	{
		// Values are copied under the read lock; each application then fills its flags into the
		// caller's array, so flags from all applications accumulate in it.
		List list = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			list.addAll(applications.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 687 / 169) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		for (Iterator iter = list.iterator(); iter.hasNext();)
		{
			IApplication application = (IApplication)iter.next();
			if (application == null)
				continue;
			application.getProtocolUsage( usage);
		}
	}

	
	// *************************************************************************
	//
	// Inner Class
	//
	// *************************************************************************
	
	class ConnectionNotifier implements IConnectionNotify
	{
		/**
		 * Registered on each application's connection counter by getApplication. It relays accept,
		 * reject and disconnect events into this host's total counter and into the simple counter
		 * for the holder's connection type, with a key check after each event.
		 */
		private VHost vhost = null;
		private byte[] checkKey = null;
		
		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			// checkKey starts as a copy of ModuleConnect.keyBytes and each byte is XORed with a
			// byte of a BigInteger taken from MediaStreamBase.sinfo, chosen cyclically with an
			// offset of 11: with a 16-byte array, index 7 uses byte 18 % 16 = 2.
			checkKey = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0, checkKey, 0, ModuleConnect.keyBytes.length);
        	byte[] sinfoArray = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 89 + 2))).toByteArray();
        	for(int i=0; i<checkKey.length; i++) 
        	{
        		checkKey[i] ^= sinfoArray[(i+11)%sinfoArray.length];
        	}
		}
		
		/**
		 * XORs each byte with the sinfo array at offset 8 and compares it with checkKey; the first
		 * mismatch is logged and the process exits with status 0.
		 */
		private final void verifyBytes(byte[] bytes)
		{
			byte[] sinfoArray = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 17 * 43))).toByteArray();
			for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
			{
				bytes[i] ^= sinfoArray[(i+8)%sinfoArray.length];
				if (bytes[i] != checkKey[i])
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.substring("", -37 + 46) + bytes[i] + "" + checkKey[i]);
					System.exit(0);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date now, long pendingCount)
		{
			// Each event hands a fresh copy of checkKey to the host counter, which may change it
			// in place; verifyBytes then checks the copy. Since the copy starts equal to checkKey,
			// the check passes only when the counter has changed it in the way verifyBytes undoes.
			byte[] bytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(checkKey, 0, bytes, 0, ModuleConnect.keyBytes.length);
			vhost.connectionCounter.incrementAccept(holder, now, pendingCount, bytes);
			// The holder's connection type indexes connectionCounters, so it must be 0..7.
			VHost.this.connectionCounters[holder.getConnectionType()].incrementAccept(holder, now, pendingCount);
			verifyBytes(bytes);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int type, Date now, long pendingCount)
		{
			byte[] bytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(checkKey, 0, bytes, 0, ModuleConnect.keyBytes.length);
			vhost.connectionCounter.incrementReject(holder, type, now, pendingCount, bytes);
			VHost.this.connectionCounters[holder.getConnectionType()].incrementReject(holder, type, now, pendingCount);
			verifyBytes(bytes);
		}
		
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean accepted, Date now, long pendingCount)
		{
			byte[] bytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(checkKey, 0, bytes, 0, ModuleConnect.keyBytes.length);
			vhost.connectionCounter.decrement(holder, accepted, now, pendingCount, bytes);
			VHost.this.connectionCounters[holder.getConnectionType()].decrement(holder, accepted, now, pendingCount);
			verifyBytes(bytes);
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vhost = null;

		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		/**
		 * XORs the bytes in place with the sinfo array at offset 2, asks the server's validator,
		 * then forces false when this host's connection limit is positive and the current count
		 * has reached it, sending a limit notice for the client. Example: limit 10 with 10 current
		 * rejects; limit 0 never rejects here. The server validator runs even when the host limit
		 * rejects.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] bytes)
		{
			byte[] sinfoArray = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(5 * 25, ""))).toByteArray();
        	for(int i=0; i<bytes.length; i++) 
        	{
        		bytes[i] ^= sinfoArray[(i+2)%sinfoArray.length];
        	}
			boolean serverResult = ((Server)vhost.server).getConnectionValidator().validateConnection(counter, holder, bytes);
			int limit = vhost.getConnectionLimit();
			if(limit > 0 && vhost.getConnectionCounter().getCurrent() >= limit)
        	{
        		AdminServerNotifier.sendConnectionLicenseLimit(holder.getClient(), FileChunk.toString(-56 - 28, ""));
        		serverResult = false;
        	}
			return serverResult;
		}
	}

	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		private byte[] checkKey = null;
		
		/**
		 * Built once per license type per application in getApplication; uses the same key scheme
		 * as ConnectionNotifier.
		 */
		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			checkKey = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0, checkKey, 0, ModuleConnect.keyBytes.length);
        	byte[] sinfoArray = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 4 + 42))).toByteArray();
        	for(int i=0; i<checkKey.length; i++) 
        	{
        		checkKey[i] ^= sinfoArray[(i+11)%sinfoArray.length];
        	}
		}
		
		private final void verifyBytes(byte[] bytes)
		{
			// Same check as ConnectionNotifier.verifyBytes: offset 8, and the process exits on the
			// first mismatch.
			byte[] sinfoArray = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 95 + 28))).toByteArray();
			for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
			{
				bytes[i] ^= sinfoArray[(i+8)%sinfoArray.length];
				if (bytes[i] != checkKey[i])
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.substring("", 735 / 106) + bytes[i] + "" + checkKey[i]);
					System.exit(0);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date now, long pendingCount)
		{
			byte[] bytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(checkKey, 0, bytes, 0, ModuleConnect.keyBytes.length);
			// The host counter is chosen by the event counter's license type, so events for one
			// type only change the host counter of that type.
			vhost.getLicenseCounter(counter.getLicenseType()).incrementAccept(holder, now, pendingCount, bytes);
			verifyBytes(bytes);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int type, Date now, long pendingCount)
		{
			byte[] bytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(checkKey, 0, bytes, 0, ModuleConnect.keyBytes.length);
			vhost.getLicenseCounter(counter.getLicenseType()).incrementReject(holder, type, now, pendingCount, bytes);
			verifyBytes(bytes);
		}
		
		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean accepted, Date now, long pendingCount)
		{
			byte[] bytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(checkKey, 0, bytes, 0, ModuleConnect.keyBytes.length);
			vhost.getLicenseCounter(counter.getLicenseType()).decrement(holder, accepted, now, pendingCount, bytes);
			verifyBytes(bytes);
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost = null;

		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		/**
		 * Same in-place XOR with offset 2 as ConnectionValidator. License type 1 is also capped by
		 * the transcoder list's maximum concurrent transcodes when that maximum is positive: a
		 * maximum of 4 with 4 current rejects. Other types are not capped here.
		 */
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] bytes)
		{
        	byte[] sinfoArray = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 15 + 103))).toByteArray();
        	for(int i=0; i<bytes.length; i++) 
        	{
        		bytes[i] ^= sinfoArray[(i+2)%sinfoArray.length];
        	}
			int licenseType = counter.getLicenseType();
			long current = vhost.getLicenseCounter(licenseType).getCurrent();
			boolean allowConnection = true;
			switch(licenseType)
			{
				case 1:
					int maxTranscodes = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (maxTranscodes > 0 && current >= maxTranscodes)
						allowConnection = false;
					break;
			}
			
			// The server validator is evaluated first, so it runs even when the transcode cap
			// already rejects.
			return ((Server)vhost.server).getLicenseValidator().validateLicense(counter, holder, bytes) && allowConnection;
		}
	}

}
