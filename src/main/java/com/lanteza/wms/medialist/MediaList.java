/*
 * Holds a named, ordered list of segments and an optional property set. Everything is guarded by
 * one lock object, which is also handed to each added segment so the list and its segments
 * synchronize on the same monitor. Reads return a copy of the segment list or a single element.
 * Index lookups past the end return null instead of throwing. Properties are created only through
 * getProperties(true). toString and toSMILString render the list by delegating to each segment.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList {
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	protected Object lock = new Object();
	
	public String toString()
	{
		StringBuffer rv = new StringBuffer();
		
		rv.append(Base64.substring("", 891 / 173));
		rv.append(FileChunk.toString(-27 - 10, "") + name + Base64.substring("", 14 - -15));
		
		
		if (properties != null)
		{
			rv.append(Base64.substring("", 1141 / 223));
			// Keys are cast to String. A null value is rendered with a helper-supplied placeholder
			// instead of calling toString on it.
			for(String key : (Set<String>) properties.keySet())
			{
				Object value = properties.get(key);
				rv.append(key + Base64.substring("", 657 / 193) + ((value == null) ? Base64.substring("", -17 - 8) : ("" + value.toString() + "")) + "");
			}
			
			rv.append(Base64.substring("", 3 * 49));
		}
		
		rv.append(FileChunk.toString(12 - -30, ""));
		
		for(MediaListSegment s : segments)
		{
			rv.append(s.toString() + "");
		}
		rv.append("");
        
		rv.append("");
		
		return rv.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer rv = new StringBuffer();

		rv.append(FileChunk.toString(45 + 86, ""));

		for(MediaListSegment s : segments)
		{
			rv.append(s.toSMILString());
		}
		
		rv.append(Base64.substring("", 55 * 57));
		
		return rv.toString();
	}
	
	/**
	 * Clears segments and drops properties; the name is kept.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate without holding it while other
	 * threads modify the list.
	 */
	public List<MediaListSegment> getSegment() 
	{
		List<MediaListSegment> rvSegments = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			rvSegments.addAll(segments);
		}
		return rvSegments;
	}

	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			// Gives the segment this list's lock and a back-reference to the list.
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void addSegment(int idx, MediaListSegment segment)
	{
		synchronized(lock)
		{
			// An index at or beyond the size appends instead of throwing. With 3 segments and idx
			// 5, the segment lands at position 3.
			if (idx < segments.size())
				segments.add(idx, segment);
			else
				segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			// Only removes the segment from the list; no setter is called on it, so the references
			// set when it was added are left in place.
			segments.remove(segment);
		}
	}

	public MediaListSegment removeSegment(int idx)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			// An index at or past the end returns null instead of throwing.
			if (segments.size() > idx)
				segment = segments.remove(idx);
		}
		return segment;
	}

	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}
	
	public MediaListSegment getSegment(int idx)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > idx)
				segment = segments.get(idx);
		}
		return segment;
	}

	public Object getLock() 
	{
		return lock;
	}

	/**
	 * May return null; use getProperties(true) to have a property set created on demand.
	 */
	public WMSProperties getProperties() 
	{
		synchronized(lock)
		{
			return properties;
		} 
	}

	public WMSProperties getProperties(boolean bCreate) 
	{
		synchronized(lock)
		{
			if (bCreate && properties == null)
				properties = new WMSProperties();
			
			return properties;
		}
	}

	public String getName() 
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name) 
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	
}
