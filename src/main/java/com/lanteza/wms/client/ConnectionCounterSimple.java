/*
 * Keeps the same statistics as ConnectionCounter, namely accept and reject totals, the current
 * count, last-event times and per-reason reject data, but only as plain counters. There are no
 * listeners, no validator and no lk argument: callers pass the timestamps and call
 * incrementAccept, incrementReject and decrement directly. Each update and each getter holds the
 * object monitor, so readers see a consistent set of values.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	/**
	 * Counts both accepts and rejects, so it equals totalAccepted plus totalRejected.
	 */
	private long total = 0L;
	private long totalAccepted = 0L;
	private long totalRejected = 0L;
	/**
	 * Indexed by reason; only 0 and 1 are valid, and any other value throws while the monitor is
	 * held.
	 */
	private long rejectCounts[] = new long[2];
	/**
	 * Rises on each accept and falls only in decrement when wasCurrent is true.
	 */
	private long current = 0L;
	private Date lastConnectAcceptedTime = null;
	/**
	 * A stamp of 0 means no event yet, which formatStamp turns into a placeholder string.
	 */
	private long lastConnectAcceptedStamp = 0L;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0L;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0L;
	
	private Date[] lastRejectedByReasonTime = new Date[2];
	private long[] lastRejectedByReasonStamp = new long[2];
	
	public ConnectionCounterSimple()
	{
		resetRejectCounters();
	}

	/**
	 * Clears all three per-reason arrays in one loop, which requires them to be the same length as
	 * rejectCounts.
	 */
	private final void resetRejectCounters()
	{
		for (int i = 0; i < rejectCounts.length; i++)
		{
			rejectCounts[i] = 0L;
			lastRejectedByReasonTime[i] = null;
			lastRejectedByReasonStamp[i] = 0L;
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date timestamp, long clock)
	{
		synchronized (this)
		{
			lastConnectAcceptedTime = timestamp;
			lastConnectAcceptedStamp = clock;
			total++;
			totalAccepted++;
			current++;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date timestamp, long clock)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = timestamp;
			lastConnectRejectedStamp = clock;
			lastRejectedByReasonTime[reason] = timestamp;
			lastRejectedByReasonStamp[reason] = clock;

			rejectCounts[reason]++;
			total++;
			totalRejected++;
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder holder, boolean wasCurrent, Date timestamp, long clock)
	{
		synchronized (this)
		{
			lastDisconnectTime = timestamp;
			lastDisconnectStamp = clock;
			if (wasCurrent)
				current--;
		}
	}

	public synchronized long getCurrent()
	{
		return current;
	}
	
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;	
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastRejectedByReasonStamp[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastRejectedByReasonStamp[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastRejectedByReasonTime[reason];	
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastRejectedByReasonTime[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
	
	private final String formatDate(Date timestamp)
	{
		return timestamp == null ? Base64.substring("", 33 - 10) : FastDateFormat.getInstance(Base64.substring("", -19 - -9), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(timestamp);
	}
	
	private final String formatStamp(long clock)
	{
		return clock == 0 ? Base64.substring("", 1013 / 222) : StringUtils.stampToString(System.currentTimeMillis() - clock);
	
	}
}
