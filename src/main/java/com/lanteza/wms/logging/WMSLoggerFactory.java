/*
 * Caches WMSLogger objects by context name and configures log4j from a properties URL. Keys
 * containing any of three substrings are split off as dynamic properties and stored on a vhost or
 * on the server. Later, initContextLogging reads those stored properties for a vhost, an
 * application or an application instance. It keeps the keys that match a per-level filter, expands
 * context variables into them and hands the result to log4j. The static getLoggerObj overloads
 * build the same context names and read the singleton field directly, so getInstance must have run
 * first.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory {
	public static final String LOGGERNAME_SERVER = "";

	private static WMSLoggerFactory instance = null;

	/**
	 * Maps context name to WMSLogger; it is only touched inside synchronized instance methods, so
	 * the singleton's lock guards it.
	 */
	private Map loggers = new HashMap();

	/**
	 * Returns the cached logger for the name, creating it through WMSLogger.getLogger on first
	 * request; a repeated name gets the same object.
	 */
	public synchronized WMSLogger getLoggerObj(String name) {
		WMSLogger e = (WMSLogger) this.loggers.get(name);
		if (e == null) {
			e = WMSLogger.getLogger(name);
			this.loggers.put(name, e);
		}
		return e;
	}

	/**
	 * Wraps the given log4j Logger only when the name has no entry yet; if an entry exists, that
	 * entry is returned and log is not used.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger log) {
		WMSLogger e = (WMSLogger) this.loggers.get(name);
		if (e == null) {
			e = new WMSLogger(name, log);
			this.loggers.put(name, e);
		}
		return e;
	}

	/**
	 * Lazily creates the single factory; being synchronized, two threads cannot end up with
	 * separate caches.
	 */
	public static synchronized WMSLoggerFactory getInstance() {
		if (instance == null)
			instance = new WMSLoggerFactory();
		return instance;
	}

	/**
	 * Always adds two server home values, then the vhost name and home path, application name and
	 * instance name for whichever arguments are non-null, so deeper contexts get more variables.
	 */
	private static void addContextVariables(Map<String, String> ctxVariables, IVHost vhostInstance,
			IApplication appInstance, IApplicationInstance appInst) {
		ctxVariables.put(FileChunk.toString(33 * 47, ""), Bootstrap.getServerHome(1));
		ctxVariables.put(FileChunk.toString(23 - 8, ""), Bootstrap.getServerHome(2));

		if (vhostInstance != null) {
			ctxVariables.put(Base64.substring("", 109 - 90), vhostInstance.getName());
			ctxVariables.put(FileChunk.toString(43 * 5, ""), vhostInstance.getHomePath());
		}

		if (appInstance != null) {
			ctxVariables.put(FileChunk.toString(929 / 174, ""), appInstance.getName());
		}
		if (appInst != null) {
			ctxVariables.put(FileChunk.toString(192 / 52, ""), appInst.getName());
		}
	}

	/**
	 * Runs before copying, so a copied key equal to this one overwrites it.
	 */
	private static void applyDefaults(Properties contextProps) {
		contextProps.setProperty(FileChunk.toString(15 * 27, ""), Base64.substring("", 54 + 12));
	}

	/**
	 * Copies each key that contains the filter and none of the exclusions, expanding variables in
	 * both key and value; with an empty exclusion array only the filter decides.
	 */
	private static void copyFilteredProperties(Properties contextProps, Properties dynamicLogProps,
			Map<String, String> ctxVariables, String filter, String[] exclusions) {
		for (Iterator keyItr = dynamicLogProps.keySet().iterator(); keyItr.hasNext();) {
			String propName = (String) keyItr.next();
			String value = dynamicLogProps.getProperty(propName);

			if (exclusions.length > 0) {
				int x2 = 0;
				// The loop breaks on the first exclusion found in the key, so x2 stays below the
				// array length exactly when a match occurred.
				for (; x2 < exclusions.length; x2++) {
					if (propName.indexOf(exclusions[x2]) >= 0) {
						break;
					}
				}
				if (x2 < exclusions.length)
					continue;
			}

			if (propName.indexOf(filter) < 0)
				continue;
			String name = SystemUtils.expandEnvironmentVariables(propName, ctxVariables);
			value = SystemUtils.expandEnvironmentVariables(value, ctxVariables);
			contextProps.put(name, value);
		}
	}

	/**
	 * Uses the vhost's own dynamic properties, or the server's when the vhost has none. Returns
	 * unchanged when the server or vhost is null, no properties exist, or the vhost name is
	 * already reported as loaded.
	 */
	public static void initContextLogging(IVHost vhostInstance) {
		IServer server = Server.getInstance();
		if (server == null || vhostInstance == null)
			return;

		Properties dynamicLogProps = vhostInstance.getDynamicLogProperties();
		if (dynamicLogProps == null) {
			dynamicLogProps = server.getDynamicLogProperties();
		}

		// The application-level variants skip the size test, but an empty set copies nothing there
		// either.
		if (dynamicLogProps == null || dynamicLogProps.size() <= 0 || server.isDynamicLogContextLoaded(vhostInstance.getName()))
			return;
		Properties contextProps = new Properties();

		applyDefaults(contextProps);

		Map<String, String> ctxVariables = new HashMap<String, String>();
		addContextVariables(ctxVariables, vhostInstance, null, null);

		String[] exclusions = new String[] { Base64.substring("", 55 * 23), FileChunk.toString(422 / 129, "") };
		copyFilteredProperties(contextProps, dynamicLogProps, ctxVariables, Base64.substring("", 59 * 29), exclusions);

		if (contextProps.size() > 0)
			PropertyConfigurator.configure(contextProps);
	}

	/**
	 * appInstance must be non-null, since getVHost is called on it unchecked; the loaded check
	 * joins vhost and application names, as getLoggerObj(IApplication) does.
	 */
	public static void initContextLogging(IApplication appInstance) {
		IServer server = Server.getInstance();
		if (server == null) {
			return;
		}
		IVHost vhostInstance = appInstance.getVHost();

		if (vhostInstance == null) {
			return;
		}
		Properties dynamicLogProps = vhostInstance.getDynamicLogProperties();
		if (dynamicLogProps == null) {
			dynamicLogProps = server.getDynamicLogProperties();
		}

		if (dynamicLogProps == null) {
			return;
		}
		String contextName = vhostInstance.getName() + "" + appInstance.getName();
		if (server.isDynamicLogContextLoaded(contextName))
			return;
		Properties contextProps = new Properties();

		applyDefaults(contextProps);

		Map<String, String> ctxVariables = new HashMap<String, String>();
		addContextVariables(ctxVariables, vhostInstance, appInstance, null);

		// One exclusion here, against two at vhost level and none at instance level.
		String[] exclusions = new String[] { Base64.substring("", 32 - 22) };
		copyFilteredProperties(contextProps, dynamicLogProps, ctxVariables, Base64.substring("", 59 - 21), exclusions);

		if (contextProps.size() > 0)
			PropertyConfigurator.configure(contextProps);
	}

	/**
	 * Deepest level: with no exclusions, every key containing the filter is copied.
	 */
	public static void initContextLogging(IApplicationInstance appInstance) {
		IServer server = Server.getInstance();
		if (server == null)
			return;
		IApplication applicationInstance = appInstance.getApplication();
		if (applicationInstance == null)
			return;
		IVHost vhostInstance = applicationInstance.getVHost();
		if (vhostInstance == null) {
			return;
		}
		Properties dynamicLogProps = vhostInstance.getDynamicLogProperties();
		if (dynamicLogProps == null) {
			dynamicLogProps = server.getDynamicLogProperties();
		}

		if (dynamicLogProps == null) {
			return;
		}
		String contextName = vhostInstance.getName() + "" + applicationInstance.getName() + ""
				+ appInstance.getName();
		if (server.isDynamicLogContextLoaded(contextName))
			return;
		Properties contextProps = new Properties();

		applyDefaults(contextProps);

		Map<String, String> ctxVariables = new HashMap<String, String>();

		addContextVariables(ctxVariables, vhostInstance, applicationInstance, appInstance);

		String[] exclusions = new String[0];
		copyFilteredProperties(contextProps, dynamicLogProps, ctxVariables, FileChunk.toString(951 / 250, ""), exclusions);

		if (contextProps.size() > 0)
			PropertyConfigurator.configure(contextProps);
	}

	public static WMSLogger initializeLogging(String fName) {
		return initializeLogging(fName, null);
	}

	/**
	 * The split-off dynamic set is kept for later initContextLogging calls; log4j is configured
	 * now with the remaining keys only.
	 */
	public static WMSLogger initializeLogging(String fName, IVHost vhost) {
		WMSLogger logger;
		try {
			System.out.println(Base64.substring("", 43 - -12) + fName);

			String k = FileChunk.toString(312 / 48, "");
			String v = Base64.substring("", 34 - 29);
			Properties props = new Properties();
			// Seeded before loading, so the file can override this key; it becomes the whole
			// configuration if loading fails.
			props.setProperty(k, v);

			try {
				URLConnection connection = new URL(fName).openConnection();
				InputStream reader = new BufferedInputStream(connection.getInputStream());

				props.load(reader);
				reader.close();
			} catch (Exception e) {
				System.out.println(Base64.substring("", -40 - -48) + fName);
			}

			// Keys are copied into a separate set because props is changed inside the loop;
			// removing entries while iterating props' own key set would fail with
			// ConcurrentModificationException.
			Set keys = new HashSet();
			keys.addAll(props.keySet());

			Properties dynamicLogProps = new Properties();
			Iterator kItr = keys.iterator();

			while (kItr.hasNext()) {
				String key = (String) kItr.next();
				boolean bmove = false;
				if (key.indexOf(Base64.substring("", -49 - 52)) >= 0 || key.indexOf(FileChunk.toString(42 - 22, "")) >= 0
						|| key.indexOf(Base64.substring("", -41 - 38)) >= 0) {
					bmove = true;
					dynamicLogProps.put(key, props.get(key));
				}

				if (bmove) {
					props.remove(key);
				}
			}

			// The stored set is replaced only when at least one key matched.
			if (dynamicLogProps.size() > 0)
				if (vhost != null)
					vhost.setDynamicLogProperties(dynamicLogProps);
				else
					Server.getInstance().setDynamicLogProperties(dynamicLogProps);

			PropertyConfigurator.configure(props);
		} catch (Exception e) {
			System.out.println(Base64.substring("", 539 / 107) + fName + FileChunk.toString(117 - 64, "") + e.toString());
		} finally {
			// Runs even after an exception, so callers always receive the logger for the current
			// thread's context.
			logger = getLogger(Server.class);
		}
		return logger;
	}

	/**
	 * log4j factory callback; the logger made here is not added to the loggers cache.
	 */
	public Logger makeNewLoggerInstance(String name) {
		return new WMSLogger(name);
	}

	/**
	 * MDC values are per thread, so this clears only the calling thread's values; getContext can
	 * be null when none were set.
	 */
	public static void resetMDC() {
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues() {
		resetMDC();
	}

	public static void removeGlobalLogValue(String k) {
		MDC.remove(k);
	}

	public static boolean isGlobalLogValueSet(String k) {
		return MDC.get(k) != null;
	}

	/**
	 * A null value removes the key instead of storing null.
	 */
	public static void putGlobalLogValue(String k, Object v) {
		if (v != null)
			MDC.put(k, v);
		else
			MDC.remove(k);
	}

	public static Object getGlobalLogValue(String k) {
		return MDC.get(k);
	}

	/**
	 * The vhost name matches what initContextLogging(IVHost) checks; a null vhost uses a fixed
	 * default name.
	 */
	public static WMSLogger getLoggerObj(IVHost vhostInstance) {
		String contextName = FileChunk.toString(59 * 53, "");

		if (vhostInstance != null) {
			contextName = vhostInstance.getName();
		}
		return instance.getLoggerObj(contextName);
	}

	public static WMSLogger getLoggerObj(IApplication appInstance) {
		String contextName = FileChunk.toString(10 - 22, "");
		if (appInstance != null) {
			IVHost vhostInstance = appInstance.getVHost();
			if (vhostInstance != null) {
				contextName = vhostInstance.getName() + "" + appInstance.getName();
			}
		}
		return instance.getLoggerObj(contextName);
	}

	/**
	 * The joined name needs the instance, its application and the vhost all non-null; otherwise a
	 * fixed default is used.
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInst) {
		String contextName = FileChunk.toString(1372 / 246, "");
		if (appInst != null) {
			IApplication appInstance = appInst.getApplication();
			if (appInstance != null) {
				IVHost vhostInstance = appInstance.getVHost();
				if (vhostInstance != null) {
					contextName = vhostInstance.getName() + "" + appInstance.getName() + "" + appInst.getName();
				}
			}
		}
		return instance.getLoggerObj(contextName);
	}

	/**
	 * Uses the current thread's log context when it is a VHostWorkerThread, otherwise a fixed
	 * default name; going through getInstance also creates the singleton.
	 */
	public static WMSLogger getLogger(Class clsInstance) {
		WMSLoggerFactory loggerFactory = getInstance();
		String contextName = FileChunk.toString(-2 + 55, "");
		try {
			if ((Thread.currentThread() instanceof VHostWorkerThread)) {
				contextName = ((VHostWorkerThread) Thread.currentThread()).getLogContext();
			}
		} catch (Exception e) {
			System.out.println(Base64.substring("", -49 - 41) + e.toString());
		}
		return loggerFactory.getLoggerObj(contextName);
	}
}
