/*
 * Answers HTTP streaming requests that reach the server as RTMP request messages on a MINA
 * IoSession, serving playlists (F4M text or binary bootstrap data), media fragments and a
 * crossdomain file. service is the entry point: requests of type 3 either re-run a request parked
 * earlier on the connection's RtmpSessionInfo or run the connection's keep-alive checks, and every
 * other request goes through serviceMsg, which routes by path to onPlaylist, onMediaFile or
 * onCrossdomain. The playlist and fragment handlers resolve the application context, the HTTP
 * streamer session and the stream name, then read from a DVR store, a live packetizer or a VOD
 * index. When the source is not ready yet, the request is parked on the RtmpSessionInfo and
 * retried on a later type-3 call; otherwise a response or a 404 is written. The state shared
 * across calls is the RtmpSessionInfo attribute, the sessions held by the vhost's
 * HTTPStreamerContext, and the cached crossdomain text.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Streaming adapter built on HTTPStreamerAdapterBase. It relies on inherited members: properties,
 * vhost, dvrPlayerAdapter, liveStreamPacketizer, dvrPacketizer and the repeater objects. All
 * per-request work runs on the caller's thread, inside serviceMsg.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
{
    private final static Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;
    /**
     * Set once in init from the logger's debug level. It guards every verbose info log, so
     * changing the logger level later has no effect until init runs again.
     */
    protected boolean debugLog = false;

    /**
     * Milliseconds between re-reads of the crossdomain file. onCrossdomain compares it against now
     * minus lastCrossdomainRead.
     */
    public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

    /**
     * Maximum age, in ms, of a parked request. After a retry in service, a request that is still
     * pending and older than this is dropped with a 404.
     */
    protected int requestTimeout = 8000;

    /**
     * Idle time in ms after which service closes a connection whose last request asked to be
     * closed when idle.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle time in ms for all other connections. It is also how long the scheduled-write backlog
     * may stay unchanged before service closes the connection.
     */
    protected int tcpKeepAliveTimeout = 5000;

    /**
     * MIME type defaults. init can replace each of them from the adapter properties.
     */
    protected String playlistMimeType = FileChunk.toString(1064 / 228, "");
    protected String videoMimeType = Base64.substring("", -32 - -21);
    protected String audioAACMimeType = FileChunk.toString(41 * 45, "");
    protected String audioMP3MimeType = Base64.substring("", 13 * 23);
    protected String keyMimeType = FileChunk.toString(546 / 121, "");

    /**
     * Path of the crossdomain file. It may hold variables, which getCrossdomainFile expands once
     * and then marks with crossdomainResolved. lastCrossdomainRead of -1 means the file was never
     * read, and a null crossdomainStr means no text is cached.
     */
    protected String crossdomainPath = FileChunk.toString(739 / 246, "");
    protected boolean crossdomainResolved = false;
    protected long lastCrossdomainRead = -1;
    protected String crossdomainStr = null;
    
    /**
     * Names of the query parameters whose values override the VOD play start and play duration in
     * onPlaylist.
     */
    protected String playStartQueryParameter = Base64.substring("", 63 * 3);
    protected String playDurationQueryParameter = Base64.substring("", 20 - 11);
    
    /**
     * Runs the base initialisation first, then installs the DvrPlayerAdapterSanJose that the DVR
     * paths later cast to. It then overrides each default from the adapter properties, passing the
     * current field value as the fallback, and captures the debug flag.
     */
    @Override
	public void init()
    {
    	super.init();
    	this.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

    	crossdomainPath = this.properties.getPropertyStr(FileChunk.toString(21 + 101, ""), crossdomainPath);

    	playlistMimeType = getProperties().getPropertyStr(FileChunk.toString(125 + 8, ""), playlistMimeType);
    	videoMimeType = getProperties().getPropertyStr(FileChunk.toString(21 * 57, ""), videoMimeType);
    	audioAACMimeType = getProperties().getPropertyStr(FileChunk.toString(48 + 88, ""), audioAACMimeType);
    	audioMP3MimeType = getProperties().getPropertyStr(FileChunk.toString(28 - 1, ""), audioMP3MimeType);
    	keyMimeType = getProperties().getPropertyStr(Base64.substring("", 37 * 5), keyMimeType);
    	requestTimeout = getProperties().getPropertyInt(FileChunk.toString(174 / 38, ""), requestTimeout);
    	
    	// Both keep-alive values are read as integers and used as millisecond thresholds in
    	// service.
    	tcpTimeToLive = getProperties().getPropertyInt(Base64.substring("", 690 / 194), tcpTimeToLive);
    	tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.substring("", -10 - -4), tcpKeepAliveTimeout);

        playStartQueryParameter = getProperties().getPropertyStr(Base64.substring("", 37 * 37), playStartQueryParameter);
        playDurationQueryParameter = getProperties().getPropertyStr(Base64.substring("", 27 * 27), playDurationQueryParameter);

		// The debug flag is computed only here, so turning on debug logging at runtime does not
		// enable the info logs below.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
		{
			debugLog = true;
		}
    }

    /**
     * Accepts a URI when the base adapter does, or else when it contains one extra marker. The URI
     * is first cut at the result of the index search, so query text plays no part in the match.
     */
    @Override
    public boolean canHandle(String uriStr)
    {
        int queryIndex = uriStr.indexOf("");
        if (queryIndex >= 0)
        {
            uriStr = uriStr.substring(0, queryIndex);
        }

        // The base rule is checked first. The substring test runs only when the base rule rejects
        // the URI.
        boolean validResult = super.canHandle(uriStr);
        if (!validResult)
            validResult = uriStr.indexOf(FileChunk.toString(7 * 33, "")) >= 0;
    	if (debugLog)
    		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(-23 - -9, "") + uriStr + FileChunk.toString(26 - 9, "") + validResult);
    	
        return validResult;
    }
    
    /**
     * Requests of type 3 never reach serviceMsg directly. They either re-run the request parked on
     * the connection or do the idle and backlog housekeeping. Every other request type is handled
     * at once through serviceMsg.
     */
    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	long now = System.currentTimeMillis();
        
        if (request.getType() == 3)
        {
        	// The RtmpSessionInfo is read from an IoSession attribute and is not null-checked. The
        	// branches below depend on it being present for every connection handled here.
        	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", 124 - 5));
        	
        	// The pending request is cleared before it is re-run. If the source is still not
        	// ready, serviceMsg parks it again, and isPendingRequest then reports true.
        	RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
        	if (pendingRequest != null)
        	{
	        	serviceMsg(now, session, pendingRequest, response);
		        if (rtmpSessionInfo.isPendingRequest())
		        {
		        	// Age counts from the original creation time, so it grows across retries. With
		        	// requestTimeout 8000, a request created at t=0 and parked again at t=8500 has
		        	// age 8500, which is over 8000. It is then cleared for good and answered with
		        	// 404.
		        	long requestAge = now-pendingRequest.getCreateTime();
		        	if (requestAge > requestTimeout)
		        	{
		        		WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(14 - 38, "") + requestTimeout);
		        		rtmpSessionInfo.getAndClearPendingRequest();
		        		response.setResponseCode(404);
		        	}
		        }
        	}
        	else
        	{
        		boolean sessionClosed = false;
        		// Idle time is measured from the last I/O on the socket, not from the last HTTP
        		// request.
        		long timeSinceLastByteWrite = now-session.getLastIoTime();
        		
        		long scheduledWriteBytes = (long)session.getScheduledWriteBytes();
        		// When nothing is queued for writing, backlog tracking resets to -1. Close-on-idle
        		// connections close after tcpTimeToLive ms, by default 500, and others after
        		// tcpKeepAliveTimeout ms, by default 5000. Only the second case sets
        		// sessionClosed, so after a close-on-idle close the HTTP sessions are still
        		// touched below.
        		if (scheduledWriteBytes <=0)
        		{
        			rtmpSessionInfo.setLastBytesToWriteBytes(-1);
        			if (rtmpSessionInfo.isCloseOnIdle())
        			{
        				if (timeSinceLastByteWrite>=tcpTimeToLive)
        					session.close();
        			}
        			else if (timeSinceLastByteWrite>=tcpKeepAliveTimeout)
        			{
        				session.close();
        				sessionClosed = true;
            		}	
        		}
        		else
        		{
        			// Stall detection for queued bytes. The first sighting, or any change in the
        			// queued amount, restarts the timer. If the amount stays the same for longer
        			// than tcpKeepAliveTimeout, the connection is closed. For example, 4096 bytes
        			// queued at t=1000 and still 4096 at t=6001 gives 5001, which is over 5000, so
        			// the connection closes.
        			long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
        			long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
        			
        			if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledWriteBytes)
        			{
        				rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
        				rtmpSessionInfo.setLastBytesToWriteTimecode(now);
        			}
        			else
        			{
        				long timeSinceBytesWrite = now-lastBytesToWriteTimecode;
        				if (timeSinceBytesWrite > tcpKeepAliveTimeout)
        				{
        					session.close();
    		        		sessionClosed = true;
        				}
        			}
        		}
        		
        		// While the connection stays open, each HTTP streamer session attached to it is
        		// touched with the current time. This keeps it active even when no new HTTP
        		// request arrives.
        		if (!sessionClosed)
                {
                	Set<IHTTPStreamerSession> httpStreamerSessions = rtmpSessionInfo.getHTTPSession();
                	for(IHTTPStreamerSession httpSession : httpStreamerSessions)
                	{
        	    		httpSession.touch(now);
        	    	}
                }
        	}
        }
        else
        {
    		serviceMsg(now, session, request, response);
        }
    }
    
    /**
     * Normalises the request path, records the close-on-idle preference, and dispatches by path
     * shape. Paths that match no branch get no response from this method. All exceptions are
     * caught and logged, so a failing request does not propagate to the caller.
     */
    public void serviceMsg(long now, IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        try
        {
        	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.toString(15 * 9, ""));

            String uriStr = request.getPath();
            // A single trailing marker character is removed before any matching, so a path that
            // differs only by that character routes the same way.
            if (uriStr.endsWith(Base64.substring("", 589 / 100)))
            	uriStr = uriStr.substring(0, uriStr.length() - 1);

        	if (debugLog)
                WMSLoggerFactory.getLogger(loggerClass).info(Base64.substring("", 47 * 9) + uriStr);

        	HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
            HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);
            IVHost vhost = request.getVHost();
            
            httpStreamerRequest.getHeader(FileChunk.toString(796 / 118, ""));
            String headerValue = httpStreamerRequest.getHeader(Base64.substring("", 14 + 100));
            // The close-on-idle flag comes from the current request's header, compared without
            // regard to case; a missing header gives false. It is stored on the connection, so the
            // idle check in service always follows the most recent request.
            boolean isCloseOnIdle = (headerValue != null && headerValue.equalsIgnoreCase(Base64.substring("", 57 - 37)));
            rtmpSessionInfo.setCloseOnIdle(isCloseOnIdle);

            int queryStrPos = uriStr.indexOf("");
            if (queryStrPos >= 0)
            {
                uriStr = uriStr.substring(0, queryStrPos);
            }
            
            // The checks run in a fixed order: the playlist suffixes first, then the
            // media-fragment substring, then the crossdomain suffix. A path matching more than one
            // is handled by the first. The boolean passed to onPlaylist tells it whether the
            // request is for the F4M text form or the binary form.
            if (uriStr.endsWith(FileChunk.toString(30 + 67, "")) || uriStr.endsWith(Base64.substring("", 1159 / 242)))
            {
            	onPlaylist(now, ioSession, vhost, httpStreamerRequest, httpStreamerResponse, uriStr.endsWith(FileChunk.toString(9 * 15, "")));
            }
        	else if (uriStr.indexOf(Base64.substring("", 15 + 78)) >= 0)
            {
        		onMediaFile(now, ioSession, vhost, httpStreamerRequest, httpStreamerResponse);
            }
        	else if (uriStr.endsWith(Base64.substring("", -13 - -18)))
        	{
        		onCrossdomain(now, ioSession, vhost, httpStreamerRequest, httpStreamerResponse);
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(34 - -37, "") + e.toString());
            e.printStackTrace();
        }
    }

	/**
	 * Returns the given session unchanged. When it is null, it returns a new
	 * HTTPStreamerSessionSanJose filled from the request, if one is given, that never goes through
	 * createSession. This lets resolveStreamName always receive a session, even before a real one
	 * exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession resultSession = httpSession;
		
		if(resultSession == null)
		{
			resultSession = new HTTPStreamerSessionSanJose();
			if(httpRequest != null)
				resultSession.extractHTTPRequestInfo(httpRequest);
		}
		return resultSession;
	}

	/**
	 * Builds a session from the request, records the stream domain string, then hands it to the
	 * base createSession with the application instance and id. The sessionId may be null when the
	 * URL carried none.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSanJose();
		httpSession.extractHTTPRequestInfo(httpRequest);
		httpSession.addStreamDomainStr(streamDomainStr);
		super.createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}

    /**
     * Expands the path variables, the vhost name and the vhost home path, only once and only after
     * vhost is set. While vhost is null, the raw path is used and expansion is tried again on the
     * next call.
     */
    public File getCrossdomainFile() 
    {
        if (!crossdomainResolved)
        {
        	if (super.vhost != null)
        	{
	        	// resolve any variables in the path
		        Map<String, String> vars = new HashMap<String, String>();
		        vars.put(Base64.substring("", 35 * 49), super.vhost.getName());
		        vars.put(Base64.substring("", 830 / 152), super.vhost.getHomePath());
		        crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vars);
	            crossdomainResolved = true;
        	}
        }
	    return new File(crossdomainPath);
    }

    /**
     * Serves the crossdomain text from a cache that is re-read at most every
     * CROSSDOMAIN_READ_FREQUENCY ms. If the file does not exist, neither the cache nor the
     * timestamp changes: previously read text keeps being served and the existence check repeats
     * on each request. Null or empty text gives a 404.
     */
    public void onCrossdomain(long now, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
    {
        try
        {
        	// re-read the file at most every 5 seconds instead of on each request
            if (crossdomainStr == null || now - lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY)
            {
                File filePath = getCrossdomainFile();
                if(filePath.exists())
                {
    	            BufferedReader reader = null;
    	            try
    	            {
    	                // Each line gets a newline appended, so the served text always ends with
    	                // one whatever the file's own line endings. Because crossdomainStr is
    	                // assigned only after the loop ends, a read error leaves the earlier
    	                // cached text in place.
    	                StringBuffer xmlStringBuffer = new StringBuffer();
    	                reader = new BufferedReader(new FileReader(filePath));
    	                String str = null;
    	                while ( (str = reader.readLine()) != null)
    	                {
    	                    xmlStringBuffer.append(str+"\n");
    	                }
    	                crossdomainStr = xmlStringBuffer.toString();
    	            }
    	            catch (Exception ignore)
    	            {
    	            }
    	            finally
    	            {
    	                if (reader != null)
    	                {
    	                	try
    	                	{
    	                		reader.close();
    		                }
    		                catch (Exception ignore)
    		                {
    		                }
    	                }
    	            }
                    // The timestamp advances even when the read failed, so a file that cannot be
                    // read is retried only after the interval.
                    lastCrossdomainRead = now;
                }
            }
            
            boolean hasCrossdomain = true;
            
            if (crossdomainStr == null)
            	hasCrossdomain = false;
            else if (crossdomainStr.length() == 0)
            	hasCrossdomain = false;
            
        	try
            {
	            if (hasCrossdomain)
	            {
	            	// Three response headers are set before the body is written. A write failure
	            	// is logged by the inner catch and does not reach the outer one.
	            	response.setHeader(Base64.substring("", 578 / 174), "");
	            	response.setHeader(FileChunk.toString(25 + 62, ""), "");
	        	    response.setHeader(FileChunk.toString(59 * 23, ""), "");
	            	response.getOutputStream().write(crossdomainStr.getBytes());
	            }
	            else 
	            {
	            	response.setResponseCode(404);
	            }
	        }
	        catch (Exception e)
	        {
	            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(11 * 9, "") + e.toString());
	        }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 409 / 127) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds a playlist in phases: parse the URL from a request header and find the application
     * context; pre-check that the DVR, live-repeater or live source is ready; fetch or create and
     * validate the session; build the F4M text or bootstrap bytes for the mode; substitute tokens
     * in text playlists; write. Breaking out of serve skips the remaining phases. After the block,
     * a request that set no response is parked when httpRequestPending is set, and otherwise gets
     * 404.
     */
    public void onPlaylist(long now, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response, boolean playlistF4M)
    {
    	// httpResponsePending means a response, either data or an error code, has been set.
    	// httpRequestPending means the source is not ready yet and the request should be retried
    	// later.
    	boolean httpResponsePending = false;
    	boolean httpRequestPending = false;
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.toString(34 + 55, ""));
    	
    	String sessionId = null;
    	// Collects the DVR stream versions chosen for a request that has no session yet. It is
    	// stored into the new session's DvrSessionInfo, so later requests reuse the same versions.
    	HashMap streamVersions = new HashMap();
    	DvrPlaylistRequest dvrPlaylistRequest = null;
    	IDvrMbrPlaylistAlignment dvrMbrAlignment = null;

    	// breaking out of serve ends the request with the pending flags as they are
    	serve:
    	try
	    {
            // The URL to parse is taken from a request header rather than the message path. A
            // missing header skips every phase and leads to 404.
            String requestURL = request.getHeader(FileChunk.toString(1 - 54, ""));
            if (requestURL != null)
            {
            	String decodeRequestURL = HTTPStreamerUtils.urlDecode(requestURL);
            	if (decodeRequestURL.endsWith(FileChunk.toString(13 - 4, "")))
            		decodeRequestURL = decodeRequestURL.substring(0, decodeRequestURL.length() - 1);
            	
            	// Mode 1 parses a playlist URL; onMediaFile uses mode 2 for fragment URLs.
            	SanJoseStreamingURL urlInfo = new SanJoseStreamingURL(decodeRequestURL, 1);
            	
            	String appName = urlInfo.getAppName();
            	String appInstanceName = urlInfo.getAppInstanceName();
            	String streamName = urlInfo.getStreamName();
                
                request.getHeader(Base64.substring("", -39 - -30));
            	
                String queryStr = urlInfo.getQueryStr();
                Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);

    			// The query parameters are reassembled now, before the session id is added to
    			// queryMap, so playlistQueryStr never carries that id.
    			String playlistQueryStr = HTTPUtils.assembleQueryStr(queryMap);
    			String liveStreamPacketizerId = null;

    			String logURL = decodeRequestURL + Base64.substring("", 53 * 11) + appName + "" + appInstanceName;
    			// make sure that the vhost knows what application we are asking for.
    			IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
                // Without an application context the request only logs a warning and falls through
                // to the 404.
                if (httpStreamerAppContext == null)
            	{
            		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.substring("", 49 * 13) + logURL + Base64.substring("", 159 / 52) + appName + "" + appInstanceName);
            	}
            	else
            	{
	    			IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
	    			
	    			setThreadContext(appInstance);
	            			
	    			String streamDomainStr = getStreamDomainStr(appInstance, streamName);

	    			String desiredBitrate = null;

            		HTTPStreamerContext ctx = vhost.getHTTPStreamerContext();
        	    	
        	    	// The three mode flags pick the branches below. DVR playback is decided from
        	    	// the query parameters here, while onMediaFile decides it from the URL path.
        	    	boolean isLiveStream = this.isLive(appInstance);
        	    	boolean isRepeater = this.isRepeater(appInstance);
        	    	boolean isDvrPlayback = isDvr(queryMap); 
        	    	String dvrId = determineDvrId(isDvrPlayback, isRepeater);

        	    	HTTPStreamerStreamNameParts nameInfo = null;
        	    	
                	IHTTPStreamerSession httpSession = null;
                	// Only the binary (non-F4M) form carries a fragment id here. Its session id
                	// selects an existing session, and a positive bitrate becomes desiredBitrate;
                	// for example, 800 gives "800". An unknown session id leaves httpSession null,
                	// and a new session is created later.
                	if (!playlistF4M)
                	{
                		SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(decodeRequestURL, false);
                		if (fragmentId != null)
                    	{
                			sessionId = fragmentId.getSessionId();
                			if (fragmentId.getBitrate() > 0)
                				desiredBitrate = fragmentId.getBitrate()+"";

	                		if (sessionId != null)
	                			httpSession = ctx.getSessions().getSession(sessionId);
                    	}
                	}  

        			IDvrStreamStore store = null;
	        		IDvrStreamManager streamManager = null;
	        		MediaStreamMap streams = null;
        			ILiveStreamPacketizer repeatedPacketizer = null;
        			IHTTPStreamerSanJoseIndex iindex = null;
                	// The DVR pre-check resolves the name with a throwaway session, because the
                	// real one may not exist yet. Failures that can clear with time set
                	// httpRequestPending; an unresolvable name or an empty index ends with 404.
                	if (isDvrPlayback)
                	{
                		List<IDvrStreamStore> dvrStores = null;

                		nameInfo = this.resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, streamName);
    	        		if (nameInfo.resolvedName == null)
    	        			break serve;
    	        		
    	        		// Content type 2 takes the index branch, which works over every stream
    	        		// name listed by the index rather than one resolved stream.
    	        		if (appInstance.getMediaReaderContentType(nameInfo.streamExt) == 2)
    	        		{
    	        			if (httpSession != null)
    	        				iindex = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, nameInfo.streamExt, nameInfo.resolvedName);
    	        			else
    	        				iindex = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, nameInfo.streamExt, nameInfo.resolvedName);
    	        			if (iindex==null || iindex.getBitrates().isEmpty())
    	        			{
        	        			break serve;
    	        			}
    	        			
    	        			// Every name in the index is visited even after one fails, so
    	        			// repeating starts for all of them in a single pass. A missing manager
    	        			// or store only sets the pending flag, and the loop carries on.
    	        			Iterator<String> streamNameIter = iindex.getStreamNames().iterator();
    	        			dvrStores = new ArrayList<IDvrStreamStore>();
    	        			while (streamNameIter.hasNext())
    	        			{
    	        				String name = streamNameIter.next();
    	        				
    	        				if (isRepeater)
    	        				{
    	        					String liveStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name);
    	        					startDvrRepeat(httpStreamerAppContext, liveStreamName);
    	        				}

    	        				streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, true);
    	        		        if (streamManager == null)
    		        			{
    	        					httpRequestPending = true;
    	        					continue;
    		        			}
    	        				
    	        				String versionName = null;
    	        		        // Without a session, a version is chosen and recorded in
    	        		        // streamVersions. With a session, the version and the saved
    	        		        // playlist request come from its DvrSessionInfo.
    	        		        if (httpSession == null)
    	        		        	versionName = determineDvrStreamVersion(streamVersions, streamManager, name);
        	    		        else
        	    				{
            	        	    	DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
            	        	    	versionName = dvrSessionInfo.getStreamVersionName(name, false);
            	        	    	dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
        	    				}

	    						IDvrStreamStore dvrstore = streamManager.getStreamStore(versionName);
    		        		    if (dvrstore == null)
    		            		{
    			        			httpRequestPending = true;
    			        			continue;
    		            		}
    		        		    
    		        		    dvrStores.add(dvrstore);
    	        			}
    	        			
    	        			if (httpRequestPending)
    	        				break serve;

    	        			// fetch from the session or create the DvrPlaylistRequest.
	    		        	if (dvrPlaylistRequest == null)
	    		        		dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStores, queryMap);
	    		        	
		    		        if (dvrPlaylistRequest == null)
		    		        {
		    		        	httpRequestPending = true;
		    		        	break serve;
		    		        }
	    	    		        	
    	    		        // This is the only place onPlaylist computes the multi-bitrate
    	    		        // alignment. It comes from the index bitrates and the collected
    	    		        // stores, and its id is later saved on a new session.
    	    		        if (dvrMbrAlignment == null)
    	    		        {
    	    		        	dvrMbrAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, iindex.getBitrates(), dvrStores);
    	    		        }
    	    		    	// A playlist request that is not yet ready for all stores parks the
    	    		    	// request instead of failing it.
    	    		    	boolean dvrStoreReady = super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest);
    		        		if (!dvrStoreReady)
    		            	{
        		        		httpRequestPending = true;
        		        		break serve;
    		            	}
    	        		}
    	        		else
    	        		{
    	        			// The single-stream DVR pre-check follows the same steps as the index
    	        			// branch, using only the resolved name.
    	        			if (isRepeater)
    	        				startDvrRepeat(httpStreamerAppContext, nameInfo.repeaterName);

    	        			String dvrStreamName = nameInfo.resolvedName;
        		        	streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
    	        			if (streamManager == null)
    	        			{
    		        			httpRequestPending = true;
    		        			break serve;
    	        			}
    	        			
    	        			String versionName = null;
    		        		if (httpSession == null)
    		        			versionName = determineDvrStreamVersion(streamVersions, streamManager, dvrStreamName);
    		        		else
    		        		{
        		        		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
        		        		versionName = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
        		        		dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
    		        		}
    		        		
    	        			store = streamManager.getStreamStore(versionName);
    	            		if (store == null)
		            	{
        	        			httpRequestPending = true;
        	        			break serve;
		            	}
    	        			
    	        			// fetch from the session or create the DvrPlaylistRequest.
	    		        	if (dvrPlaylistRequest == null)
	    		        		dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, store, queryMap);
	    		        	
    	    		        if (!super.dvrPlayerAdapter.isPlaylistReady(store, dvrPlaylistRequest))
    	    		        {
        		        		httpRequestPending = true;
        		        		break serve;
    	    		        }
    	        		}
                	}
                	else if (isLiveStream && isRepeater)
    	        	{
        	    		streams = appInstance.getStreams();

        	    		nameInfo = this.resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, streamName);
    	        		if (nameInfo.resolvedName == null)
    	        			break serve;
    	        		
    	        		if (appInstance.getMediaReaderContentType(nameInfo.streamExt) == 2)
    	        		{
    	        			if (httpSession != null)
    	        				iindex = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, nameInfo.streamExt, nameInfo.resolvedName);
    	        			else
    	        				iindex = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, nameInfo.streamExt, nameInfo.resolvedName);

    	        			if (iindex==null)
    	        			{
        	        			break serve;
    	        			}
    	        			
    	        			Iterator<String> streamNameIter = iindex.getStreamNames().iterator();
    	        			while (streamNameIter.hasNext())
    	        			{
    	        				String name = streamNameIter.next();

    	        				{
        	        				if (isRepeater)
        	        				{
        	        					String liveStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name);
        	        					startLiveStreamRepeat(httpStreamerAppContext, liveStreamName);
        	        				}

        	        				repeatedPacketizer = streams.getLiveStreamPacketizer(name, super.liveStreamPacketizer, false);
        	    	    			if (repeatedPacketizer == null)
        	    	    			{
        	    	    				httpRequestPending = true;
        	    	    				continue;
        	    	    			}

        	    	    			if (!((LiveStreamPacketizerSanJose)repeatedPacketizer).isPlaylistReady())
        							{
        								httpRequestPending = true;
        							}
    	    					}
    	        			}
    	        			
    	        			if (httpRequestPending)
    	        			{
    	        				break serve;
    	        			}

    	        		}
    	        		else
    	        		{
        	    			if (isRepeater)
        	    				startLiveStreamRepeat(httpStreamerAppContext, nameInfo.repeaterName);

        	    			repeatedPacketizer = streams.getLiveStreamPacketizer(nameInfo.resolvedName, super.liveStreamPacketizer, false);
        	    			if (repeatedPacketizer == null)
        	    			{
        	    				httpRequestPending = true;
        	    				break serve;
        	    			}

        	    			if (!((LiveStreamPacketizerSanJose)repeatedPacketizer).isPlaylistReady())
        					{
        						httpRequestPending = true;
        						break serve;
        					}
    	        		}
    	        	}
    	        	else if (isLiveStream)
    	        	{
    	        		streams = appInstance.getStreams();

    	        		nameInfo = this.resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isRepeater, streamName);
    	        		if (nameInfo.resolvedName == null)
    	        			break serve;

    	        		if (appInstance.getMediaReaderContentType(nameInfo.streamExt) != 2)
    	        		{
    	        			liveStreamPacketizerId = nameInfo.resolvedName;
        	    			repeatedPacketizer = streams.getLiveStreamPacketizer(nameInfo.resolvedName, super.liveStreamPacketizer, false);
        	    			if (repeatedPacketizer == null)
        	    			{
        	    				if (isRepeater)
        	    					httpRequestPending = true;
        	    				break serve;
        	    			}
        	    			if (!((LiveStreamPacketizerSanJose)repeatedPacketizer).isPlaylistReady())
        					{
        						httpRequestPending = true;
        						break serve;
        					}
    	        		}
    	        	}

	        		if (debugLog)
	        			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(-47 - -8, "") + sessionId);
		        	// A session is created only when the lookup by id failed. Its creation is
		        	// remembered so that stream details and the create notification are applied
		        	// once.
		        	boolean createdSession = false;
		        	if (httpSession == null)
    	        	{
                		createdSession = true;

                		httpSession = createSession(request, appInstance, sessionId, streamDomainStr);
    	        	}
		        	
        	    	// convert streamName to something useful.
		        	nameInfo = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, streamName);
        	    	if (nameInfo.resolvedName != null)
        	    	{
    	    			if (httpSession == null)
                    	{
    	    				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(294 / 58, "") + decodeRequestURL + Base64.substring("", 1422 / 207) + appName + "" + appInstanceName);
                    	}
                    	else
                    	{
		        			// A new session stores the stream extension and name. For DVR it also
		        			// stores a DvrSessionInfo holding the versions chosen above, the
		        			// playlist request, and the alignment id, which is null for
		        			// single-stream playback. onMediaFile relies on these for later
		        			// fragment requests.
		        			if (createdSession)
		    	        	{
		                		// put some session vars that are file specific here
		        	    		httpSession.setStreamExt(nameInfo.streamExt);
		        	    		httpSession.setStreamName(nameInfo.resolvedName);
		        	    		
		        	    		if(isDvrPlayback)
		        	    		{
		        	    			// store the playlist request info on the session
		        	    			String playlistId = null;
		        	    			if (dvrMbrAlignment != null)
		        	    				playlistId = dvrMbrAlignment.getId();
		        	    			DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId, streamVersions, dvrPlaylistRequest, playlistId);
		        	    			httpSession.setDvrSessionInfo(dvrSessionInfo);
		        	    		}
		        	    		
		        	    	}

		        	    	// The session id is added to queryMap, which is later passed to
		        	    	// getDvrPlaylistRequest and read for the play start and duration
		        	    	// parameters.
		        	    	queryMap.put(FileChunk.toString(-21 - -29, ""), httpSession.getSessionId());
		    				
		    				// add the httpSession to our list of sessions for this RTMP connection
		        			rtmpSessionInfo.addHTTPSession(httpSession);

		    				if (httpSession != null)
		        	    	{
			    				// Validation runs once per session. It assigns the DVR or live
			    				// packetizer by mode, calls markSessionValid with the query string
			    				// and remote address, and records the session type that
			    				// onMediaFile later branches on.
			    				if (!httpSession.isValidated())
			    				{
				    				if (isDvrPlayback)
				    					httpSession.setLiveStreamingPacketizer(super.dvrPacketizer);
				    				else
				    					httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
				    				
				    				markSessionValid(appInstance, nameInfo.resolvedName, nameInfo.streamExt, queryStr, 
				    						FileChunk.toString(101 - 64, ""), httpSession, request.getRemoteAddr());

				    				httpSession.setSessionType(determineSessionType(isLiveStream, isDvrPlayback));
				    			}
		    					httpSession.touch(now);
		        	    	}

		        	    	// The checks run in this order: not validated gives 403, not accepted
		        	    	// gives 403, a redirect session is redirected, and a stream-domain
		        	    	// mismatch with protection active gives 403. notifySessionCreate fires
		        	    	// only for a newly created session that passed validation.
		        	    	if (!httpSession.isValidated())
			    			{
			    				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(66 + 18, ""));
                        		response.setResponseCode(403);
                        		httpResponsePending = true;
			    			}
			    			else
			    			{
					        	if (createdSession)
					        		this.notifySessionCreate(httpSession, appInstance);

					        	if (!httpSession.isAcceptSession())
					        	{
		                    		response.setResponseCode(403);
		                    		httpResponsePending = true;
						    	}
						    	else if (httpSession.isRedirectSession())
						    	{
	                        		WMSLoggerFactory.getLogger(loggerClass).info(Base64.substring("", 125 - 47) + decodeRequestURL + Base64.substring("", -14 - 17) + httpSession.getSessionId() + Base64.substring("", 630 / 175) + httpSession.getRedirectSessionURL());
						    		httpSession.doSessionRedirect(response);
	                        		httpResponsePending = true;
						    	}
				        		else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
			                    {
			                		response.setResponseCode(403);
		                    		httpResponsePending = true;
			                    }
				    			else
				    			{
					    			// The session's user query string is appended to the query
					    			// that goes into the playlist URLs.
					    			String userQueryStr = httpSession.getUserQueryStr();
					    			if (userQueryStr != null)
					    			{
					    				if (playlistQueryStr.length() > 0)
					    					playlistQueryStr += "";
					    				playlistQueryStr += userQueryStr;
					    			}
					    			
					    			// Set content type and the data to send to the client
					    			String contentType = null;
					    			byte[] data = null;
					    			// The VOD window starts from the session's values, or 0 and -1
					    			// without a session. Query parameters then override it: a
					    			// start parameter of 30000 gives vodPlayStart 30000. Values
					    			// that cannot be parsed are ignored. The window is used only
					    			// by the VOD getIndex call.
					    			long vodPlayStart = ((httpSession == null) ? 0 : httpSession.getPlayStart());
					    			long vodPlayDuration = ((httpSession == null) ? -1 : httpSession.getPlayDuration());
									String str = queryMap.get(playStartQueryParameter);
									if (str != null)
									{
										try
										{
        									vodPlayStart = Long.parseLong(str);
										}
										catch (Exception e) {}
									}
									str = queryMap.get(playDurationQueryParameter);
									if (str != null)
									{
										try
										{
											vodPlayDuration = Long.parseLong(str);
										}
										catch (Exception e) {}
									}
	
					    			// These stay at -1 and null unless the debug fragment-error
					    			// option is on. In that case they are filled under the
					    			// packetizer lock and sent as extra response headers.
					    			int activeBootStrapVersion = -1;
					    			long[] chunkRange = null;
					    			String playListData = null;
					    			
					    			if (isDvrPlayback)
					    			{
					    				if (appInstance.getMediaReaderContentType(nameInfo.streamExt) == 2)
					            		{
					    					// The index is fetched again from the real session,
					    					// which now owns it.
					    					iindex = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, nameInfo.streamExt, nameInfo.resolvedName);
					    					if (iindex == null)
					        	        	{
					        					break serve;
					        	        	}

					    					// Every stream named by the index is added to the
					    					// session's allowed stream domains. For repeaters,
					    					// those streams are also locked with the DVR
					    					// packetizer and repeater.
					    					if (httpSession != null)
					    					{
					    						List<String> strList = iindex.getStreamNames();
												httpSession.addStreamDomainStrs(strList);
										    
										    	if (isRepeater)
									    		{
									    			httpSession.lockRepeaterStreams(strList, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
										    	}
										    }

					    					// MBR stream
					    					if (playlistF4M)
					    					{
					    						DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
					    						DvrPlaylistRequest dvrPlaylistRequest2 = dvrSessionInfo.getPlaylistRequest();
						    					boolean dvrStoreReady = true;

						    					Iterator<String> streamNameIter = iindex.getStreamNames().iterator();
							        			List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
							        			while (streamNameIter.hasNext())
							        			{
							        				String name = streamNameIter.next();
							        				
					        	        			streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, false);
							        				if (streamManager == null)
				    					        	{
							        					dvrStoreReady = false;
							        					if (isRepeater)
							        					{
							        						httpRequestPending = true;
							        					}
							        					else
							        					{
							        						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(239 / 55, ""), Base64.substring("", 43 * 59), decodeRequestURL, name));
							        					}

							        					continue;
				    					        	}
							        				
							        				String versionName = getOrDetermineDvrStreamVersion(streamManager, httpSession, name);
							        				IDvrStreamStore dvrstore = streamManager.getStreamStore(versionName);
				    					        	if (dvrstore == null)
				    					        	{
							        					dvrStoreReady = false;
							        					if (isRepeater)
							        					{
							        						httpRequestPending = true;
							        					}
							        					else
							        					{
							        						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", 48 - 23), FileChunk.toString(548 / 131, ""), decodeRequestURL, versionName));
							        					}

				    					        		continue;
				    					        	}
				    					        	dvrStores.add(dvrstore);
							        			}

						    					if (!dvrStoreReady)
						    						break serve;
							        			
							        			// fetch from the session or create the DvrPlaylistRequest.
							        			if (dvrPlaylistRequest2 == null)
							        				dvrPlaylistRequest2 = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStores, queryMap);
							    		        
				    		    		        boolean dvrStoreReadyForPlayback = super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest2);
							    		        if (!dvrStoreReadyForPlayback)
					    					        {
					    					        	dvrStoreReady = false;
					    					        	httpRequestPending = true;
					    					        }
	
						    					if (!dvrStoreReady)
						    						break serve;

						    					// The multi-bitrate F4M text combines the session
						    					// info, the index, the playlist request and the
						    					// alignment from the pre-check. A null result is
						    					// logged and ends with 404.
						    					playListData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext, decodeRequestURL, appInstance, dvrSessionInfo, nameInfo.resolvedName, iindex, dvrPlaylistRequest2, dvrMbrAlignment);
						    					if (playListData == null)
								    			{
						    						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.substring("", -54 - 38) + decodeRequestURL + FileChunk.toString(40 - 22, "") + nameInfo.resolvedName);
						    						break serve;
								    			}
				    						}
					    					else
					    					{
					    						String fileName = iindex.bitrateStrToStreamName(desiredBitrate);
					    						
					    						if (fileName != null)
					    						{
					    							IDvrStreamManager fileManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, fileName, false);
					    							if (fileManager == null)
						    			        	{
					    								if (isRepeater)
					    								{
					    									httpRequestPending = true;
					    								}
					    								else
					    								{
					    									WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(55 * 59, ""), FileChunk.toString(37 - 44, ""), decodeRequestURL, fileName));
					    								}
					    								break serve;
						    			        	}
					    							
					    							String versionName = getOrDetermineDvrStreamVersion(fileManager, httpSession, fileName);
					    							IDvrStreamStore fileStore = fileManager.getStreamStore(versionName);
							    					if (fileStore == null)
								                	{
								                		if (isRepeater)
								                		{
									    					httpRequestPending = true;
								                		}
								                		else
								                		{
									                		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(49 * 11, ""), FileChunk.toString(588 / 114, ""), decodeRequestURL, versionName));
								                		}
						    							break serve;
								                	}

							    					data = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpStreamerAppContext, fileStore, dvrPlaylistRequest, dvrMbrAlignment);
					    						}
					    					}
					            		}
					    				else
					    				{
					    					// For single-stream DVR, a missing manager or store
					    					// parks the request for repeaters and ends it with a
					    					// warning and a 404 otherwise.
					    					String dvrStreamName = nameInfo.resolvedName;
					    					streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
					    					if (streamManager == null)
					    					{
					    						if (isRepeater)
					    						{
					    							httpRequestPending = true;
					    							break serve;
					    						}
					    						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", 612 / 171), Base64.substring("", 1477 / 221), decodeRequestURL, dvrStreamName));
					    						break serve;
					    					}

					    					String versionName = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
					    					store = streamManager.getStreamStore(versionName);
					    					if (store == null)
					    					{
					    						if (isRepeater)
					    						{
					    							httpRequestPending = true;
					    							break serve;
					    						}
					    						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(-56 - 59, ""), Base64.substring("", 47 * 25), decodeRequestURL, versionName));
					    						break serve;
					    					}

					    					// fetch from the session or create the DvrPlaylistRequest.
					    					if (dvrPlaylistRequest == null)
					    						dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, store, queryMap);

					    					// Readiness is checked again at build time, because
					    					// the pre-check only covered what existed before the
					    					// session was handled.
					    					if (!super.dvrPlayerAdapter.isPlaylistReady(store, dvrPlaylistRequest))
					    					{
					    						httpRequestPending = true;
					    						break serve;
					    					}

					    					if (playlistF4M)
					    					{
					    						playListData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, store, dvrPlaylistRequest);
					    						if (playListData == null)
					    						{
					    							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(33 * 7, "") + decodeRequestURL + FileChunk.toString(52 - -11, "") + versionName);
					    							break serve;
					    						}
					    					}
					    					else
					    					{
					    						data = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, store, dvrPlaylistRequest);
					    						if (data == null)
					    						{
					    							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(66 - 27, "") + decodeRequestURL + FileChunk.toString(1051 / 203, "") + versionName);
					    							break serve;
					    						}
					    					}
					    				}
					    			}
					    			else if (isLiveStream)
					    			{
					    				streams = appInstance.getStreams();
	
					    				if (appInstance.getMediaReaderContentType(nameInfo.streamExt) == 2)
					            		{
					    					iindex = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, nameInfo.streamExt, nameInfo.resolvedName);
					    					if (iindex == null)
					        	        	{
					        					break serve;
					        	        	}

											if (httpSession != null)
				    						{
												List<String> strList = iindex.getStreamNames();
												
												httpSession.addStreamDomainStrs(strList);
    											
    											if (isRepeater)
	    										{
	    											httpSession.lockRepeaterStreams(strList, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
    											}
				    						}
					    					// The multi-bitrate live F4M form needs a ready
					    					// SanJose packetizer for every index stream. Ready
					    					// ones are collected in index order into the name list
					    					// and the map passed to getMultibitratePlaylistF4M. A
					    					// not-ready packetizer always parks the request; a
					    					// missing one parks it only for repeaters.
					    					if (playlistF4M)
					    					{
						    					boolean packetizerReady = true;
						    					Map<String, LiveStreamPacketizerSanJose> comboPacketizer = new HashMap<String, LiveStreamPacketizerSanJose>();
						    					List<String> comboStreamNames = new ArrayList<String>();

						    					Iterator<String> streamNameIter = iindex.getStreamNames().iterator();
							        			while (streamNameIter.hasNext())
							        			{
							        				String name = streamNameIter.next();
							        				ILiveStreamPacketizer ilivePacketizer = streams.getLiveStreamPacketizer(name, super.liveStreamPacketizer, false);
							    					if (ilivePacketizer == null)
							    					{
							    						packetizerReady = false;
							    						if (isRepeater)
							    							httpRequestPending = true;
							    						else
							    		        			WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(71 + 47, "") + decodeRequestURL + Base64.substring("", 32 - -16) + nameInfo.resolvedName);
							    					}
							    					else
							    					{
							    						LiveStreamPacketizerSanJose livePacketizerSanJose = (LiveStreamPacketizerSanJose)ilivePacketizer;
							    						if (!livePacketizerSanJose.isPlaylistReady())
								    					{
							    							packetizerReady = false;
							    							httpRequestPending = true;
								    					}
							    						else
							    						{
							    							comboPacketizer.put(name, livePacketizerSanJose);
							    							comboStreamNames.add(name);
							    						}
							    					}
							        			}
							        			if (!packetizerReady)
					    					        break serve;
					    					
						    					playListData = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(nameInfo.resolvedName, iindex, comboStreamNames, comboPacketizer);
					    					}
					    					else
					            			{
												// The binary live form uses the packetizer for the
												// requested bitrate. Its name becomes
												// liveStreamPacketizerId, so that a successful write
												// records the first bootstrap request for it.
												String fileName = iindex.bitrateStrToStreamName(desiredBitrate);
			    								if (fileName != null)
			    								{
			    									liveStreamPacketizerId = fileName;
			    									ILiveStreamPacketizer ilivePacketizer = streams.getLiveStreamPacketizer(fileName, super.liveStreamPacketizer, false);
			    									if (ilivePacketizer == null)
			    			    	    			{
			    			    	    				if (isRepeater)
			    			    	    					httpRequestPending = true;
			    			    	    				else
			    			    	    					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(15 * 23, "") + decodeRequestURL + Base64.substring("", 108 - 22) + nameInfo.resolvedName);
			    			    	    				break serve;
			    			    	    			}
			    									LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose)ilivePacketizer;
				    			    				// Bootstrap bytes are read under the packetizer's
				    			    				// lock. The first bootstrap request for this
				    			    				// packetizer in the session gets start data; later
				    			    				// ones get full data. The debug range and version
				    			    				// are read under the same lock, so they describe the
				    			    				// same state as the data.
				    			    				Object lock = livePacketizer.getLock();
				    			    				boolean first = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(liveStreamPacketizerId);
				    			    		        synchronized (lock)
				    			    				{ 
				    			    		        	if (first)
				    			    		        		data = livePacketizer.getABSTStartData();
				    			    		        	else
				    			    		        		data = livePacketizer.getABSTFullData();
				
				    			    		        	if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
				    			    		        	{
				    			    		        		chunkRange = livePacketizer.getChunkRange();
				    			    		        		activeBootStrapVersion = livePacketizer.getABSTBoostrapVersion();
				    			    		        	}
				    			    				}
			    								}
					            			}
					    				}
					            		else
					            		{
					            			// Live streams without an index follow the same path,
					            			// with the resolved name as the packetizer id.
					            			liveStreamPacketizerId = nameInfo.resolvedName;
					                    	ILiveStreamPacketizer ilivePacketizer = streams.getLiveStreamPacketizer(nameInfo.resolvedName, super.liveStreamPacketizer, false);
					    					if (ilivePacketizer == null)
					    					{
					    						if (isRepeater)
					    							httpRequestPending = true;
					    						else
					    		        			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.substring("", 71 + 16) + decodeRequestURL + FileChunk.toString(947 / 152, "") + nameInfo.resolvedName);
				    			        		break serve;
					    					}
	
					    					LiveStreamPacketizerSanJose livePacketizerSanJose = (LiveStreamPacketizerSanJose)ilivePacketizer;
					    					if (!livePacketizerSanJose.isPlaylistReady())
					    					{
					    						httpRequestPending = true;
					    						break serve;
					    					}
	
					    					// The F4M form returns the packetizer's playlist text,
					    					// which skips the start/full bootstrap choice.
					    					if (playlistF4M)
					    					{
					    						playListData = livePacketizerSanJose.getPlaylistStr();
					    					}
					    					else
			    							{
					    						Object lock = livePacketizerSanJose.getLock();
					    						
						    			    	boolean first = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(liveStreamPacketizerId);
						    			        synchronized (lock)
						    					{
						    			        	if (first)
						    			        		data = livePacketizerSanJose.getABSTStartData();
						    			        	else
						    			        		data = livePacketizerSanJose.getABSTFullData();
						
						    			        	if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
						    			        	{
						    			        		chunkRange = livePacketizerSanJose.getChunkRange();
						    			        		activeBootStrapVersion = livePacketizerSanJose.getABSTBoostrapVersion();
						    			        	}
						    					}
			    							}
					            		}
					    			}
					    			else
					    			{
				            			// VOD reads an index built for the requested play window.
				            			// The F4M form takes its text, and the binary form takes
				            			// bootstrap data for desiredBitrate, which may be null.
				            			iindex = ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpStreamerAppContext, httpSession, streamName, nameInfo.streamExt, nameInfo.resolvedName, vodPlayStart, vodPlayDuration);
				            			if (iindex == null)
					        			{
					        				break serve;
					        			}
	
					            		if (playlistF4M)
					            			playListData = iindex.getPlaylistStr();
					            		else
					            			data = iindex.getABSTData(desiredBitrate);
					    			}

					    			// Text playlists get their tokens replaced in order: first the
					    			// URL query string, then an encoded copy of the query under a
					    			// second token, or that token removed when the query is empty,
					    			// and finally the session id. The encoding step turns the
					    			// query into bytes with a named charset and passes them to
					    			// Base64.encodeBytes with option 8.
					    			if (playListData != null && true)
					    			{
					    				String urlQueryStr = playlistQueryStr.replace("", Base64.substring("", -5 - -15));
						    			
						    			playListData = playListData.replace(FileChunk.toString(-40 - 50, ""), urlQueryStr.length() > 0 ? "" + urlQueryStr : "");

						    			if (playlistQueryStr.length() > 0)
						    			{
					            			byte[] queryStrBin = playlistQueryStr.getBytes(Base64.substring("", 682 / 201));
					            			String queryStrEnc = Base64.encodeBytes(queryStrBin, 8);
					    					queryStrEnc = queryStrEnc.replace("", "");
					    					queryStrEnc = queryStrEnc.replace("", "");
					    					playListData = playListData.replace(Base64.substring("", 56 + 61), Base64.substring("", 23 * 51)+queryStrEnc);
						    			}
						    			else
						    			{
						    				playListData = playListData.replace(Base64.substring("", 956 / 218), "");
						    			}
			            			
			            				playListData = playListData.replace(Base64.substring("", 21 * 21), httpSession.getSessionId());

					            	}

					            	// Text is turned into bytes with the platform's default
					            	// charset, and the content type is chosen by whether the
					            	// playlist is text or binary.
					            	if (playListData != null)
				            		{
				            			data = playListData.getBytes();
						            	contentType = Base64.substring("", 415 / 60);
				            		}
				            		else
				            		{
				            			contentType = Base64.substring("", 76 + 64);
			                		}
			                		
			                		// Missing data parks the request for repeaters. Otherwise
			                		// nothing is set, and the request ends with 404.
			                		if (data == null)
			            			{
	    				    			if (isRepeater)
	    				    				httpRequestPending = true;
			            			}
			                		else
			                		{
										if (debugLog)
										{
	    									WMSLoggerFactory.getLogger(loggerClass).info(contentType + Base64.substring("", 5 - 13) + DebugUtils.formatBytes(data, 0, 32));
										}

					        			// The session's own headers are added first, then the
					        			// content type, a fixed header and the date. The debug
					        			// headers follow only when their values were filled in;
					        			// the chunk range is written as its two bounds joined.
					        			if (httpSession != null)
							        		httpSession.addUserHTTPHeaders(response);
			        					
				    					response.setHeader(Base64.substring("", 274 / 45), contentType);
				    					
										response.setHeader(Base64.substring("", 17 + 74), "");
										response.setHeader(Base64.substring("", 17 * 53), getHTTPDate());
										// Additional headers
										if (activeBootStrapVersion >= 0)
										{
											response.setHeader(FileChunk.toString(126 + 36, ""), activeBootStrapVersion+"");
										}
			    						
										if (chunkRange != null)
										{
											response.setHeader(Base64.substring("", 27 * 9), chunkRange[0]+""+chunkRange[1]);
										}

					                	response.getOutputStream().write(data);
					                	httpResponsePending = true;

					                	// After a binary live response, the session remembers the
					                	// packetizer id. The next bootstrap request from the same
					                	// session then gets full data instead of start data.
					                	if (!playlistF4M && liveStreamPacketizerId != null)
					        			{
					        				((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(liveStreamPacketizerId);
					        			}

					                	if (data != null && httpSession != null)
					                	{
				    						// The session's outgoing counter is charged the body
				    						// length plus the header size, as one message.
				    						httpSession.getIOPerformanceCounter().incrementMessagesOut(data.length+response.getHeaderSize(), 1);
					                	}
				            		}
				    			}
				        	}
        	    		}
        	    	}
	            }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(53 * 35, "") + e.toString());
            e.printStackTrace();
        }

    	if (!httpResponsePending)
    	{
    		if (httpRequestPending)
            {
            	// The cast holds because serviceMsg wraps every request in an HTTPStreamerRequest.
            	// The stored RTMP message is re-run by service on a later type-3 call, until it
            	// succeeds or exceeds requestTimeout.
            	rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
            }
            else
            {
            	// send a not found error if neither the request is pending nor a response was sent
            	response.setResponseCode(404);
            }
    	}
    }
    
    /**
     * Serves one media fragment. Unlike onPlaylist, it finds or creates the session before
     * anything else and decides DVR playback from the URL path. The session type then picks the
     * source: 3 reads a DVR store through getChunkForFragment, 2 reads the VOD index, and any
     * other value reads a live packetizer chunk by index. The chunk's blocks are streamed out; a
     * fragment that cannot be produced gets 404.
     */
    public void onMediaFile(long now, IoSession ioSession, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean httpResponsePending = false;
		boolean httpRequestPending = false;
		IDvrMbrPlaylistAlignment dvrMbrAlignment = null;
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.substring("", -64 - 42));
    	// Holds versions chosen for DVR streams that the session has no mapping for yet.
    	HashMap streamVersions = new HashMap();

        // Sum of the block lengths written, used only for the performance counters.
        int bytesWritten = 0;
        
    	// breaking out of serve ends the request with the pending flags as they are
    	serve:
    	try
	    {
            String requestURL = request.getHeader(FileChunk.toString(-65 - 17, ""));
            if (requestURL != null)
            {
            	String decodeRequestURL = HTTPStreamerUtils.urlDecode(requestURL);
            	if (debugLog)
                	WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(-13 - 28, "") + decodeRequestURL);
            	
            	// Mode 2 parses a fragment URL, unlike mode 1 used for playlists.
            	SanJoseStreamingURL urlInfo = new SanJoseStreamingURL(decodeRequestURL, 2);
            	
            	String appName = urlInfo.getAppName();
            	String appInstanceName = urlInfo.getAppInstanceName();
            	String streamName = urlInfo.getStreamName();
            	
            	String queryStr = urlInfo.getQueryStr();
            	
    			IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
    			if (httpStreamerAppContext == null)
            	{
            		WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(35 + 19, "") + decodeRequestURL + FileChunk.toString(32 + 1, "") + appName + "" + appInstanceName);
            	}
	    		else
	    		{
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
	    			
	    			setThreadContext(appInstance);

	            	String streamDomainStr = getStreamDomainStr(appInstance, streamName);
	    			
	    			boolean isLiveStream = this.isLive(appInstance);
	    			boolean isRepeater = this.isRepeater(appInstance);
	    			boolean isDvrPlayback = this.isDvrUrl(decodeRequestURL);
	    			String dvrId = determineDvrId(isDvrPlayback, isRepeater);
	            	
	                // The fragment id supplies the session id, the bitrate, the fragment number, a
	                // VOD play window and extra query text. A bitrate of 0 leaves desiredBitrate
	                // empty.
	                SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(decodeRequestURL, true);
	    			
	    			String sessionId = fragmentId.getSessionId();
	    			String desiredBitrate = "";
	    			if (fragmentId.getBitrate() > 0)
	    				desiredBitrate = fragmentId.getBitrate()+"";
	    			
	    			// The fragment's own query text is appended to the URL query, and the combined
	    			// string is what markSessionValid receives.
	    			String fragmentQueryStr = fragmentId.getQueryStr();
	    			if (fragmentQueryStr.length() > 0)
	                {
	                    if (queryStr.length() > 0)
	                        queryStr += "";
	
	                    queryStr += fragmentQueryStr;
	                }
	
	    			HTTPStreamerContext ctx = vhost.getHTTPStreamerContext();
	            	
	    			IHTTPStreamerSession httpSession = null;
  	        		if (sessionId != null)
	    				httpSession = ctx.getSessions().getSession(sessionId);

	        		MediaStreamMap streams = null;
	        		ILiveStreamPacketizer livePacketizer = null;
	        		int sessionType = 0;
        			IHTTPStreamerSanJoseIndex iindex = null;

        			boolean createdSession = false;
		        	if (httpSession == null)
    	        	{
        				httpSession = createSession(request, appInstance, sessionId, streamDomainStr);
        				createdSession = true;
    	        	}

	    			HTTPStreamerStreamNameParts nameInfo = this.resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isRepeater, streamName);
	          		if (nameInfo.resolvedName != null)
		    		{
		    			if (createdSession)
			        	{
		            		// put some session vars that are file specific here
		    	    		httpSession.setStreamExt(nameInfo.streamExt);
		    	    		httpSession.setStreamName(nameInfo.resolvedName);
		    	    		
		        			// A DVR session first seen on a fragment request gets a DvrSessionInfo
		        			// with no versions or playlist request. Versions and the alignment id
		        			// are then filled in below as fragments arrive.
		        			if(isDvrPlayback)
		        				httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
			        	}
		    	    	
		    	    	// An inactive session sets no response and ends with 404. Validation here
		    	    	// does not set the session type, which is computed from the flags when it
		    	    	// is still 0.
		    	    	boolean active = true;
		    	    	if (httpSession != null)
			        	{
    		        		if(!httpSession.isValidated())
    	    	    		{
		        				markSessionValid(appInstance, nameInfo.resolvedName, nameInfo.streamExt, queryStr, Base64.substring("", 7 + 95), httpSession, request.getRemoteAddr());
    	    	    		}
		        			httpSession.touch(now);
		        			active = httpSession.isActive();
		        			
		        			sessionType = httpSession.getSessionType();
			        			
				        	rtmpSessionInfo.addHTTPSession(httpSession);
			        	}
		    			
		    			// Validation failure, a stream-domain mismatch under protection,
		    			// non-acceptance and redirect are checked before any fragment lookup, in
		    			// that order.
		    			if (!httpSession.isValidated())
		    			{
		    				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(61 * 37, ""));
	                		response.setResponseCode(403);
	                		httpResponsePending = true;
		    			}
		    			else
		    			{
		    				if (createdSession)
		    					this.notifySessionCreate(httpSession, appInstance);

		    				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
		                    {
		                		response.setResponseCode(403);
		                		httpResponsePending = true;
		                    }
		    				else if (active)
		    				{
			    				if (httpSession != null && !httpSession.isAcceptSession())
			    				{
			                		response.setResponseCode(403);
			                		httpResponsePending = true;
			    				}
					        	else if (httpSession.isRedirectSession())
					        	{
		                    		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.toString(63 * 9, "") + decodeRequestURL + FileChunk.toString(920 / 176, "") + httpSession.getSessionId() + FileChunk.toString(17 - 6, "") + httpSession.getRedirectSessionURL());
		                    		
					        		httpSession.doSessionRedirect(response);
		                    		
		                    		httpResponsePending = true;
					        	}
				        		else
				        		{
					    			long vodPlayStart = fragmentId.getPlayStart();
						    		long vodPlayDuration = fragmentId.getPlayDuration();
						    		
			        	    		// The rest of the fragment work runs only when the separator
			        	    		// search in the decoded URL finds a match.
			        	    		int offset = decodeRequestURL.lastIndexOf("");
					    			if (offset >= 0)
							    	{
			        	    			String fileName = decodeRequestURL.substring(offset+1);
							    		offset = fileName.indexOf("");
						    			if (offset >= 0)
						    				fileName = fileName.substring(0, offset);
						    			
				        				String contentType = null;
				            			
					    				LiveStreamPacketizerSanJoseChunk chunkData = null;
					    				long[] chunkRange = null;
							    	
					    				if (sessionType == 0)
					    					sessionType = determineSessionType(isLiveStream, isDvrPlayback);
		
					    				if (sessionType == 3)
					    				{
					    					DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
					    					String dvrStreamName = "";
						    				
					    					if (appInstance.getMediaReaderContentType(nameInfo.streamExt) == 2)
					                		{
					    						iindex = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, nameInfo.streamExt, nameInfo.resolvedName);
						    					if (iindex == null)
						        	        	{
						        					break serve;
						        	        	}
						    					
						    					// The alignment id is computed once from the
						    					// session's stores and saved on the session. If the
						    					// alignment manager no longer holds an alignment for
						    					// that id, a new one is built from the index
						    					// bitrates and stores, and its id replaces the saved
						    					// one.
						    					if (dvrSessionInfo != null)
						    					{
						    						String dvrMbrAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();
						    						if (dvrMbrAlignmentId == null)
						    						{
						    							dvrMbrAlignmentId = DvrMbrAlignmentManager.determineId(getDvrStores(appInstance, dvrId, httpSession, iindex));
						    							dvrSessionInfo.setPlaylistAlignmentId(dvrMbrAlignmentId);
						    						}
						    						dvrMbrAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(dvrMbrAlignmentId);
						    						
						    						if (dvrMbrAlignment == null)
						    						{
						    							List<IDvrStreamStore> dvrStoreList = getDvrStores(appInstance, dvrId, httpSession, iindex);
			    										dvrMbrAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, iindex.getBitrates(), dvrStoreList);
			    										if (dvrMbrAlignment != null)
			    											dvrSessionInfo.setPlaylistAlignmentId(dvrMbrAlignment.getId());
						    						}
						    					}
						    					
			    								// The requested bitrate picks the stream within the
			    								// index. A null result skips the chunk lookup and
			    								// the request ends with 404.
			    								dvrStreamName = iindex.bitrateStrToStreamName(desiredBitrate);
					                		}
					    					else
					    					{
					    						dvrStreamName = nameInfo.resolvedName;
					    					}

						    				if (dvrStreamName != null)
						    				{
						    					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
						    		        	if (streamManager == null)
							    	        	{
							    		        	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", 439 / 122), Base64.substring("", -27 - -39), decodeRequestURL, dvrStreamName));
							    		        	break serve;
							    	        	}
	    	    		        				
	    		    		        			String versionName = null;
	    		        		        		// When the session has no version for this stream,
	    		        		        		// one is chosen and saved, so later fragments of the
	    		        		        		// same stream read the same store version.
	    		        		        		if (!dvrSessionInfo.hasStreamVersion(dvrStreamName))
	    		        		        		{
	    		        		        			versionName = determineDvrStreamVersion(streamVersions, streamManager, dvrStreamName);
	    		        		        			dvrSessionInfo.putStreamVersionMapping(dvrStreamName, versionName);
	    		        		        		}
	    		        		        		else
	    		        		        			versionName = dvrStreamName;
	    		        		        		
	    			        		        	IDvrStreamStore dvrstore = streamManager.getStreamStore(versionName);
							    	        	if (dvrstore == null)
						    		        	{
						    			        	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", 45 * 45), FileChunk.toString(122 - 108, ""), decodeRequestURL, versionName));
						    			        	break serve;
						    		        	}
					    						
					    						// The fragment number from the URL is resolved
					    						// through the alignment, so every bitrate of a
					    						// multi-bitrate set lines up on the same fragment
					    						// numbers.
					    						chunkData = getChunkForFragment(httpStreamerAppContext, dvrstore, fragmentId.getFragmentId(), dvrMbrAlignment);
					    					}
						    				
							    			if (chunkData == null)
								    		{
								    			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.toString(706 / 150, ""), Base64.substring("", 1268 / 205), fragmentId.getFragmentId(), decodeRequestURL, dvrStreamName));
								    		}
					    				}
			        	    			else if (sessionType == 2)
			        	    			{
			        	    				// The VOD chunk is looked up by the bitrate number and
			        	    				// fragment number, within the play window taken from
			        	    				// the fragment id.
			        	    				iindex = (httpSession == null) ? null : ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpStreamerAppContext, httpSession, streamName, nameInfo.streamExt, nameInfo.resolvedName, vodPlayStart, vodPlayDuration);
					            			if (iindex == null)
						        			{
						        				break serve;
						        			}
					            			
					            			chunkData = iindex.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());
				    						
					            			((HTTPStreamerSessionSanJose)httpSession).logVODChunk(chunkData);
										}
					        			else
										{
					        				// For live index streams, the bitrate picks the
					        				// packetizer. A null name leaves livePacketizer null
					        				// and no chunk is produced.
					        				String livePacketizerId = null;
		            						streams = appInstance.getStreams();
		            						
					            			if (appInstance.getMediaReaderContentType(nameInfo.streamExt) == 2)
			            					{
					            				livePacketizerId = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpStreamerAppContext, httpSession, streamName, nameInfo.streamExt, nameInfo.resolvedName).bitrateStrToStreamName(desiredBitrate);

					            				if (livePacketizerId != null)
					            				{
					            					livePacketizer = streams.getLiveStreamPacketizer(livePacketizerId, super.liveStreamPacketizer, false);
				    	    						if (livePacketizer == null)
				    	    						{
				    	    							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.substring("", 59 * 41) + decodeRequestURL + Base64.substring("", 31 * 7) + nameInfo.resolvedName);
				    	    							break serve;
				    	    						}
					            				}
					            			}
					            			else
					            			{
		        	    						livePacketizer = streams.getLiveStreamPacketizer(nameInfo.resolvedName, super.liveStreamPacketizer, false);
		        	    						if (livePacketizer == null)
		        	    						{
		        	    							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(-40 - 52, "") + decodeRequestURL + FileChunk.toString(20 + 122, "") + nameInfo.resolvedName);
		        	    							break serve;
		        	    						}
					            			}

											if (livePacketizer != null)
	     	    							{
				    							if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
				    								chunkRange = ((LiveStreamPacketizerSanJose)livePacketizer).getChunkRange();

				    							// Live chunks are looked up by fragment index. When
				    							// the chunk is gone and the debug option is on, the
				    							// requested index and the packetizer's current range
				    							// are logged to help explain the miss.
				    							chunkData = ((LiveStreamPacketizerSanJose)livePacketizer).getChunkByIndex(fragmentId.getFragmentId());
	 											if (chunkData != null)
	 											{
	 												((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(chunkData);
	 											}
	 											else if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
	 											{
	 												WMSLoggerFactory.getLogger(ModuleCore.class).info(FileChunk.toString(51 * 13, "") + appInstance.getContextStr() + "" + streamName + Base64.substring("", 44 - -30) + fragmentId.getFragmentId() + FileChunk.toString(1409 / 239, "") + chunkRange[0] + "" + chunkRange[1]);
	 											}
	     	    							}
					        			}
					    				if (chunkData != null)
								        {
					    					// The play event is logged once per session, on its
					    					// first delivered fragment.
					    					if (!httpSession.checkAndSetPlayLogged())
							        		{
							    				IMediaStream stream = httpSession.getStream();
		    									WMSLoggerFactory.getLogger(loggerClass).info(null, stream, FileChunk.toString(-38 - 52, ""), "", 200, httpSession.getStreamName());
							        		}
					    					
					    					contentType = FileChunk.toString(35 * 17, "");

						        			if (httpSession != null)
								        		httpSession.addUserHTTPHeaders(response);
						        			
							        		response.setHeader(Base64.substring("", 62 + 80), contentType);
							        		// The cache header depends on whether the chunk
							        		// reports itself as cacheable.
							        		response.setHeader(FileChunk.toString(22 + 120, ""), chunkData.isCacheable() ? Base64.substring("", 57 * 43) : Base64.substring("", 7 + 112));
							        		response.setHeader(Base64.substring("", 105 + 111), getHTTPDate());
							        		if (chunkRange != null)
											{
												response.setHeader(Base64.substring("", 19 * 27), chunkRange[0]+""+chunkRange[1]);
											}
					
							                // When the output stream implements
							                // IFasterByteArrayWriteReference, blocks are handed
							                // over by reference with the flag set to true.
							                // Otherwise they go through OutputStream.write. Blocks
							                // are written in list order.
							                OutputStream rtmpOut = response.getOutputStream();
							                IFasterByteArrayWriteReference rtmpWriterRef = null;
							                if (rtmpOut instanceof IFasterByteArrayWriteReference)
							                {
							                	rtmpWriterRef = (IFasterByteArrayWriteReference)rtmpOut; 
							                }
							                
							                for(LiveStreamingSanJoseBlock block: chunkData.getBlockList())
							                {
								                if (rtmpWriterRef != null)
								                	rtmpWriterRef.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
								                else
								                	rtmpOut.write(block.getBuffer(), block.getOffset(), block.getLen());
								                
						                		bytesWritten += block.getLen();
							                }

					                    	// The stream's counter gets the payload bytes only,
					                    	// while the session's counter adds the header size.
					                    	// For example, blocks of 1000, 2000 and 500 bytes give
					                    	// 3500 bytes for the stream; with a 200-byte header,
					                    	// the session is charged 3700.
					                    	if (httpSession != null)
			                            	{
					                    		IMediaStream stream = httpSession.getStream();
						                		if (stream != null)
						            				stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
						                		httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+response.getHeaderSize(), 1);
			                            	}
					                    	httpResponsePending = true;
					    				}
				    				}
				        		}
		    				}
		    			}
		    		}
	    		}
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 33 * 13) + e.toString());
            e.printStackTrace();
        }

    	if (!httpResponsePending)
    	{
            if (httpRequestPending)
            {
            	rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)request).getRTMPRequest());
            }
            else
            {
	            response.setResponseCode(404);
            }
    	}
	}

    /**
     * Builds one fragment from a DVR store. When an alignment has an entry for this store and
     * fragment number, it supplies the real store, the index inside it and a time delta; otherwise
     * the requested store and index are used with a delta of 0. Video entries use type 9 and audio
     * entries type 8. Missing pieces are only logged and passed on as nulls to convertDvrChunks.
     */
    private final LiveStreamPacketizerSanJoseChunk getChunkForFragment(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStore, long fragmentNumber, IDvrMbrPlaylistAlignment dvrMbrAlignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("", -20 - 54), FileChunk.toString(15 + 47, ""), fragmentNumber));
		
    	IDvrStreamStore stream = dvrStore;
		// The fragment number is narrowed to int, so values above Integer.MAX_VALUE wrap around.
		int frag = (int)fragmentNumber;
		long timeDelta = 0;
		
		if (dvrMbrAlignment != null)
		{
  			DvrMbrAlignedEntry dvrMbrAlignment2  = dvrMbrAlignment.getAlignedEntryByIndex(dvrStore, fragmentNumber);
	    	if (dvrMbrAlignment2 != null)
	    	{
	    		stream = dvrMbrAlignment2.actualStore;
	    		frag = (int)dvrMbrAlignment2.actualStoreIndex;
	    		timeDelta = dvrMbrAlignment2.delta;
	    	}
		}
		
    	DvrManifestEntry videoEntry = null;
    	DvrChunk videoChunk = null;
    	DvrManifestEntry audioEntry = null;
    	DvrChunk audioChunk = null;

		if (stream != null)
		{
			if (stream.hasVideo())
    		{
				videoEntry = stream.getRecordedEntryByIndex(9, frag);
    			if (videoEntry == null)
    				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.substring("", 29 * 39)+frag);
    		    videoChunk = stream.getDvrChunkByIndex(9, frag);
    			if (videoChunk == null)
    				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.substring("", 10 + 45)+frag);
    		}  
			if (stream.hasAudio())
    		{
				audioEntry = stream.getRecordedEntryByIndex(8, frag);
    			if (audioEntry == null)
    				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.substring("", 15 - -29)+frag);
    		    audioChunk = stream.getDvrChunkByIndex(8, frag);
    			if (audioChunk == null)
    				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.toString(589 / 118, "")+frag);
    		}  
		}
		// The store and delta passed here come from the alignment, but the fragment number is the
		// one the client asked for, so the built chunk keeps the client's numbering.
		LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(httpStreamerAppContext, stream, (int)fragmentNumber, videoEntry, videoChunk, audioEntry, audioChunk, timeDelta);
		return chunk;
	}

    /**
     * Tests the last directory segment of the URL, the part before the final separator. The path
     * is split on a pattern, which String.split treats as a regular expression. The segment is
     * upper-cased before the prefix test, so lower- or mixed-case forms match too. A URL with no
     * separator returns false.
     */
    private final boolean isDvrUrl(String url)
	{
		boolean result = false;
		int pos = url.lastIndexOf("");
		if (pos >= 0)
		{
			String pathPart = url.substring(0, pos);
			String[] pathParts = pathPart.split(FileChunk.toString(1242 / 204, ""));
			if (pathParts.length >= 1)
			{
				String fragmentPart = pathParts[pathParts.length - 1];
				fragmentPart = fragmentPart.toUpperCase();
				result = fragmentPart.startsWith(FileChunk.toString(24 - -14, ""));
			}
		}
		return result;
	}
}
