/*
 * Keeps the registry of media caster stream items for one application instance, keyed by the id
 * string from MediaCasterItem.getIdString, plus a side map from a per-client stream source key to
 * the id a player is attached to. The acquire variants parse the requested stream id, build the
 * key and go through getOrCreateItem, which replaces invalid entries and hands out rising unique
 * ids before the caller adds a lock to the item. Every map access runs under the read/write lock
 * taken from the application instance, while item work such as watchdog checks and shutdown runs
 * after that lock is released. doWatchdog and release prune entries, and shutdown empties both
 * maps.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * Keyed by the id string from MediaCasterItem.getIdString, so the same name with a different
	 * packetizer or repeater gets its own entry; each key holds one item at a time, and
	 * getOrCreateItem overwrites an entry once it is no longer valid.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps a key built by getSrcKey to the id string of the caster a player is registered with;
	 * only positive keys are ever stored.
	 */
	private Map<Long, String> mediaCasterBySrc = new HashMap<Long, String>();
	/**
	 * Taken from the application instance's client lock in the constructor, so changes to these
	 * maps are serialized with every other holder of that same lock.
	 */
	private ReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);

	/**
	 * Last id given to a new item; it is only incremented under the write lock, so ids are
	 * distinct within this map and let doWatchdog tell a replacement entry from the one it
	 * checked.
	 */
	private long lastUniqueId = 0;

	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
		this.lock = applicationInstance.getClientsLockObj();
	}

	public ReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return this.applicationInstance;
	}

	/**
	 * Returns 0 if reading the size throws, because the counter keeps its initial value.
	 */
	public int getMediaCasterCount()
	{
		int countMediaCasters = 0;

		lock.readLock().lock();
		try
		{
			countMediaCasters = mediaCasters.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 1035 / 211) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return  countMediaCasters;
	}
	
	public void doWatchdog()
	{
		// The map is copied under the read lock and the item watchdogs run on that copy with no
		// lock held, so item checks never run inside the shared lock.
		List<MediaCasterStreamItem> watchList = null;

		lock.readLock().lock();
		try
		{
			watchList = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(31 * 25, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> expired = new ArrayList<MediaCasterStreamItem>();
		
		if(watchList != null)
		{
			// The validator, when set, is told when a pass starts and stops, bracketing the
			// per-item doWatchdog calls; if the copy failed neither callback fires.
			IMediaCasterValidateMediaCaster mediaCasterValidator = applicationInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(applicationInstance);
			
			for (MediaCasterStreamItem mediaCasterStreamItem : watchList)
			{
				// An item whose doWatchdog returns true is collected for removal from the map.
				if(mediaCasterStreamItem.doWatchdog())
					expired.add(mediaCasterStreamItem);
			}
			
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(applicationInstance);			
		}
		
		if(expired.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem mediaCasterStreamItem : expired)
				{
					String streamId = mediaCasterStreamItem.getMediaCasterId();
					MediaCasterStreamItem streamItem = mediaCasters.get(streamId);
					
					// Between the snapshot and this write lock, getOrCreateItem may have stored a
					// new item under the same id, so removal happens only if the map still holds
					// the very item that expired. Example: the item with unique id 4 expires, a
					// caller then gets a fresh item with id 5 under that key, and the mismatch 5
					// != 4 leaves the new item in place.
					if(streamItem == null || streamItem.getUniqueId()!=mediaCasterStreamItem.getUniqueId())
					{
						continue;
					}
	
					mediaCasters.remove(streamId);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 62 + 29) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}		
		}	
	}

	/**
	 * Both maps are emptied in one write-locked step so no later lookup finds an item that is
	 * being shut down; the items are shut down one by one after the lock is released.
	 */
	public void shutdown(boolean restart)
	{
		List<MediaCasterStreamItem> shutdownMediaCasters = null;

		lock.writeLock().lock();
		try
		{
			shutdownMediaCasters = new ArrayList<MediaCasterStreamItem>();
			shutdownMediaCasters.addAll(mediaCasters.values());
			mediaCasters.clear();
			mediaCasterBySrc.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(57 * 15, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (shutdownMediaCasters != null)
		{
			for (MediaCasterStreamItem mediaCasterStreamItem : shutdownMediaCasters)
			{
				// Each shutdown is caught on its own, so one failing item does not stop the others
				// from shutting down.
				try
				{
					mediaCasterStreamItem.shutdown(restart);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 17 * 9) + e.toString());
				}
			}
		}
	}

	/**
	 * Derives the map key from the parent stream's name, packetizer and repeater.
	 */
	private final String getPlayIdString(IMediaStreamPlay mediaStreamPlay, MediaCasterItem mediaCasterItem)
	{
		IMediaStream stream = mediaStreamPlay.getParent();

		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}

	private final String buildIdString(String name, String internalLiveStreamPacketizer, String internalLiveStreamRepeater, MediaCasterItem mediaCasterItem)
	{
		String streamId = MediaCasterItem.getIdString(name, internalLiveStreamPacketizer, internalLiveStreamRepeater);

		return streamId;
	}
	
	/**
	 * Returns a new list holding the current keys, so the caller can iterate it without holding
	 * the lock; the list is empty if copying throws.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> mediaCasterNames = new ArrayList<String>();
		
		lock.readLock().lock();
		try
		{
			mediaCasterNames.addAll(mediaCasters.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 31 * 19) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return mediaCasterNames;
	}	

	/**
	 * Looks up or creates the entry under the write lock, so two callers racing on the same id end
	 * up sharing one item. An entry that is found but not valid is treated as absent and
	 * overwritten by a new item with the next unique id. Creating an item adds no lock; the
	 * acquire methods do that after this returns.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String streamId, String streamName, MediaCasterItem mediaCasterItem, String internalLiveStreamPacketizer, String internalLiveStreamRepeater)
	{
		MediaCasterStreamItem streamItem = null;

		lock.writeLock().lock();
		try
		{
			streamItem = mediaCasters.get(streamId);
			if (streamItem != null && !streamItem.isValid())
				streamItem = null;
			if (streamItem == null)
			{
				lastUniqueId++;
				streamItem = new MediaCasterStreamItem(lastUniqueId);
				streamItem.init(streamId, streamName, mediaCasterItem, this, internalLiveStreamPacketizer, internalLiveStreamRepeater);
				mediaCasters.put(streamId, streamItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 49 * 29) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return streamItem;
	}

	/**
	 * Looks up with no packetizer or repeater in the key.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamId)
	{
		return getMediaCaster(streamId, null, null);
	}

	/**
	 * Plain lookup: builds the key the same way items are stored and returns null when none
	 * exists; it never creates an item or changes lock counts.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamId, String internalLiveStreamPacketizer, String internalLiveStreamRepeater)
	{
		String idString = MediaCasterItem.getIdString(streamId, internalLiveStreamPacketizer, internalLiveStreamRepeater);

		MediaCasterStreamItem streamItem = null;
		lock.readLock().lock();
		try
		{
			streamItem = mediaCasters.get(idString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(3 + 16, "") + idString + Base64.substring("", 912 / 140) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return streamItem;
	}

	/**
	 * The cast to String selects the type-based overload, which resolves the caster definition
	 * from the application's stream type.
	 */
	public MediaCasterStreamItem acquire(String streamId, String internalLiveStreamPacketizer, String internalLiveStreamRepeater)
	{
		return acquire(streamId, internalLiveStreamPacketizer, internalLiveStreamRepeater, (String) null);
	}
	
	public MediaCasterStreamItem acquire(String streamId)
	{
		return acquire(streamId, (String) null, (String) null, (String) null);
	}

	/**
	 * Uses the given caster definition directly, with no packetizer or repeater in the key.
	 */
	public MediaCasterStreamItem acquire(String streamId, MediaCasterItem mediaCasterItem)
	{
		return acquire(streamId, null, null, mediaCasterItem);
	}

	/**
	 * Splits the requested id into the caster id and the stream name with
	 * ModuleUtils.decodeStreamExtension, builds the key, then gets or creates the item and adds
	 * one lock to it. The result is whatever getOrCreateItem returned.
	 */
	public MediaCasterStreamItem acquire(String streamId, String internalLiveStreamPacketizer, String internalLiveStreamRepeater, MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem streamItem = null;

		String[] decodedStreamId = ModuleUtils.decodeStreamExtension(streamId, FileChunk.toString(63 * 51, ""));
		String mediaCasterId = decodedStreamId[0];
		String streamName = decodedStreamId[1];

		boolean hasFileName = mediaCasterId.indexOf(Base64.substring("", 48 + 4)) >= 0;

		int qPos = mediaCasterId.indexOf("");
		if (!hasFileName && qPos >= 0)
		{
			mediaCasterId.substring(qPos + 1);
			mediaCasterId = mediaCasterId.substring(0, qPos);
		}

		String idString = buildIdString(mediaCasterId, internalLiveStreamPacketizer, internalLiveStreamRepeater, mediaCasterItem);
		streamItem = getOrCreateItem(idString, streamName, mediaCasterItem, internalLiveStreamPacketizer, internalLiveStreamRepeater);
		if (streamItem != null)
			streamItem.acquire();

		return streamItem;
	}

	/**
	 * Same parsing and lookup as acquire, but ends with the item's acquireAndRelease instead of
	 * acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamId, String internalLiveStreamPacketizer, String internalLiveStreamRepeater, MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem streamItem = null;

		String[] decodedStreamId = ModuleUtils.decodeStreamExtension(streamId, FileChunk.toString(608 / 109, ""));
		String mediaCasterId = decodedStreamId[0];
		String streamName = decodedStreamId[1];

		boolean hasFileName = mediaCasterId.indexOf(Base64.substring("", -23 - 62)) >= 0;

		int qPos = mediaCasterId.indexOf("");
		if (!hasFileName && qPos >= 0)
		{
			mediaCasterId.substring(qPos + 1);
			mediaCasterId = mediaCasterId.substring(0, qPos);
		}

		String idString = buildIdString(mediaCasterId, internalLiveStreamPacketizer, internalLiveStreamRepeater, mediaCasterItem);
		streamItem = getOrCreateItem(idString, streamName, mediaCasterItem, internalLiveStreamPacketizer, internalLiveStreamRepeater);
		if (streamItem != null)
			streamItem.acquireAndRelease();

		return streamItem;
	}
	
	public MediaCasterStreamItem acquire(String streamId, String type)
	{
		return acquire(streamId, null, null, type);
	}

	/**
	 * Resolves the caster definition in three steps: the stream type (the application default when
	 * type is null), a property of that type's definition naming a caster, and the vhost's caster
	 * definition of that name. Each miss is logged and makes the method return null without
	 * creating anything.
	 */
	public MediaCasterStreamItem acquire(String streamId, String internalLiveStreamPacketizer, String internalLiveStreamRepeater, String type)
	{
		MediaCasterStreamItem streamItem = null;

		String[] decodedStreamId = ModuleUtils.decodeStreamExtension(streamId, Base64.substring("", 24 + 102));
		String mediaCasterId = decodedStreamId[0];
		String streamName = decodedStreamId[1];

		boolean hasFileName = mediaCasterId.indexOf(Base64.substring("", 3 * 31)) >= 0;

		int qPos = mediaCasterId.indexOf("");
		if (!hasFileName && qPos >= 0)
		{
			mediaCasterId.substring(qPos + 1);
			mediaCasterId = mediaCasterId.substring(0, qPos);
		}

		// get the streamtype from the properties
		// get the default stream type if type is null
		IVHost vhost = applicationInstance.getVHost();
		if (type == null)
		{
			type = applicationInstance.getStreamType();
		}
		StreamItem stype = vhost.getStreamTypes().getStreamDef(type);
		if (stype == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					FileChunk.toString(-21 - -46, "") + type);
		}
		else
		{
			// look up the mediaCaster definition for the stream
			String mediaCasterDefId = null;
			WMSProperties p = stype.getProperties();
			// A stream type with no properties leaves the caster id null, which is logged as a
			// miss below.
			if (p != null)
				mediaCasterDefId = p.getPropertyStr(FileChunk.toString(29 * 35, ""), mediaCasterDefId);

			if (mediaCasterDefId == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
						FileChunk.toString(9 * 43, "") + type);
			}
			else
			{
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterDefId);
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
							FileChunk.toString(124 + 77, "") + mediaCasterDefId);
				}
				else
				{
					// Create a stream holder
					String idString = buildIdString(mediaCasterId, internalLiveStreamPacketizer, internalLiveStreamRepeater, mediaCasterItem);
					streamItem = getOrCreateItem(idString, streamName, mediaCasterItem, internalLiveStreamPacketizer, internalLiveStreamRepeater);
					if (streamItem != null)
						streamItem.acquire();
				}
			}
		}
		return streamItem;
	}

	/**
	 * Drops one lock without touching the map, so the entry stays in the map even when no locks
	 * remain.
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem)
	{
		mediaCasterStreamItem.release();
	}

	/**
	 * Releases and, when asked and no locks remain, marks the item invalid and removes it in one
	 * write-locked step, so no lookup can hand it out in between; the item is shut down only after
	 * the lock is released.
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem, boolean removeFromMap)
	{
		boolean shutdown = false;
		lock.writeLock().lock();
		try
		{
			mediaCasterStreamItem.release();
			if (removeFromMap && mediaCasterStreamItem.getLockCount() == 0)
			{
				mediaCasterStreamItem.setValid(false);
				mediaCasters.remove(mediaCasterStreamItem.getMediaCasterId());
				shutdown = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(1385 / 208, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (shutdown)
		{
			mediaCasterStreamItem.shutdown(false);
		}
	}

	/**
	 * Removes the entry stored under the item's id and does not shut the item down.
	 */
	public void remove(MediaCasterStreamItem mediaCasterStreamItem)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasters.remove(mediaCasterStreamItem.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(584 / 118, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Non-positive keys, such as the -1 from getSrcKey when there is no stream, return null
	 * without taking the lock.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return null;

		String mediaCaster = null;

		lock.readLock().lock();
		try
		{
			mediaCaster = mediaCasterBySrc.get(new Long(streamSrc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(733 / 109, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return mediaCaster;
	}

	/**
	 * A later call with the same key overwrites the previous id; non-positive keys are ignored.
	 */
	public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
	{
		if (streamSrc <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			mediaCasterBySrc.put(new Long(streamSrc), mediaCasterId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 65 + 47) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return;
	}

	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			mediaCasterBySrc.remove(new Long(streamSrc));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(84 + 103, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Adds the client id shifted into the high 32 bits to the stream's source value, so streams
	 * with the same source on different clients get distinct keys. Example: source 7 on client 3
	 * gives (3 << 32) + 7 = 12884901895. Returns -1 when there is no play or parent stream, and a
	 * stream with no client keeps just its source value.
	 */
	private final long getSrcKey(IMediaStreamPlay mediaStreamPlay)
	{
		long streamSrc = -1;

		if (mediaStreamPlay != null)
		{
			IMediaStream stream = mediaStreamPlay.getParent();
			if (stream != null)
			{
				streamSrc = stream.getSrc();
				IClient client = stream.getClient();
				if (client != null)
					streamSrc += (long) client.getClientId() << 32;
			}
		}

		return streamSrc;
	}

	/**
	 * Null on either side counts as different, so a player with no recorded caster never matches.
	 */
	private final boolean isSameId(String id1, String id2)
	{
		if (id1 == null)
			return false;
		if (id2 == null)
			return false;
		if (id1.equals(id2))
			return true;

		return false;
	}

	/**
	 * Moves a player to the caster its stream now resolves to. The previous id is read before the
	 * side map is updated; if it equals the new id the call returns at once, so registering twice
	 * does nothing more. Otherwise the player is unregistered from the old item (getOrCreateItem
	 * makes one if that entry is gone), registered with the new one, and the new id is recorded
	 * under the player's key.
	 */
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay, MediaCasterItem mediaCasterItem)
	{
		long streamSrc = getSrcKey(mediaStreamPlay);

		String previousMediaCasterId = streamSrcToMediaCaster(streamSrc);
		String mediaCasterId = getPlayIdString(mediaStreamPlay, mediaCasterItem);
		String streamName = mediaStreamPlay.getParent().getExt();
		String internalLiveStreamPacketizer = mediaStreamPlay.getParent().getLiveStreamPacketizer();
		String internalLiveStreamRepeater = mediaStreamPlay.getParent().getLiveStreamRepeater();
		if (isSameId(previousMediaCasterId, mediaCasterId))
			return;

		MediaCasterStreamItem streamItem = null;
		if (previousMediaCasterId != null)
		{
			streamItem = getOrCreateItem(previousMediaCasterId, streamName, mediaCasterItem, internalLiveStreamPacketizer, internalLiveStreamRepeater);
			if (streamItem != null)
				streamItem.unregisterPlayer(mediaStreamPlay);
		}

		streamItem = getOrCreateItem(mediaCasterId, streamName, mediaCasterItem, internalLiveStreamPacketizer, internalLiveStreamRepeater);
		if (streamItem != null)
			streamItem.registerPlayer(mediaStreamPlay);

		addStreamSrcToMediaCaster(streamSrc, mediaCasterId);
	}

	/**
	 * Detaches the player from the caster its stream resolves to now, not from the id recorded in
	 * the side map, then clears that side map entry; the item comes from getOrCreateItem, so one
	 * is created if absent.
	 */
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay, MediaCasterItem mediaCasterItem)
	{
		long streamSrc = getSrcKey(mediaStreamPlay);

		String mediaCasterId = getPlayIdString(mediaStreamPlay, mediaCasterItem);
		String streamName = mediaStreamPlay.getParent().getExt();
		String internalLiveStreamPacketizer = mediaStreamPlay.getParent().getLiveStreamPacketizer();
		String internalLiveStreamRepeater = mediaStreamPlay.getParent().getLiveStreamRepeater();

		MediaCasterStreamItem streamItem = getOrCreateItem(mediaCasterId, streamName, mediaCasterItem, internalLiveStreamPacketizer, internalLiveStreamRepeater);
		if (streamItem != null)
			streamItem.unregisterPlayer(mediaStreamPlay);

		clearStreamSrcToMediaCaster(streamSrc);
	}
}
