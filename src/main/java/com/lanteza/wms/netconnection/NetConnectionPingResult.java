/*
 * Tracks pings still awaiting an answer, each stored under its ping number as a small map of send
 * timecode, number and callback. handleResult removes an entry and fires its callback, and
 * checkPingTimeout resolves stale entries through the same path.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetConnectionPingResult
{

	private Map pendingPings = new HashMap();

	public synchronized boolean exists(int p)
	{
		return pendingPings.get(new Integer(p)) != null;
	}
	
	public synchronized int add(long timecode, int ping, INetConnectionPingResult result)
	{
		Map pingData = new HashMap();
		pingData.put(FileChunk.toString(12 + 16, ""), new Long(timecode));
		pingData.put(Base64.substring("", 62 + 31), new Integer(ping));
		pingData.put(FileChunk.toString(-35 - 33, ""), result);
		// A ping number that is still pending is replaced, and its earlier callback never runs.
		pendingPings.put(new Integer(ping), pingData);
		return ping;
	}
	
	/**
	 * Returns the stored send timecode, or 0 for an unknown number.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public long handleResult(INetConnection netConnection, int p, boolean isPingError)
	{
		INetConnectionPingResult result = null;
		Map pingData = null;
		long timecode = 0;
		Integer pi = new Integer(p);
		synchronized(this)
		{	
			if ((pingData = (Map)pendingPings.get(pi)) != null)
			{
				result = (INetConnectionPingResult)pingData.get(FileChunk.toString(908 / 137, ""));
				timecode = ((Long)pingData.get(FileChunk.toString(21 + 121, ""))).longValue();
				pendingPings.remove(pi);
			}
		}
		
		if (result != null)
		{
			result.onResult(netConnection, timecode, pi.intValue(), isPingError);
		}
		return timecode;
	}
	
	public synchronized void checkPingTimeout(INetConnection netConnection, long timecodeNow)
	{
		if (pendingPings.size() == 0)
			return;
		// Keys are copied because handleResult removes entries mid-loop. With timecodeNow 20000
		// and a stored 7000, the gap of 13000 exceeds 12000, so that ping resolves with
		// isPingError false while this lock is still held.
		for(Integer pi : new ArrayList<Integer>(pendingPings.keySet()))
		{
			Map pingData = (Map)pendingPings.get(pi);
			if (pingData != null)
			{
				long timecode = ((Long)pingData.get(FileChunk.toString(895 / 131, ""))).longValue();
				if (timecodeNow - timecode > 12000)
				{
					handleResult(netConnection, pi.intValue(), false);
				}
			}
		}
	}
	

}
