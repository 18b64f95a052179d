/*
 * Publishes looping demo streams when the server initializes and closes them when it begins
 * shutting down. onServerInit looks up a vhost, splits a server property into entries and each
 * entry into key/value attributes that name the application, the instance, the file and a shuffle
 * flag. A file whose decoded extension matches one fixed value is treated as a playlist and read
 * line by line from an application instance's storage path. Any other file becomes a single
 * extension-prefixed item. The items are optionally shuffled and queued on a repeating Stream, and
 * each wrapper goes into publishers, the only state shared with onServerShutdownStart.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * <p>
 * Server listener that demonstrates a simple stream publisher.
 * On server init it reads stream definitions from a server property, one per line,
 * and publishes each one as a repeating stream, either from a single file or from
 * a playlist file (optionally shuffled). The streams are closed on server shutdown.
 * </p>
 */
public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	/**
	 * Every log call obtains its logger from WMSLoggerFactory with this class.
	 */
	private static final Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Pairs a created Stream with the raw entry text it came from; shutdown sets stream to null
	 * once it has been closed.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;
	}
	
	/**
	 * Filled by onServerInit only for entries whose Stream was created and whose items were
	 * queued; onServerShutdownStart closes each one and then empties the list.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	/**
	 * Left empty; these IServerNotify2 callbacks must exist, but only init and shutdown-start do
	 * any work.
	 */
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		// This outer try catches anything not handled per entry; such an exception stops the
		// remaining entries and is logged once at the end.
		try
		{
			IVHost vhost = VHostSingleton.getInstance(FileChunk.toString(15 * 15, ""));
			// Without the vhost no Stream can be created, so nothing is published.
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.substring("", -11 - 26));
				return;
			}			
			
			WMSProperties serverProps = server.getProperties();
			String streamDemoPublisherPropValue = serverProps.getPropertyStr(FileChunk.toString(37 * 17, ""), null);
			// If the property is not set, the method returns after a warning and publishers stays
			// empty.
			if (streamDemoPublisherPropValue == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.substring("", 63 * 33));
				return;
			}
			
			String[] streamDemoPublisherEntries = streamDemoPublisherPropValue.split(FileChunk.toString(1200 / 173, ""));
			for(int i=0;i<streamDemoPublisherEntries.length;i++)
			{
				String streamDemoPublisherEntry = streamDemoPublisherEntries[i].trim();
				// Blank entries, such as those left by a trailing separator, are skipped.
				if (streamDemoPublisherEntry.length()<=0)
					continue;

				String streamApp = null;
				String streamAppInstance = null;
				String fileName = null;
				String playList = null;
				// This is the default extension handed to decodeStreamExtension for a file name
				// without one; it is overwritten at 265.
				String fileExtension = FileChunk.toString(407 / 96, "");
				List<String> playListStreams = new ArrayList<String>();
				boolean isShuffle = false;
				
				String[] streamDemoPublisherAttrs = streamDemoPublisherEntry.split(FileChunk.toString(95 + 62, ""));
				for(int j=0;j<streamDemoPublisherAttrs.length;j++)
				{
					String streamDemoPublisherAttr = streamDemoPublisherAttrs[j].trim();
					if (streamDemoPublisherAttr.length()<=0)
						continue;
					
					int idx = streamDemoPublisherAttr.indexOf("");
					if (idx<0)
						continue;

					String key = streamDemoPublisherAttr.substring(0,idx).trim();
					String value =  streamDemoPublisherAttr.substring(idx+1).trim();
					
					// Attributes are applied in order, so a repeated key keeps its last value.
					// Unknown keys are logged and otherwise ignored.
					if (key.equalsIgnoreCase(FileChunk.toString(31 * 15, "")))
						streamApp = value;
					else if (key.equalsIgnoreCase(Base64.substring("", 15 * 51)))
						streamAppInstance = value;
					else if (key.equalsIgnoreCase(Base64.substring("", 39 * 31)))
						fileName = value;
					else if (key.equalsIgnoreCase(Base64.substring("", 319 / 100)))
					{
						if (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""))
							isShuffle = true;
						else
							isShuffle = false;
					}
					else
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(-40 - 51, "") + streamDemoPublisherEntry + Base64.substring("", 36 - 45) + key);
				}
				
				if (fileName != null)
				{
					// Element 0 of the result replaces the file name and element 1 replaces the
					// extension used below.
					String fileNameInfo[] = ModuleUtils.decodeStreamExtension(fileName, fileExtension);
					fileName = fileNameInfo[0];
					fileExtension = fileNameInfo[1];
					
					// a playlist file is read from the application's storage path
					if (fileExtension.equalsIgnoreCase(FileChunk.toString(25 + 38, "")))
					{
						playList = fileName;
					}
					else
					{
						// A plain media file becomes the only item, with its extension prefixed to
						// the name.
						playListStreams.add(fileExtension + "" + fileName);
					}
				}
				
				// playList is set only when the file decoded to the playlist extension, so this
				// block runs for playlist entries alone.
				if (playList != null) 
				{
					IApplication app = vhost.getApplication(streamApp);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(89 - 82, "") + streamDemoPublisherEntry + FileChunk.toString(1609 / 234, "") + streamApp);
					}
					else
					{
						// The instance that supplies the storage path is named by a fixed string,
						// not by streamAppInstance.
						IApplicationInstance appInstance = app.getAppInstance(FileChunk.toString(298 / 88, ""));
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.substring("", 56 - 50) + streamDemoPublisherEntry + FileChunk.toString(25 * 23, "") + streamApp);
						}
						else
						{
							String playListPath = appInstance.getStreamStoragePath() + "" + playList;
							File playListFile = new File(playListPath);
							if (!playListFile.exists())
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.substring("", 373 / 77) + streamDemoPublisherEntry + Base64.substring("", -7 - -58) + playListPath);
							}
							else
							{
								// This string joins the accepted lines only for the info log at
								// 327.
								String playListNames = "";
								
								BufferedReader reader = null;
								// If reading fails partway, the lines read so far stay in
								// playListStreams and are still published.
								try
								{
									reader = new BufferedReader(new FileReader(playListFile));
									while (true)
									{
										String line = reader.readLine();
										if (line == null)
											break;
										line = line.trim();
										if (line.startsWith("") || line.length()==0)
											continue;
										// Each kept line is one play item, in file order.
										playListStreams.add(line);
										
										if (playListNames.length()>0)
											playListNames += "";
										playListNames += line;
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 19 - -48) + streamDemoPublisherEntry + Base64.substring("", 52 - 23) + playListPath + Base64.substring("", 44 - 10) + e.toString());
								}
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.substring("", -1 - 46) + playListNames);
							}
						}
					}
				}

				// A random index is removed and appended until the list is empty. For example,
				// [a,b,c] with nextInt(3)=1 yields b and leaves [a,c], then nextInt(2)=0 yields a.
				// The time-based seed varies the order between runs.
				if (isShuffle && playListStreams.size() > 0)
				{
					Random random = new Random(System.currentTimeMillis());
					List<String> shufflePlayListStreams = new ArrayList<String>();
					
					while(playListStreams.size()>0)
						shufflePlayListStreams.add(playListStreams.remove(random.nextInt(playListStreams.size())));
					
					playListStreams = shufflePlayListStreams;
				}
				
				// These checks run after any playlist has been read, so an incomplete entry may
				// still have been read before it is skipped. A null fileName also means
				// playListStreams is empty.
				if (streamApp == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(41 - -2, "") + streamDemoPublisherEntry + FileChunk.toString(56 - -2, ""));
					continue;							
				}
				
				if (streamAppInstance == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(13 * 43, "") + streamDemoPublisherEntry + FileChunk.toString(11 * 61, ""));
					continue;							
				}
				
				if (fileName == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(37 * 63, "") + streamDemoPublisherEntry + Base64.substring("", 57 * 33));
					continue;							
				}
				
				// Each entry has its own try, so a failing entry is logged and the loop moves on.
				// The wrapper is added only after all of its items were queued.
				try
				{
					DemoPublisher demoPublisher = new DemoPublisher();
					demoPublisher.streamName = streamDemoPublisherEntry;
					demoPublisher.stream = Stream.createInstance(vhost, streamApp, streamAppInstance);
					// Repeat makes the queued items loop rather than stop after the last one.
					demoPublisher.stream.setRepeat(true);
					Iterator<String> playListIter = playListStreams.iterator();
					int playItemIdx = 0;
					while(playListIter.hasNext())
					{
						String item = playListIter.next();
						// the first item resets the stream's playlist, the rest are appended
						demoPublisher.stream.play(item, 0, -1, playItemIdx == 0);
						playItemIdx++;
					}
					WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(117 + 87, "") + streamApp + FileChunk.toString(21 + 52, "") + fileName + FileChunk.toString(1109 / 225, "") + streamAppInstance);
					publishers.add(demoPublisher);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(292 / 51, "") + streamDemoPublisherEntry + FileChunk.toString(41 * 9, "") + e.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(59 - -26, "") + e.toString());
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		try
		{
			Iterator<DemoPublisher> publisherIterator = publishers.iterator();
			while(publisherIterator.hasNext())
			{
				DemoPublisher demoPublisher = publisherIterator.next();
				// A wrapper whose stream was already cleared is skipped.
				if (demoPublisher.stream != null)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.substring("", 709 / 179) + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());

					// Errors from closing one stream are swallowed, so the remaining streams are
					// still closed.
					try
					{
						demoPublisher.stream.closeAndWait();
						demoPublisher.stream = null;
					}
					catch(Exception e1)
					{
					}				
				}
			}
			// After clearing, a second shutdown callback finds nothing left to close.
			publishers.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 45 * 17) + e.toString());
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
