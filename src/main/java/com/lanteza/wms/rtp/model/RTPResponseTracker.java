/*
 * Running counts of bytes and writes, plus send and completion times that stay -1 until set.
 */
package com.lanteza.wms.rtp.model;

/**
 * Counts the bytes and write requests of one RTSP response while MINA writes them.
 */
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	/**
	 * Adds to both totals, and remaining shrinks as decRemaingSize() reports written bytes; for
	 * example, adding 500 and 300 and then writing 500 leaves 300.
	 */
	public long incTotalSize(int size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public long getRemaining()
	{
		return remaining;
	}

	/**
	 * Paired with decPacketCount(), this counts the writes still outstanding.
	 */
	public void incPacketCount()
	{
		packetCount++;
	}

	public void decPacketCount()
	{
		packetCount--;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
