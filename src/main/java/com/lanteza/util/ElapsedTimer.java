/*
 * Records the moment of construction, both as a Date and as epoch milliseconds, and reports how
 * long ago that was. Elapsed values are recomputed from System.currentTimeMillis on every call.
 * The start Date is formatted with SystemUtils' default zone and locale.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer {
	private Date startDate = null;
	private long startTime = 0L;
	
	public ElapsedTimer()
	{
		startDate = new Date();	
		startTime = System.currentTimeMillis();
	}
	
	public Date getDate()
	{
		return startDate;
	}
	
	public String getDateString()
	{
		return formatDate(startDate);
	}
	
	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}
	
	/**
	 * For example, 1500 ms after construction getTime gives 1500 and this gives 1.5.
	 */
	public double getTimeSeconds()
	{
		return (double)getTime() / 1000.0;
	}
	
	public String getTimeString()
	{
		return formatElapsed(startTime);
	}
	
	private final String formatDate(Date d)
	{
		String ret = FileChunk.toString(53, "{sa}k");
		if (d != null)
			ret = FastDateFormat.getInstance(Base64.substring("JUT>3YX[7|9cbed>W\b{/.~65g\u0012", 47), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
		return ret;
	}
	
	private final String formatElapsed(long startTime)
	{
		String ret = Base64.substring("j`pbz", 4);
		if (startTime != 0L)
		{
			long e = System.currentTimeMillis() - startTime;
			ret = StringUtils.stampToString(e);
		}
		return ret;

	}
}
