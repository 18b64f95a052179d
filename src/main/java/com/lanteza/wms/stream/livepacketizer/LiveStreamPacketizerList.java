/*
 * Registry of packetizer definitions keyed by name, backed by a HashMap.
 * getLiveStreamPacketizerDefs returns the live map, so callers add or remove definitions through
 * it.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{	
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();
	
	public LiveStreamPacketizerList()
	{
	}
	
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}
	
	public List<String> getLiveStreamPacketizerNames()
	{
		// Returns a copy of the key set in no defined order, so changes to the returned list do
		// not affect the map.
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}
	
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		// Returns null when no definition has this name.
		return liveStreamPacketizerDefs.get(name);
	}
	
	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return this.liveStreamPacketizerDefs.containsKey(name);
	}


	@Override
	public String toString()
	{
		return String.format(FileChunk.toString(63 - 15, ""), liveStreamPacketizerDefs);
	}

	
}
