package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;

/**
 * The program's start. The server home comes from the system property com.lanteza.wms.ServerHome, else the working
 * folder; its conf/ folder holds Server.xml, VHosts.xml and log4j.properties. A second home for the configuration
 * (licence key, conf/) may be given by com.lanteza.wms.ConfigHome; a configuration server by com.lanteza.wms.ConfigURL.
 */
public class Bootstrap
{
	public static final String PROP_SERVERHOME = "com.lanteza.wms.ServerHome";
	public static final String PROP_CONFIGHOME = "com.lanteza.wms.ConfigHome";
	public static final String PROP_CONFIGURL = "com.lanteza.wms.ConfigURL";

	/**
	 * Type 2 prefers the ConfigHome property; every type then falls back to ServerHome and finally
	 * user.dir. With only ServerHome=/srv set, type 2 also gives /srv.
	 */
	public static String getServerHome(int type)
	{
		String home = null;
		if (type == 2)
			home = System.getProperty(PROP_CONFIGHOME);
		// Also reached when type is 2 but ConfigHome is unset.
		if (home == null)
			home = System.getProperty(PROP_SERVERHOME, System.getProperty("user.dir"));
		return new File(home).getAbsolutePath();
	}

	public static String getConfigPath(String fileName)
	{
		// Always under the configuration home, e.g. /srv/conf/Server.xml when that home is /srv.
		return getServerHome(2) + File.separatorChar + "conf" + File.separatorChar + fileName;
	}

	public static String getConfigURL()
	{
		return System.getProperty(PROP_CONFIGURL);
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getConfigFileURL(String fileName)
	{
		return new File(getConfigPath(fileName)).toURI().toString();
	}

	public static String getVHostsXMLURL()
	{
		return getConfigFileURL("VHosts.xml");
	}

	public static String getNativeLibPath()
	{
		// Uses the server home, never ConfigHome, and ends with a separator, so a file name can be
		// appended directly.
		return getServerHome(1) + File.separatorChar + "lib-native" + File.separatorChar;
	}

	public static void main(String[] args)
	{
		Server server = Server.getInstance();
		server.startServer();
		System.out.println("Server started: home " + getServerHome(1) + ", vhosts " + VHostSingleton.getVHostNames());
		// Blocks until the server stops; the last message prints only after that.
		server.waitForStop();
		System.out.println("Server stopped");
	}
}
