/*
 * Keeps the per-client state of an HTTP streaming session and tears it down on shutdown. It holds
 * request details taken from headers, timeout bookkeeping, play-log state, I/O counters, allowed
 * stream-domain keys, per-file info and redirect settings. Most flags are guarded by the shared
 * `lock` object, while `streamNamePartMap` and `streamDomainStrSet` use their own monitors.
 * Callers fill the request fields through extractHTTPRequestInfo, record activity with touch, and
 * poll isTimeout. shutdown notifies the adapter, releases repeater locks, writes a final play
 * entry, then closes and unregisters the stream. updateLoggingValues and clearLoggingValues set
 * and then remove global log values around a log call.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formatter built with the GMT zone and default locale; getHTTPDate uses it to produce the
	 * date header value for redirect responses.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.toString(23*13,""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	/**
	 * Read and written only under `lock`; the setter is protected, so only this class and
	 * subclasses can mark the session validated.
	 */
	private boolean validated = false;
	
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	
	protected boolean timeoutSession = false;
	/**
	 * Compared directly against differences of the values passed to touch and isTimeout, so
	 * callers must use the same unit for both; the default is 20000.
	 */
	protected int sessionTimeout = 20*1000;
	
	/**
	 * -1 means touch has never been called, which makes isTimeout measure from firstCheck instead.
	 */
	protected long lastRequest = -1;
	protected long firstCheck = -1;
	/**
	 * Shared monitor for the timeout fields, the active, validated and play-logged flags, the
	 * stream reference in shutdown, user headers and fileInfoMap.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	
	/**
	 * Previous snapshots of the stream's cumulative I/O counters, one per addIOPerformance
	 * variant, so each caller gets a difference measured from its own last call.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	
	/**
	 * Guarded by synchronizing on the map itself, not on `lock`.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	
	protected String streamName = null;
	protected String streamExt = null;
			
	protected String serverIp = null; 
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;
	
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	protected long streamPosition = 0;
	
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Guarded by synchronizing on the set itself; holds keys built by getStreamDomainStr or added
	 * directly.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	
	protected WMSProperties properties = new WMSProperties();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();

	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected boolean redirectSession = false;
	/**
	 * Default status used by doSessionRedirect when no code is given; 302 is the HTTP Found
	 * status.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	/**
	 * Builds a key from the virtual host name, the application context string and the stream id.
	 * appInstance and its vhost must be non-null or this throws.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamId)
	{	
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamId;
	}
	
	/**
	 * Locks are taken against this session's current appInstance; shutdown releases them through
	 * releaseRepeaterStreamLocks.
	 */
	public void lockRepeaterStreams(List<String> sessionIdList, String authTicket, String sourceHost, String streamId) 
	{
		mediaCasterStreamLock.lockRepeaterStreams(sessionIdList, appInstance, authTicket, sourceHost, streamId);
	}
	
	private final void releaseRepeaterStreamLocks()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return this.connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
		
	/**
	 * Records the latest request marker under `lock`; once it is set, isTimeout measures from it
	 * rather than from the first check.
	 */
	public void touch(long reqNum)
	{
		synchronized(lock)
		{
			lastRequest = reqNum;
		}
	}
	
	public long getLastRequest()
	{
		return lastRequest;
	}
	
	/**
	 * Returns true only when timeouts are enabled and the gap is strictly greater than
	 * sessionTimeout. Example with sessionTimeout 20000, no touch, and a first check at 1000:
	 * isTimeout(21000) gives a gap of 20000 and returns false, while isTimeout(21001) returns
	 * true.
	 */
	public boolean isTimeout(long reqNum)
	{	
		boolean isTimedout = false;
		
		synchronized(lock)
		{
			// The first check is recorded even while timeouts are disabled, so enabling them later
			// still measures from that first call.
			if (firstCheck == -1)
				firstCheck = reqNum;
			
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					long diff = reqNum - lastRequest;
					if (diff > sessionTimeout)
						isTimedout = true;
				}
				else
				{
					long diff = reqNum - firstCheck;
					if (diff > sessionTimeout)
						isTimedout = true;
				}
			}
		}
		
		return isTimedout;
	}
	
	public void setActive(boolean isActive)
	{
		synchronized(lock)
		{
			this.isActive = isActive;
		}
	}
	
	public boolean isActive()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = this.isActive;
		}
		return ret;
	}  
	   
	/**
	 * Has no effect unless the calling thread is a VHostWorkerThread, which then gets the
	 * application instance bound to it.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/**
	 * Each teardown step runs in its own try/catch, so one failure is logged and the later steps
	 * still run.
	 */
	public void shutdown()
	{
		IMediaStream thisStream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streamMap = null;
		
		// The stream and app instance are copied under the lock, and the rest of shutdown runs
		// without holding it while it calls out to other objects.
		synchronized(lock)
		{
			thisStream = stream;
			appInstance = this.appInstance;
		}
		
		if (appInstance != null)
		{
			streamMap = appInstance.getStreams();
			// The thread gets this app instance before the adapter callback and the stream removal
			// run.
			setThreadContext(appInstance);
		}
		
		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(332/49,""));
		}
		
		try
		{
			releaseRepeaterStreamLocks();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.substring("", -38 - -24));
		}
				
		try
		{
			if (thisStream != null)
			{
				// Writes the final play entry only if play was logged, then clears the flag.
				if(isPlayLogged())
				{
					// updateLoggingValues parses sessionId as an int. A non-numeric id throws, the
					// surrounding catch logs it, and no entry is written.
					updateLoggingValues();
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, thisStream, Base64.substring("", 9+118), "", 200, thisStream.getName());
					clearLoggingValues();
					setPlayLogged(false);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.substring("", 29*19));
		}
			
		// The session is marked inactive and the stream detached before the stream is closed, so
		// isActive and getStream no longer report it.
		synchronized(lock)
		{
			isActive = false;
			stream = null;
		}

		// Removal from the application instance and from the stream map happens only when a stream
		// was attached.
		if (thisStream != null)
		{
			try
			{
				thisStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(23*53,""));
			}
			
			if (appInstance != null)
			{
				try
				{
					appInstance.removeHTTPStreamerSession(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(11*61,""));
				}
			}

			if (streamMap != null)
			{
				try
				{
					// Log values are set around removeStream so that any log entries written
					// during removal carry this session's details.
					updateLoggingValues();
					streamMap.removeStream(thisStream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(1206/175,""));
				}
			}
			
			// Clears the stream's back-reference to this session as the last step.
			thisStream.setHTTPStreamerSession(null);
		}
	}
	
	public IMediaStream getStream()
	{
		return this.stream;
	}   
	
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		boolean ret;
		synchronized(lock)
		{
			ret = timeoutSession;
		}
		return ret;
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		int ret;
		synchronized(lock)
		{
			ret = sessionTimeout;
		}
		return ret;
	}
	
	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		boolean ret;
		synchronized(lock)
		{
			ret = validated;
		}
		return ret;
	}

	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Test-and-set under `lock`: it returns the old value and leaves the flag true. Of two
	 * concurrent callers, only the first sees false, so play is logged once.
	 */
	public boolean checkAndSetPlayLogged() 
	{
		synchronized(lock)
		{			
			boolean ret = isPlayLogged;
			if(isPlayLogged == false)
				isPlayLogged = true;
			
			return ret;
		}
	}
	
	public boolean isPlayLogged() 
	{
		boolean ret;
		synchronized(lock)
		{
			ret = isPlayLogged;
		}
		return ret;
	}
	
	public void setPlayLogged(boolean isPlayLogged) 
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}
	
	/**
	 * Does nothing when no stream is attached. Otherwise it takes a cloned snapshot of the
	 * stream's counters, passes it with the previous snapshot to addDifference, and keeps the new
	 * snapshot as the next baseline.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformance.addDifference(totalIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = totalIOPerformance;
		}
	}
	
	/**
	 * Same as addIOPerformance but keeps a separate baseline, so calls to one variant do not shift
	 * the other's differences.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformance2)
	{
		if (stream != null)
		{
			IOPerformanceCounter totalIOPerformance2 = stream.getMediaIOPerformance().clone();
			ioPerformance2.addDifference(totalIOPerformance2, totalIOPerformance2Last);
			totalIOPerformance2Last = totalIOPerformance2;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)	
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}
 
	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	/**
	 * Publishes session details as global log values for the next log call. It needs a numeric
	 * sessionId plus a non-null appInstance, application and vhost, or it throws before setting
	 * the remaining values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(974/155,""), new Integer(Integer.parseInt(getSessionId())));
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(41-46,""), getIpAddress());
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(8-28,""), "");
		
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1299/230), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 932/150), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 45+27), getVHost().getName());
		
		String playUri = getUri();
		String serverQueryStr = getQueryStr();
		// A null or empty server query string leaves the play URI as the bare URI.
		if (serverQueryStr != null && serverQueryStr.length() > 0)
			playUri = playUri + ""+serverQueryStr;
		
		String playReferrer = getReferrer();
		if (playReferrer == null)
			playReferrer = "";
		playReferrer.replace("", FileChunk.toString(10-38,""));
		
		// Built from serverIp and serverPort, which extractHTTPRequestInfo sets from the host
		// header.
		String playRoot = FileChunk.toString(46-6,"")+serverIp+""+serverPort+"";
						
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", -16-34), playRoot+playUri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(63*39,""), playRoot+getUri());
		
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 49-41), playRoot+playUri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-22+98,""), playRoot+getUri());
		
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 49*39), streamName);
		
		// When there is no query string these keys are removed rather than left in place, because
		// global values persist from earlier calls.
		if (serverQueryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(61+46,""), serverQueryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(120+67,""), serverQueryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(1117/192,""), serverQueryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 914/145));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(32 - -19,""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", -49 - -35));
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(25 - -32,""), this.referrer);
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(833/252,""), userAgent);

		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 61*43), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 7*31), serverPort);
		
		// File details are published only when fileInfoMap has an entry keyed by the current
		// stream name.
		HTTPStreamerFileInfo fi = getFileInfo(streamName);
		if (fi != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 112-6), fi.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", -49 - -13), fi.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 61*33), new Long(fi.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 37-55), new Double(fi.getFileLength()));
		}		
		
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 53*57), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(43*23,""), new Long(ioPerformanceCounter.getMessagesInBytes()));
		
		// The timer value is divided by 1000.0, so a reading of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1021/191), new Double(elapsedTime.getTime()/1000.0));
	
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(39-57,""), new Long(streamPosition));
	}
	
	/**
	 * Removes global log values; call it after the log entry written with updateLoggingValues so
	 * the values do not carry into later entries.
	 */
	public void clearLoggingValues() 
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-44-1,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(17*27,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(338/50,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(24 - -8,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(17*47,""));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 88-32));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 52-16));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(22 - -35,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(771/179,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 8-18));
		
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(67-22,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(1233/178,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(19*55,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 34 - -48));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-53+82,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(75+2,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 1538/224));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-22-56,""));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 60 - -28));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 19*59));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 31*33));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 51+25));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 6+79));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 1694/246));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", -27 - -39));
	}
	
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int protocol)
	{
		this.sessionProtocol = protocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * These only set the flag that callers read through isAcceptSession; they are not guarded by
	 * `lock`.
	 */
	public void rejectSession()
	{
		acceptSession = false;
	}
	
	public void acceptSession()
	{
		acceptSession = true;
	}
	
	public boolean isAcceptSession()
	{
		return acceptSession;
	}
	
	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	/**
	 * The port defaults to the request's server port. If the host header contains the separator,
	 * the text after it is parsed as the port (a parse failure keeps the default) and the text
	 * before it becomes serverIp.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		setReferrer(req.getHeader(FileChunk.toString(22 - -32,"")));
		
		String hostHeader = req.getHeader(Base64.substring("", 401/100));
		int serverPort = req.getServerPort();
		if (hostHeader != null)
		{
			int colonPos = hostHeader.indexOf("");
			if (colonPos >= 0)
			{
				try
				{
					serverPort = Integer.parseInt(hostHeader.substring(colonPos+1));
				} catch(Exception e) {}
				hostHeader = hostHeader.substring(0, colonPos);
			}
		}

		setServerIp(hostHeader);
		setServerPort(serverPort);
		
		// The URI header is URL-decoded before it is split. The query part is taken only when the
		// separator index is greater than 0, so a separator at index 0 leaves the whole string as
		// the URI.
		String serverUriStr = req.getHeader(Base64.substring("", 1404/253));
		String serverQueryStr = null;
		if (serverUriStr != null)
		{
			serverUriStr = HTTPStreamerUtils.urlDecode(serverUriStr);
			int qpos = serverUriStr.indexOf("");
			if (qpos > 0)
			{
				serverQueryStr = serverUriStr.substring(qpos+1);
				serverUriStr = serverUriStr.substring(0, qpos);
			}
		}

		setUri(serverUriStr);
		setQueryStr(serverQueryStr);
		
		setUserAgent(req.getHeader(FileChunk.toString(51*49,"")));
		setCookieStr(req.getHeader(FileChunk.toString(32+56,"")));
		
		setIpAddress(req.getRemoteAddr());
		
		// Headers are merged into the existing map with putAll, so repeated calls add or overwrite
		// entries and never remove older ones.
		httpHeaders.putAll(req.getHeaderMap());
	}
	
	/**
	 * Copies every user-set header onto the response while holding `lock`, so setUserHTTPHeader
	 * cannot change the map during the loop.
	 */
	public void addUserHTTPHeaders(IHTTPResponse resp)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for (String key : userHTTPHeaders.keySet())
				{
					String val = userHTTPHeaders.get(key);
					resp.setHeader(key, val);
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String key, String val)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(key, val);
		}
	}
	
	/**
	 * Returns a copy made under `lock`; changing the copy does not affect the session.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> map;
		synchronized(lock)
		{
			map = new HashMap<String, String>();
			map.putAll(userHTTPHeaders);
		}
		return map;
	}
	
	/**
	 * Returns a copy of the request headers captured by extractHTTPRequestInfo.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(httpHeaders);
		return  map;
	}
	
	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}

	/**
	 * Looks up the lower-cased key, unlike getHTTPHeader, which uses the key as given. It returns
	 * 0 when the header is absent or not an integer, e.g. a value of "abc" yields 0.
	 */
	public int getHTTPIntHeader(String key)
	{
		int ret = 0;
		try
		{
			String val = httpHeaders.get(key.toLowerCase());
			if (val == null)
				ret = 0;
			else
				ret = Integer.parseInt(val);
		}
		catch(Exception e) {}
		return ret;
	}

	public Set<String> getHTTPHeaderNames()
	{
		Set<String> set = new HashSet<String>();
		set.addAll(httpHeaders.keySet());
		return set;
	}

	/**
	 * All three stream-name-part methods synchronize on the map itself.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		HTTPStreamerStreamNameParts ret = null;
		synchronized(streamNamePartMap)
		{
			ret = streamNamePartMap.get(streamName);
		}
		return ret;
	}
	
	public boolean containsStreamNameParts(String streamName)
	{
		boolean ret = false;
		synchronized(streamNamePartMap)
		{
			ret = streamNamePartMap.containsKey(streamName);
		}
		return ret;
	}
	
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}
	
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	public HTTPStreamerFileInfo getFileInfo(String fileName)
	{
		HTTPStreamerFileInfo ret = null;
		
		synchronized(lock)
		{
			ret = fileInfoMap.get(fileName);
		}
		
		return ret;
	}
	
	public void putFileInfo(String baseFileName, HTTPStreamerFileInfo httpStreamerFileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(baseFileName, httpStreamerFileInfo);
		}
	}
	
	public boolean isFileInfo(String fileName)
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			ret = fileInfoMap.containsKey(fileName);
		}
		
		return ret;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Same check as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		boolean ret = false;
		synchronized(streamDomainStrSet)
		{
			ret = streamDomainStrSet.contains(streamDomainStr);
		}
		return ret;
	}
	
	/**
	 * The set is copied under its monitor and joined outside it. An empty set yields an empty
	 * string, and the order follows HashSet iteration.
	 */
	public String validStreamDomainToString()
	{
		List<String> streamDomainList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainList.addAll(streamDomainStrSet);
		}
		
		String ret = "";
		for (String streamDomain : streamDomainList)
		{
			if (ret.length() > 0)
				ret = ret + "";
			ret = ret+streamDomain;
		}
		return ret;
	}
		
	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		boolean ret = false;
		synchronized(streamDomainStrSet)
		{
			ret = streamDomainStrSet.contains(streamDomainStr);
		}
		return ret;
	}
	
	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> streamDomainList = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			streamDomainList.addAll(streamDomainStrSet);
		}
		return streamDomainList;
	}
	
	/**
	 * Keys are built with this session's appInstance, so it must be set before this is called.
	 */
	public void addStreamDomainStrs(List<String> streamIdList)
	{
		synchronized(streamDomainStrSet)
		{
			for (String streamId : streamIdList)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamId);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}
	
	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	public void setDvrSessionInfo(DvrSessionInfo sessionInfo)
	{
		dvrSessionInfo= sessionInfo;
	}
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}	
	
	/**
	 * This overload keeps the current status code, which is 302 unless it was changed.
	 */
	public void redirectSession(String redirectSessionURL) 
	{
		redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	public void redirectSession(String redirectSessionURL,int redirectSessionCode) 
	{
		redirectSession= true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
		
	}
	/**
	 * Formats the current time in GMT with fastDateFormat and appends a fixed suffix.
	 */
	public String getHTTPDate() {
		String ret = fastDateFormat.format(new Date());
		ret += Base64.substring("",7+63);
		return ret;
	}
	public byte[] getRedirectSessionBody() {
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody) {
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType() {
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType) {
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	/**
	 * Location and content type are set only when non-null; user headers, the date header and the
	 * status code always follow, and the body is written last. Any exception is logged with its
	 * text and not rethrown, so the response may be left partly written.
	 */
	public void doSessionRedirect(IHTTPResponse httpResp)
	{		
		try
		{	
			String location = getRedirectSessionURL();
			if (location != null)
				httpResp.setHeader(FileChunk.toString(10+43,""), location);
			
			String contentType = getRedirectSessionContentType();
			if (contentType != null)
				httpResp.setHeader(FileChunk.toString(41-53,""), contentType);
			
			this.addUserHTTPHeaders(httpResp);
			
			httpResp.setHeader(FileChunk.toString(55*47,""), getHTTPDate());
			
			httpResp.setResponseCode(getRedirectSessionCode());
						
			if (redirectSessionBody != null)
			{
				httpResp.getOutputStream().write(redirectSessionBody);
			}
		} 
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.toString(59*47,"")+e.toString());
		}
	}
}
