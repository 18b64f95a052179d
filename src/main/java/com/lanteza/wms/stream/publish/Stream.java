package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p class="descr"> Uses a Publisher object to feed items in a playlist to the stream queue.  Use a playlist to
 * create live streaming channels by playing video files, a live stream provider, or switch back and forth between them.
 * </p>
 *
 * @see com.lanteza.wms.stream.publish.Publisher
 */
public class Stream implements Runnable
{
	private boolean switchLog = true;

    private Publisher publisher = null;
    private IPublishingProvider provider = null;
    private String name = null;
    private boolean closing = false;
    private Thread thread = null;
    private boolean running = false;
    private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
    private PlaylistItem currentItem = null;
    private PlaylistItem nextItem = null;
    private boolean repeat = true;
    private int pollingInterval = 75;
    private Object lock = new Object();
    private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
    private boolean awaitingFirstStart = true;
    private boolean sendOnMetadata = false;
    private boolean timesInMilliseconds = false;
    
    private long startOnPreviousBufferTime = 4100;
    private boolean startOnPreviousKeyFrame = false;

    private int timeOffsetBetweenItems = 0;

    /**
	 * Creates a new instance of the Stream class using the default application instance.
	 *
	 * @param vhostObj the IVHost interface to which this application is related
	 * @param appName the application name
	 * @param name the name of the stream
	 *
	 * @return The new instance of Stream, or null if no Publisher could be created
	 *
	 */
    public static Stream createInstance(IVHost vhostObj, String appName, String name) 
    {
    	return createInstance(vhostObj, appName, FileChunk.toString(23 * 31, ""), name);
    }

    /**
	 * Creates a new instance of the Stream class.
	 *
	 * @param vhostObj the IVHost interface to which this application is related
	 * @param appName the application name
	 * @param appInstanceName the application instance name
	 * @param name the name of the stream
	 *
	 * @return The new instance of Stream, or null if no Publisher could be created
	 *
	 */
    public static Stream createInstance(IVHost vhostObj, String appName, String appInstanceName, String name)
    {
    	Stream instance = null;
		Publisher publisher = Publisher.createInstance(vhostObj, appName, appInstanceName);
		if (publisher != null)
		{
			instance = new Stream();
			instance.init(publisher, name);
		}

		return instance;
    }
    
    /**
	 * Creates a new instance of the Stream class.
	 *
	 * @param appInstance the IApplicationInstance interface of the application to which this application is related
	 * @param name the name of the stream
	 *
	 * @return The new instance of Stream, or null if no Publisher could be created
	 *
	 */
    public static Stream createInstance(IApplicationInstance appInstance, String name) 
    {
    	Stream instance = null;

		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			instance = new Stream();
			instance.init(publisher, name);
		}

