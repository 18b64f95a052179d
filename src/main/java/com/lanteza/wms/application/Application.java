/*
 * Manages the named application instances of one virtual host, creating each one on first lookup
 * and destroying it on shutdown or when the watchdog finds it idle past its timeout. The instance
 * map is guarded by the vhost's shared application read-write lock: read paths copy names or
 * values under the read lock and work on the copy outside it, while create and destroy hold the
 * write lock. Each new instance gets a connection notifier and one license notifier per license
 * type, which forward its events into the application-level counters and end the process if a
 * counter does not return the expected byte sequence. IO totals are built by folding every
 * instance's counters into application counters, and callers receive the change since their
 * previous call.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String										name						= "";
	/**
	 * Keyed by the name after ApplicationInstance.fixName; every access in this class happens
	 * while holding the vhost application lock.
	 */
	private Map<String, IApplicationInstance>			appInstances				= new HashMap<String, IApplicationInstance>();
	private IVHost										vHost;
	protected com.lanteza.wms.application.WMSProperties	properties					= new WMSProperties();
	/**
	 * Guarded by synchronizing on the set itself; the notify methods copy it first so callbacks
	 * run without holding that monitor.
	 */
	private Set<IApplicationInstanceNotify>				instanceListeners			= new HashSet<IApplicationInstanceNotify>();
	private IOPerformanceCounter						ioPerformance				= new IOPerformanceCounter();
	/**
	 * One counter per stream type, indexes 0 to 7; the constructor fills every slot, so an index
	 * in range never yields null and an index of 8 or more throws ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[]						ioPerformanceByType			= new IOPerformanceCounter[8];
	/**
	 * Previous snapshot used by addIOPerformance; null until the first call, and that null is
	 * passed on as the previous value.
	 */
	private IOPerformanceCounter						lastIoPerformance			= null;
	private IOPerformanceCounter[]						lastIoPerformanceByType		= new IOPerformanceCounter[8];
	private ConnectionCounter							connectionCounter			= new ConnectionCounter();
	/**
	 * One counter per license type, indexes 0 to 19, each built with its own index and sharing
	 * licenseValidator.
	 */
	private LicenseCounter[]							licenseCounters				= new LicenseCounter[20];
	private LicenseValidator							licenseValidator			= new LicenseValidator(this);
	/**
	 * Same eight slots as ioPerformanceByType, because the constructor fills both arrays in one
	 * loop bounded by ioPerformanceByType.length.
	 */
	private ConnectionCounterSimple[]					connectionCounters			= new ConnectionCounterSimple[8];
	private ConnectionValidator							connectionValidator			= new ConnectionValidator(this);
	private ElapsedTimer								timer						= new ElapsedTimer();

	/**
	 * Connection listener attached to each instance's connection counter; it is constructed with
	 * this Application, so application and Application.this refer to the same object.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application							application	= null;
		private byte[]								expectedBytes	= null;

		public ConnectionNotifier(Application application)
		{
			this.application = application;

			// expectedBytes starts as a copy of ModuleConnect.lc and is then XORed with a key
			// taken from sinfo, starting at key offset 11 and wrapping; for i = 0 and a 4-byte
			// key, byte 0 is combined with ab1[11 % 4] = ab1[3].
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);

			byte[] ab1 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(29 + 77, ""))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
			{
				expectedBytes[i] = (byte) (expectedBytes[i] ^ ab1[(i + 11) % ab1.length]);
			}

		}

		// exits the process if the counter did not hand back the expected bytes
		private final void verifyBytes(byte[] inputBytes)
		{
			byte[] ab1;
			ab1 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(1228 / 185, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				// Transforms inputBytes in place with a second key starting at offset 8, then
				// compares with expectedBytes; the first mismatching index is logged with both
				// values.
				inputBytes[i] = (byte) (inputBytes[i] ^ ab1[(i + 8) % ab1.length]);
				if (inputBytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.substring("", 47 * 35) + inputBytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
		}

		/**
		 * Each event hands the application counter a fresh copy of expectedBytes, which that
		 * counter may rewrite, and afterwards checks the result; the copy keeps the stored
		 * expectedBytes unchanged for the next event.
		 */
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date startDate, long accepted)
		{
			byte[] tmpBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, tmpBytes, 0, ModuleConnect.lc.length);

			application.connectionCounter.incrementAccept(connectionHolder, startDate, accepted, tmpBytes);

			// Indexed by the holder's connection type, which must lie in 0 to 7; an out-of-range
			// type throws here, before verifyBytes runs.
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, startDate, accepted);

			verifyBytes(tmpBytes);
		}

		/**
		 * Same copy, update and verify sequence as onAcceptConnection, applied to rejections with
		 * their reason code.
		 */
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int rejectReason, Date startDate, long rejected)
		{
			byte[] tmpBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, tmpBytes, 0, ModuleConnect.lc.length);

			application.connectionCounter.incrementReject(connectionHolder, rejectReason, startDate, rejected, tmpBytes);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectReason, startDate, rejected);

			verifyBytes(tmpBytes);
		}

		/**
		 * Decrements both the aggregate counter and the per-type counter for the disconnecting
		 * holder, then verifies the returned bytes.
		 */
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean isAccepted, Date startDate, long ms)
		{
			byte[] tmpBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, tmpBytes, 0, ModuleConnect.lc.length);

			application.connectionCounter.decrement(connectionHolder, isAccepted, startDate, ms, tmpBytes);
			Application.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, isAccepted, startDate, ms);

			verifyBytes(tmpBytes);
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		private Application	application	= null;

		public ConnectionValidator(Application application)
		{
			this.application = application;
		}

		/**
		 * XORs vBytes in place with a key starting at offset 8 and delegates to the VHost
		 * validator with the same array, so the caller sees the altered bytes; the cast throws
		 * ClassCastException if vHost is not a VHost.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] vBytes)
		{
			byte[] ab1 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 240 / 70))).toByteArray();
			for (int i = 0; i < vBytes.length; i++)
			{
				vBytes[i] = (byte) (vBytes[i] ^ ab1[(i + 8) % ab1.length]);
			}
			return ((VHost) (application.vHost)).getConnectionValidator().validateConnection(counter, holder, vBytes);
		}
	}

	/**
	 * License counterpart of ConnectionNotifier, with the same copy, update and verify handshake
	 * for every event.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application							application		= null;
		private byte[]								expectedBytes	= null;

		public LicenseNotifier(Application application)
		{
			this.application = application;

			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);

			byte[] ab1 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(3 + 106, ""))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
			{
				expectedBytes[i] = (byte) (expectedBytes[i] ^ ab1[(i + 11) % ab1.length]);
			}

		}

		// exits the process if the counter did not hand back the expected bytes
		private final void verifyBytes(byte[] inputBytes)
		{
			byte[] ab1;
			ab1 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 871 / 206))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				inputBytes[i] = (byte) (inputBytes[i] ^ ab1[(i + 8) % ab1.length]);
				if (inputBytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.substring("", -28 - 34) + inputBytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder holder, Date date, long length)
		{
			byte[] tmpBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, tmpBytes, 0, ModuleConnect.lc.length);

			// The slot updated is chosen by the event counter's license type, which must be below
			// 20, and is the application's own counter for that type, not the instance counter
			// that raised the event.
			application.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(holder, date, length, tmpBytes);

			verifyBytes(tmpBytes);
		}

		/**
		 * Records a rejected license in the application counter for the same type, then verifies
		 * the bytes the counter returned.
		 */
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder holder, int rejectReason, Date date, long length)
		{
			byte[] tmpBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, tmpBytes, 0, ModuleConnect.lc.length);

			application.licenseCounters[licenseCounter.getLicenseType()].incrementReject(holder, rejectReason, date, length, tmpBytes);

			verifyBytes(tmpBytes);
		}

		/**
		 * Decrements the application counter for the license type on disconnect, then verifies the
		 * returned bytes.
		 */
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder holder, boolean success, Date date, long length)
		{
			byte[] tmpBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, tmpBytes, 0, ModuleConnect.lc.length);

			application.licenseCounters[licenseCounter.getLicenseType()].decrement(holder, success, date, length, tmpBytes);

			verifyBytes(tmpBytes);
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		private Application	application	= null;

		public LicenseValidator(Application application)
		{
			this.application = application;
		}

		/**
		 * Same in-place XOR at offset 8 as ConnectionValidator, then delegation to the VHost
		 * license validator with the altered array.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] vBytes)
		{
			byte[] ab1 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(25 * 9, ""))).toByteArray();
			for (int i = 0; i < vBytes.length; i++)
			{
				vBytes[i] = (byte) (vBytes[i] ^ ab1[(i + 8) % ab1.length]);
			}
			return ((VHost) (application.vHost)).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, vBytes);
		}
	}

	static class SK
	{
		static byte[]	key	= new byte[] {};
	}

	/**
	 * Returns the static SK.key array itself, not a copy.
	 */
	public static byte[] getX()
	{
		return SK.key;
	}

	/**
	 * Fills every counter slot so that later indexed access never finds null for a valid index.
	 */
	public Application(String name, IVHost vHost)
	{
		this.name = name;
		this.vHost = vHost;

		// initialize the performance counters
		for (int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * Names are copied before any destroy because destroyAppInstance removes entries from the map,
	 * which would break an iterator over its key set. getAppInstance and destroyAppInstance lock
	 * the same write lock again while it is held here, so the vhost lock must let its holder
	 * relock it.
	 */
	public void shutdown(boolean appIsShuttingDown)
	{
		List<String> namesToShutdown = new ArrayList<String>();
		ReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			// copy the instance names first, then shut down each instance
			Iterator<String> keys = appInstances.keySet().iterator();
			while (keys.hasNext())
			{
				namesToShutdown.add(new String(keys.next()));
			}

			keys = namesToShutdown.iterator();
			while (keys.hasNext())
			{
				String key = keys.next();
				// The names come from the map while the write lock is held, so this lookup
				// normally finds the existing instance instead of creating one.
				IApplicationInstance appInstance = getAppInstance(key);
				// Logging context is cleared before and after each destroy so each instance starts
				// and ends with none set.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					destroyAppInstance(appInstance, appIsShuttingDown);
				VHostUtils.clearLoggingContext();
			}
			namesToShutdown.clear();
		}
		catch (Exception ex)
		{
			// An exception ends the loop, leaving the remaining instances running; the write lock
			// is still released in finally.
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 52 - -18) + ex.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * Normalizes the name like getAppInstance, disconnects all clients, then destroys; an unknown
	 * name does nothing.
	 */
	public void shutdownAppInstance(String appInstanceName)
	{
		ReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstanceName = ApplicationInstance.fixName(appInstanceName);
			ApplicationInstance appInstance = (ApplicationInstance) appInstances.get(appInstanceName);
			if (appInstance != null)
			{
				appInstance.disconnectAllClients();
				destroyAppInstance(appInstance, false);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 23 - 50) + ex.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * Returns 0 if reading the size throws.
	 */
	public int getInstanceCount()
	{
		int count = 0;
		ReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			count = appInstances.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 19 * 29) + ex.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Returns a snapshot; later creates or destroys do not change the returned list.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> appInstanceNames = new ArrayList<String>();
		ReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			appInstanceNames.addAll(appInstances.keySet());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(58 - -63, "") + ex.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}
		return appInstanceNames;
	}

	/**
	 * Destroys without first disconnecting clients, unlike shutdownAppInstance.
	 */
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		destroyAppInstance(appInstance, false);
	}

	/**
	 * Order matters: IO totals are folded in first, the instance is shut down, listeners are
	 * notified, and only then is the map entry removed. If shutdown throws, the entry stays in the
	 * map and listeners are not told.
	 */
	final private void destroyAppInstance(IApplicationInstance appInstance, boolean appIsShuttingDown)
	{
		ReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			String appInstanceName = appInstance.getName();
			ApplicationInstance appInstanceImpl = (ApplicationInstance) appInstance;

			// Adds the instance's traffic into the application totals before the instance is
			// dropped, so that traffic stays counted.
			appInstanceImpl.addIOPerformance(ioPerformance);

			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, FileChunk.toString(17 - 4, ""), "", 200, appInstanceName);

			// first tell the appInstance to shutdown...
			appInstance.shutdown(appIsShuttingDown, true);

			// then notify listeners and remove it from the list of active app instances
			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(appInstanceName);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", -41 - 9) + ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * Takes a name snapshot under the read lock, then handles each instance separately under the
	 * write lock, so other threads can run between instances.
	 */
	public void doWatchdog()
	{
		List<String> appInstNames = new ArrayList<String>();
		long curTime = System.currentTimeMillis();
		ReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			appInstNames.addAll(appInstances.keySet());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(59 + 22, "") + ex.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		Iterator<String> keys = appInstNames.iterator();
		while (keys.hasNext())
		{
			String key = keys.next();
			boolean isDestroyed = false;

			IApplicationInstance appInstance = null;

			VHostUtils.clearLoggingContext();

			appLock.writeLock().lock();
			try
			{
				appInstance = appInstances.get(key);
				if (appInstance != null)
				{
					ReadWriteLock lock = appInstance.getClientsLockObj();
					int clientCount = 0;
					int clientCountTotal = 0;
					long applicationTimeout = 0;
					long mediaCasterCount = 0;
					long rtpSessionCount = 0;
					long httpStreamerSessionCount = 0;
					long publisherCount = 0;
					// Touch timeout starts at -1 and is replaced by the instance's value before
					// the idle test.
					int appInstanceTouchTime = -1;
					long lastClientRemoveTime = 0;
					long lastTouchTime = 0;
					// The clients lock is taken after the application lock and held across
					// destroyAppInstance, so a destroy here runs under both locks.
					lock.writeLock().lock();
					try
					{
						clientCount = appInstance.getClientCount();
						clientCountTotal = appInstance.getClientCountTotal();

						lastClientRemoveTime = ((ApplicationInstance) appInstance).getClientRemoveTime();

						mediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
						httpStreamerSessionCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();

						lastTouchTime = appInstance.getLastTouchTime();
						appInstanceTouchTime = appInstance.getApplicationInstanceTouchTimeout();

						// first check to see if we remove the appInstance
						long timeSinceRemove = curTime - lastClientRemoveTime;
						applicationTimeout = appInstance.getApplicationTimeout();
						// All must hold: no clients, media casters, RTP or HTTP streamer sessions
						// or publishers; at least one client ever; positive timeout; a recorded
						// removal time older than the timeout; and lastTouchTime negative or older
						// than the touch timeout. Example: timeout 60000, last removal at 1000000,
						// now 1070000 gives 70000 > 60000. An instance that never had a client, or
						// has timeout 0, is never removed here.
						if (clientCount == 0 && mediaCasterCount == 0 && rtpSessionCount == 0 && httpStreamerSessionCount == 0 && publisherCount == 0 && clientCountTotal > 0
								&& applicationTimeout > 0 && lastClientRemoveTime > 0 && timeSinceRemove > applicationTimeout && (lastTouchTime < 0 || (curTime - lastTouchTime) > appInstanceTouchTime))
						{
							destroyAppInstance(appInstance, false);
							isDestroyed = true;
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 1509 / 223) + ex.toString());
					}
					finally
					{
						lock.writeLock().unlock();
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(45 + 95, "") + ex.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			// The instance watchdog runs after the application lock is released and only for
			// instances still alive.
			if (appInstance != null)
			{
				if (!isDestroyed)
					((ApplicationInstance) appInstance).doWatchdog();
			}
			VHostUtils.clearLoggingContext();
		}
	}

	/**
	 * Builds the home path plus a fixed separator string plus the name and creates that directory
	 * if absent; mkdir creates a single level and its result is ignored.
	 */
	public String getApplicationPath()
	{
		String appPath = vHost.getHomePath() + Base64.substring("", 17 - -63) + name;

		try
		{
			File file = new File(appPath);
			if (!file.exists())
				file.mkdir();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 3 + 44) + ex.toString());
		}

		return appPath;
	}

	/**
	 * Uses the per-application file when it exists, otherwise falls back to a vhost-level path;
	 * nothing is created.
	 */
	public String getConfigPath()
	{
		String configPath = vHost.getHomePath() + FileChunk.toString(23 * 41, "") + name + Base64.substring("", -64 - -24);
		File file = new File(configPath);

		if (!file.exists())
		{
			configPath = vHost.getHomePath() + FileChunk.toString(197 / 33, "");
		}
		return configPath;
	}

	/**
	 * Checks the name exactly as passed, without fixName, and never creates an instance.
	 */
	public boolean isAppInstanceLoaded(String name)
	{
		boolean isLoaded = false;

		ReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			isLoaded = appInstances.containsKey(name);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 5 + 102) + ex.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}
		return isLoaded;
	}

	/**
	 * Returns the existing instance or creates and starts one under the write lock, so two callers
	 * asking for the same name get the same object. The entry is put into the map before init, so
	 * calls made during startup that look it up find it instead of recursing.
	 */
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		appInstanceName = ApplicationInstance.fixName(appInstanceName);
		IApplicationInstance appInstance = null;
		boolean starting = false;
		ReadWriteLock appLock = vHost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance = appInstances.get(appInstanceName);
			if (appInstance == null)
			{
				// create it then
				appInstance = new ApplicationInstance(appInstanceName, this);
				appInstances.put(appInstanceName, appInstance);

				WMSLoggerFactory.initContextLogging(appInstance);

				// add connection notifier for each appinstance
				ConnectionNotifier notifier = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(notifier);

				// add license notifier for each license type of the appinstance
				for (int i = 0; i < licenseCounters.length; i++)
				{
					// One license notifier per license type, so each instance gets twenty.
					LicenseNotifier licenseNotifier = new LicenseNotifier(this);
					((ApplicationInstance) appInstance).getLicenseCounter(i).addLicenseListener(licenseNotifier);
				}

				// Set just before init, so the catch below removes the entry only for failures
				// from init onward.
				starting = true;
				((ApplicationInstance) appInstance).init();

				// Start hook first, then instance listeners, then module load notifications, then
				// the info log.
				appInstance.getModFunctions().onAppStart(appInstance);
				notifyApplicationInstanceCreate(appInstance);

				((ApplicationInstance) appInstance).notifyModuleLoadAll();

				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, FileChunk.toString(-33 - 34, ""), "", 200, appInstanceName);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 72 - 62) + ex.toString());
			// an instance whose init, start hooks or listeners failed is neither kept nor handed out
			if (starting)
			{
				appInstances.remove(appInstanceName);
				appInstance = null;
			}
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return appInstance;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public com.lanteza.wms.application.WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The set ignores a listener that is already registered.
	 */
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.add(listener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.remove(listener);
		}
	}

	/**
	 * Callbacks run on a copy, so a listener may add or remove listeners during notification; an
	 * exception from one listener propagates and skips the rest.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> listeners = null;
		synchronized (instanceListeners)
		{
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		Iterator<IApplicationInstanceNotify> it = listeners.iterator();
		while (it.hasNext())
		{
			IApplicationInstanceNotify listener = it.next();
			listener.onApplicationInstanceCreate(appInstance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> listeners = null;
		synchronized (instanceListeners)
		{
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		Iterator<IApplicationInstanceNotify> it = listeners.iterator();
		while (it.hasNext())
		{
			IApplicationInstanceNotify listener = it.next();
			listener.onApplicationInstanceDestroy(appInstance);
		}
	}

	/**
	 * The map values are copied under the read lock and each instance adds into ioPerformance
	 * outside it; the same object is returned on every call.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<ApplicationInstance> appInstancesList = null;
		ReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			appInstancesList = new ArrayList(appInstances.values());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(47 * 53, "") + ex.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		if (appInstancesList != null)
		{
			boolean isDebugLog = false;

			if (isDebugLog)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", 23 * 11) + appInstancesList.size());

			for (ApplicationInstance appInstance : appInstancesList)
			{
				if (isDebugLog)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.substring("", 7 + 6) + appInstance.getName());
				appInstance.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	/**
	 * streamType indexes the eight-slot array with no bounds check.
	 */
	public IOPerformanceCounter updateIOPerformance(int streamType)
	{
		List<ApplicationInstance> appInstancesList = null;
		ReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			appInstancesList = new ArrayList(appInstances.values());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(1165 / 203, "") + ex.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		if (appInstancesList != null)
		{
			for (ApplicationInstance appInstance : appInstancesList)
			{
				appInstance.addIOPerformance(streamType, ioPerformanceByType[streamType]);
			}
		}

		return ioPerformanceByType[streamType];
	}

	/**
	 * Refreshes totals, then gives the caller's counter a clone of the current totals together
	 * with the previous snapshot; the clone, not ioPerformance itself, becomes the next previous
	 * snapshot.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter rIOAppPerformance)
	{
		updateIOPerformance();

		IOPerformanceCounter prevIOCounter = lastIoPerformance;

		IOPerformanceCounter curPerformanceCounter = ioPerformance.clone();
		rIOAppPerformance.addDifference(curPerformanceCounter, prevIOCounter);

		lastIoPerformance = curPerformanceCounter;
		return ioPerformance;
	}

	/**
	 * Per-type version of addIOPerformance with its own previous snapshot per stream type;
	 * streamType must lie in 0 to 7.
	 */
	public IOPerformanceCounter addIOPerformance(int streamType, IOPerformanceCounter rIOAppPerformance)
	{
		updateIOPerformance(streamType);

		IOPerformanceCounter prevIOCounter = lastIoPerformanceByType[streamType];

		IOPerformanceCounter curPerformanceCounter = ioPerformanceByType[streamType].clone();
		rIOAppPerformance.addDifference(curPerformanceCounter, prevIOCounter);

		lastIoPerformanceByType[streamType] = curPerformanceCounter;
		return ioPerformanceByType[streamType];
	}

	/**
	 * These getters read totals as of the last update call and do not refresh them.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * No bounds check; streamType must lie in 0 to 7.
	 */
	public ConnectionCounterSimple getConnectionCounter(int streamType)
	{
		return connectionCounters[streamType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return timer.getDateString();
	}

	public String getTimeRunning()
	{
		return timer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return timer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// Timer milliseconds are converted to seconds, so 2500 ms is stored as 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(360 / 59, ""), new Double(timer.getTime() / (double) 1000));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int streamType)
	{
		return ioPerformanceByType[streamType];
	}

	/**
	 * Reads from getConfigPath, which may be the vhost-level fallback rather than a
	 * per-application file.
	 */
	public String readAppConfig(String clientType)
	{
		String configPath = getConfigPath();
		return Server.readXMLConfig(configPath);
	}

	public boolean writeAppConfig(String clientType, String xmlConfig)
	{
		String configPath = getConfigPath();
		return Server.writeXMLConfig(configPath, xmlConfig);
	}

	/**
	 * Returns null for an index of 20 or more; a negative index still throws.
	 */
	public LicenseCounter getLicenseCounter(int streamType)
	{
		if (streamType < licenseCounters.length)
		{
			return licenseCounters[streamType];
		}
		return null;
	}

	/**
	 * Each instance sets flags in the caller's array; instances are taken from a snapshot made
	 * under the read lock.
	 */
	public void getProtocolUsage(boolean[] usedProtocols)
	{
		List<IApplicationInstance> appInstanceList = new ArrayList<IApplicationInstance>();
		ReadWriteLock appLock = vHost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			appInstanceList.addAll(appInstances.values());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", -7 - -32) + ex.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		Iterator<IApplicationInstance> i = appInstanceList.iterator();
		while (i.hasNext())
		{
			IApplicationInstance appInstance = i.next();
			if (appInstance == null)
				continue;
			appInstance.getProtocolUsage(usedProtocols);
		}
	}

}
