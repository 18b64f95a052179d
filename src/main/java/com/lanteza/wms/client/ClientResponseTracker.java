/*
 * Counts, under the object's lock, how many bytes of a response were queued and how many still
 * wait, so the sent count is their difference.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Byte and packet counts of one response written to a client, with the players' tracking info keyed by stream.
 */
public class ClientResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	public synchronized long incTotalSize(int size)
	{
		totalSize += size;
		// Every queued byte also counts as remaining until decRemaingSize takes it off; e.g.
		// incTotalSize(1000) then decRemaingSize(400) gives getSent() 400 and getRemaining() 600.
		remaining += size;
		return totalSize;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return totalSize;
	}

	public synchronized long getSent()
	{
		return totalSize - remaining;
	}

	/**
	 * Not synchronized, unlike the counters; both times stay -1 until set.
	 */
	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