		return instance;
    }
    
    public Object getLock()
    {
    	return lock;
    }

    private final void init(Publisher publisher, String name) 
	{
    	pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(FileChunk.toString(75 + 51, ""), pollingInterval);
    	this.name = name;
    	this.publisher = publisher;
    	this.publisher.publish(this.name);
	}

	public void run() 
	{
		try
		{
			while (true)
			{
				PlaylistItem item = null;
				PlaylistItem prevItem = null;
				boolean start = true;
				
				synchronized(lock)
				{
					if (nextItem != null)
					{
						start = true;
						item = nextItem;
						prevItem = currentItem;
						currentItem = item;						
						nextItem = null;
					}
					else if (currentItem == null)
					{
						if (playlist.size() > 0 && (awaitingFirstStart || repeat))
						{
							start = true;
							item = playlist.get(0);
							prevItem = currentItem;
							currentItem = item;
						}
						else
						{
							start = false;
						}
					}
				}
				
				if (prevItem != null)
				{
					notifyStop(prevItem);
				}
				
				if (closing == false)
				{
					if (!start)
					{
						Thread.sleep(pollingInterval);
						continue;
					}

					if (item != null)
					{
						startItem(item);
					}

					awaitingFirstStart = false;
				}

				IPublishingProvider _provider = null;
				Publisher _publisher = null;

				PlaylistItem nextItem = null;
				PlaylistItem oldItem = null;

				synchronized(lock)
				{
					if (closing)
						break;

					_provider = provider;
					_publisher = publisher;
				}

				if (_publisher == null || _provider == null)
				{
					Thread.sleep(pollingInterval);
					continue;
				}

				// the provider reports false once the current item has finished
				boolean stillPlaying = _provider.play(_publisher);
				if (stillPlaying)
				{
					Thread.sleep(pollingInterval);
					continue;
				}

				synchronized(lock)
				{
					if (currentItem != null)
					{
						int nextIndex = currentItem.getIndex() + 1;
						if (nextIndex >= playlist.size())
						{
							if (playlist.size() > 0 && repeat)
							{
								nextItem = playlist.get(0);
								oldItem = currentItem;
								currentItem = nextItem;
							}
							else
							{
								oldItem = currentItem;
								currentItem = null;
							}
						}
						else
						{
							nextItem = playlist.get(nextIndex);
							oldItem = currentItem;
							currentItem = nextItem;
						}
					}
				}

				if (oldItem != null)
				{
					notifyStop(oldItem);
				}
				
				if (nextItem != null)
				{
					startItem(nextItem);
				}
			}
		}
		catch(InterruptedException e)
		{
			closing = true;
		}

		IPublishingProvider _provider = null;
		Publisher _publisher = null;

		synchronized(lock)
		{
			_provider = provider;
			_publisher = publisher;

			playlist.clear();

			provider = null;
			publisher = null;
			playlist = null;

			running = false;
		}

		if (_provider != null)
			_provider.close();

		if (_publisher != null)
		{
			_publisher.publish(null);
			_publisher.close();
		}
	}

    /**
	 * Returns a copy of the playlist
	 *
	 */
    public List<PlaylistItem> getPlaylist()
    {
    	List<PlaylistItem> list = new ArrayList<PlaylistItem>();
		synchronized(lock)
		{
			list.addAll(playlist);
		}
    	
    	return list;
    }

    /**
	 * Returns the current item in the playlist
	 *
	 */
    public PlaylistItem getCurrentItem()
    {
    	synchronized(lock)
    	{
    		return currentItem;
    	}
    }

    /**
	 * Appends a stream to the playlist and starts the playback thread if it is not running yet
	 *
	 * @param streamName Name of the stream
	 * @param start Start time
	 * @param len Length of the stream
	 * @param reset Clear the playlist before adding the stream
	 *
	 * @return Returns false if the stream is closing, otherwise true
	 *
	 */
    public boolean play(String streamName, int start, int len, boolean reset)
    {
    	boolean start_thread = false;

		PlaylistItem oldItem = null;

		synchronized(lock)
		{
			if (closing)
				return false;

			if (reset)
			{
				playlist.clear();
				oldItem = currentItem;
				currentItem = null;
				awaitingFirstStart = true;
			}

			int index = playlist.size();
			PlaylistItem item = new PlaylistItem(streamName, start, len, index);
			playlist.add(item);

			if (thread == null)
			{
				thread = new Thread(this);
				running = true;
				start_thread = true;
			}
		}

		if (oldItem != null)
		{
			notifyStop(oldItem);
		}

		if (start_thread)
		{
			thread.start();
		}

    	return true;
    }

    /**
	 * Inserts a stream into the playlist at the given index
	 *
	 * @param index Position at which the item is inserted
	 * @param streamName Name of the stream
	 * @param start Start time
	 * @param len Length of the stream
	 *
	 * @return Returns false if the stream is closing, otherwise true
	 *
	 */
    public boolean addToPlaylist(int index, String streamName, int start, int len)
    {
    	boolean start_thread = false;
    	synchronized(lock)
    	{
			if (closing)
				return false;

			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();

			PlaylistItem item = new PlaylistItem(streamName, start, len, index);
			playlist.add(index, item);

			for(int i=index,size=playlist.size(); i<size; i++)
				playlist.get(i).setIndex(i);

			if (thread == null)
			{
				thread = new Thread(this);
				running = true;
				start_thread = true;
			}
			
		}
    	
    	if (start_thread)
		{
			thread.start();
		}
    	
    	return true;
    }

    /**
	 * Inserts a stream into the playlist directly after the first item with the given name
	 *
	 * @param streamName Name of the stream
	 * @param existingName Name of the item after which the stream is inserted
	 * @param start Start time
	 * @param len Length of the stream
	 *
	 * @return Returns true if the item was found and the stream was added
	 *
	 */
    public boolean addToPlaylist(String streamName, String existingName, int start, int len)
    {
    	boolean start_thread = false;
    	boolean added = false;
    	
		synchronized(lock)
		{
			int size = playlist.size();

			int i = 0;
			for(i=0; i<size; i++)
			{
				PlaylistItem pitem = (playlist.get(i));
				if (pitem.getName().equals(existingName))
					break;
			}

			if (i < size)
			{
				int index = i+1;
				PlaylistItem item = new PlaylistItem(streamName, start, len, index);
				playlist.add(index, item);
				added = true;

				for(int j=index; j<playlist.size(); j++)
					playlist.get(j).setIndex(j);


				if (thread == null)
				{
					thread = new Thread(this);
					running = true;
					start_thread = true;
				}

			}
		}
		
		if (start_thread)
		{
			thread.start();
		}
		
		return added;
    }

    /**
	 * Removes a playlist item by index, unless it is the current or the next item
	 *
	 * @param index Index of the item to be removed
	 *
	 * @return Returns true if the item is removed
	 *
	 */
    public boolean removeFromPlaylist(int index)
    {
    	boolean ok = false;
		synchronized(lock)
		{
			int currentIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextIndex = nextItem == null ? -1 : nextItem.getIndex();
			
			if (index < playlist.size())
			{
				PlaylistItem item = playlist.get(index);
				if (index != currentIndex && index != nextIndex)
				{
					playlist.remove(index);
					ok = true;
	
					// update indexes
					int size = playlist.size();
					for(int i=index; i<size; i++)
					{
						PlaylistItem pItem = playlist.get(i);
						pItem.setIndex(i);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(Base64.substring("", 35 * 47)+index+Base64.substring("", -60 - -22)+item.getName());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.toString(15 * 13, "")+index+Base64.substring("", 672 / 184)+playlist.size());				
			}
		}
		
        return ok;
    }

    /**
	 * Removes all playlist items with the given name, except the current and the next item
	 *
	 * @param name Name of the items to be removed
	 *
	 * @return Returns true if at least one item is removed
	 *
	 */
    public boolean removeFromPlaylist(String name)
    {
    	boolean ok = false;

		synchronized(lock)
		{
			List<PlaylistItem> removeList = new ArrayList<PlaylistItem>();

			int currentIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextIndex = nextItem == null ? -1 : nextItem.getIndex();

			for(PlaylistItem pitem : playlist)
			{
				if (pitem.getName().equals(name))
				{
					int index = pitem.getIndex();
					if (index != currentIndex && index != nextIndex)
					{
						removeList.add(pitem);
						ok = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(Base64.substring("", 73 + 25)+index+FileChunk.toString(15 * 15, "")+pitem.getName());
					}
				}
			}

			if (ok)
			{
				playlist.removeAll(removeList);

				int size = playlist.size();
				for(int i=0; i<size; i++)
				{
					PlaylistItem pItem = (playlist.get(i));
					pItem.setIndex(i);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.substring("", 3 * 25)+name);				
			}
		}
		
    	return ok;
    }

    /**
	 * Loads a playlist from an XML file and plays its items, replacing the current playlist
	 *
	 * @param path Path of the playlist file
	 *
	 * @return Returns true if all items were added
	 *
	 */
    public boolean play(String path)
    {
		try
		{
			File xmlFile = new File(path);
		
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs from the playlist file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(xmlFile);
	
			// normalize text representation
			doc.getDocumentElement().normalize();
	
			// get playlist attributes
			String _rep = doc.getDocumentElement().getAttribute(FileChunk.toString(-36 - -10, ""));
			if (_rep.length() > 0)
			{
				synchronized(lock)
				{
					if (_rep.equalsIgnoreCase(Base64.substring("", 31 * 47)))
						repeat = true;
					else if (_rep.equalsIgnoreCase(FileChunk.toString(-47 - 38, "")))
						repeat = false;
				}
			}
		
			NodeList items = doc.getElementsByTagName(Base64.substring("", 41 * 29));
			if (items.getLength() == 0)
				return false;
		
			for(int i=0,size=items.getLength(); i<size; i++)
			{
				Node _nItem = items.item(i);
				if (_nItem.getNodeType() == Node.ELEMENT_NODE)
				{
					Element eItem = ((Element) _nItem);
		
					// get item attributes
					String _name = eItem.getAttribute(Base64.substring("", 252 / 47));
		
					String _start = eItem.getAttribute(FileChunk.toString(56 + 15, ""));
					int start = 0;
					if (_start.length() > 0)
						start = Integer.parseInt(_start);
		
					String _len = eItem.getAttribute(FileChunk.toString(51 * 33, ""));
					int len = -1;
					if (_len.length() > 0)
						len = Integer.parseInt(_len);
		
					boolean reset = false;
					if (i == 0)
						reset = true;
					if (play(_name, start, len, reset) == false)
						return false;
				}
			}		
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
    }

    /**
	 * Signals the playback thread to stop; the thread then closes the provider
	 * and the publisher
	 *
	 */
    public void close()
    {
		synchronized(lock)
		{
			closing = true;
		}
    }

    /**
	 * Signals the playback thread to stop and waits up to 3 seconds
	 * for it to finish
	 *
	 */
    public void closeAndWait()
    {
		boolean shouldWait = false;

		synchronized(lock)
		{
			closing = true;
			shouldWait = running;
		}

		long startTime = System.currentTimeMillis();
		if (shouldWait)
		{
			while(true)
			{
				boolean _running = false;
				synchronized(lock)
				{
					_running = running;
				}

				if (System.currentTimeMillis() - startTime > 3000 || !_running)
					break;

				try 
				{ 
					Thread.currentThread();
					Thread.sleep(1); 
				} 
				catch(Exception e){}
			}
		}
    }

    public String getName()
    {
		synchronized(lock)
		{
			return name;
		}
    }

    /**
	 * Returns true if the playlist repeats
	 *
	 */
    public boolean getRepeat()
    {
    	synchronized(lock)
    	{
    		return repeat;
    	}
    }

    /**
	 * Sets whether the playlist repeats
	 *
	 */
    public void setRepeat(boolean repeat)
    {
    	synchronized(lock)
    	{
    		this.repeat = repeat;
    	}
    }

    /**
	 * Sets the next item in the playlist to play
	 *
	 * @param index Index of the playlist item to be played
	 *
	 */
    public void play(int index)
    {
    	synchronized(lock)
    	{
			if (closing)
				return;

			index = index % playlist.size();
			if (index >= 0 && index < playlist.size())
				this.nextItem = playlist.get(index);
    	}
    }

    /**
	 * Sets the next item in the playlist to play
	 *
	 * @param offset Offset from the currently playing item
	 *
	 */
    public void next(int offset)
    {
    	synchronized(lock)
    	{
			if (closing)
				return;

			int index = 0;
			if (currentItem != null)
				index = (currentItem.getIndex() + offset) % playlist.size();
		
			if (index >= 0 && index < playlist.size())
				this.nextItem = playlist.get(index);
    	}
    }

    /**
	 * Sets the next item in the playlist to play
	 *
	 */
    public void next()
    {
    	synchronized(lock)
    	{
			if (closing)
				return;

			int index = 0;
			if (currentItem != null)
				index = (currentItem.getIndex() + 1) % playlist.size();
		
			if (index >= 0 && index < playlist.size())
				this.nextItem = playlist.get(index);
    	}
    }

    /**
	 * Sets the previous item in the playlist to play next
	 *
	 */
    public void previous()
    {
    	synchronized(lock)
    	{
			if (closing)
				return;
		
			int index = 0;
			if (currentItem != null)
			{
				index = currentItem.getIndex() - 1;
		
				if (index < 0)
					index = playlist.size() - 1;
			}
			else
			{
				index = playlist.size() - 1;
			}
		
			if (index >= 0 && index < playlist.size())
				this.nextItem = playlist.get(index);
    	}
    }

    /**
	 * Sets a previous item in the playlist to play next
	 *
	 * @param offset Offset from the currently playing item
	 *
	 */
    public void previous(int offset)
    {
    	synchronized(lock)
    	{
			if (closing)
				return;
		
			int index = 0;
			if (currentItem != null)
			{
				index = currentItem.getIndex() - offset;
					
				if (index < 0)
					index = playlist.size() - 1;
			}
			else
			{
				index = playlist.size() - 1;
			}
		
			if (index >= 0 && index < playlist.size())
				this.nextItem = playlist.get(index);
    	}
    }

    //
    // Internal playlist functions
    //

    private final void startItem(PlaylistItem item)
    {
    	long startTime = System.currentTimeMillis();
    	
    	IPublishingProvider _provider = null;
		Publisher _publisher = null;
		synchronized(lock)
		{
			_publisher = publisher;
		}

		if (_publisher != null && item != null)
		{

			String appInstName = _publisher.getAppInstance().getContextStr();
			String streamName = appInstName+""+name;

			String uri = item.getName();
			int start = item.getStart();
			int len = item.getLength();
			int index = item.getIndex();

			// continue from the publisher's last timecode plus the configured gap between items
			long offsetTC = _publisher.getMaxTimecode();
			if(offsetTC>0)
				offsetTC = offsetTC+timeOffsetBetweenItems;

			// Live
			if (start<=-2)
			{
				if(switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.toString(115 - 96, "")+streamName+FileChunk.toString(467 / 91, "")+index+Base64.substring("", -55 - -64)+uri+Base64.substring("", 335 / 82)+start+FileChunk.toString(59 * 55, "")+len);

				_provider = new PublishingProviderLive(_publisher, offsetTC, item.getName());
				((PublishingProviderLive)_provider).setStartOnPreviousBufferTime(startOnPreviousBufferTime);
				((PublishingProviderLive)_provider).setStartOnPreviousKeyFrame(startOnPreviousKeyFrame);
				_provider.setSendOnMetadata(sendOnMetadata);
				_provider.setRealTimeStartTime(startTime);
				
				if(len>0)
					_provider.setDuration(len * (timesInMilliseconds?1:1000));
			}
			// Media file played from its beginning
			else if (start==-1)
			{
				if(switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.toString(31 * 55, "")+streamName+Base64.substring("", 25 * 25)+index+FileChunk.toString(12 - 31, "")+uri+FileChunk.toString(5 * 19, "")+start+FileChunk.toString(-21 - 47, "")+len);

				_provider = new PublishingProviderMediaReader(_publisher, offsetTC, item.getName());
				_provider.setSendOnMetadata(sendOnMetadata);
				_provider.setRealTimeStartTime(startTime);
				if(len>0)
					_provider.setDuration(len * (timesInMilliseconds?1:1000));
			}
			// Media file, seeking to the start time if one is given
			else
			{
				if(switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.toString(54 - 29, "")+streamName+Base64.substring("", 1139 / 240)+index+Base64.substring("", -32 - 53)+uri+Base64.substring("", 1204 / 240)+start+FileChunk.toString(239 / 43, "")+len);

				_provider = new PublishingProviderMediaReader(_publisher, offsetTC, item.getName());
				_provider.setSendOnMetadata(sendOnMetadata);
				_provider.setRealTimeStartTime(startTime);
				if(start>0)
					_provider.seek(start * (timesInMilliseconds?1:1000));
				if(len>0)
					_provider.setDuration(len * (timesInMilliseconds?1:1000));
			}
		}

		IPublishingProvider oldProvider = null;
		synchronized(lock)
		{
			oldProvider = provider;
			provider = _provider;
		}

		if (oldProvider != null)
			oldProvider.close();

		notifyStart(item);
    }
    
	public int getPollingInterval() 
	{
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval) 
	{
		this.pollingInterval = pollingInterval;
	}

	/**
	 * Returns the Publisher object
	 *
	 */
	public Publisher getPublisher() 
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	public void addListener(IStreamActionNotify notify)
	{
		synchronized(listeners)
		{
			listeners.add(notify);
		}
	}
	
	public void removeListener(IStreamActionNotify notify)
	{
		synchronized(listeners)
		{
			listeners.remove(notify);
		}
	}

    private final void notifyStart(PlaylistItem item)
    {
    	List<IStreamActionNotify> _listeners = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			_listeners.addAll(listeners);
		}
		
		for(IStreamActionNotify ln : _listeners)
		{
			ln.onPlaylistItemStart(this, item);
		}
    }

    private final void notifyStop(PlaylistItem item)
    {
    	List<IStreamActionNotify> _listeners = new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			_listeners.addAll(listeners);
		}
		
		for(IStreamActionNotify ln : _listeners)
		{
			ln.onPlaylistItemStop(this, item);
		}
    }

	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	/**
	 * Whether the start times and lengths of playlist items are in milliseconds rather than seconds.
	 */
	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	/**
	* Indicates whether to start a live stream on a previous key frame.
	*/
	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	/**
	* Buffer time passed to live providers as their start-on-previous-buffer time.
	*/
	public long getStartLiveOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	/**
	* Get the offset added to the publisher's last timecode when the next item starts.
	*/
	public int getTimeOffsetBetweenItems()
	{
		return timeOffsetBetweenItems;
	}

	/**
	 * Set the offset added to the publisher's last timecode when the next item starts.
	 */
	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

}
