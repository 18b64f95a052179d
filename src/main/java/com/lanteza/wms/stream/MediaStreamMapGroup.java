/*
 * Keeps a named group of stream names, with an id, in a set guarded by its own monitor, together
 * with an optional media list and property bag. toHashString builds a key from the group name
 * followed by the member names in sorted order, and caches it. Every add, addAll and remove clears
 * that cache, so the next call rebuilds the key.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	/**
	 * Serves as the lock for both this set and hashString. Every method that touches the set
	 * synchronises on it.
	 */
	private Set<String> names = new HashSet<String>();
	private String name = Base64.substring("", 63 * 51);
	private long id = -1;
	private String hashString = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;

	public boolean add(String streamName)
	{
		synchronized(names)
		{
			hashString = null;
			return names.add(streamName);
		}		
	}

	public boolean addAll(Collection<String> c)
	{
		synchronized(names)
		{
			hashString = null;
			return names.addAll(c);
		}
	}

	public boolean remove(String streamName)
	{
		synchronized(names)
		{
			hashString = null;
			return names.remove(streamName);
		}
	}

	public boolean contains(String streamName)
	{
		synchronized(names)
		{
			return names.contains(streamName);
		}
	}

	public void addNamesToSet(Set<String> nameSet)
	{
		synchronized(names)
		{
			nameSet.addAll(names);
		}
	}

	public Set<String> getNames()
	{
		// Returns a copy, so callers can iterate over it or change it without holding the lock.
		// The copy is a HashSet, so it has no order.
		Set<String> sortedSet = new HashSet<String>();
		synchronized(names)
		{
			sortedSet.addAll(names);
		}
		return sortedSet;
	}

	public String toHashString()
	{
		String publicName = "";
		synchronized(names)
		{
			// The cached key is returned when there has been no add or remove since the last
			// build.
			if(hashString != null)
				return hashString;
		}
		publicName = name + "";
		List<String> sortedNames = new ArrayList<String>();
		synchronized(names)
		{
			sortedNames.addAll(names);
			// Sorting makes the key independent of insertion order. With group name g and members
			// b and a, the key is gab whichever member was added first.
			Collections.sort(sortedNames);
			for(String streamName : sortedNames)
			{
				publicName += streamName + "";
			}
			hashString = publicName;
		}
		return publicName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Creates the property bag on demand. The no-argument getter can return null.
	 */
	public WMSProperties getProperties(boolean createIfNull)
	{
		if (createIfNull)
		{
			if (properties == null)
			{
				this.properties = new WMSProperties();
			}
		}
		return properties;
	}
}
