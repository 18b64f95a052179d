/*
 * Shared base for HTTP streaming adapters. It decides which request paths an adapter handles,
 * resolves stream names and DVR stream versions, and creates, validates and shuts down HTTP
 * streamer sessions. init reads the HTTPStreamerItem set through setHTTPStreamerItem to build the
 * path filters, the packetizer and repeater names and the session timeouts, so it must run before
 * canHandle, isLive or any session method. createSession registers a session with the short
 * new-session timeout; markSessionValid then checks it against the application instance's
 * connection counter, raises its timeout and attaches a clientless play stream, and
 * shutdownSession releases the connection. Every connection-counter call runs under the vhost
 * application write lock, and the accept, validate and disconnect results are rechecked by private
 * verify methods that end the process on a mismatch.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class ;
	
	public static final String PROP_PLAY_START_QUERY_PARAMETER 		= "" ;
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER	= "" ;
	
	public static final String QUERYSTR_SESSIONID       = "" ;
	public static final String QUERYSTR_AUDIOONLY       = "" ;
	public static final String QUERYSTR_PLAYSTART       = "" ;
	public static final String QUERYSTR_PLAYDURATION	= "" ;

	public static final String DATEFORMAT				= "" ;
	
    /**
     * Merged into by setProperties rather than replaced, so keys set earlier survive later calls;
     * init reads the two session timeouts from here.
     */
    protected WMSProperties                     	properties          = new WMSProperties() ;
    protected HTTPStreamerItem          			httpStreamerItem    = null ;
    protected IVHost                				vhost               = null ;
    /**
     * Filled only by init from the item's request filter; canHandle tests paths against it in list
     * order.
     */
    protected List<QuickFilter> 					filters             = new ArrayList<QuickFilter>() ;
    /**
     * Set by init from the streamer item; used by isLive, startLiveStreamRepeat and for non-DVR
     * streams in markSessionValid.
     */
    protected String                				liveStreamPacketizer= null ;
    protected String                				liveStreamRepeater  = null ;
    /**
     * Unlike the live pair, the DVR packetizer and repeater names are fixed when the object is
     * built and are not changed by init.
     */
    protected String                				dvrPacketizer       = Base64.substring("", 386 / 63) ;
    protected String                				dvrRepeater         = Base64.substring("", 66 - 20) ;
    /**
     * Timeout given to a session by createSession, before it is validated; init may override it
     * from properties.
     */
    protected int                   				newSessionTimeout   = 3000 ;
    /**
     * Timeout a session is switched to once markSessionValid accepts it; init may override it from
     * properties.
     */
    protected int                   				validSessionTimeout = 12000 ;
    protected String                				httpStreamerAdapterName = null ;
    protected String                				ID = "" ;
	/**
	 * Formatter for getHTTPDate, fixed to the GMT time zone; FastDateFormat instances are
	 * thread-safe, so one shared field serves all request threads.
	 */
	protected FastDateFormat						fastDateFormat = FastDateFormat.getInstance(FileChunk.toString(79 + 28, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale) ; 
	/**
	 * Used by determineDvrStreamVersion to pick a DVR stream version; that method catches and logs
	 * any exception from it.
	 */
	protected IDvrPlayerAdapter						dvrPlayerAdapter ;
	
    public WMSProperties getProperties()
    {
        return properties ;
    }

    
    /**
     * Copies every entry of the given map into the existing properties instead of keeping the
     * reference, so the caller can reuse its own map afterwards.
     */
    public void setProperties(WMSProperties properties)
    {
        this.properties.putAll(properties) ;
    }

    
    public HTTPStreamerItem getHTTPStreamerItem()
    {
        return this.httpStreamerItem ;
    }

    
    public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
    {
        this.httpStreamerItem = httpStreamerItem ;
    }

    
    public IVHost getVHost()
    {
        return this.vhost ;
    }

    
    public void setVHost(IVHost vhost)
    {
        this.vhost = vhost ;
    }

	/**
	 * Cheap path matcher built from one request-filter token: it checks a prefix, a suffix or
	 * accepts everything, without regular expressions.
	 */
	class QuickFilter
	{
		public final static int FILTER_UNKNOWN = -1, FILTER_STARTSWITH = 1, FILTER_ENDSWITH = 2, FILTER_REGEX = 3, FILTER_MATCHALL = 4 ;
		
		private String pattern = null ;
		private String operand = null ;
		private int filterType = FILTER_UNKNOWN ;
		
		/**
		 * The pattern is tested against three literals in turn and the first test that succeeds
		 * fixes the type. The suffix form drops the first character to get the operand, and the
		 * prefix form drops the last one. A pattern that passes none of the tests only logs a
		 * warning and stays FILTER_UNKNOWN.
		 */
		public QuickFilter(String pattern)
		{
			this.pattern = pattern ;
			
			if (pattern.equals(""))
			{
				filterType = FILTER_MATCHALL ;
			}
			else if (pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH ;
				operand = this.pattern.substring(1) ;
			}
			else if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH ;
				operand = this.pattern.substring(0, this.pattern.length()-1) ;
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.substring("", 19 * 19) + pattern) ;
			}
		}
		
		/**
		 * Types with no case here, including FILTER_UNKNOWN, fall through and return false, so a
		 * filter that failed to parse never matches a path.
		 */
		final boolean matches(String testStr)
		{
			switch (filterType)
			{
				case FILTER_STARTSWITH:
					return testStr.startsWith(operand) ;
				case FILTER_ENDSWITH:
					return testStr.endsWith(operand) ;
				case FILTER_MATCHALL:
					return true ;
			}
			
			return false ;
		}
	}
	
		
	/**
	 * Precondition: httpStreamerItem must already be set, because the lines after the filter block
	 * read it without a null check. Call it once, since every call appends the filters again to
	 * the same list.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String filterStr = httpStreamerItem.getRequestFilter() ;
			if (filterStr != null)
			{
				// Splits the filter setting into tokens; each one is trimmed, blank tokens are
				// skipped, and each remaining token becomes one QuickFilter.
				String[] filterStrArr = filterStr.split(FileChunk.toString(29 - 5, "")) ;
				for(int i=0; i<filterStrArr.length; i++)
				{
					String pattern = filterStrArr[i].trim() ;
					if (pattern.length() > 0)
					{
						filters.add(new QuickFilter(pattern)) ;
					}
				}
			}
		}
			
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer() ;
		liveStreamRepeater   = httpStreamerItem.getLiveStreamRepeater() ;
		
		httpStreamerAdapterName = httpStreamerItem.getName() ;
		// Property values override the field defaults; a missing property keeps the value the
		// field already holds.
		newSessionTimeout      = getProperties().getPropertyInt(Base64.substring("", 1240 / 180), newSessionTimeout) ;
        validSessionTimeout    = getProperties().getPropertyInt(Base64.substring("", 56 - -27), validSessionTimeout) ;
	}

	public String getAdapterName()
	{
		return httpStreamerAdapterName ;
	}
	
	public String getID()
	{
		return ID ;
	}

	public void setID(String iD)
	{
		ID = iD ;
	}

	/**
	 * A non-live stream gets null. Any live stream, repeater or not, gets the fixed DVR packetizer
	 * name, because isRepeater is not read here.
	 */
	protected String determineDvrId(boolean isLive, boolean isRepeater)
	{
		if (isLive == false)
			return null ;
		
		return dvrPacketizer ;
	}
	
	/**
	 * Repeater takes precedence over live: (live=true, repeater=true) gives 3, (true, false) gives
	 * 1, and (false, false) gives 2.
	 */
	protected int determineSessionType(boolean isLive, boolean isRepeater)
	{
		int sessionType = 2 ;
		if (isRepeater)
		{
			sessionType = 3 ;
		}
		else if (isLive)
		{
			sessionType = 1 ;
		}
		
		return sessionType ;
	}

	/**
	 * Key matching ignores case because each key is upper-cased before the comparison; only the
	 * key matters, never its value.
	 */
	protected boolean isDvr(Map<String, String> queryStrMap)
	{
		Set<String> keySet = queryStrMap.keySet() ;
		for(String key : keySet)
		{
			if (key.toUpperCase().equals(FileChunk.toString(660 / 132, "")))
			{
				return true ;
			}
		}

		return false ;
	}
	
	/**
	 * Returns a new HashMap and leaves the source map unchanged. Keys whose upper-cased form
	 * equals this method's constant are dropped, and every other entry is copied as is.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> srcQueryStrMap)
	{
		Map<String, String> dstQueryStrMap = new HashMap<String, String>() ;
		Set<String> keySet = srcQueryStrMap.keySet() ;
		for(String key : keySet)
		{
			if (key.toUpperCase().equals(FileChunk.toString(-62 - -40, "")) == false)
			{
				dstQueryStrMap.put(key, srcQueryStrMap.get(key)) ;
			}
		}

		return dstQueryStrMap ;
	}
	
	/**
	 * Reads the version from the session's DVR info first, so one session keeps the same version
	 * of a stream. Only on a miss does it ask determineDvrStreamVersion, and it caches a non-null
	 * result when the session has DVR info. With no session, or no DVR info on it, every call
	 * looks the version up again.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession httpSession, String streamName)
	{
		DvrSessionInfo sessionInfo = null ;
		String highestVersionName = null ;
		
		if (httpSession != null)
		{
			sessionInfo = httpSession.getDvrSessionInfo() ;
		}
		
		if (sessionInfo != null)
		{
			highestVersionName = sessionInfo.getStreamVersionName(streamName, false) ;
		}
		
		if (highestVersionName == null)
		{
			// A null query map is passed so the lookup does not write into any request map; the
			// session cache below takes that role.
			highestVersionName = determineDvrStreamVersion(null, streamManager, streamName) ;
			if (highestVersionName != null && sessionInfo != null)
			{
				sessionInfo.putStreamVersionMapping(streamName, highestVersionName) ;
			}
		}
		
		return highestVersionName ;
	}
	
	/**
	 * Delegates to dvrPlayerAdapter. When a query map is given and both the name and the result
	 * are non-null, it also stores name to version in that map. Any exception is logged and the
	 * method returns whatever was assigned before it, usually null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> queryStrMap, IDvrStreamManager baseStreamManager, String ceckStreamName)
	{
		String highestVersionName = null ;
		try
		{
			highestVersionName = dvrPlayerAdapter.determineStreamVersion(baseStreamManager, ceckStreamName) ;
			if (ceckStreamName != null && highestVersionName != null)
			{ 
				if (queryStrMap != null)
				{
					queryStrMap.put(ceckStreamName, highestVersionName) ;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.substring("", 58 + 63), FileChunk.toString(11 * 31, ""), baseStreamManager.getContextStr(), ceckStreamName, e.toString()), e) ;
		}

		return highestVersionName ;
	}
	
	/**
	 * True when the application instance contains either the live packetizer or the live repeater
	 * name.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean isLiveRepeater = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer) ;
		boolean isLive = appInstance.containsLiveStreamPacketizer(liveStreamRepeater) ;
		return isLiveRepeater || isLive ;
	}
	
	/**
	 * Checks the live repeater first, then the DVR repeater; either one makes the instance a
	 * repeater.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		if (appInstance.containsLiveStreamPacketizer(liveStreamRepeater))
		{
			return true ;
		}

		if (appInstance.containsLiveStreamPacketizer(dvrRepeater))
		{
			return true ;
		}

		return false ;
	}

	/**
	 * The first matching filter decides. With no filters, because the item had no request filter
	 * or init has not run, no path is handled.
	 */
	public boolean canHandle(String httpPath)
	{
		for(QuickFilter filter : filters)
		{
			if (filter.matches(httpPath))
			{
				return true ;
			}
		}

		return false ;
	}

	/**
	 * Does nothing when no repeater media-caster definition is configured. Failures are logged and
	 * not rethrown, so the caller carries on as if the repeat had started.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appCtx, String streamName)
	{
		try
		{
			MediaCasterItem mcItem = appCtx.getRepeaterMediaCasterDef() ;
			if (mcItem != null)
			{
				IApplicationInstance appInstance = appCtx.getAppInstance() ;
	
				appInstance.getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, mcItem) ;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 150 / 40) + e.toString()) ;
		}
	}

	/**
	 * Same as startLiveStreamRepeat but with the fixed DVR packetizer and repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appCtx, String streamName)
	{
		try
		{
			MediaCasterItem mcItem = appCtx.getRepeaterMediaCasterDef() ;
			if (mcItem != null)
			{
				IApplicationInstance appInstance = appCtx.getAppInstance() ;

				appInstance.getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, mcItem) ;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.substring("", 55 * 15) + e.toString()) ;
		}
	}

	/**
	 * Creates a stream with no client connection at the next free index of the instance's stream
	 * map.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName)
	{
		MediaStreamMap streams = appInstance.getStreams() ;
		return streams.getStreamClientless(streams.getNextStreamIndex(), streamName) ;
	}
	
	/**
	 * Separates the extension from the name, trims the name at the token position unless the first
	 * marker is present, and then marks the stream open, playing and named. Repeater streams also
	 * get their player reset, interrupted and restarted so playback begins again from the source.
	 * The vhost, application and instance names are then put into the global log values before the
	 * stream is logged.
	 */
	protected void initStream(IMediaStream stream, String streamName, String streamExt, boolean isRepeater)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance() ;
		appInstance.getModFunctions() ;

		String playName = streamName ;
		
		String streamQueryStr = null ;

		String[] streamParts = ModuleUtils.decodeStreamExtension(playName, FileChunk.toString(58 + 52, "")) ;
		playName = streamParts[0] ;
		String playExt = streamParts[1] ;
		
		boolean decodeQueryStr = playName.indexOf(FileChunk.toString(47 * 9, "")) >= 0 ;
		// The name is cut only when the first marker is absent and the token is found; otherwise
		// it is kept whole.
		int tokenPos = playName.indexOf("") ;
		if (!decodeQueryStr && tokenPos >= 0)
			playName = playName.substring(0, tokenPos) ;

		stream.setOpen(true) ;
		stream.setPlay(true) ;
		stream.setName(playName, streamQueryStr, playExt, streamExt, 0, -1, 1) ;
		stream.setIsPlaying(true) ;

		IMediaStreamPlay player = stream.getPlayer() ;
		if (isRepeater && player != null)
		{
			player.reset(true) ;
			player.interruptPlay() ;
			player.startPlay() ;
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(7 * 9, ""), appInstance.getVHost().getName()) ;
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-30 - 58, ""), appInstance.getApplication().getName()) ;
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-13 - -12, ""), appInstance.getName()) ;

		WMSLoggerFactory.getLogger(loggerClass).info(null, stream, Base64.substring("", 34 + 87), "", 200, null) ;
	}

	/**
	 * Writes each request header to standard output, one per line, in the order getHeaderNames
	 * returns them.
	 */
	protected void dumpHeaders(IHTTPRequest httpRequest)
	{
		for(String headerName : httpRequest.getHeaderNames())
		{
			String headerValue = httpRequest.getHeader(headerName) ;
			System.out.println(headerName + "" + headerValue) ;
		}
	}

	/**
	 * Returns null for a null or empty cookie string or when no piece matches. Pieces are trimmed
	 * and blank ones skipped; the first piece with the expected prefix and a separator wins, so
	 * later cookies with the same prefix are ignored.
	 */
	protected String parseSessionId(String cookieStr)
	{
		String sessionId = null ;
		if (cookieStr != null && cookieStr.length() > 0)
		{
			String[] cookieStrArr = cookieStr.split(FileChunk.toString(-51 - 44, "")) ;
			for(int i=0; i<cookieStrArr.length; i++)
			{
				String tempCookieStr = cookieStrArr[i].trim() ;
				if (tempCookieStr.length() > 0)
				{
					if (tempCookieStr.startsWith(FileChunk.toString(731 / 136, "")))
					{
						int pos = tempCookieStr.indexOf("") ;
						if (pos >= 0)
						{
							return tempCookieStr.substring(pos+1) ;
						}
					}
				}
			}
		}
		
		return sessionId ;
	}
	
	/**
	 * Builds a key by copying ModuleConnect.keyBytes and XORing byte i with seed byte (i+11) mod
	 * seed length. For a 4-byte key and a 3-byte seed, bytes 0 to 3 use seed bytes 2, 0, 1 and 2.
	 * The same array goes to the counter and is returned, so it reflects any change the counter
	 * makes to it. verifyAcceptance checks the result.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		byte[] keyBytes = new byte[ModuleConnect.keyBytes.length] ;
		System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length) ;

		BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(-10 - 32, "")) ;
		byte[] seedInfo = sinfo.toByteArray() ;
		for(int i=0; i<keyBytes.length; i++)
		{
			keyBytes[i] ^= seedInfo[(i+11)%seedInfo.length] ;
		}

		// The vhost application write lock serialises connection-count changes with the
		// application lookups in getHTTPStreamerAppContext; the finally block unlocks it even when
		// the counter throws.
		ReadWriteLock vhostAppLock = appInstance.getVHost().getApplicationLock() ;
		vhostAppLock.writeLock().lock() ;
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), keyBytes) ;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.toString(57 - 34, "") + e.toString()) ;
		}
		finally
		{
			vhostAppLock.writeLock().unlock() ;
		}

		return keyBytes ;
	}

	/**
	 * Same key derivation and locking as acceptNewConnection, but it records a rejection with the
	 * given clone limit. Its result is not verified by the callers shown here.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session, int connectCloneLimit)
	{
		byte[] keyBytes = new byte[ModuleConnect.keyBytes.length] ;
		System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length) ;

		BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(458 / 120, "")) ;
		byte[] seedInfo = sinfo.toByteArray() ;
		for(int i=0; i<keyBytes.length; i++)
		{
			keyBytes[i] ^= seedInfo[(i+11)%seedInfo.length] ;
		}

		ReadWriteLock vhostAppLock = appInstance.getVHost().getApplicationLock() ;
		vhostAppLock.writeLock().lock() ;
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), connectCloneLimit, keyBytes) ;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.substring("", 90 + 95) + e.toString()) ;
		}
		finally
		{
			vhostAppLock.writeLock().unlock() ;
		}

		return keyBytes ;
	}

	/**
	 * Same key derivation and locking as acceptNewConnection; shutdownSession checks the result
	 * with verifyDisconnection.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		byte[] keyBytes = new byte[ModuleConnect.keyBytes.length] ;
		System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length) ;

		BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(241 / 63, "")) ;
		byte[] seedInfo = sinfo.toByteArray() ;
		for(int i=0; i<keyBytes.length; i++)
		{
			keyBytes[i] ^= seedInfo[(i+11)%seedInfo.length] ;
		}

		ReadWriteLock vhostAppLock = appInstance.getVHost().getApplicationLock() ;
		vhostAppLock.writeLock().lock() ;
		try
		{
			appInstance.getConnectionCounter().disconnect(session.getConnectionHolder(), keyBytes) ;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.substring("", 113 + 114) + e.toString()) ;
		}
		finally
		{
			vhostAppLock.writeLock().unlock() ;
		}

		return keyBytes ;
	}

	/**
	 * Unlike the other counter methods, the copied key is not XORed here. The key is returned only
	 * when the counter accepts the session; a refusal or an exception leaves isValid false and
	 * gives null, and markSessionValid reads null as a rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		boolean isValid = false ;

		byte[] keyBytes = new byte[ModuleConnect.keyBytes.length] ;
		System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length) ;

		ReadWriteLock vhostAppLock = appInstance.getVHost().getApplicationLock() ;
		vhostAppLock.writeLock().lock() ;
		try
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), keyBytes) ;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.substring("", 533 / 77) + e.toString()) ;
		}
		finally
		{
			vhostAppLock.writeLock().unlock() ;
		}

		if (isValid)
			return keyBytes ;

		return null ;
	}

	/**
	 * Requires httpStreamerItem to be set, because the call is passed straight through to it.
	 */
	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency() ;
	}

	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName) ;
	}

	/**
	 * Starts from the input name, so a parse failure or a null decode result leaves the original
	 * name in place. Only names containing the marker are decoded as live URLs; other names become
	 * the parsed id name.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamName)
	{
		String resolvedName = streamName ;
		
		try
		{
			streamName = MediaCasterItem.parseIdString(streamName).getName() ;
			
			if (streamName.indexOf(Base64.substring("", 70 - 31)) >= 0)
			{
				String resolvedStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamName) ;
				if (resolvedStreamName != null)
				{
					resolvedName = resolvedStreamName ; 
				}
			}
			else
			{
				resolvedName = streamName ;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(21 * 61, "") + e.toString()) ;
		}
		
		return resolvedName ;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String vhostName, String appInstanceName, String httpStreamerName)
	{
    	return getHTTPStreamerAppContext(vhost, vhostName, appInstanceName, httpStreamerName, false) ;
	}

	/**
	 * With createServer false, a context is returned only when the application looked up by
	 * vhostName and the named instance are already loaded. Either way, the instance must contain
	 * this adapter's name. Exceptions are logged at info level and give null; the lock is held
	 * across the whole lookup.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String vhostName, String appInstanceName, String httpStreamerName, boolean createServer)
	{
		IApplicationInstance appInstance = null ;
		IHTTPStreamerApplicationContext httpStreamApplicationContext = null ;
		
		ReadWriteLock vhostAppLock = vhost.getApplicationLock() ;
		vhostAppLock.writeLock().lock() ;
		try
		{
			if (createServer || vhost.isApplicationLoaded(vhostName))
			{
				IApplication app = vhost.getApplication(vhostName) ;
				if (app != null)
				{
					if (createServer || app.isAppInstanceLoaded(appInstanceName))
					{
						appInstance = app.getAppInstance(appInstanceName) ;
					}
				}
				
				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
				{
					httpStreamApplicationContext = appInstance.getHTTPStreamerApplicationContext(httpStreamerName, true) ;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(-66 - -4, "") + e.toString()) ;
		}
		finally
		{
			vhostAppLock.writeLock().unlock() ;
		}
		
		return httpStreamApplicationContext ;
	}
	
	/**
	 * Every field, including the new-session timeout and the timeout flag, is set before
	 * addSession, so the registered session is complete as soon as others can see it. The id comes
	 * from the vhost's session list, keyed by the client IP.
	 */
	protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, String clientIp)
	{
        IVHost vhost = appInstance.getVHost() ;
        HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions() ;
        
        httpSession.setSessionId(httpSessions.getNextSessionId(clientIp)) ;
        httpSession.setVHost(vhost) ;
        httpSession.setSessionTimeout(newSessionTimeout) ;
        httpSession.setTimeoutSession(true) ;
        httpSession.setHTTPStreamerAdapter(this) ;
        httpSession.setAppInstance(appInstance) ;
        httpSessions.addSession(httpSession) ;
        
        return httpSession ;
	}
	
	/**
	 * Each listener call has its own try block, so one failing listener does not stop the later
	 * ones. Cupertino and Smooth Streaming sessions are chosen by class, San Jose by protocol
	 * number with a cast; a failed cast is caught and logged like any other error.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
        IVHost vhost = appInstance.getVHost() ;
        HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions() ;

        try { httpSessions.notifySessionCreate(httpSession) ; }
        catch (Exception e) {WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 31 * 45) + e.toString()) ;}

        try { appInstance.getModFunctions().onHTTPSessionCreate(httpSession) ; }
        catch (Exception e) {WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", -63 - 7) + e.toString()) ; }

        if (httpSession instanceof HTTPStreamerSessionCupertino)
        {
        	try { appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino) httpSession) ; }
        	catch (Exception e) {WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(59 - -2, "") + e.toString()) ; }
        }

        if (httpSession instanceof HTTPStreamerSessionSmoothStreamer)
        {
        	try { appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer) httpSession) ; }
        	catch (Exception e) {WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(69 + 46, "") + e.toString()) ; }
        }

        // protocol 2 is San Jose
        if (httpSession.getSessionProtocol() == 2)
        {
        	try { appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose) httpSession) ; }
        	catch (Exception e) {WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(21 * 21, "") + e.toString()) ; }
        }
	}
	
	/**
	 * Does nothing for a null instance. Otherwise it releases the connection and, when a key comes
	 * back, checks it, ending the process on a mismatch.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if (appInstance != null)
		{
			byte[] seedKey = disconnectConnection(appInstance, httpSession) ;
			if (seedKey != null)
				verifyDisconnection(seedKey) ;
		}
	}
	
	/**
	 * With no instance the session is only deactivated. A refused session is deactivated, recorded
	 * as rejected and logged with status 413. An accepted one is verified twice, added to the
	 * instance, given the longer timeout under its lock and marked validated. It is logged with
	 * 200 and then given a clientless play stream.
	 */
	protected void markSessionValid(IApplicationInstance appInstance, String httpVersion, String clientCmd, String clientUri, String clientIp, IHTTPStreamerSession httpSession, String streamName)
	{
		if (appInstance == null)
		{
			httpSession.setActive(false) ;
		}
		else
		{
			byte[] seedKey = validateNewConnection(appInstance, httpSession) ;
			if (seedKey == null)
			{	
	            httpSession.setActive(false) ;
	           	rejectNewConnection(appInstance, httpSession, 0) ;
			
				httpSession.updateLoggingValues() ;
		        WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, clientIp, Base64.substring("", 7 * 51), 413, httpSession.getSessionId()) ;        
		        httpSession.clearLoggingValues() ;
			}
			else
			{
				verifyValidation(seedKey) ;

				seedKey = acceptNewConnection(appInstance, httpSession) ;
				verifyAcceptance(seedKey) ;

				appInstance.addHTTPStreamerSession(httpSession) ;
		
				// The timeout and the validated flag change together under the session lock, so
				// anything holding the lock sees both or neither.
				synchronized(httpSession.getLock())
				{
					httpSession.setSessionTimeout(validSessionTimeout) ;
					((HTTPStreamerSessionBase)httpSession).setValidated(true) ;
				}
		        
				httpSession.updateLoggingValues() ;
		        WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, clientIp, FileChunk.toString(-9 - -30, ""), 200, httpSession.getSessionId()) ;        
		        httpSession.clearLoggingValues() ;
		        
		        boolean isRepeater = isRepeater(appInstance) ;

	        	// The play name comes from properties, and repeaters may override it with a second
	        	// property that falls back to the first.
	        	String playName = properties.getPropertyStr(FileChunk.toString(5 * 15, "")) ;
	        	if (isRepeater)
	        	{
	        		playName = properties.getPropertyStr(Base64.substring("", 10 - -52), playName) ;
	        	}
	        	
	        	IMediaStream stream = createStream(appInstance, playName) ;
	        	stream.setHTTPStreamerSession(httpSession) ;

	 			// Sessions carrying DVR info use the fixed DVR packetizer pair; all others use the
	 			// live pair read in init.
	 			if (httpSession != null && httpSession.getDvrSessionInfo() != null)
				{
	 				stream.setLiveStreamPacketizer(dvrPacketizer) ;
	 				stream.setLiveStreamRepeater(dvrRepeater) ;
				}
				else
				{
        	        stream.setLiveStreamPacketizer(liveStreamPacketizer) ;
        	        stream.setLiveStreamRepeater(liveStreamRepeater) ;
				}

	 			// For content type 2, media-caster play is switched off before the stream is
	 			// initialised.
	 			if (appInstance.getMediaReaderContentType(clientCmd) == 2)
	 			{
	 				stream.setMediaCasterPlay(false) ;
	 			}
	
	 			initStream(stream, httpVersion, clientUri, isRepeater) ;
	 			httpSession.setStream(stream) ;
			}
		}
	}
	
	/**
	 * Rebuilds the expected bytes from ModuleConnect.keyBytes and two seed arrays at offsets 3, 8,
	 * 2 and 1, then compares them with seedKey byte by byte. For i=0 with seed lengths 4 and 5 it
	 * uses sinfoa[3], sinfo[0], sinfoa[2] and sinfo[1]. The first mismatch is logged and the JVM
	 * exits with status 1. seedKey must be at least as long as ModuleConnect.keyBytes, or indexing
	 * throws.
	 */
	private static void verifyValidation(byte[] seedKey)
	{
		byte[] keyBytes = new byte[ModuleConnect.keyBytes.length] ;
		System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length) ;
		BigInteger sinfoBI = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 837 / 134)) ;
		BigInteger sinfoBIa = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(27 - -4, "")) ;
		byte[] sinfo = sinfoBI.toByteArray() ;
		byte[] sinfoa = sinfoBIa.toByteArray() ;
		for(int i=0; i<ModuleConnect.keyBytes.length; i++) 
		{
			keyBytes[i] ^= sinfoa[(i+3)%sinfoa.length] ;
			keyBytes[i] ^= sinfo[(i+8)%sinfo.length] ;
			keyBytes[i] ^= sinfoa[(i+2)%sinfoa.length] ;
			keyBytes[i] ^= sinfo[(i+1)%sinfo.length] ;
			if (keyBytes[i] != seedKey[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(770 / 167, "") + seedKey[i] + "" + keyBytes[i]) ;
				System.exit(1) ;
			}
		}
	}
	
	/**
	 * Expected byte i is the key byte XORed with sinfo[(i+11) mod length] and sinfoa[(i+8) mod
	 * length]; any mismatch logs both bytes and exits the JVM with status 1.
	 */
	private static void verifyDisconnection(byte[] seedKey)
	{
		byte[] keyBytes = new byte[ModuleConnect.keyBytes.length] ;
		System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length) ;
		BigInteger sinfoBI = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 25 * 59)) ;
		BigInteger sinfoBIa = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 33 + 27)) ;
		byte[] sinfo = sinfoBI.toByteArray() ;
		byte[] sinfoa = sinfoBIa.toByteArray() ;
		for(int i=0; i<ModuleConnect.keyBytes.length; i++) 
		{
			keyBytes[i] ^= sinfo[(i+11)%sinfo.length] ;
			keyBytes[i] ^= sinfoa[(i+8)%sinfoa.length] ;
			if (seedKey[i] != keyBytes[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 1085 / 193) + seedKey[i] + "" + keyBytes[i]) ;
				System.exit(1) ;
			}
		}
	}

	/**
	 * Same two-step derivation as verifyDisconnection. On a mismatch it also logs the starting
	 * byte, each XOR step and all array lengths before exiting with status 1.
	 */
	private static void verifyAcceptance(byte[] seedKey)
	{
		byte[] keyBytes = new byte[ModuleConnect.keyBytes.length] ;
		System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length) ;
		BigInteger sinfoBI = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", -28 - 5)) ;
		BigInteger sinfoBIa = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 116 + 126)) ;
		byte[] sinfo = sinfoBI.toByteArray() ;
		byte[] sinfoa = sinfoBIa.toByteArray() ;
		for(int i=0; i<ModuleConnect.keyBytes.length; i++) 
		{
			byte original = keyBytes[i] ;
			// The compound assignments update keyBytes[i] in place and keep each step's result for
			// the error message.
			byte firstPass = keyBytes[i] ^= sinfo[(i+11)%sinfo.length] ;
			byte secondPass = keyBytes[i] ^= sinfoa[(i+8)%sinfoa.length] ;
			if (seedKey[i] != keyBytes[i]) {
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", -3 - -43) + seedKey[i] + Base64.substring("", 55 + 19) + keyBytes[i] + Base64.substring("", 653 / 131) + original + "" + firstPass + "" + secondPass + "" + Base64.substring("", 48 - -12) + sinfo.length + "" + sinfoa.length + Base64.substring("", 524 / 78) + seedKey.length + "" + ModuleConnect.keyBytes.length + "" + keyBytes.length + "");
				System.exit(1) ;
			}
		}
	}
	
	/**
	 * Results are cached per session under the raw name, so a repeated name returns the cached
	 * parts unchanged. A new entry resolves the play alias, separates the extension and, for
	 * transrate, maps the repeater name and re-derives the resolved name from it. A missing
	 * extension gets a default chosen by the name's suffix. Entries are stored only when newly
	 * built and a session exists.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isTransRate, String streamName)
	{
		HTTPStreamerStreamNameParts streamNameParts = null ;
		if (httpSession != null)
		{
			streamNameParts = httpSession.getStreamNameParts(streamName) ;
		}
		
		boolean resolved = false ;
		if (streamNameParts == null)
		{
			streamNameParts = new HTTPStreamerStreamNameParts() ;
			resolved = true ;
			streamNameParts.originalName = streamName ;
			streamNameParts.streamExt = null ;

			streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpSession) ;
	
			String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt) ;
			streamNameParts.resolvedName = streamNameArr[0] ;
			streamNameParts.streamExt = streamNameArr[1] ;
	
			streamNameParts.repeaterName = streamNameParts.resolvedName ;
			if (isTransRate && streamNameParts.repeaterName != null)
			{
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName) ;
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName) ;
			}
	
			if (streamNameParts.streamExt == null)
			{
				String lowerName = streamNameParts.resolvedName.toLowerCase() ;
				if (!lowerName.endsWith(FileChunk.toString(31 * 7, "")) && !lowerName.endsWith(Base64.substring("", 38 - 16)))
				{
					streamNameParts.streamExt = FileChunk.toString(55 * 7, "") ;
				}
				else
				{
					streamNameParts.streamExt = FileChunk.toString(53 * 55, "") ;
				}
			}
		}

		if (resolved && httpSession != null)
		{
			httpSession.putStreamNameParts(streamName, streamNameParts) ;
		}

		return streamNameParts ;
	}

	/**
	 * Current time in GMT through the shared formatter, with a fixed suffix appended.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + Base64.substring("", -20 - -15) ;
	}

	/**
	 * Joins vhost name, instance context string and transrate in that order into one key string.
	 */
	public String getStreamDomainStr(IApplicationInstance httpStreamerAppInstance, String transrate)
	{
		return httpStreamerAppInstance.getVHost().getName() + "" + httpStreamerAppInstance.getContextStr() + "" + transrate ;
	}

	/**
	 * Only vhost worker threads keep an instance context; on any other thread the call does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread currentThread = Thread.currentThread() ;
		if (currentThread instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)currentThread).setAppInstance(appInstance) ;
		}
	}
	
	/**
	 * Returns 0 for a missing parameter or unparsable text. The first regex match is removed, the
	 * rest trimmed and passed to Long.decode, which also reads hex and octal: 0x1F gives 31 and
	 * 010 gives 8.
	 */
	protected long parseLongQueryParam(Map<String, String> queryStrMap, String paramName)
	{
		long retValue = 0 ;
		
		String valueStr = queryStrMap.get(paramName) ;
		if (valueStr != null)
		{
			try
			{
				valueStr = valueStr.replaceFirst(Base64.substring("", 74 + 26), "") ;
				valueStr = valueStr.trim() ;
				retValue = Long.decode(valueStr) ;
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", -11 - 59), paramName, valueStr)) ; 
			}
		}
		
		return retValue ;
	}

	/**
	 * Keeps the order and size of the input list. Each entry that cannot be parsed, null included,
	 * becomes -1, so ["800", "abc"] gives [800, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitratesList)
	{
		List<Long> bitratesListLong = new ArrayList<Long>() ;
		for(String bitrate : bitratesList)
		{
			try
			{
				long bitrateInt = Long.parseLong(bitrate) ;     
				bitratesListLong.add(bitrateInt) ;
			}
			catch (Exception e)
			{
				bitratesListLong.add((long) -1) ;
			}
		}

		return bitratesListLong ;
	}

	/**
	 * Collects one store per stream name in the index, using the session-cached version from
	 * getOrDetermineDvrStreamVersion. Names with no stream manager or no store for that version
	 * are logged and skipped, so the list can be shorter than the names, or empty.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String src, IHTTPStreamerSession httpSession, IHTTPStreamerSanJoseIndex smilObj)
	{
		List<String> streamNames = smilObj.getStreamNames() ;
		
		List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>() ;
		
		for(String streamName : streamNames)
		{
			IDvrStreamManager baseStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, src, streamName, false) ;
			if (baseStreamManager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(27 * 47, ""), Base64.substring("", -47 - 12), streamName)) ;
				continue ;
			}

			String highestVersionName = getOrDetermineDvrStreamVersion(baseStreamManager, httpSession, streamName) ;
			IDvrStreamStore streamStore = baseStreamManager.getStreamStore(highestVersionName) ;
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(42 - -18, ""), Base64.substring("", 60 - 12), highestVersionName)) ;
				continue ;
			}
			
			dvrStreamStores.add(streamStore) ;
		}
		
		return dvrStreamStores ;
	}

}
