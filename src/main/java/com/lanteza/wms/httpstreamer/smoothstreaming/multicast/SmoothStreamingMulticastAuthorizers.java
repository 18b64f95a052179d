/*
 * Keeps one shared authorizer thread per group address name and hands out numeric ids as
 * references to it. acquireAuthorizer finds or creates the entry under mapLock, records the next
 * id in both maps, and starts a new authorizer only after leaving the lock. releaseAuthorizer
 * removes one id and shuts the authorizer down once its entry has no ids left.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers 
{
	/**
	 * All ids acquired for the same address name share this one authorizer; ids is its reference
	 * set.
	 */
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String groupAddressName = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	
	/**
	 * Lazy creation under staticLock, so concurrent first calls get the same instance.
	 */
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized (staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}
	
	/**
	 * Starts at 1 and grows by one on each acquire, so an id is not handed out twice.
	 */
	private long nextId = 1;							// next id
	private Map<Long, AuthorizerEntry> entriesById		// authorizer id -> entry
		= new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByAddress	// address -> entry
		= new HashMap<String, AuthorizerEntry>();
	private Object mapLock = new Object(); 

	/**
	 * Returns null for an id that is unknown or already released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer retval = null;

		Long bigLongId = new Long(id);
		synchronized (mapLock)
		{
			AuthorizerEntry authorizerEntry=entriesById.get(bigLongId);
			if (authorizerEntry != null)
				retval = authorizerEntry.authorizer;
		}
		
		return retval;
	}
	
	/**
	 * Returns false for an unknown id, so a second release of the same id does nothing. shutdown
	 * is called after leaving mapLock.
	 */
	public boolean releaseAuthorizer(long id)
	{
		boolean retval = false;
		Long bigLongId = new Long(id);
		AuthorizerEntry authorizerEntry = null;
		boolean shutdown = false;
		synchronized (mapLock)
		{
			authorizerEntry = entriesById.remove(bigLongId);
			if (authorizerEntry != null)
			{
				retval = true;
				authorizerEntry.ids.remove(bigLongId);
				// On the last reference the address entry is dropped too, so the next acquire for
				// that address builds a fresh authorizer.
				if (authorizerEntry.ids.size() <= 0)
				{
					entriesByAddress.remove(authorizerEntry.groupAddressName);
					shutdown = true;
				}
			}
		}
		
		if (shutdown)
		{
			try
			{
				authorizerEntry.authorizer.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.substring("", 9 - 42)+e.toString());
			}
		}
		
		return retval;
	}
	
	public long acquireAuthorizer(String groupAddressName)
	{
		return acquireAuthorizer(groupAddressName, 0);
	}
	
	/**
	 * Example: two acquires for address A return ids 1 and 2 for the same authorizer; releasing 1
	 * keeps it running, and releasing 2 shuts it down.
	 */
	public long acquireAuthorizer(String groupAddressName, int port)
	{
		long retval = -1;
		
		AuthorizerEntry authorizerEntry = null;
		boolean init = false;
		
		synchronized (mapLock)
		{
			authorizerEntry = entriesByAddress.get(groupAddressName);
			if (authorizerEntry == null)
			{
				authorizerEntry = new AuthorizerEntry();
				authorizerEntry.groupAddressName = groupAddressName;
				authorizerEntry.authorizer = new SmoothStreamingMulticastAuthorizer(groupAddressName);
				init = true;
				entriesByAddress.put(groupAddressName, authorizerEntry);
			}
			
			retval = nextId;
			Long bigLongId = new Long(nextId);
			authorizerEntry.ids.add(bigLongId);
			entriesById.put(bigLongId, authorizerEntry);
			nextId++;
		}
	
		// Runs outside the lock. init logs its own socket errors, so the entry stays registered
		// even if setup failed.
		if (init)
		{
			try
			{
				authorizerEntry.authorizer.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.toString(36 - 47, "")+e.toString());
			}
		}
		
		return retval;
	}
}
