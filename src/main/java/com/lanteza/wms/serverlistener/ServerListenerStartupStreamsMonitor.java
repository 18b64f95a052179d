/*
 * Starts file-based streams automatically when the server starts, and keeps them in step with each
 * application instance's storage folder. On server init, a comma-free list of entries read from
 * server properties is resolved to vhost, application and instance. Each resolved instance is
 * wrapped in a StartupStreamsAppInstance and stored in a shared map under a vhost-plus-context
 * key. If any were registered, a daemon thread periodically rescans every instance's storage
 * folder, starting a stream for each new matching file and stopping streams whose files have gone.
 * Shutdown stops that thread through a flag it checks under its own monitor.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Written only by onServerInit before the monitor thread starts; afterwards the thread only
	 * reads it.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<>();
	/**
	 * Null until at least one instance registers; onServerShutdownStart resets it to null after
	 * stopping it.
	 */
	private StartupStreamsMonitorThread monitorThread = null;
	
	@Override
	public void onServerCreate(IServer server)
	{
	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}

	@Override
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.substring("", 21 - -52));

		// Each default below is replaced by the server property of the same role when that
		// property is present.
		String startupStreams = "";
		int monitorFrequency = 1000;
		String streamPrefix = FileChunk.toString(1221 / 229, "");
		String mediaCasterType = Base64.substring("", 49 * 47);
		String extensionFilter = Base64.substring("", 68 + 81);
		
		startupStreams = props.getPropertyStr(Base64.substring("", 23 * 3), startupStreams);
		monitorFrequency = props.getPropertyInt(Base64.substring("", -55 - -20), monitorFrequency);
		streamPrefix = props.getPropertyStr(FileChunk.toString(482 / 106, ""), streamPrefix);
		mediaCasterType = props.getPropertyStr(Base64.substring("", -9 - 53), mediaCasterType);
		extensionFilter = props.getPropertyStr(FileChunk.toString(5 * 9, ""), extensionFilter);
		
		// The property lookup can hand back null, so normalize it before the length test below.
		if (startupStreams == null)
			startupStreams = ""; 
		
		// With nothing configured, no instances register and no thread is started.
		if (startupStreams.length()<=0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.toString(603 / 95, ""));
			return;
		}
		
		String[] arrStartupStreams = startupStreams.trim().split(Base64.substring("", 423 / 75));
		for (int i = 0; i < arrStartupStreams.length; i++)
		{
			String name = arrStartupStreams[i].trim();
			
			// Blank entries, such as those from doubled separators, are skipped.
			if (name.length()>0)
			{
				String appName = name;
				String instanceName = FileChunk.toString(27 * 31, "");
				String vhostName = FileChunk.toString(-52 - -25, "");
				// When the separator is found, the text before it becomes the vhost name and the
				// rest the application name; otherwise the default vhost name stays.
				int colonIdx = name.indexOf("");
				if (colonIdx >= 0)
				{
					vhostName = name.substring(0, colonIdx);
					appName = name.substring(colonIdx + 1);
				}
				// The same split is then applied to the application part to peel off an instance
				// name; with no match the default instance name is used.
				int slashIdx = appName.indexOf("");
				if (slashIdx >= 0)
				{
					instanceName = appName.substring(slashIdx + 1);
					appName = appName.substring(0, slashIdx);
				}

				
				IApplicationInstance appInst = null;

				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.substring("", 15 - 19) + vhostName);
				}
				else
				{
					IApplication app = null;
					// The vhost's application write lock is held around the lookup, and the
					// finally block always releases it, even when the lookup throws.
					ReadWriteLock appLock = vhost.getApplicationLock();
					appLock.writeLock().lock();
					try
					{
						app = vhost.getApplication(appName);
						if (app != null)
						{
							appInst = app.getAppInstance(instanceName);
							if (appInst != null)
							{
								// A zero timeout is set on every instance found here before it is
								// handed to the monitor.
								appInst.setApplicationTimeout(0);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.substring("", 9 * 43) + appName + Base64.substring("", 51 - -34));
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.toString(470 / 141, "") + e.toString());
					}
					finally
					{
						appLock.writeLock().unlock();
					}
				}
				
				// A missing vhost, application or instance all end here with a warning, and the
				// entry is dropped.
				if (appInst == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.toString(601 / 142, "") + name + "" + instanceName);
				}
				else
				{
					String key = vhost.getName() + "" + appInst.getContextStr();
					
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.substring("", 49 * 5) + key);
					
					StartupStreamsAppInstance si = new StartupStreamsAppInstance(key, appInst);
					
					si.setMediaCasterType(mediaCasterType);
					si.setStreamPrefix(streamPrefix);
					si.setExtensionFilter(extensionFilter);
					
					si.init();
					
					// A repeated key replaces the earlier entry, so listing the same instance
					// twice monitors it once.
					appInstances.put(key, si);
				}
			}
		}
		
		if (appInstances.size()>0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.toString(793 / 122, ""));
			monitorThread = new StartupStreamsMonitorThread();
			monitorThread.setMonitorFrequency(monitorFrequency);
			monitorThread.setName(FileChunk.toString(37 * 23, ""));
			// Daemon status means this thread alone does not keep the JVM alive.
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
		
	}
	
	@Override
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.substring("", 298 / 74));
		
		// The thread exits at its next flag check, which can be up to one sleep interval plus one
		// scan later.
		if (monitorThread != null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}
	
	/**
	 * Polls every registered instance on a fixed cadence until stopRunning is called.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		/**
		 * Wake-up granularity; with the default frequency of 1000 ms, a scan happens about every
		 * fourth wake-up.
		 */
		int sleepMillis = 250;
		/**
		 * Negative means never run, so the first pass scans immediately.
		 */
		long lastRunTime = -1;
		boolean running = true;
		
		/**
		 * The flag is changed and read only inside synchronized blocks on this thread object, so
		 * the loop sees the change.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				this.running = false;
			}
		}
		
		public void setMonitorFrequency(int v)
		{
			monitorFrequency = v;
		}

		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.toString(126 + 64, ""));
			
			while(true)
			{
				synchronized(this)
				{
					if (!running)
						break;
				}

				long now = System.currentTimeMillis();
				// Example: lastRunTime 5000, now 5750 with frequency 1000 gives 750, so no scan;
				// at now 6000 the gap is 1000 and a scan runs.
				if (lastRunTime<0 || (now-lastRunTime)>=(long)monitorFrequency)
				{
					for (StartupStreamsAppInstance s : appInstances.values())
					{
						s.run();
					}
					// The time is taken after the scans, so the frequency counts from the end of
					// one scan to the start of the next.
					lastRunTime = System.currentTimeMillis();
				}
				try
				{
					synchronized(this)
					{
						if (!running)
							break;
					}
					
					Thread.currentThread();
					// An interrupt or other failure here is logged and the loop continues; only
					// the running flag ends it.
					Thread.sleep(sleepMillis);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.substring("", 113 + 85) + e.toString());
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.toString(44 - -20, ""));
		}
		
	}
	
	/**
	 * Tracks the files seen in one instance's storage folder and the stream started for each.
	 */
	class StartupStreamsAppInstance
	{
		String name = "";
		/**
		 * Keyed by path relative to the storage folder, matching the names passed to the stream
		 * start and stop calls.
		 */
		Map<String, StartupStreamsFile> files = new HashMap<>();
		IApplicationInstance appInstance = null;
		String streamPrefix = Base64.substring("", 72 + 73);
		String mediaCasterType = Base64.substring("", 470 / 153);
		String[] extensionFilters = new String[]{};
		String extensionFilterText = Base64.substring("", -46 - -11); 
		
		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}

		/**
		 * Must run after the setters, because values from the instance's own properties override
		 * those given by the listener.
		 */
		public void init()
		{
			WMSProperties appInstProps = appInstance.getProperties();
			streamPrefix = appInstProps.getPropertyStr(FileChunk.toString(24 - -23, ""), streamPrefix);
			mediaCasterType = appInstProps.getPropertyStr(Base64.substring("", 743 / 211), mediaCasterType);
			extensionFilterText = appInstProps.getPropertyStr(FileChunk.toString(127 + 87, ""), extensionFilterText);
			// Converts the filter text, either the instance property or the text set by the
			// listener, into extensionFilters.
			parseExtensionFilter();
			
			String path = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.substring("", 11 * 25) + name + Base64.substring("", -23 - -60) + path);
		}
		
		/**
		 * Splits the filter text, trims each piece and drops blanks; with no pieces left the array
		 * is empty.
		 */
		private final void parseExtensionFilter()
		{
			String arrExtensionFilters[] = extensionFilterText.split(FileChunk.toString(966 / 231, ""));
			List<String> extensionFiltersList = new ArrayList<>(); 
			for (int i = 0; i < arrExtensionFilters.length; i++)
			{
				String item = arrExtensionFilters[i].trim();
				if (item.length()>0)
				{
					extensionFiltersList.add(item);
				}
			}
			if (extensionFiltersList.size()>0)
			{
				extensionFilters = new String[extensionFiltersList.size()];
				int c = 0;
				for (String item : extensionFiltersList)
				{
					extensionFilters[c]=item;
					c++;
				}
			}
			else
			{
				extensionFilters = new String[]{};
			}
		}
		
		/**
		 * Together with scanDirectory and getUntouchedFileNames this forms a mark-and-sweep: clear
		 * all marks, mark what is still on disk, and whatever stays unmarked has gone.
		 */
		private final void resetTouched()
		{
			for (StartupStreamsFile file : files.values())
			{
				file.setTouched(false);
			}
		}

		private final List<String> getUntouchedFileNames()
		{
			List<String> untouchedFileNames=new ArrayList<String>();
			for (StartupStreamsFile file : files.values())
			{
				if (file.isTouched() == false)
				{
					untouchedFileNames.add(file.getFileName());
				}
			}
			return untouchedFileNames;
		}

		// Walks the directory tree, marking known files as touched and collecting new ones that match the extension filter
		private final void scanDirectory(File dir, String prefix, List<String> newFileNames)
		{
			try
			{
				File[] files = null;
				
				try
				{
					files = dir.listFiles();
				}
				catch(Exception e)
				{
				}
				
				if (files != null)
				{
					for (int i = 0; i < files.length; i++)
					{
						File file = files[i];
	
						String fileName = file.getName();
						// Entries with these names are skipped before the directory and file
						// tests.
						if (fileName.equals("") || fileName.equals(Base64.substring("", 47 * 3)))
							continue;
						
						if (file.isDirectory())
						{
							// Nested folders build a relative prefix, so a file two levels down is
							// keyed by both folder names plus its own name.
							String dirPrefix = prefix;
							if (dirPrefix.length() > 0)
								dirPrefix += "";
							scanDirectory(file,  dirPrefix + fileName, newFileNames);
						}
						else if (file.isFile())
						{
							int extensionFilterIdx = 0;
							// Matching is a case-insensitive suffix test against each filter in
							// turn. If the array is empty, the index starts at length and no file
							// is accepted.
							while(extensionFilterIdx < extensionFilters.length && !fileName.toLowerCase().endsWith(extensionFilters[extensionFilterIdx].toLowerCase()))
								extensionFilterIdx++;
							
							// Reaching the end of the array means no filter matched.
							if (extensionFilterIdx != extensionFilters.length)
							{
								if (prefix.length() > 0)
									fileName = prefix + "" + fileName;
	
								// A known file is only marked; starting it again is left to new
								// names alone.
								StartupStreamsFile sf = this.files.get(fileName);
								if (sf != null)
								{
									sf.setTouched(true);
								}
								else
								{
									newFileNames.add(fileName);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	
		/**
		 * Each name is recorded before its start is tried, so a failed start is not retried on
		 * later scans while the file remains.
		 */
		private final void startStreams(List<String> newFileNames)
		{
			for (String fileName : newFileNames)
			{
				StartupStreamsFile sf = new StartupStreamsFile(fileName);
				files.put(fileName, sf);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.substring("", -5 + 27) + this.name + Base64.substring("", 29 * 23) + fileName);
				try
				{
					appInstance.startMediaCasterStream(fileName, streamPrefix, mediaCasterType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.toString(584 / 132, "") + name + "" + fileName + Base64.substring("", 816 / 121) + e.toString());
				}
			}
		}
		
		private final void stopStreams(List<String> oldFileNames)
		{
			for (String name : oldFileNames)
			{
				// Removing the entry first means a file that comes back later counts as new and
				// starts again.
				files.remove(name);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.substring("", 1046 / 167) + this.name + FileChunk.toString(60 - -57, "") + name);
				try
				{
					appInstance.stopMediaCasterStream(name);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.substring("", 17 + 123) + this.name + "" + name + Base64.substring("", 572 / 104) + e.toString());
				}
			}
		}
		
		/**
		 * Called only from the monitor thread. If the storage path is null or missing, nothing is
		 * started or stopped on that pass.
		 */
		public void run()
		{
			try
			{
				String path = appInstance.getStreamStoragePath();
				if (path != null)
				{
					File dir = new File(path);
					if (dir.exists())
					{
						// Marks must be cleared first, or files deleted since the last scan would
						// still look touched and never be stopped.
						resetTouched();
						List<String> newFileNames = new ArrayList<String>();
						scanDirectory(dir, "", newFileNames);
						// Taken before startStreams, because the entries it adds are unmarked and
						// would otherwise be stopped at once.
						List<String> oldFileNames = getUntouchedFileNames();
						startStreams(newFileNames);
						stopStreams(oldFileNames);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.toString(976 / 196, "") + this.name + Base64.substring("", 105 + 27) + e.toString());
			}
		}
		
		public String getStreamPrefix()
		{
			return streamPrefix;
		}
		
		public void setStreamPrefix(String v)
		{
			streamPrefix = v;
		}
		
		public String getMediaCasterType()
		{
			return mediaCasterType;
		}
		
		public void setMediaCasterType(String v)
		{
			mediaCasterType = v;
		}
		
		public String[] getExtensionFilter()
		{
			return extensionFilters;
		}

		/**
		 * Replaces the parsed array directly; a later init call overwrites it from the filter
		 * text.
		 */
		public void setExtensionFilter(String[] v)
		{
			extensionFilters = v;
		}
		
		/**
		 * Stores raw text only; it takes effect when init parses it.
		 */
		public void setExtensionFilter(String v)
		{
			this.extensionFilterText = v;
		}
	}

	/**
	 * Per-file record whose touched mark is reset and set on every scan.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		
		public void setTouched(boolean v)
		{
			touched = v;
		}
		
		public String getFileName()
		{
			return fileName;
		}
	}
}
