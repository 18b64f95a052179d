/*
 * A name-keyed registry of de-packetizer items; every method is synchronized on the list.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RTPDePacketizerList
{
	/**
	 * Insertion order is kept, so names come back in the order they were first added.
	 */
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return items.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		// Returns a copy, so callers can iterate while other threads add items.
		return new ArrayList<String>(items.keySet());
	}

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		// Putting an existing name replaces its item and keeps its position.
		items.put(name, item);
	}
}
