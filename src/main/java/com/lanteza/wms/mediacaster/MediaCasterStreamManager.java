/*
 * Keeps a name-keyed registry of streams started on demand, each wrapping a stream item obtained
 * from the stream map. startStream looks up a caster definition by name in the VHost's caster
 * list, acquires an item from the stream map, and records it under the decoded stream name.
 * stopStream removes that entry and releases the item. One lock guards the map while every stream
 * map call runs outside it, and all three lookups decode names the same way so they match what
 * startStream registered.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Keys are decoded stream names, with at most one holder per name.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();	

	class MediaCasterHolder
	{
		MediaCasterStreamItem streamItem = null;
		public MediaCasterHolder(MediaCasterStreamItem streamItem)
		{
			this.streamItem = streamItem;
		}
	}

	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}

	public String[] getStreamArray()
	{
		List<String> streamList = getStreamList();
		return streamList.toArray(new String[0]);
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate while streams start or stop.
	 */
	public List<String> getStreamList()
	{

		List<String> streamList = new ArrayList<String>();
		synchronized (lock)
		{
			streamList.addAll(holders.keySet());
		}
		
		return streamList;
	}

	public boolean streamExists(String streamName)
	{
		String extSeparator = FileChunk.toString(45 - -39, "");
		String streamExt = "";
		
		// tmp[0] is the name without extension and becomes the map key; tmp[1] is the extension.
		String tmp[] = ModuleUtils.decodeStreamExtension(streamName, extSeparator);
		String streamNameNoExt = tmp[0];
		streamExt = tmp[1];

		boolean aliasMode = streamNameNoExt.indexOf(Base64.substring("", 87 + 50)) >= 0;
		// When aliasMode is false, the name is split once more and the part after the match goes
		// to streamExt.
		if (!aliasMode)
		{
			int m = streamNameNoExt.indexOf("");
			if (m >= 0)
			{
				streamExt = streamNameNoExt.substring(m + 1);
				streamNameNoExt = streamNameNoExt.substring(0, m);
			}
		}
		
		boolean exists = false;
		synchronized (lock)
		{
			exists = holders.containsKey(streamNameNoExt);
		}
		
		return exists;
	}

	public boolean stopStream(String streamName)
	{
		
		String extSeparator = FileChunk.toString(-39 - 52, "");
		String streamExt = "";
		
		String tmp[] = ModuleUtils.decodeStreamExtension(streamName, extSeparator);
		String streamNameNoExt = tmp[0];
		streamExt = tmp[1];

		boolean aliasMode = streamNameNoExt.indexOf(FileChunk.toString(1434 / 210, "")) >= 0;
		if (!aliasMode)
		{
			int m = streamNameNoExt.indexOf("");
			if (m >= 0)
			{
				streamExt = streamNameNoExt.substring(m + 1);
				streamNameNoExt = streamNameNoExt.substring(0, m);
			}
		}
		
		boolean streamingProviderStopped = false;
		MediaCasterHolder holder = null;
		
		synchronized (lock)
		{
			// Removing under the lock before releasing means a concurrent stop of the same name
			// finds nothing and returns false, so the item is released only once.
			holder = holders.remove(streamNameNoExt);
		}
		
		if (holder != null)
		{
			try
			{
				// A failed release is logged, but the method still returns true because the entry
				// is already gone.
				streamMap.release(holder.streamItem, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.substring("", -7 - 46) + streamNameNoExt + FileChunk.toString(11 + 20, "") + e.toString());
			}
			return true;
		}
		
		return streamingProviderStopped;
	}
	
	/**
	 * Returns true only when this call added a new entry; a missing definition, a null acquire, an
	 * exception or an already registered name all give false.
	 */
	public boolean startStream(String streamName, String mediaCasterName)
	{
		boolean mediaCasterStarted = false;

		MediaCasterStreamItem holder = null;
		
		try
		{
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			// A null caster list leaves holder null, so nothing is registered.
			if (mediaCasterList != null)
			{
				MediaCasterItem mediaCasterDef = mediaCasterList.getMediaCasterDef(mediaCasterName);
				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.substring("", 34 - -14) + mediaCasterName);
				}
				else
				{
					holder = streamMap.acquire(streamName, mediaCasterDef);
					if (holder == null)
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.toString(34 - -57, "") + streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(107 + 78, "") + streamName + FileChunk.toString(120 - 40, "") + e.toString());
		}
		
		
		if (holder != null)
		{
			boolean needRelease = false;
			
			String extSeparator = FileChunk.toString(21 + 102, "");
			String streamExt = "";
			
			String tmp[] = ModuleUtils.decodeStreamExtension(streamName, extSeparator);
			String streamNameAlias = tmp[0];
			streamExt = tmp[1];

			boolean aliasMode = streamNameAlias.indexOf(Base64.substring("", -20 + 48)) >= 0;
			if (!aliasMode)
			{
				int m = streamNameAlias.indexOf("");
				if (m >= 0)
				{
					streamExt = streamNameAlias.substring(m + 1);
					streamNameAlias = streamNameAlias.substring(0, m);
				}
			}
			
			synchronized (lock)
			{
				// If another call registered the name first, the item just acquired is released
				// again and the existing entry is kept.
				if (!holders.containsKey(streamNameAlias))
				{
					holders.put(streamNameAlias, new MediaCasterHolder(holder));
					mediaCasterStarted = true;
				}
				else
					needRelease = true;
			}
			
			if (needRelease)
			{
				try
				{
					streamMap.release(holder, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.substring("", 49 * 41) + streamNameAlias + FileChunk.toString(61 * 21, "") + e.toString());
				}
			}
		}
		
		return mediaCasterStarted;
	}
}
