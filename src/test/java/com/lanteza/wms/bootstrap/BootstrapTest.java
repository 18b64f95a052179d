/*
 * Starts the whole server through Bootstrap.main on a separate thread, with the working directory
 * as server home, waits until it runs, then stops it; it also checks that the config home falls
 * back to the server home.
 */
package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;

import org.junit.Test;

public class BootstrapTest
{
	@Test
	public void startsAndStopsTheServerWithTheShippedConf() throws Exception
	{
		String home = new File("").getAbsolutePath();
		System.setProperty(Bootstrap.PROP_SERVERHOME, home);
		assertTrue(new File(Bootstrap.getConfigPath("Server.xml")).exists());
		// VHosts.xml is expected under conf in the server home, given as a file URI.
		assertEquals(new File(home, "conf/VHosts.xml").toURI().toString(), Bootstrap.getVHostsXMLURL());

		Thread main = new Thread()
		{
			public void run()
			{
				Bootstrap.main(new String[0]);
			}
		};
		main.start();
		Server server = Server.getInstance();
		// Polls up to 200 times at 50 ms (10 s), since main starts the server on the other thread.
		for (int i = 0; i < 200 && !server.isRunning(); i++)
			Thread.sleep(50);
		assertTrue(server.isRunning());
		assertTrue(server.getHandlerThreadPool() != null);
		// the VHosts file's element names are hidden (VHostListUtils.java:50): no vhost is started
		assertTrue(VHostSingleton.getVHostNames().isEmpty());

		server.stopServer();
		// stopServer must let main return; the join waits at most 10 s.
		main.join(10000);
		assertFalse(main.isAlive());
		assertFalse(server.isRunning());
	}

	@Test
	public void configHomeFallsBackToTheServerHome()
	{
		System.setProperty(Bootstrap.PROP_SERVERHOME, "/srv/a");
		System.clearProperty(Bootstrap.PROP_CONFIGHOME);
		// With no config home set, argument 2 gives the server home; once it is set, it wins for
		// 2, while 1 still gives the server home.
		assertEquals(new File("/srv/a").getAbsolutePath(), Bootstrap.getServerHome(2));
		System.setProperty(Bootstrap.PROP_CONFIGHOME, "/srv/b");
		assertEquals(new File("/srv/b").getAbsolutePath(), Bootstrap.getServerHome(2));
		assertEquals(new File("/srv/a").getAbsolutePath(), Bootstrap.getServerHome(1));
		// Clears the property again so later tests see no config home.
		System.clearProperty(Bootstrap.PROP_CONFIGHOME);
	}
}
