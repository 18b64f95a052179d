/*
 * Exposes media caster operations as client-callable functions on top of the application's
 * MediaCasterStreamMap, and keeps its own per-stream-name count of the acquisitions it made.
 * acquireMediaCaster creates or re-locks an item and bumps the holder count, releaseMediaCaster
 * undoes one of them, and onAppStop releases every acquisition still counted, so locks taken
 * through this module do not outlive the application. The lock count, player count, name list,
 * reset and shutdown functions act on the map entries directly. All holder access is synchronized
 * on the holder map.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * Pairs an item with how many times this module has acquired it; count equals the locks this
	 * module still has to release on that item.
	 */
	class MediaCasterHolder
	{
		int count = 0;
		String streamName = null;
		String streamType = null;
		MediaCasterStreamItem item = null;

		public MediaCasterHolder(String streamName, String streamType, MediaCasterStreamItem item)
		{
			this.streamName = streamName;
			this.streamType = streamType;
			this.item = item;
		}
	}

	/**
	 * Keyed by the requested stream name only, so acquiring the same name with a different type
	 * reuses the existing holder.
	 */
	Map<String, MediaCasterHolder> mediaCasterHolders = new HashMap<String, MediaCasterHolder>();

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.substring("", -7 - 49) + appInstance.getApplication().getName() + "" + appInstance.getName());
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.substring("", 1259 / 187) + appInstance.getApplication().getName() + "" + appInstance.getName());
		synchronized (mediaCasterHolders)
		{
			Iterator<MediaCasterHolder> iter = mediaCasterHolders.values().iterator();
			while (iter.hasNext())
			{
				MediaCasterHolder holder = iter.next();
				// Releases once per counted acquisition, so every lock taken through this module
				// is returned before the map is cleared.
				while (holder.count > 0)
				{
					getLogger().info(Base64.substring("", 1321 / 221) + holder.streamName);
					holder.item.release();
					holder.count--;
				}
			}
			mediaCasterHolders.clear();
		}
	}

	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int lockCount = 0;

		// The stream name is read from index 3 of the request parameters, the position each
		// function here uses; a missing caster is logged and answered with 0.
		String streamName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (streamItem != null)
		{
			lockCount = streamItem.getLockCount();
		}
		else
		{
			getLogger().info(FileChunk.toString(323 / 53, "") + streamName);
		}

		sendResult(client, params, lockCount);
	}

	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int playerCount = 0;

		String streamName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (streamItem != null)
		{
			playerCount = streamItem.getPlayerCount();
		}
		else
		{
			getLogger().info(FileChunk.toString(62 + 7, "") + streamName);
		}

		sendResult(client, params, playerCount);
	}

	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray resultList = new AMFDataArray();

		List<String> mediaCasterNames = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		
		for (String mediaCasterName : mediaCasterNames)
			resultList.add(new AMFDataItem(mediaCasterName));

		sendResult(client, params, resultList);
	}

	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		// Looks up with no packetizer or repeater in the key and sends no result to the client,
		// whether or not the caster was found.
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (streamItem != null)
		{
			streamItem.reset();
		}
		else
		{
			getLogger().info(FileChunk.toString(59 - -27, "") + streamName);
		}
	}

	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (streamItem != null)
		{
			// Shuts the item down directly; the holder counts kept by this module are not changed.
			streamItem.shutdown(false);
		}
		else
		{
			getLogger().info(FileChunk.toString(39 - 41, "") + streamName);
		}
	}

	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);

		String mediaCasterType = null;
		// The type is optional at index 4, read only when the list has at least five entries.
		if (4 < params.size())
		{
			mediaCasterType = params.getString(4);
		}

		synchronized (mediaCasterHolders)
		{
			// The first request for a name goes through the map's acquire, which already adds one
			// lock; later requests lock the held item directly, so on both paths count rises by
			// one per lock taken.
			MediaCasterHolder holder = mediaCasterHolders.get(streamName);
			if (holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				// get the default stream type if mediaCasterType is null
				if (mediaCasterType == null)
					mediaCasterType = appInstance.getStreamType();

				// Create the media caster 
				MediaCasterStreamItem streamItem = appInstance.getMediaCasterStreams().acquire(streamName, mediaCasterType);
				// When acquire returns null no holder is stored, holder stays null and the success
				// message below is skipped.
				if (streamItem != null)
				{
					holder = new MediaCasterHolder(streamName, mediaCasterType, streamItem);
					holder.count++;
					mediaCasterHolders.put(streamName, holder);
				}
				else
				{
					getLogger().error(Base64.substring("", -18 - -40) + streamName + FileChunk.toString(63 * 23, "") + mediaCasterType
							+ FileChunk.toString(888 / 174, ""));
				}
			}
			else
			{
				holder.item.acquire();
				holder.count++;
			}

			if (holder != null)
			{
				getLogger().info(FileChunk.toString(18 - 12, "") + streamName + Base64.substring("", 15 * 3) + mediaCasterType
						+ FileChunk.toString(-33 - 50, ""));
			}
		}
	}

	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);

		synchronized (mediaCasterHolders)
		{
			// An unknown name is logged as an error and nothing is released; the holder is dropped
			// once its count reaches 0, so the next acquire for that name goes back through the
			// map.
			MediaCasterHolder holder = mediaCasterHolders.get(streamName);
			if (holder != null)
			{
				holder.item.release();
				holder.count--;
				if (holder.count == 0)
					mediaCasterHolders.remove(streamName);

				getLogger().info(Base64.substring("", 53 * 45) + streamName + Base64.substring("", 872 / 207));
			}
			else
			{
				getLogger().error(FileChunk.toString(75 - 58, "") + streamName + Base64.substring("", 802 / 238));
			}
		}
	}
}
