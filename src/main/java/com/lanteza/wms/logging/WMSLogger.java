/*
 * Wraps log4j logging so that each enabled event also publishes a set of global log values through
 * WMSLoggerFactory: three formatted renderings of the current date, the level, a status code, and
 * the message, category, subcategory and extension when given. Callers get instances from
 * getLogger, which may wrap an existing log4j Logger as a delegate; level checks and output then
 * go to that delegate instead of this logger. Every level-specific overload funnels into the
 * seven-argument log, which checks the level, records the values, calls Server.logNotifier if it
 * is set, writes the message and then clears the values, in that order.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	/**
	 * Shared by all instances; getLogger passes it to log4j so the logger it returns may already
	 * be a WMSLogger.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	/**
	 * When non-null, isEnabledFor and log use this logger instead of this object's own log4j
	 * state.
	 */
	private Logger delegate = null;
	
    /**
     * Returns the log4j logger for name as-is if it is already a WMSLogger; otherwise the factory
     * builds a new WMSLogger around it as the delegate.
     */
    public static WMSLogger getLogger(String name) 
    {
    	Object delegate = null;
    	Logger logger = Logger.getLogger(name, factory);
    	WMSLogger wlogger = null;
    	if (logger instanceof WMSLogger)
    		wlogger = (WMSLogger)logger;
    	else
    		wlogger = factory.forceNewLoggerInstance(name, logger);
    	return wlogger;
    }
	    
	public WMSLogger(String name, Logger delegate)
    {
	   // The superclass name is a prefix from Base64.substring followed by name, so it differs
	   // from name itself.
	   super(Base64.substring("", 444 / 133) + name);
	   this.delegate = delegate;
    }

	public WMSLogger(String name)
	{
		super(name);
	}
		
	/**
	 * FATAL and ERROR map to 500 and every other level to 200; for example WARN gives 200.
	 */
	private final int statusCodeFor(Level level)
	{
		if (level == Level.FATAL || level == Level.ERROR)
			return 500;
		return 200;		
	}
	
	/**
	 * Publishes the per-event values before output; any Exception is caught and printed, so a
	 * failure here skips the remaining steps but never reaches the caller.
	 */
	private final void recordLogValues(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String extension)
	{
		try
		{
			Date date = new Date();
	        // All three formats use the server's default time zone and locale and format the same
	        // Date, so the three values describe one instant.
	        FastDateFormat dfGmtDate = FastDateFormat.getInstance(Base64.substring("", 59 * 57), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	        FastDateFormat dfGmtTime = FastDateFormat.getInstance(FileChunk.toString(7 * 11, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	        FastDateFormat dfLocalTime = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	        
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(57 * 29, ""), dfGmtDate.format(date));
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-12 - 60, ""), dfGmtTime.format(date));
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(11 * 19, ""), dfLocalTime.format(date));
	
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(59 - 53, ""), level.toString());
	
	        // The status code is stored boxed as an Integer, not as text.
	        WMSLoggerFactory.putGlobalLogValue(Base64.substring("", -56 - 16), new Integer(statusCode));
	        
			// Null message, category, subcategory or extension leave whatever value was already
			// stored under that key.
			if (message != null)
		        WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(3 - 60, ""), message);
	
			if (category != null)
		        WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 60 + 28), category);
	
			if (subCategory != null)
		        WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 53 + 51), subCategory);
			
			if (extension != null)
			{
		        // The extension is stored under two keys.
		        WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 3 * 47), extension);
		        WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-35 - 23, ""), extension);
			}
			
	        WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 8 + 59));
	
			// Worker threads refresh their own values from the category and stream; any other
			// thread asks the Server to update its duration instead.
			Thread thread = Thread.currentThread();
			if (thread instanceof VHostWorkerThread)
				((VHostWorkerThread)thread).updateLoggingValues(category, stream);
			else
				Server.getInstance().updateLoggingDuration();
			
			// With a stream, its values are refreshed, and its duration is also updated when the
			// category matches one fixed value.
			if (stream != null)
			{
				stream.updateLoggingValues();
				if (category.equals(FileChunk.toString(90 - 47, "")))
					stream.updateLoggingDuration();
			}
	
			// If one global value is still missing after the steps above, the Server updates its
			// duration.
			if (WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(55 * 11, "")) == null)
				Server.getInstance().updateLoggingDuration();
		}
		catch(Exception e)
		{ 
			System.out.println(Base64.substring("", 957 / 179)+e.toString());
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Undoes recordLogValues after output: the stream clears its values, then seven fixed keys are
	 * removed; errors are printed, not thrown.
	 */
	private final void clearLogValues(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String extension)
	{
		try
		{
			if (stream != null)
				stream.clearLoggingValues();

			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", -71 + 102));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 706 / 177));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 39 * 11));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 764 / 110));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 61 * 25));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 33 * 59));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-8 - -16, ""));
		}
		catch(Exception e)
		{ 
			System.out.println(FileChunk.toString(21 * 57, "")+e.toString());
			e.printStackTrace(); 
		}
	}

	
	public boolean isWarnEnabled()
    {
        return isEnabledFor(Level.WARN);
    }

	public boolean isErrorEnabled()
    {
        return isEnabledFor(Level.ERROR);
    }

	public boolean isTraceEnabled()
    {
        return isEnabledFor(Level.TRACE);
    }

	public boolean isDebugEnabled()
    {
        return isEnabledFor(Level.DEBUG);
    }

	public boolean isInfoEnabled()
    {
        return isEnabledFor(Level.INFO);
    }
	
	/**
	 * Overridden so that all the isXxxEnabled helpers, and the check in log, follow the delegate's
	 * level settings when a delegate is present.
	 */
	@Override
	public boolean isEnabledFor(Priority level)
	{
		boolean isEnabled = false;
		if (delegate != null)
			isEnabled = delegate.isEnabledFor(level);
		else
			isEnabled = super.isEnabledFor(level);
		return isEnabled;
	}
	
	/**
	 * Central path for every overload; nothing is recorded or notified when the level is disabled.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String subCategory, int statusCode, String extension)
	{
		if (!isEnabledFor(level))
			return;
		
		// Values are recorded before the notifier and output calls and cleared only after them, so
		// both calls run while the values are in place.
		recordLogValues(level, message, stream, category, subCategory, statusCode, extension);
		
		// The notifier gets the full event, including stream and status code, which the plain
		// log4j call does not carry.
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, category, subCategory, statusCode, extension);
		
		// Only level and message reach log4j; the other fields travel through the global values.
		if (delegate != null)
			delegate.log(level, message);
		else
			super.log(level, message);
		
		clearLogValues(level, message, stream, category, subCategory, statusCode, extension);
	}
	
	/**
	 * The status code comes from statusCodeFor, so an ERROR here records 500 and an INFO records
	 * 200.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String subCategory)
	{		
		log(level, message, stream, category, subCategory, statusCodeFor(level), null);
	}

	public void log(Level level, String message, String category, String subCategory)
	{		
		log(level, message, null, category, subCategory, statusCodeFor(level), null);
	}

	/**
	 * Uses a fixed default category and an empty subcategory.
	 */
	public void log(Level level, String message)
	{
		log(level, message, null, FileChunk.toString(826 / 207, ""), "", statusCodeFor(level), null);
	}
	
	public void log(Level level, String message, IMediaStream stream)
	{		
		log(level, message, stream, FileChunk.toString(74 + 35, ""), "", statusCodeFor(level), null);
	}

	/**
	 * Short forms use a fixed category, an empty subcategory, a null extension and a hard-coded
	 * code: 200 for info, warn and debug, 500 for error and fatal.
	 */
	public void info(String message)
	{
		log(Level.INFO, message, null, FileChunk.toString(34 + 22, ""), "", 200, null);
	}
	
	public void info(String message, IMediaStream stream)
	{
		log(Level.INFO, message, stream, Base64.substring("", 47 * 41), "", 200, null);
	}
	
	public void info(String message, String category, String subCategory)
	{		
		log(Level.INFO, message, null, category, subCategory, 200, null);
	}

	/**
	 * The caller's status code is passed through unchanged, so a 404 given here is recorded as 404
	 * at INFO level.
	 */
	public void info(String message, String category, String subCategory, int statusCode, String extension)
	{		
		log(Level.INFO, message, null, category, subCategory, statusCode, extension);
	}

	public void info(String message, IMediaStream stream, String category, String subCategory, int statusCode, String extension)
	{		
		log(Level.INFO, message, stream, category, subCategory, statusCode, extension);
	}

	/**
	 * Records 500 directly, matching what statusCodeFor would give for ERROR.
	 */
	public void error(String message)
	{
		log(Level.ERROR, message, null, FileChunk.toString(254 / 39, ""), "", 500, null);
	}
	
	public void error(String message, IMediaStream stream)
	{
		log(Level.ERROR, message, stream, FileChunk.toString(47 * 31, ""), "", 500, null);
	}
	
	public void error(String message, String category, String subCategory)
	{		
		log(Level.ERROR, message, null, category, subCategory, 500, null);
	}

	/**
	 * An explicit status code overrides the 500 default, for example 503 is stored as 503.
	 */
	public void error(String message, String category, String subCategory, int statusCode, String extension)
	{		
		log(Level.ERROR, message, null, category, subCategory, statusCode, extension);
	}
	
	public void error(String message, IMediaStream stream, String category, String subCategory, int statusCode, String extension)
	{		
		log(Level.ERROR, message, stream, category, subCategory, statusCode, extension);
	}

	/**
	 * FATAL short forms record 500, like the ERROR ones.
	 */
	public void fatal(String message)
	{
		log(Level.FATAL, message, null, Base64.substring("", 5 * 55), "", 500, null);
	}
	
	public void fatal(String message, IMediaStream stream)
	{
		log(Level.FATAL, message, stream, Base64.substring("", -59 - -28), "", 500, null);
	}
	
	public void fatal(String message, String category, String subCategory)
	{		
		log(Level.FATAL, message, null, category, subCategory, 500, null);
	}

	public void fatal(String message, String category, String subCategory, int statusCode, String extension)
	{		
		log(Level.FATAL, message, null, category, subCategory, statusCode, extension);
	}

	public void fatal(String message, IMediaStream stream, String category, String subCategory, int statusCode, String extension)
	{		
		log(Level.FATAL, message, stream, category, subCategory, statusCode, extension);
	}

	/**
	 * DEBUG short forms record 200 and are dropped by log when DEBUG is not enabled.
	 */
	public void debug(String message)
	{
		log(Level.DEBUG, message, null, Base64.substring("", 37 * 31), "", 200, null);
	}
	
	public void debug(String message, IMediaStream stream)
	{
		log(Level.DEBUG, message, stream, Base64.substring("", 1021 / 210), "", 200, null);
	}
		
	public void debug(String message, String category, String subCategory)
	{		
		log(Level.DEBUG, message, null, category, subCategory, 200, null);
	}

	public void debug(String message, String category, String subCategory, int statusCode, String extension)
	{		
		log(Level.DEBUG, message, null, category, subCategory, statusCode, extension);
	}

	public void debug(String message, IMediaStream stream, String category, String subCategory, int statusCode, String extension)
	{		
		log(Level.DEBUG, message, stream, category, subCategory, statusCode, extension);
	}

	/**
	 * WARN records 200, not an error code, because only FATAL and ERROR count as errors here.
	 */
	public void warn(String message)
	{
		log(Level.WARN, message, null, FileChunk.toString(39 * 31, ""), "", 200, null);
	}
	
	public void warn(String message, IMediaStream stream)
	{
		log(Level.WARN, message, stream, Base64.substring("", 30 - -46), "", 200, null);
	}
	
	public void warn(String message, String category, String subCategory)
	{		
		log(Level.WARN, message, null, category, subCategory, 200, null);
	}

	public void warn(String message, String category, String subCategory, int statusCode, String extension)
	{		
		log(Level.WARN, message, null, category, subCategory, statusCode, extension);
	}
	
	/**
	 * Full-argument WARN form; the stream, if given, receives the value updates described in
	 * recordLogValues.
	 */
	public void warn(String message, IMediaStream stream, String category, String subCategory, int statusCode, String extension)
	{		
		log(Level.WARN, message, stream, category, subCategory, statusCode, extension);
	}
}
