/*
 * Serves HTTP streaming requests that arrive as messages on MINA IoSessions. service sends each
 * message through serviceMsg, which picks a handler by path suffix: a playlist, media fragments, a
 * generated text-track fragment, or a cached policy file. onManifest resolves the stream and
 * checks that live packetizers or DVR stores hold enough data. It then creates and validates an
 * HTTP streamer session, stores the multi-bitrate playlist on it, and writes the session id into
 * the returned playlist; the fragment handlers look sessions up by the id parsed from their URL.
 * When data is not ready, a handler parks the raw request on the connection's RtmpSessionInfo, and
 * later type-3 calls to service replay it until it succeeds or passes requestTimeout. Between
 * replays, service closes idle or stalled connections and touches the HTTP sessions bound to the
 * connection.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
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
 * Extends HTTPStreamerAdapterBase and relies on its fields (properties, vhost,
 * liveStreamPacketizer, dvrPacketizer, dvrPlayerAdapter, the repeaters) and its helpers
 * (resolveStreamName, markSessionValid, isDvr, isLive, isRepeater, notifySessionCreate). init must
 * have run before any request arrives, because the handlers cast dvrPlayerAdapter to the DVR
 * adapter type that init installs.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{
	private static final Class<HTTPStreamerAdapterSmoothStreamer> logClass = HTTPStreamerAdapterSmoothStreamer.class;
	
	/**
	 * Static, so setting it switches debug output for every adapter instance at once. When true,
	 * canHandle logs its decision, onManifest prints the decoded URL and the final playlist, and
	 * the fragment handlers print the URL and the byte count they wrote.
	 */
	public static boolean doDebug = false;
	
	/**
	 * Default policy-file path. init may replace it from properties, and getClientAccessPolicyFile
	 * expands variables in it once, overwriting this field with the expanded form.
	 */
	protected String clientAccessPolicyPath = FileChunk.toString(112 + 61, "");
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * -1 means no read attempt has stamped a time yet. onClientAccessPolicy stores the time of
	 * each read attempt here, in milliseconds from System.currentTimeMillis.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Minimum age, in milliseconds, of the cached policy text before the file is read again. For
	 * example, a copy read at 10000 is reused for a request at 14000, and the file is re-read for
	 * a request at 15001.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * Cached policy-file text shared by all requests to this adapter. A null or empty value makes
	 * onClientAccessPolicy answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	/**
	 * Milliseconds a parked request may wait, measured from its creation time, before service
	 * drops it and answers 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which service closes a connection whose last request asked for
	 * close-on-idle and that has nothing queued to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for all other connections. It is also the longest time service accepts an
	 * unchanged, nonzero write backlog before closing the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Debug bookkeeping keyed by session id. Every access checks for null and synchronizes on the
	 * map itself, because fragment handlers and DebugThread reach it from different threads.
	 */
	private Map<String, DebugSession> debugSessions = null;
	
	private DebugThread debugThread = null; 
	
	/**
	 * Names of the query parameters that carry play start and play duration. init can override
	 * both from properties, and onManifest writes these names into the playlist in place of
	 * placeholders.
	 */
	protected String playStartQueryParameter = Base64.substring("", 884 / 154);
	protected String playDurationQueryParameter = Base64.substring("", -5 - 38);
	
	/**
	 * Debug record for one requested fragment: its fragment type and its start timecode as text.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}
	
	/**
	 * Groups the DebugRequests of one session id, keyed by timecode text.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}
	
	/**
	 * Dumps the adapter's outstanding debug requests once a second, forever. An
	 * InterruptedException from sleep is caught like any other exception and printed, so
	 * interrupting the thread does not end the loop.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter;
		
		public void run()
		{
			System.out.println(FileChunk.toString(-16 - 14, ""));
			while(true)
			{
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println(FileChunk.toString(62 + 58, "")+e.toString());
				}
			}
		}
	}
	
	public HTTPStreamerAdapterSmoothStreamer() 
	{
		super();
		if (debugSessions != null)
			debugThread.start();
	}
	
	/**
	 * Returns the first chunk index recorded in the session's DvrSessionInfo, or 0 when the
	 * session or its DVR info is null. Fragment handlers add it to the client's chunk id: chunk 5
	 * with a first index of 120 asks the DVR store for index 125.
	 */
	private final long getChunkIndexOffset(IHTTPStreamerSession httpSession)
	{
		long chunkIndexOffset = 0;
		if (httpSession != null)
		{
			DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
			if (dvrSessionInfo != null)
				chunkIndexOffset = dvrSessionInfo.getFirstChunkIndex();
		}
		return chunkIndexOffset;
	}
	
	public void init()
	{
		// super.init() must run first because it loads super.properties, which every lookup below
		// reads. Each lookup passes the field's current value as the default, so an absent key
		// keeps the initializer value.
		super.init();
		
		// Replaces the base DVR player adapter. onManifest and onISMVData cast
		// super.dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming, so removing this assignment
		// would make those casts fail.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		clientAccessPolicyPath = super.properties.getPropertyStr(FileChunk.toString(99 / 32, ""), clientAccessPolicyPath);

		// Timeouts are read as ints. With no key configured, requestTimeout stays 12000,
		// tcpTimeToLive stays 500 and tcpKeepAliveTimeout stays 5000.
		requestTimeout = getProperties().getPropertyInt(FileChunk.toString(421 / 136, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.substring("", 23 * 59), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.substring("", 59 * 25), tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.toString(1043 / 195, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.toString(696 / 129, ""), playDurationQueryParameter);
	}
		
	/**
	 * Trims the path at the index found by indexOf when that index is non-negative, then lets the
	 * base class decide on the shorter path. The decision is logged only when doDebug is set.
	 */
	public boolean canHandle(String path)
	{
		int queryStrPos = path.indexOf("");
		if (queryStrPos >= 0)
			path = path.substring(0, queryStrPos);
		
		boolean canHandle = super.canHandle(path);
		if (doDebug)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(93 + 120, "")+ path + FileChunk.toString(17 * 41, "")+canHandle);
		return canHandle;
	}
	
	/**
	 * Builds one line per recorded request while holding the map's lock. The lock is needed
	 * because a HashMap iterator fails if another thread changes the map during the loop. The text
	 * is printed after the lock is released, so printing does not hold up the fragment handlers.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer msg = new StringBuffer();
		msg.append(FileChunk.toString(539 / 174, ""));
		synchronized(debugSessions)
		{
			Set<String> sessionIds = debugSessions.keySet();
			for (String sessionId : sessionIds)
			{
				DebugSession debugSession = debugSessions.get(sessionId);
				// A session id whose value is null is skipped rather than dereferenced.
				if (debugSession == null)
					continue;
				
				Set<String> timeCodes = debugSession.requests.keySet();
				for (String timeCode : timeCodes)
				{
					DebugRequest request =debugSession.requests.get(timeCode);
					msg.append(Base64.substring("", 199 / 42)+sessionId+""+timeCode+""+request.fragmentType+"\n");
				}
			}
		}
		
		if (msg.length() > 0)
			System.out.println(msg.toString());
	}	
	
	
	/**
	 * Entry point for every message on the connection. Type 3 messages carry no new request: they
	 * replay a parked request or, when none is parked, run the idle and stalled-write checks.
	 * Every other type goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long now = System.currentTimeMillis();
		
		if (request.getType() == 3)
		{
			// RtmpSessionInfo is per-connection state stored as an IoSession attribute. It holds
			// the parked request, the close-on-idle flag, the write-backlog snapshot and the HTTP
			// sessions served on this connection.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(45 * 29, ""));
			// The parked request is taken and cleared before the retry, so the handler decides
			// afresh. If the data is still missing, the handler parks the same request again
			// through setPendingRequest.
			RtmpRequestMessage prevHTTPRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (prevHTTPRequest != null)
			{
				serviceMsg(now, session, prevHTTPRequest, response);
				
				// After the retry, isPendingRequest is true only if the handler parked the request
				// again. Once its age passes requestTimeout it is cleared and answered with 404;
				// for example, a request created at 1000 and still parked at a poll at 13001
				// exceeds the default 12000 and gets a 404.
				if (rtmpSessionInfo.isPendingRequest() && (now - prevHTTPRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(286 / 43, "")+requestTimeout);
					prevHTTPRequest = rtmpSessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				boolean sessionClosed = false;
				
				// lastIo is the number of milliseconds since the connection last read or wrote,
				// from MINA's getLastIoTime.
				long lastIo = now - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				// With nothing queued for writing, the backlog snapshot is reset to -1 and the
				// connection is judged on idleness alone. A close-on-idle connection uses the
				// shorter tcpTimeToLive; any other connection uses tcpKeepAliveTimeout.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIo >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (lastIo >= tcpKeepAliveTimeout)
						{
							sessionClosed = true;
							session.close();
						}
					}
				}
				else
				{					
					// With bytes queued, the size and time are recorded whenever the backlog
					// changes, and the connection closes only when the same nonzero size lasts
					// past tcpKeepAliveTimeout. For example, 4096 bytes seen at 1000 and still
					// 4096 at 6500 closes it (5500 > 5000), while a drop to 2048 at 6500 restarts
					// the clock.
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWrite == -1 || lastBytesToWrite != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
					else
					{
						long diff = now - lastBytesToWriteTimecode;
						if (diff > tcpKeepAliveTimeout)
						{
							sessionClosed = true;
							session.close();
						}
					}				
				}
				
				// While the connection stays open, each HTTP session bound to it has its activity
				// time refreshed with now, even when no request came in.
				if (!sessionClosed)
				{
					Set<IHTTPStreamerSession> httpSessions = rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(now);
				}
			}
		}
		else
		{
			this.serviceMsg(now, session, request, response);
		}
	}
	
	/**
	 * Wraps the raw message in HTTPStreamerRequest and HTTPStreamerResponse adapters, then routes
	 * by path suffix. A path matching none of the suffixes reaches no handler, and nothing is
	 * written here. Exceptions are logged with a stack trace and swallowed, so they do not reach
	 * service.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{	
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(17 * 51, ""));

			String path = request.getPath();
			
			int queryPos = path.indexOf("");
			if (queryPos >= 0)
				path = path.substring(0,queryPos);
						
			IHTTPRequest httpRequest = new HTTPStreamerRequest(request);
			IHTTPResponse httpResponse = new HTTPStreamerResponse(response);
						
			IVHost vhost = request.getVHost();
			
			// The close-on-idle flag is recomputed on every request from one header, matched
			// case-insensitively. service later uses it to choose tcpTimeToLive over
			// tcpKeepAliveTimeout.
			String connection = httpRequest.getHeader(FileChunk.toString(616 / 101, ""));
			boolean closeOnIdle = false;
			if (connection != null && connection.equalsIgnoreCase(FileChunk.toString(69 + 6, "")))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			// The suffix tests run in this order, and the first match wins. Two suffixes lead to
			// the media-fragment handler.
			if (path.endsWith(FileChunk.toString(27 * 45, "")))
			{
				onManifest(now, session, vhost, httpRequest, httpResponse);
			}
			else if (path.endsWith(Base64.substring("", 55 - -29)) || path.endsWith(Base64.substring("", 15 * 45)))
			{
				onISMVData(now, session, vhost, httpRequest, httpResponse);
			}
			else if (path.endsWith(Base64.substring("", -43 - 12)))
			{
				onISMDData(now, session, vhost, httpRequest, httpResponse);
			}
			else if (path.endsWith(Base64.substring("", -59 - 22)))
			{
				onClientAccessPolicy(now, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 35 + 18)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Expands variables in the configured path with the vhost name and home path, overwrites
	 * clientAccessPolicyPath and sets the resolved flag, so expansion happens at most once. While
	 * super.vhost is null, the raw path is used and expansion is tried again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if(!clientAccessPolicyResolved && super.vhost != null)
		{
			Map<String, String> propMap = new HashMap<String, String>();
			propMap.put(FileChunk.toString(45 * 39, ""), super.vhost.getName());
			propMap.put(Base64.substring("", 18 - -44), super.vhost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, propMap);
			clientAccessPolicyResolved = true;
		}
		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Serves the policy file from the in-memory cache. The file is read again when nothing is
	 * cached or the cached copy is older than CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds.
	 */
	public void onClientAccessPolicy(long now, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			if (clientAccessPolicyStr == null || (now - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				// A missing file leaves the cache and lastClientAccessPolicyRead unchanged. Any
				// earlier copy keeps being served, and the file's existence is checked again on
				// the next request.
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader in = null;
					try
					{
						StringBuffer fileText = new StringBuffer();
						in = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String str = null;
						// readLine strips each line ending, and a newline is appended in its
						// place. The served text therefore ends with a newline and uses only
						// newline line endings.
						while ((str = in.readLine()) != null) 
							fileText.append(str + "\n");
						clientAccessPolicyStr = fileText.toString();
					}
					catch (Exception ex)
					{
					}
					finally
					{
						// The reader is closed in finally whether or not reading failed, and a
						// failure while closing is ignored.
						if (in != null)
						{
							try
							{
								in.close();
							}
							catch (Exception ex)
							{}
						}
					}
					// The timestamp is set even when the read threw. A broken file is therefore
					// tried again only after another full interval, and any older cached text
					// stays in use meanwhile.
					lastClientAccessPolicyRead = now; 
				}
			}

			// Null (never read successfully) and empty text are both treated as unavailable and
			// lead to a 404.
			boolean isClientAccessPolicyAvailable = true;
			
			if (clientAccessPolicyStr == null)
				isClientAccessPolicyAvailable = false;
			else if (clientAccessPolicyStr.length() == 0)
				isClientAccessPolicyAvailable = false;
			
			try
			{
				if (isClientAccessPolicyAvailable)
				{
					httpResponse.setHeader(FileChunk.toString(72 + 12, ""), "");
					httpResponse.setHeader(FileChunk.toString(580 / 85, ""), "");
					httpResponse.setHeader(Base64.substring("", 7 * 17), "");
					
					// getBytes encodes with the platform default charset, so non-ASCII text in the
					// file is sent in that encoding.
					byte[] outBuffer = clientAccessPolicyStr.getBytes();
					httpResponse.getOutputStream().write(outBuffer);
				}
				else
					httpResponse.setResponseCode(404);
			}
			catch (Exception e)
			{
				// Write errors are logged here without a stack trace. Errors outside the write are
				// caught by the outer handler, which also prints the stack trace.
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(41 + 9, "")+e.toString());
			}		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(51 * 23, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the given session unchanged. When it is null, a new
	 * HTTPStreamerSessionSmoothStreamer is built and, if a request is given, filled from it. The
	 * new object is not passed through createSession, so resolveStreamName always gets a session
	 * to read request details from.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req)
	{
		IHTTPStreamerSession rhs = httpStreamerSession;

		if(rhs == null)
		{
			rhs = new HTTPStreamerSessionSmoothStreamer();
			if (req != null)
				rhs.extractHTTPRequestInfo(req);		
		}
		
		return rhs;		
	}
	
	/**
	 * Builds a session from the request, records the stream domain string it was created for, then
	 * passes it to the base createSession overload with the app instance and the given id.
	 * onManifest passes null as the id.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.extractHTTPRequestInfo(req);
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}
	
	/**
	 * Answers a playlist request. Any failed check breaks out of the labeled try to the shared
	 * tail. The tail parks the request when pendingRequest is set and the data is not ready, and
	 * otherwise answers 404 unless a response was already sent.
	 */
	public void onManifest(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean responseSent = false;
		boolean pendingRequest = false;
		
		// Read before the try because the tail after it needs this object to park the request.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(239 / 77, ""));
		
		process:
		try
		{
			// The target URL comes from a request header rather than the request path. It is
			// URL-decoded, and SmoothStreamingURL splits it into application, instance, stream
			// name and query string.
			String url = httpRequest.getHeader(FileChunk.toString(37 * 9, ""));
			if (url != null)
			{
				url = HTTPStreamerUtils.urlDecode(url);

				if (doDebug)
					System.out.println(Base64.substring("", 118 - 52)+ url);
				
				SmoothStreamingURL ssurl = new SmoothStreamingURL(url, true);
				
				String appName = ssurl.getAppName();
				String appInstanceName = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();
				String queryString = ssurl.getQueryStr();
				
				// queryProperties is mutable working state. The play start and duration keys are
				// removed from it later, and what remains is assembled back into the query string
				// that is placed in the playlist.
				Map<String, String> queryProperties = HTTPUtils.splitQueryStr(queryString);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// A null context, meaning no such application or instance, is logged and falls
				// through to 404.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(287 / 51, "") + url + Base64.substring("", 537 / 175) + appName + "" + appInstanceName );
				}
				else
				{
					// Null when the context is not the smooth-streamer subclass. Only the minimum
					// playlist duration lookup tests it for null; the bitrate code further down
					// casts appContext directly.
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContextSS = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null; 
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					boolean isLiveStream = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);

					// DVR mode is chosen per request from the query string, while live versus
					// on-demand comes from the application instance. DVR is tested first below, so
					// a DVR query on a live application is served from DVR stores.
					boolean isDvr = isDvr(queryProperties);
					
					// determineDvrStreamVersion fills this map as each stream's store version is
					// chosen. It is then saved in the session's DvrSessionInfo.
					Map<String, String> dvrStreamVersions = new HashMap<String, String>();
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
					String dvrId = determineDvrId(isDvr, isRepeater);
					
					// Name resolution needs a session, so a temporary one built from the request
					// is passed. A null resolvedName skips all work and ends in 404.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
					if (streamNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer liveStreamPacketizer = null;
						SmoothStreamingLivePlaylist liveStreamPlaylist = null;
						boolean isMBR = false;
						
						if (isDvr)
						{
							// Content type 2 is handled as a multi-bitrate group. The stream name
							// then points to a playlist, parsed by parseLivePlaylist, that lists
							// one stream per bitrate.
							isMBR = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
							if (isMBR)
							{
								liveStreamPlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
								if (liveStreamPlaylist == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(61 * 55, "") + url);
									// we end up and send 404 error
									break process;
								}
								
								// Each bitrate entry needs a DVR manager and store. A missing one
								// marks the playlist pending, and the loop goes on so the
								// remaining entries are tried and, for repeaters, started. An
								// entry whose name does not resolve stops the loop, which leaves
								// later bitrates out of dvrStreamStores.
								boolean pendingRequestPlaylist = false;
								List<String> bitrates = liveStreamPlaylist.getBitrates();
								List<Long> dvrBitrates = bitratesToLongs(bitrates);
								
								Iterator<String> it = bitrates.iterator(); 
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								while(it.hasNext())
								{
									String bitrate = it.next();
									SmoothStreamingLivePlaylistEntry playlistEntry = liveStreamPlaylist.get(bitrate);
									HTTPStreamerStreamNameParts playlistEntryParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName()); 
									if (playlistEntryParts.resolvedName == null)
									{
										break;
									}
									
									if (isRepeater)
										startDvrRepeat(appContext, playlistEntryParts.repeaterName);
									
									String streamName2 = playlistEntryParts.resolvedName;
									// get our dvr stream manager
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
									if (dvrStreamManager == null)
									{
										// For a repeater, a missing manager or store sets
										// pendingRequest so the request is parked. For other
										// applications only a warning is logged, and the break
										// below ends in 404.
										if (isRepeater)
											pendingRequest = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 14 - -10), FileChunk.toString(2 + 55, ""), url, streamName2));
										pendingRequestPlaylist = true;
										continue;
									}
									
									// get next entry in the dvr stream store
									String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamName2);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null)
									{
										if (isRepeater)
											pendingRequest = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(608 / 181, ""), Base64.substring("", 41 * 5), url, dvrStreamVersion));
										pendingRequestPlaylist = true;
										continue;
									}
									dvrStreamStores.add(dvrStreamStore);
								}
								
								// Any missing store aborts here. The request is parked only if
								// pendingRequest was also set.
								if (pendingRequestPlaylist)
									break process;
								
								// dvrPlaylistRequest is built from the collected stores and the
								// query. isPlaylistReady then decides whether the stores hold
								// enough data; if not, the request is parked and the next poll
								// retries it.
								if (dvrPlaylistRequest == null)
								{
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryProperties);
								}
								
								// check for data fully processed, interrupt as necessary 
								
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest))
								{
									pendingRequest = true;
									pendingRequestPlaylist = true;
								}
								
								if (pendingRequestPlaylist)
									break process;
								
								// create our timescale aligned bitrates list
								
								if (dvrMbrPlaylistAlignment == null)
									dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, dvrBitrates, dvrStreamStores);
							}
							else
							{
								// Single-stream DVR follows the same steps: start the repeater if
								// needed, find the DVR manager and store, build the playlist
								// request, and park while isPlaylistReady reports not ready.
								if (streamNameParts.resolvedName == null)
									break process;
									
								if (isRepeater)
									startDvrRepeat(appContext, streamNameParts.repeaterName);
								
								String streamName2 = streamNameParts.resolvedName;
								// get our dvr stream manager
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
								if (dvrStreamManager == null)
								{
									if (isRepeater)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(1119 / 230, ""), Base64.substring("", 9 - -37), url, streamName2));
									break process;
								}
								
								// get next entry in the dvr stream store
								String dvrStreamVersion = determineDvrStreamVersion(dvrStreamVersions, dvrStreamManager, streamName2);
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
								{
									if (isRepeater)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 19 + 92), FileChunk.toString(1727 / 252, ""), url, dvrStreamVersion));
									break process;
								}
								
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryProperties);

								// check for data fully processed, interrupt as necessary 
								
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
								{
									pendingRequest = true;
									break process;
								}
							}
						}
						else if(isLiveStream)
						{
							// Live mode requires each packetizer to pass testPlaylistDuration with
							// minServerPlaylistDuration before the playlist is served. The default
							// 20000 is replaced by the context's minimum playlist start duration
							// when the context is the smooth-streamer subclass.
							MediaStreamMap streamMap = appInstance.getStreams();
						
							isMBR = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
							
							int minServerPlaylistDuration = 20000;
							if (httpStreamerAppContextSS != null)
								minServerPlaylistDuration = httpStreamerAppContextSS.getMinPlaylistStartDuration();
							
							if (isMBR)
							{
								liveStreamPlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
								if (liveStreamPlaylist == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.substring("", 35 - 41) + url);
									// we end up and send 404 error
									break process;
								}
								
								Iterator<String> it = liveStreamPlaylist.getBitrates().iterator(); 
								boolean pendingRequestPlaylist = false;
								while(it.hasNext())
								{
									String bitrate = it.next();
									SmoothStreamingLivePlaylistEntry playlistEntry = liveStreamPlaylist.get(bitrate);
									HTTPStreamerStreamNameParts playlistEntryParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
									if (playlistEntryParts.resolvedName == null)
									{
										break;
									}
									
									if (isRepeater)
										startLiveStreamRepeat(appContext, playlistEntryParts.repeaterName);
									
									// A missing packetizer parks the request for repeaters and
									// only logs otherwise. A packetizer that exists but fails
									// testPlaylistDuration parks the request in both cases, so a
									// new stream is retried until it passes.
									ILiveStreamPacketizer liveStreamPacketizerMBR = streamMap.getLiveStreamPacketizer(playlistEntryParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizerMBR == null)
									{
										if (isRepeater)
											pendingRequest = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(Base64.substring("", 127 - 9) + playlistEntryParts.resolvedName + FileChunk.toString(-11 - 26, "")+super.liveStreamPacketizer);
										pendingRequestPlaylist = true;
									}
									else if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerMBR).testPlaylistDuration(minServerPlaylistDuration))
									{
										pendingRequest = true;
										pendingRequestPlaylist = true;
									}
								}
								if (pendingRequestPlaylist)
									break process;
							}
							else
							{
								if (streamNameParts.resolvedName == null)
									break process;
									
								if (isRepeater)
									startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
								
								// The single-stream live case uses the same rules as the
								// multi-bitrate loop. The packetizer found here is kept for
								// building the playlist below.
								liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(Base64.substring("", 110 - 36) + url + Base64.substring("", 1378 / 210)+super.liveStreamPacketizer);
									break process;
								}
								if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minServerPlaylistDuration))
								{
									pendingRequest = true;
									break process;
								}
							}
						}
						// httpSession starts null, so every playlist request creates a new session
						// here and createsession is true. The createsession checks that follow
						// therefore always run in this method.
						IHTTPStreamerSession httpSession = null;
				
						boolean createsession = false;
						if (httpSession == null) 
						{
							createsession = true;
							httpSession = createSession(httpRequest, appInstance, null, streamDomainStr);
						}
	
						if (createsession) 
						{	
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
							// For DVR, the session keeps the DVR id, the chosen store versions,
							// the playlist request and the alignment id. getChunkIndexOffset and
							// the fragment handler read this DvrSessionInfo later.
							if (isDvr)
							{
								String streamType = null;
								if (dvrMbrPlaylistAlignment != null)
									streamType = dvrMbrPlaylistAlignment.getId();
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersions, dvrPlaylistRequest, streamType));
							}
						}
						
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.substring("", 61 - -2) + url + Base64.substring("", 64 - 60) + appName + "" + appInstanceName);
						}
						else
						{
							// Binding the session to the connection lets service refresh its
							// activity time on every idle poll.
							rtmpSessionInfo.addHTTPSession(httpSession);
							
							// On first validation, the session gets the packetizer for its mode
							// (DVR or live), then markSessionValid runs with the resolved name,
							// query string and remote address, and then setSessionType is called.
							if (!httpSession.isValidated())
							{
								if (isDvr)
								{
									httpSession.setLiveStreamingPacketizer(super.dvrPacketizer);
								}
								else
								{
									httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
								}
								markSessionValid(appInstance,streamNameParts.resolvedName , streamNameParts.streamExt, queryString, FileChunk.toString(662 / 163, ""), httpSession, httpRequest.getRemoteAddr());
								httpSession.setSessionType(determineSessionType(isLiveStream, isDvr));
							}

							// notifySessionCreate runs after validation. The accept, redirect and
							// stream-domain checks below are evaluated only after it returns.
							if (createsession)
								notifySessionCreate(httpSession, appInstance);
							
							// A rejected session gets 403, a redirect session gets a redirect
							// response, and a stream-domain mismatch gets 403 only while the
							// context enforces stream-domain protection. All three count as a sent
							// response, so nothing is parked.
							if (!httpSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								responseSent = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(Base64.substring("", -27 - -19) + url + FileChunk.toString(1049 / 221, "") + httpSession.getSessionId() + FileChunk.toString(15 * 5, "") + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResponse);	
								responseSent = true;
							}							
							else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
							{
								httpResponse.setResponseCode(403);
								responseSent = true;
							}
							else
							{
								httpSession.touch(currentTime);

								// The parsed multi-bitrate playlist is stored on the session
								// because fragment requests choose their per-bitrate stream from
								// it. Without it, onISMVData answers 404 for multi-bitrate
								// fragments.
								if (isMBR)
									((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(liveStreamPlaylist);

								// An inactive session gets no response and ends in 404.
								if (httpSession.isActive())
								{
									long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
									long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
									
									// Query values override the session's play start and duration.
									// A value that is not a valid long keeps the session's value,
									// so a non-numeric start keeps getPlayStart(). Removing the
									// keys keeps them out of the query string assembled next.
									String playStartStr = queryProperties.remove(playStartQueryParameter);
									if (playStartStr != null)
									{
										try
										{
											playStart = Long.parseLong(playStartStr);
										}
										catch(Exception e){}
									}
									
									String playDurationStr = queryProperties.remove(playDurationQueryParameter);
									if (playDurationStr != null)
									{
										try
										{
											playDuration = Long.parseLong(playDurationStr);
										}
										catch(Exception e){}
									}
									
									String queryStr = HTTPUtils.assembleQueryStr(queryProperties);
									
									// The session's own user query string is appended after the
									// request's remaining parameters.
									String userQueryStr = httpSession.getUserQueryStr();
									if (userQueryStr != null)
									{
										if (queryStr.length() > 0)
											queryStr += "";
										queryStr += userQueryStr;
									}
									
									String playlistStr = "";
									boolean isFriendlyQueryStr = true;
									
									// Neither live nor DVR means on-demand. The session's index
									// for the resolved file and play window supplies the playlist,
									// and its stream names are added to the session's allowed
									// stream domains; a null index gives 404.
									if(!isLiveStream && !isDvr)
									{
										IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
										if (index == null)
											break process;
										httpSession.addStreamDomainStrs(index.getStreamNames());
										playlistStr = index.getPlaylistStr();
									}
									else if(isDvr)
									{
										// Single-stream DVR: the store is looked up again through
										// getOrDetermineDvrStreamVersion on the session, and
										// getAbsolutePlaylist renders it. An empty result gives
										// 404.
										if (!isMBR)
										{
											streamName = streamNameParts.resolvedName;
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
											if (dvrStreamManager == null)
												break process;
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
											if (dvrStreamStore == null)
												break process;
											
											if (dvrPlaylistRequest == null)
												dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryProperties);
											byte[] playlistData = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistRequest);
											if (ArrayUtils.isEmpty(playlistData))
												break process;
											playlistStr = new String(playlistData);
										}
										else
										{
											if (liveStreamPlaylist != null)
											{
												DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();

												DvrPlaylistRequest dvrRequest = dvrSessionInfo.getPlaylistRequest();
												// Each entry's advertised bitrate is either the
												// playlist's value (the entry's video bitrate when
												// positive, else its key) or, with SMIL bitrates
												// off, what calcBitrate measures from the store. The
												// measurement starts at the playlist request's start
												// converted to that store's time scale, or at 0 when
												// no conversion is available.
												long smoothStreamingDVRBaseSec = 0;

												Map<String, String>srcBitRates = new HashMap<String, String>();
												boolean unique = true;
												
												boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

												Iterator<String> it = liveStreamPlaylist.getBitrates().iterator();
												while(it.hasNext())
												{
													String bitrate = it.next();

													SmoothStreamingLivePlaylistEntry playlistEntry = liveStreamPlaylist.get(bitrate);

													HTTPStreamerStreamNameParts dvrStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
													if (dvrStreamNameParts.resolvedName == null)
														break;

													String dvrStreamName = dvrStreamNameParts.resolvedName;
													IDvrStreamManager dvrStreamMan = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
													if (dvrStreamMan == null)
														continue;

													IDvrStreamStore dvrStreamStore = dvrStreamMan.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamMan, httpSession, dvrStreamName));
													if (dvrStreamStore == null)
														continue;
													
													
													String plBitrate = bitrate;
													if (playlistEntry.getEntryBitrateVideo() > 0)
														plBitrate = playlistEntry.getEntryBitrateVideo()+"";
													
													if (dvrRequest != null)
													{
														DvrPlaylistRequest _dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrRequest);
														if (_dvrRequest != null)
															smoothStreamingDVRBaseSec = _dvrRequest.getPlaylistStart();
													}
													
													String totalBitrate = smoothStreamingUseSMILBitrates ? plBitrate : super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, smoothStreamingDVRBaseSec)+"";
													// Remapping is all-or-nothing. If two entries would
													// advertise the same value, unique becomes false and
													// no key is renamed. For example, keys 300000 and
													// 600000 both measured at 450000 leave the keys
													// unchanged, while 310000 and 620000 remap both.
													if (srcBitRates.containsValue(totalBitrate))
														unique = false;
													else
														srcBitRates.put(bitrate, totalBitrate);
												}

												if (unique)
													liveStreamPlaylist.remapBitrates(srcBitRates);
												
												// The playlist is rendered from the session's DVR
												// info, the possibly remapped playlist and the
												// alignment. The streams it names are then added to
												// the session's allowed domains and, for repeaters,
												// locked to the DVR packetizer and repeater.
												playlistStr = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryProperties, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !smoothStreamingUseSMILBitrates, liveStreamPlaylist, dvrRequest, dvrMbrPlaylistAlignment);
												if (httpSession != null)
												{
													List<String> streamNames = liveStreamPlaylist.getStreamNames();
													httpSession.addStreamDomainStrs(streamNames);
													if (isRepeater)
														httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
												}
											}
										}
									}
									else 
									{
										// Single-stream live uses the packetizer's XML with two
										// placeholders replaced by its current video and audio
										// bitrates. A null packetizer gives 404.
										if (!isMBR)
										{
											if (liveStreamPacketizer == null)
												break process;
											String xmlStr = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
											int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
											int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
											playlistStr = xmlStr.replace(FileChunk.toString(1416 / 249, ""), videoBitrate+"").replace(FileChunk.toString(-6 - 45, ""), audioBitrate+"");
										}
										else
										{
											if (liveStreamPlaylist != null)
											{
												// Multi-bitrate live output is assembled from parts
												// that each packetizer supplies. A first pass
												// chooses the advertised bitrates and the stream
												// that supplies the shared parts; a second pass
												// collects the per-bitrate video quality levels.
												String smoothStreamingMediaStr="";
												boolean isVideo = false;
												String qualityLevelVideoUrlStr="";
												String qualityLevelVideoStr="";
												String qualityLevelVideoUrlSamplesStr="";
												boolean isAudio = false;
												boolean isData = false;
												boolean isProtection = false;
												String qualityLevelAudioUrlStr="";
												String qualityLevelAudioXMLStr="";
												String qualityLevelAudioUrlSamplesStr="";
												String qualityLevelDataStr="";
												String qualityLevelProtectionStr="";

												MediaStreamMap streamMap = appInstance.getStreams();
												
												boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

												int qualityLevelCnt = 0;
												Map<String, String> srcBitRates = new HashMap<String, String>();
												boolean unique = true;

												// The shared header, audio, data and protection
												// parts come from one stream. That stream is the one
												// the playlist names as its audio stream, or else
												// the first entry that has a packetizer.
												String audioStreamNameInClst = null;
												
												String firstStreamName = null;
												String audioStreamNameIniSmil=liveStreamPlaylist.getAudioStreamName();
												
												Iterator<String> it = liveStreamPlaylist.getBitrates().iterator();
												while(it.hasNext())
												{
													String bitrate = it.next();
													SmoothStreamingLivePlaylistEntry playlistEntry = liveStreamPlaylist.get(bitrate);
													HTTPStreamerStreamNameParts liveStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
													if (liveStreamNameParts.resolvedName == null)
														break;
														
													ILiveStreamPacketizer liveStreamPacketizerMBR = streamMap.getLiveStreamPacketizer(liveStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizerMBR == null)
														continue;
	
													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerMBR;
													if (firstStreamName == null)
														firstStreamName = liveStreamNameParts.resolvedName;
													if(liveStreamNameParts.resolvedName.equals(audioStreamNameIniSmil))
													{
														audioStreamNameInClst = liveStreamNameParts.resolvedName;
													}
													
													String plBitrate = bitrate;
													if (playlistEntry.getEntryBitrateVideo() > 0)
														plBitrate = playlistEntry.getEntryBitrateVideo()+"";
													
													// With SMIL bitrates off, each entry advertises its
													// packetizer's current video bitrate. The same
													// all-or-nothing uniqueness rule as the DVR path
													// decides whether keys are remapped.
													String totalBitrate = smoothStreamingUseSMILBitrates ? plBitrate : liveStreamPacketizerSS.getVideoBitrate()+"";
													if (srcBitRates.containsValue(totalBitrate))
														unique = false;
													else
														srcBitRates.put(bitrate, totalBitrate);
												}
												
												if (unique)
													liveStreamPlaylist.remapBitrates(srcBitRates);
												
												if (audioStreamNameInClst == null)
													audioStreamNameInClst = firstStreamName;
												
												// The second pass reads getBitrates again after any
												// remap, so the bitrate written into each quality
												// level is the remapped key. Entries without a
												// packetizer are skipped in both passes.
												it = liveStreamPlaylist.getBitrates().iterator();
												while(it.hasNext())
												{
													String bitrate = it.next();
													SmoothStreamingLivePlaylistEntry playlistEntry = liveStreamPlaylist.get(bitrate);
													HTTPStreamerStreamNameParts liveStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
													if (liveStreamNameParts.resolvedName == null)
														break;
														
													ILiveStreamPacketizer liveStreamPacketizerMBR = streamMap.getLiveStreamPacketizer(liveStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizerMBR == null)
														continue;
													
													LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizerMBR;

													String qualityLevelVideoEntryStr = liveStreamPacketizerSS.getXMLQualityLevelVideo();
													// Each quality level gets its bitrate and a running
													// index. qualityLevelCnt ends as the number of
													// levels: three packetizers give indices 0, 1 and 2
													// and a count of 3, which is written into the video
													// stream index.
													qualityLevelVideoEntryStr = qualityLevelVideoEntryStr.replace(Base64.substring("", 17 * 37), bitrate).replace(FileChunk.toString(1532 / 251, ""), Base64.substring("", 9 * 11)+qualityLevelCnt+"");
													qualityLevelCnt++;
													
													// The shared-parts stream also sets the video,
													// audio, data and protection flags and supplies the
													// header, stream indexes, samples, data and
													// protection parts. Its audio bitrate comes from the
													// playlist only when SMIL bitrates are on and such a
													// value exists: the entry audio bitrate if positive,
													// else the audio bitrate string.
													if (liveStreamNameParts.resolvedName.equals(audioStreamNameInClst))
													{
														isVideo = liveStreamPacketizerSS.isXMLIsVideo();
														isAudio = liveStreamPacketizerSS.isXMLIsAudio();
														isData = liveStreamPacketizerSS.isXMLIsData();
														isProtection = liveStreamPacketizerSS.isXMLIsProtection();

														String qualityLevelAudioStr = liveStreamPacketizerSS.getXMLQualityLevelAudio();
														int aBitrate = liveStreamPacketizerSS.getAudioBitrate();
														
														String aBitrateStr = aBitrate+"";
														
														String plaBitrate = null;
														if (liveStreamPlaylist.getEntryBitrateAudio() > 0)
															plaBitrate = liveStreamPlaylist.getEntryBitrateAudio()+"";
														else if (liveStreamPlaylist.getAudioBitrate() != null)
															plaBitrate = liveStreamPlaylist.getAudioBitrate();
														
														if (smoothStreamingUseSMILBitrates && plaBitrate != null)
															aBitrateStr = plaBitrate;
														
														qualityLevelAudioXMLStr = qualityLevelAudioStr.replace(Base64.substring("", 27 + 34), aBitrateStr);
														smoothStreamingMediaStr=liveStreamPacketizerSS.getXMLSmoothStreamingMedia();
														qualityLevelVideoUrlStr=liveStreamPacketizerSS.getXMLStreamIndexVideo();
														qualityLevelVideoStr=qualityLevelVideoEntryStr;
														qualityLevelVideoUrlSamplesStr=liveStreamPacketizerSS.getXMLSamplesVideo();
														qualityLevelAudioUrlStr=liveStreamPacketizerSS.getXMLStreamIndexAudio();
														qualityLevelAudioUrlSamplesStr=liveStreamPacketizerSS.getXMLSamplesAudio();
														qualityLevelDataStr=liveStreamPacketizerSS.getXMLData();
														qualityLevelProtectionStr=liveStreamPacketizerSS.getXMLProtection();
													}
													else
													{
														qualityLevelVideoStr+=qualityLevelVideoEntryStr;
													}
												}
												
												StringBuffer sb=new StringBuffer();
												// Sections are written in a fixed order: an opening
												// string, the media header, the audio section if
												// flagged, the video section if flagged, then data
												// and protection, then a closing string. All flags
												// come from the shared-parts stream.
												sb.append(FileChunk.toString(-55 - -14, ""));
												sb.append(smoothStreamingMediaStr);
												if (isAudio)
												{
													sb.append(qualityLevelAudioUrlStr);
													sb.append(qualityLevelAudioXMLStr);
													sb.append(qualityLevelAudioUrlSamplesStr);
													sb.append(FileChunk.toString(76 - 54, ""));
												}
												if (isVideo)
												{
													sb.append(qualityLevelVideoUrlStr.replace(Base64.substring("", 34 + 44), qualityLevelCnt+""));
													sb.append(qualityLevelVideoStr);
													sb.append(qualityLevelVideoUrlSamplesStr);
													sb.append(FileChunk.toString(58 - 27, ""));
												}
												if (isData)
													sb.append(qualityLevelDataStr);
												if (isProtection)
													sb.append(qualityLevelProtectionStr);
												sb.append(FileChunk.toString(-57 - -35, ""));
												playlistStr = sb.toString();
											}
												
											// The streams named in the playlist are added to the
											// session's allowed domains. For repeaters they are
											// also locked to the live packetizer and live
											// repeater.
											if (httpSession != null)
											{
												List<String> streamNames = liveStreamPlaylist.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												if (isRepeater)
													httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
											}
										}
									}
										
									httpSession.touch(currentTime);
									
									// Placeholders in the playlist are replaced with the
									// configured play start and duration parameter names, the
									// rebuilt query string (used only when non-empty) and the
									// session id. Fragment handlers look sessions up by the id
									// parsed from their URLs, which ties those requests to this
									// session.
									if (isFriendlyQueryStr)
									{
										String queryString2 = queryStr.replace("", Base64.substring("", 282 / 43));
										playlistStr = playlistStr.replace(FileChunk.toString(9 - 18, ""), playStartQueryParameter)
											.replace(Base64.substring("", 36 - 12), playDurationQueryParameter)
											.replace(Base64.substring("", 24 + 67), queryString2.length() > 0 ? "" + queryString2 : "")
											.replace(FileChunk.toString(29 * 43, ""), queryString2.length() > 0 ? "" + queryString2+Base64.substring("", 35 * 3) : "")
											.replace(Base64.substring("", 31 * 37), httpSession.getSessionId())
											;	
									}
									
									if (doDebug) 
										System.out.println(Base64.substring("", 48 - 12)+playlistStr);

									// Encoded with the platform default charset. The session's
									// user headers are added before the fixed headers and the date
									// header from getHTTPDate.
									byte[] outBuffer = playlistStr.getBytes();

									if (httpSession != null)
										httpSession.addUserHTTPHeaders(httpResponse);
									
									httpResponse.setHeader(Base64.substring("", 95 + 119), "");
									httpResponse.setHeader(FileChunk.toString(61 - 62, ""), "");
									httpResponse.setHeader(FileChunk.toString(49 * 47, ""), "");
									httpResponse.setHeader(FileChunk.toString(1461 / 229, ""), getHTTPDate());
									
									httpResponse.getOutputStream().write(outBuffer);
									responseSent = true;
		
									httpSession.touch(currentTime);

									// The session counter records body plus header bytes as one
									// outgoing message.
									if (outBuffer != null && httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(outBuffer.length + httpResponse.getHeaderSize(), 1);
								}
							}
						}
					}
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 21 * 17)+e.toString());
			e.printStackTrace();
		}
		// With no response sent, a parked request is stored on the connection for service to
		// replay on the next type-3 call. Any other case, including an exception thrown above,
		// ends in 404.
		if (!responseSent)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}


	/**
	 * Serves one media fragment. The fragment URL is read from a header, as in onManifest, and
	 * SmoothStreamerFragmentId parses it into session id, fragment type, bitrate, chunk id, start
	 * timecode and the chunks and info flags. A URL that does not parse is logged and answered
	 * 404.
	 */
	public void onISMVData(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean responseSent = false;
		boolean pendingRequest = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", 226 / 54));

		process:
		try
		{
			String url = httpRequest.getHeader(Base64.substring("", 21 * 43));
			if (url != null)
			{
				url = HTTPStreamerUtils.urlDecode(url);
				SmoothStreamingURL ssurl = new SmoothStreamingURL(url, true);
				
				String appName = ssurl.getAppName();
				String appInstanceName = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();
				String queryString = ssurl.getQueryStr();
				
				Map<String, String> queryProperties = HTTPUtils.splitQueryStr(queryString);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(14 - -17, "") + url + Base64.substring("", 674 / 207) + appName + "" + appInstanceName );
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContextSS = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null; 
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					boolean isMBR = false;
					boolean isLiveStream = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);

					boolean isDvr = isDvr(queryProperties);
					String dvrId = determineDvrId(isDvr, isRepeater);

					SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(url);
					
					if (smoothStreamerFragmentId == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(11 * 7, "") + url + "");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						// While debugSessions is set, each requested fragment is recorded under
						// its session, and the record is removed once a response is sent.
						// dumpDebugRequests therefore lists fragments still waiting.
						if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								debugSession = debugSessions.get(smoothStreamerFragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = smoothStreamerFragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								
								debugRequest = debugSession.requests.get(smoothStreamerFragmentId.getChunkId()+"");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = smoothStreamerFragmentId.getFragmentType();
									debugRequest.startTimecode = smoothStreamerFragmentId.getStartTimecode()+"";
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}
						
						String sessionId = smoothStreamerFragmentId.getSessionId();
					
						// Sessions are shared across connections through the vhost's HTTP streamer
						// context, so a fragment on a new connection still finds the session that
						// onManifest created.
						HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
						
						IHTTPStreamerSession httpSession = null;
						boolean createsession = false;
						// The session is found by the URL's session id and created with that id if
						// missing. With no id, httpSession stays null and the request ends in 404.
						if (sessionId != null)
						{
							httpSession = httpContext.getSessions().getSession(sessionId);
							if (httpSession == null)
							{
								createsession = true;
								httpSession = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
							}
						}
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
						if (streamNameParts.resolvedName != null)
						{
							if (createsession)
							{
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);
								// A session created here for DVR gets a DvrSessionInfo holding
								// only the app instance and DVR id, unlike the fuller one
								// onManifest builds.
								if (isDvr)
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
							}
						
							if (httpSession != null)
							{
								if (!httpSession.isValidated())
								{
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryString, FileChunk.toString(41 - -11, ""), httpSession, httpRequest.getRemoteAddr());
								}	
								
								httpSession.touch(currentTime);

								// Only an active session is served. Otherwise nothing is sent and
								// pendingRequest stays false, so the answer is 404 rather than a
								// parked request.
								boolean hasPlayed = httpSession.isActive();
								httpSession.getSessionType();
									

								rtmpSessionInfo.addHTTPSession(httpSession);
										
								if (hasPlayed)
								{
									if (createsession)
										notifySessionCreate(httpSession, appInstance);

									if (!httpSession.isAcceptSession())
									{
										httpResponse.setResponseCode(403);
										responseSent = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(29 * 7, "") + url + FileChunk.toString(25 * 45, "") + httpSession.getSessionId() + FileChunk.toString(640 / 113, "") + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(httpResponse);	
										responseSent = true;
									}							
									else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
									{
										httpResponse.setResponseCode(403);
										responseSent = true;
									}
									else
									{
										long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
										long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
										
										// Here the play window values are read with get, not
										// removed, because this method never reassembles the map.
										// They are used only by getIndex on the on-demand path.
										String playStartStr = queryProperties.get(playStartQueryParameter);
										if (playStartStr != null)
										{
											try
											{
												playStart = Long.parseLong(playStartStr);
											}
											catch(Exception e){}
										}
										
										String playDurationStr = queryProperties.get(playDurationQueryParameter);
										if (playDurationStr != null)
										{
											try
											{
												playDuration = Long.parseLong(playDurationStr);
											}
											catch(Exception e){}
										}

										
										PacketFragmentList dataList = null;
										
										if (isDvr)
										{
											isMBR =  appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
											int fragmentType = smoothStreamerFragmentId.getFragmentType();
											
											// DVR serves only fragment types 9 and 8, the same
											// types the live path sends to getVideoPacket and
											// getAudioPacket. Any other type gives 404.
											if (fragmentType != 9 && fragmentType != 8)
												break process;

											// requestTimecode is the start timecode divided by
											// 10000, so 123450000 becomes 12345. It is used when
											// fragments are looked up by time rather than by
											// index.
											long requestTimecode = smoothStreamerFragmentId.getStartTimecode()/10000;
											if (!isMBR)
											{
												if (isRepeater)
													startDvrRepeat(httpStreamerAppContextSS, streamNameParts.repeaterName);
												String streamName2 = streamNameParts.resolvedName;
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName2, true);
												if (dvrStreamManager == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(62 - 60, ""), FileChunk.toString(61 * 15, ""), url, streamName2));
													break process;
												}
	
												String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName2);
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
												if (dvrStreamStore == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(49 - -8, ""), FileChunk.toString(122 - 57, ""), url, dvrStreamVersion));
													break process;
												}
	
												dataList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, requestTimecode);
											}
											else
											{
												// The playlist that onManifest stored on the session
												// selects the per-bitrate stream. Without it the
												// answer is 404.
												SmoothStreamingLivePlaylist liveStreamPlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
												if (liveStreamPlaylist == null)
													break process;

												// Type 8 reads from playlist entry 0. Type 9 reads
												// from the entry matching the URL's bitrate, falling
												// back to entry 0.
												if (fragmentType == 8)
												{
													SmoothStreamingLivePlaylistEntry playlistEntry = liveStreamPlaylist.get(0);
													HTTPStreamerStreamNameParts dvrStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
													if (dvrStreamNameParts.resolvedName == null)
														break process;

													if (isRepeater)
														startDvrRepeat(httpStreamerAppContextSS, dvrStreamNameParts.repeaterName);
													
													String dvrStreamName = dvrStreamNameParts.resolvedName;
													IDvrStreamManager dvrStreamMan = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
													if (dvrStreamMan == null)
														break process;
													
													IDvrStreamStore dvrStreamStore = dvrStreamMan.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamMan, httpSession, dvrStreamName));
													if (dvrStreamStore == null)
														break process;

													// A URL with a chunks section is looked up by index:
													// the client's chunk id plus getChunkIndexOffset,
													// using the session's multi-bitrate alignment.
													// Otherwise the lookup is by requestTimecode.
													if (smoothStreamerFragmentId.hasChunksSection())
													{
														long chunkIndex = smoothStreamerFragmentId.getChunkId();
														long chunkIndexOffset = getChunkIndexOffset(httpSession);
														
														IDvrMbrPlaylistAlignment mbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
														
														dataList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentType, chunkIndex+chunkIndexOffset, mbrPlaylistAlignment);
													}
													else
													{
														dataList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, requestTimecode);
													}
												}
												else if (fragmentType == 9)
												{
													SmoothStreamingLivePlaylistEntry playlistEntry = liveStreamPlaylist.get(smoothStreamerFragmentId.getBitrate()+"");
													if (playlistEntry == null)
														playlistEntry = liveStreamPlaylist.get(0);
													HTTPStreamerStreamNameParts dvrStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
													if (dvrStreamNameParts.resolvedName == null)
														break process;
													
													if (isRepeater)
														startDvrRepeat(httpStreamerAppContextSS, dvrStreamNameParts.repeaterName);
													
													String dvrStreamName = dvrStreamNameParts.resolvedName;
													IDvrStreamManager dvrStreamMan = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
													if (dvrStreamMan == null)
														break process;
													
													IDvrStreamStore dvrStreamStore = dvrStreamMan.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamMan, httpSession, dvrStreamName));
													if (dvrStreamStore == null)
														break process;

													if (smoothStreamerFragmentId.hasChunksSection())
													{
														long chunkIndex = smoothStreamerFragmentId.getChunkId();
														long chunkIndexOffset = getChunkIndexOffset(httpSession);

														IDvrMbrPlaylistAlignment mbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
														
														dataList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentType, chunkIndex+chunkIndexOffset, mbrPlaylistAlignment);
													}
													else
													{
														dataList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, requestTimecode);
													}

													// if nothing was found for this bitrate, try again with the first playlist entry
													if(dataList == null && playlistEntry.getIndex() > 0)
													{
														playlistEntry = liveStreamPlaylist.get(0);
														
														HTTPStreamerStreamNameParts dvrStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
														if (dvrStreamNameParts2.resolvedName == null)
															break process;
														 
														String dvrStreamName2 = dvrStreamNameParts2.resolvedName;
														IDvrStreamManager dvrStreamMan2 = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName2, true);
														if (dvrStreamMan2 == null)
															break process;
														
														IDvrStreamStore dvrStreamStore2 = dvrStreamMan2.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamMan2, httpSession, dvrStreamName2));
														if (dvrStreamStore2 == null)
															break process;

														if (smoothStreamerFragmentId.hasChunksSection())
														{
															long chunkIndex = smoothStreamerFragmentId.getChunkId();
															long chunkIndexOffset = getChunkIndexOffset(httpSession);
															
															IDvrMbrPlaylistAlignment mbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
															
															dataList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore2, fragmentType, chunkIndex+chunkIndexOffset, mbrPlaylistAlignment);
														}
														else
														{
															dataList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore2, fragmentType, requestTimecode);
														}
													}													
												}
											}
										}
										else if (!isLiveStream)
										{
											// On-demand: the session's index returns the fragment
											// for the type, bitrate and chunk id. logVODFragment
											// records the result, including a null one.
											IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
											if (index == null)
												break process;

											dataList = index.getFragment(smoothStreamerFragmentId.getFragmentType(), smoothStreamerFragmentId.getBitrate(), smoothStreamerFragmentId.getChunkId(), smoothStreamerFragmentId.isInfo());
											((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(smoothStreamerFragmentId, dataList);
										}
										else
										{
											isMBR = appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2;
											
											MediaStreamMap streamMap = appInstance.getStreams();
											// Tolerance passed to getVideoPacket. Reading it
											// requires the context to be the smooth-streamer
											// subclass, because httpStreamerAppContextSS is
											// dereferenced here without a null check.
											int keyFrameAlignmentTolerance = httpStreamerAppContextSS.getKeyFrameAlignmentTolerance();
											
											if (isMBR)
											{
												SmoothStreamingLivePlaylist liveStreamPlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
												if (liveStreamPlaylist == null)
													break process;
											
												// Multi-bitrate live follows the DVR rules: type 8
												// reads from entry 0, and type 9 reads from the
												// matching bitrate entry, with one retry on entry 0.
												if (smoothStreamerFragmentId.getFragmentType() == 8)
												{
													SmoothStreamingLivePlaylistEntry playlistEntry = liveStreamPlaylist.get(0);
													HTTPStreamerStreamNameParts liveStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
													if (liveStreamNameParts.resolvedName == null)
														break process;

													ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(liveStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
														break process;
													
													dataList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
												}
												else if(smoothStreamerFragmentId.getFragmentType() == 9)
												{
													SmoothStreamingLivePlaylistEntry playlistEntry = liveStreamPlaylist.get(smoothStreamerFragmentId.getBitrate()+"");
													if (playlistEntry == null)
														playlistEntry = liveStreamPlaylist.get(0);
														
													HTTPStreamerStreamNameParts liveStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
													if (liveStreamNameParts.resolvedName == null)
														break process;

													ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(liveStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
														break process;
													
													dataList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
													
													// if nothing was found for this bitrate, try again with the first playlist entry
													if(dataList == null && playlistEntry.getIndex() > 0)
													{
														playlistEntry = liveStreamPlaylist.get(0);
														
														HTTPStreamerStreamNameParts liveStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());
														if (liveStreamNameParts2.resolvedName == null)
															break process;

														ILiveStreamPacketizer liveStreamPacketizer2 = streamMap.getLiveStreamPacketizer(liveStreamNameParts2.resolvedName, super.liveStreamPacketizer, false);
														if (liveStreamPacketizer2 == null)
															break process;
														
														dataList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
													}
												}
											}
											else
											{
												// Single-stream live reads type 9 as video and type
												// 8 as audio from the one packetizer. Any other type
												// leaves dataList null, so the request is parked.
												ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(logClass).warn(Base64.substring("", -44 - 23) + url + Base64.substring("", 227 / 71)+super.liveStreamPacketizer);
													break process;
												}
											
												if (smoothStreamerFragmentId.getFragmentType() == 9)
														dataList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo(), keyFrameAlignmentTolerance);
												else if (smoothStreamerFragmentId.getFragmentType() == 8)
													dataList = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(smoothStreamerFragmentId.getStartTimecode(), smoothStreamerFragmentId.isInfo());
											}

											((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(smoothStreamerFragmentId, dataList);
										}
										
										
										// No data means the fragment is not available yet. The
										// request is parked and retried on each poll until
										// service's requestTimeout check answers 404; for example,
										// a request created at 0 and still missing at 12001 gets a
										// 404.
										if (dataList == null) 
										{
											if (doDebug)
												System.out.println(FileChunk.toString(15 - -43, "") + url + "");
											pendingRequest = true;
										}
										else
										{
											// checkAndSetPlayLogged makes the play event get
											// logged once per session, on its first delivered
											// fragment.
											if(!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.substring("", 11 * 35), "", 200, httpSession.getStreamName());
											
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(httpResponse);
	
											httpResponse.setHeader(FileChunk.toString(435 / 74, ""), "");
											httpResponse.setHeader(FileChunk.toString(-97 + 127, ""), "");
											httpResponse.setHeader(FileChunk.toString(5 * 21, ""), "");
											
											httpResponse.setHeader(Base64.substring("", 97 + 62), getHTTPDate());									
										
											OutputStream httpos = httpResponse.getOutputStream();
										
											// When the output stream implements
											// IFasterByteArrayWriteReference, each fragment buffer
											// goes to its four-argument write with true as the
											// last argument; otherwise the ordinary OutputStream
											// write is used. totalLen sums the fragment lengths
											// for the counters.
											IFasterByteArrayWriteReference fbaref = null;
											if (httpos instanceof IFasterByteArrayWriteReference)
												fbaref = (IFasterByteArrayWriteReference)httpos;
									
											int totalLen = 0;
											List<IPacketFragment> outList = dataList.getFragments();
											for(IPacketFragment outBuf : outList)
											{
												if (fbaref != null)
													fbaref.write(outBuf.getBuffer(), outBuf.getOffset(), outBuf.getLen(), true);
												else
													httpos.write(outBuf.getBuffer(), outBuf.getOffset(), outBuf.getLen());
												totalLen += outBuf.getLen();
											}
											
											// The stream's counter gets payload bytes only; the
											// session's counter also adds the response header
											// size.
											if (httpSession != null)
											{ 
												IMediaStream stream = httpSession.getStream();
												if (stream != null)
													stream.getMediaIOPerformance().incrementMessagesOut(totalLen, 1);
												httpSession.getIOPerformanceCounter().incrementMessagesOut(totalLen + httpResponse.getHeaderSize(), 1);
											}

											if (doDebug)
												System.out.println(Base64.substring("", -49 - -63) + url + FileChunk.toString(63 * 37, "")+totalLen);										

											responseSent = true;
											
											// The debug entry is removed by start timecode once
											// the fragment is written.
											if (debugSessions != null)
											{
												synchronized(debugSessions)
												{
													if (debugRequest != null)
														debugSession.requests.remove(smoothStreamerFragmentId.getStartTimecode()+"");
												}
											}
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
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(40 - 42, "")+e.toString());
			e.printStackTrace();
		}
		if (!responseSent)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Uses the same session lookup, validation and access checks as onISMVData, but the body is a
	 * generated MP4 text-track fragment built around the requested time rather than stored data.
	 * pendingRequest is never set in this method, so any unsent case ends in 404 and nothing is
	 * parked.
	 */
	public void onISMDData(long currentTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean responseSent = false;
		boolean pendingRequest = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", 975 / 241));

		try
		{
			String url = httpRequest.getHeader(Base64.substring("", 57 * 7));
			if (url != null)
			{
				url = HTTPStreamerUtils.urlDecode(url);
				SmoothStreamingURL ssurl = new SmoothStreamingURL(url, true);
				
				String appName = ssurl.getAppName();
				String appInstanceName = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();
				String queryString = ssurl.getQueryStr();
				
				Map<String, String> queryProperties = HTTPUtils.splitQueryStr(queryString);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(61 * 7, "") + url + Base64.substring("", 991 / 182) + appName + "" + appInstanceName );
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpStreamerAppContextSS = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null; 
					
					IApplicationInstance appInstance = appContext.getAppInstance();
					
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);

					boolean isDvr = isDvr(queryProperties);
					String dvrId = determineDvrId(isDvr, isRepeater);

					SmoothStreamerFragmentId smoothStreamerFragmentId = SmoothStreamerFragmentId.parseURL(url);
					
					if (smoothStreamerFragmentId == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.substring("", 95 - 63) + url + "");
					}
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								debugSession = debugSessions.get(smoothStreamerFragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = smoothStreamerFragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								
								debugRequest = debugSession.requests.get(smoothStreamerFragmentId.getChunkId()+"");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = smoothStreamerFragmentId.getFragmentType();
									debugRequest.startTimecode = smoothStreamerFragmentId.getStartTimecode()+"";
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}
						
						String sessionId = smoothStreamerFragmentId.getSessionId();
					
						HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
						
						IHTTPStreamerSession httpSession = null;
						boolean createsession = false;
						if (sessionId != null)
						{
							httpSession = httpContext.getSessions().getSession(sessionId);
							if (httpSession == null)
							{
								createsession = true;
								httpSession = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
							}
						}
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
						if (streamNameParts.resolvedName != null)
						{
							if (createsession)
							{
								httpSession.setStreamExt(streamNameParts.streamExt);
								httpSession.setStreamName(streamNameParts.resolvedName);
								if (isDvr)
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
							}
						
							if (httpSession != null)
							{
								if (!httpSession.isValidated())
								{
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryString, FileChunk.toString(23 + 4, ""), httpSession, httpRequest.getRemoteAddr());
								}	
								
								httpSession.touch(currentTime);

								boolean hasPlayed = httpSession.isActive();
								httpSession.getSessionType();
									

								rtmpSessionInfo.addHTTPSession(httpSession);
										
								if (hasPlayed)
								{
									if (createsession)
										notifySessionCreate(httpSession, appInstance);

									if (!httpSession.isAcceptSession())
									{
										httpResponse.setResponseCode(403);
										responseSent = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(FileChunk.toString(812 / 132, "") + url + Base64.substring("", 11 * 15) + httpSession.getSessionId() + Base64.substring("", 44 + 109) + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(httpResponse);	
										responseSent = true;
									}							
									else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
									{
										httpResponse.setResponseCode(403);
										responseSent = true;
									}
									else
									{				
										// The play event is logged only once per session, as in
										// onISMVData.
										if (!httpSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), FileChunk.toString(-27 - 13, ""), "", 200, httpSession.getStreamName());
										
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(httpResponse);
										
										httpResponse.setHeader(Base64.substring("", 78 + 32), "");
										httpResponse.setHeader(Base64.substring("", 4 - -13), "");
										httpResponse.setHeader(FileChunk.toString(911 / 246, ""), "");
										httpResponse.setHeader(Base64.substring("", 35 * 41), getHTTPDate());
										
										// reqDur is the start timecode divided by 10000, so
										// 50000000 gives 5000. It goes into the text and is also
										// the second argument of createTextTrack, followed by 1
										// and 5000.
										long reqDur=smoothStreamerFragmentId.getStartTimecode()/10000;
										
										String textTrackStr=FileChunk.toString(58 - 25, "")+reqDur+Base64.substring("", 8 - 5);
										byte[] outBuffer = MP4TextTrackFragmentWriter.createTextTrack(textTrackStr, reqDur, 1, 5000);
										
										httpResponse.getOutputStream().write(outBuffer);
										responseSent = true;
										
										if (doDebug)
											System.out.println(Base64.substring("", 23 * 45) + url + FileChunk.toString(1021 / 202, "")+outBuffer.length);										

										responseSent = true;
										
										if (debugSessions != null)
										{
											synchronized(debugSessions)
											{
												if (debugRequest != null)
													debugSession.requests.remove(smoothStreamerFragmentId.getStartTimecode()+"");
											}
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
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(826 / 180, "")+e.toString());
			e.printStackTrace();
		}
		// pendingRequest is never true here, so the tail ends in 404 whenever no response was
		// written.
		if (!responseSent)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResponse.setResponseCode(404);
		}
	}

}
