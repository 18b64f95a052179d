/*
 * Tracks one stream served by a media caster, which is created on first acquire or player
 * registration and shared by all players registered here. The lock object guards the player list,
 * lock count, last activity time, validity flag and caster reference, while caster calls and
 * application-instance notifications run outside it. acquire and release keep a reference count,
 * which doWatchdog combines with player count and idle time to decide when to shut the caster
 * down. init must supply the definition and stream map before any call that creates the caster or
 * notifies the application instance.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = FileChunk.toString(5 - -26, "");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
 	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;

	/**
	 * Cleared by shutdown or by idle removal in doWatchdog.
	 */
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Raised by acquire and lowered by release; any value other than 0 blocks idle removal.
	 */
	private int lockCount = 0;
	/**
	 * Stays 0 until the first unregister, release or acquireAndRelease, and idle time is only
	 * measured once it is set.
	 */
	private long lastActivityTime = 0;
	private Object lock = new Object();
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	/**
	 * @return the lock
	 */
	public Object getLock()
	{
		return lock;
	}

	public long getUniqueId()
	{
		return uniqueId;
	}

	public boolean isValid()
	{
		boolean valid;
		synchronized (lock)
		{
			valid = this.valid;
		}
		return valid;
	}
	public void setValid(boolean valid)
	{
		synchronized (lock)
		{
			this.valid = valid;
		}
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * @return the mediaCasterId
	 */
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	/**
	 * @return the mediaCaster
	 */
	public IMediaCaster getMediaCaster()
	{
		IMediaCaster mediaCaster = null;
		synchronized (lock)
		{
			mediaCaster = this.mediaCaster;
		}
		return mediaCaster;
	}
	
	/**
	 * Returns the current caster, or, when allowCreate is set and none exists, builds one through
	 * the factory and notifies the application instance. Creating inside the lock gives concurrent
	 * callers the same single caster. Without allowCreate the result is null if none exists yet.
	 */
	private final IMediaCaster obtainMediaCaster(boolean allowCreate)
	{
		IMediaCaster mediaCaster = null;
		synchronized (lock)
		{
			if (this.mediaCaster == null)
			{
				if (allowCreate)
				{
					this.mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
					((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(this.mediaCaster);
				}
			}
			mediaCaster = this.mediaCaster;
		}
		return mediaCaster;
	}
	
	/**
	 * Creates the caster if needed; a repeated player is not added twice to the list, but the
	 * caster and application instance are still told each time.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mediaCaster = obtainMediaCaster(true);
		if (mediaCaster == null)
			return;

		synchronized (lock)
		{
			if (!players.contains(player))
				players.add(player);
		}
		mediaCaster.registerPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(mediaCaster, player);
		
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		// Passes false so that unregistering never starts a caster.
		IMediaCaster mediaCaster = obtainMediaCaster(false);
		if (mediaCaster == null)
			return;
		
		synchronized (lock)
		{
			if (players.contains(player))
				players.remove(player);

			lastActivityTime = System.currentTimeMillis();
		}
		
		mediaCaster.unregisterPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mediaCaster, player);
	}

	public boolean doWatchdog()
	{
		IMediaCaster mediaCaster = obtainMediaCaster(false);
		if (mediaCaster == null)
			return false;

		boolean removeStream = false;
		long time = System.currentTimeMillis();
		
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();
		
		synchronized (lock)
		{
			// Example: with keepAliveTime 30000 ms, no locks and no players, a stream last active
			// at time T is removed by a check at T+31000 but kept at T+20000. A keepAliveTime of 0
			// or less, or an unset lastActivityTime, disables idle removal.
			if (lockCount == 0 && players.size() == 0 && keepAliveTime > 0 && (lastActivityTime > 0 && (time - lastActivityTime) > keepAliveTime))
			{
				removeStream = true;
				valid = false;
			}
		}
		
		if (removeStream)
			shutdown(false);
		else
			removeStream = mediaCaster.doWatchdog();
		
		return removeStream;
	}
	
	
	public void reset()
	{
		IMediaCaster mediaCaster = obtainMediaCaster(false);
		if (mediaCaster == null)
			return;
		mediaCaster.forceReset();
	}

	/**
	 * Marks the item invalid and clears players before calling the caster. Exceptions from the
	 * caster shutdown and from the destroy notification are caught separately, so the notification
	 * is still attempted when shutdown throws.
	 */
	public void shutdown(boolean waitForShutdown)
	{
		IMediaCaster mediaCaster = obtainMediaCaster(false);
		if (mediaCaster == null)
			return;
		
		synchronized (lock)
		{
			valid = false;
			players.clear();
		}
		
		try
		{
			mediaCaster.shutdown(waitForShutdown);
		}
		catch (Exception e1)
		{
		}
		
		try
		{
			((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mediaCaster);
		}
		catch (Exception e)
		{
		}
	}

	
	public int getPlayerCount()
	{
		int playerCount = 0;
		
		synchronized (lock)
		{
			playerCount = players.size();
		}
		
		return playerCount;
	}
	
	public int getLockCount()
	{
		int lockCount = 0;
		
		synchronized (lock)
		{
			lockCount = this.lockCount;
		}
		
		return lockCount;
	}

	/**
	 * Updates the activity time and ensures the caster exists without changing lockCount, with the
	 * same net effect as acquire followed by release.
	 */
	public void acquireAndRelease()
	{
		synchronized (lock)
		{
			lastActivityTime = System.currentTimeMillis();
		}
		
		obtainMediaCaster(true);
	}

	public void acquire()
	{
		synchronized (lock)
		{
			// Counted before the caster is created, so a concurrent watchdog already sees the item
			// as in use.
			lockCount++;
		}
		obtainMediaCaster(true);
	}

	public void release()
	{
		synchronized (lock)
		{
			// No bound is enforced, so unbalanced calls leave lockCount nonzero, which blocks idle
			// removal in doWatchdog because it requires exactly 0.
			lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	/**
	 * @param streamExt the streamExt to set
	 */
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * @return the shutdownOnRelease
	 */
	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	/**
	 * @param shutdownOnRelease the shutdownOnRelease to set
	 */
	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	/**
	 * @return the liveStreamPacketizer
	 */
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	/**
	 * @param liveStreamPacketizer the liveStreamPacketizer to set
	 */
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	/**
	 * @return the liveStreamRepeater
	 */
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	/**
	 * @param liveStreamRepeater the liveStreamRepeater to set
	 */
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	
}
