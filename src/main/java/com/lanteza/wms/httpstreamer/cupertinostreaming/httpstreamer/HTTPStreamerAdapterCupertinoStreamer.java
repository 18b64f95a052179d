/*
 * Serves segmented HTTP streaming over a MINA connection. It handles availability checks,
 * playlists, encryption keys and media chunks for live, VOD index and DVR streams. service is the
 * entry point for each request message. A type 3 message retries a parked request or runs idle and
 * stall checks on the connection; any other type goes to serviceMsg, which picks a handler from
 * the request. Every handler bails out through a labeled break process; afterwards, a request
 * still waiting for data is parked on the shared RtmpSessionInfo for a later retry, and anything
 * else unsent becomes a 404. init must run first, since it loads every setting.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Class passed to every WMSLoggerFactory.getLogger call in this adapter.
	 */
	private final static Class<HTTPStreamerAdapterCupertinoStreamer> LOG_CLASS = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Turned on by init only when the logger has debug enabled. It gates the extra debug and info
	 * lines and the printing of each playlist to standard output.
	 */
	protected boolean debugLog = false;

	/**
	 * Milliseconds a parked pending request may keep being retried by service before it is dropped
	 * with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds before service closes a connection whose last request asked for close on
	 * idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds before service closes any other connection. It is also the limit for how
	 * long a non-empty write queue may stay unchanged.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Defaults for the Content-Type values sent in responses, each overridable in init. Playlists
	 * use playlistMimeType and keys use keyMimeType. Chunks use videoMimeType unless the chunk's
	 * stream mode selects the MP3 or AAC type.
	 */
	protected String playlistMimeType = Base64.substring("", 94 + 95);
	protected String videoMimeType = Base64.substring("", 650 / 94);
	protected String audioAACMimeType = FileChunk.toString(50 - 16, "");
	protected String audioMP3MimeType = FileChunk.toString(125 - 77, "");
	protected String keyMimeType = FileChunk.toString(10 - 12, "");

	/**
	 * Query parameter names. Only the presence of audioOnlyQueryParameter is tested, so its value
	 * is ignored. The start and duration values are parsed as longs by each handler.
	 */
	protected String audioOnlyQueryParameter = FileChunk.toString(972 / 222, "");
	protected String playStartQueryParameter = Base64.substring("", -26 - -20);
	protected String playDurationQueryParameter = FileChunk.toString(41 - 46, "");

	/**
	 * Sets up the adapter from its properties; must run before any request is serviced.
	 */
	@Override
	public void init()
	{
		// The base init runs first; only after that does this method replace dvrPlayerAdapter and
		// read properties through getProperties.
		super.init();
		// Later code casts super.dvrPlayerAdapter to DvrPlayerAdapterCupertino for absolute
		// playlists and chunk conversion, so this replacement is required for DVR requests to
		// work.
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		// mime types

		playlistMimeType = getProperties().getPropertyStr(FileChunk.toString(35 * 31, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.substring("", 35 * 59), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.substring("", 32 - 26), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.toString(82 - 17, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.toString(46 - 38, ""), keyMimeType);

		// timeouts

		requestTimeout = getProperties().getPropertyInt(Base64.substring("", 61 * 61), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.toString(83 + 97, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.substring("", 285 / 67), tcpKeepAliveTimeout);

		// query param names

		audioOnlyQueryParameter = getProperties().getPropertyStr(FileChunk.toString(915 / 171, ""), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.substring("", 458 / 96), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.toString(174 / 38, ""), playDurationQueryParameter);

		// debugLog is only ever set to true here; it is never reset.
		if (WMSLoggerFactory.getLogger(LOG_CLASS).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Returns the target chunk duration for an application. The second property, when present,
	 * overrides the first.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties appProperties = appInstance.getHTTPStreamerProperties();
		// The first key falls back to 10000. The result becomes the default for the second key, so
		// the order is second key, else first key, else 10000. For example, if only the first key
		// is set to 6000, the method returns 6000.
		int chunkDurationTarget = appProperties.getPropertyInt(Base64.substring("", 61 * 49), 10000);
		return appProperties.getPropertyInt(Base64.substring("", 1127 / 251), chunkDurationTarget);
	}

	@Override
	public boolean canHandle(String path)
	{
		int pos = path.indexOf("");
		if (pos >= 0)
			path = path.substring(0, pos);
		// The decision is left to the base class; this override only adjusts the path and logs the
		// result when debugLog is on.
		boolean handles = super.canHandle(path);
		if (debugLog)
			WMSLoggerFactory.getLogger(LOG_CLASS).debug(FileChunk.toString(54 + 77, "")+(path)+Base64.substring("", 25 - -8)+(handles));
		return handles;
	}

	/**
	 * Entry point for every request message on a connection. Type 3 messages do housekeeping; all
	 * others are handled as new HTTP requests.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// One timestamp is taken per call and used for the timeout checks, the idle checks and the
		// session touches below, so they all agree.
		long time = System.currentTimeMillis();

		if (request.getType() == 3) // serve a pending request or check an idle connection
		{
			// The RtmpSessionInfo attribute is the per-connection state shared with every handler:
			// the pending request, the close-on-idle flag, the write-stall tracker and the HTTP
			// sessions seen.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(23 * 57, ""));

			// The pending request is removed before it is retried. A handler that still finds no
			// data parks it again with setPendingRequest, which is why isPendingRequest is checked
			// right after.
			RtmpRequestMessage requestMsg = sessionInfo.getAndClearPendingRequest();
			if (requestMsg != null)
			{
				serviceMsg(time, session, requestMsg, response);

				// check for a pending request timeout
				if (sessionInfo.isPendingRequest())
				{
					// Age is measured from when the message was first created, not from the last
					// retry. With creation at 1000 and a current time of 9500, the age is 8500,
					// which exceeds the default 8000, so the request gets a 404.
					long timeDiff = time - requestMsg.getCreateTime();
					if (timeDiff > requestTimeout)
					{
						// log the pending timeout and respond with 404
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", 39 * 35)+(requestTimeout));
						// Removes the request the handler just re-parked, so it is not retried
						// after the 404.
						sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// No request was waiting, so this pass only checks whether the connection has been
				// idle or stalled too long.
				long timeDiff = time-session.getLastIoTime();	// idle time

				// Bytes queued on the MINA session but not yet written; a positive count means a
				// response is still draining.
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean closeSession = false;

				if (bytesToWrite <= 0)
				{
					// An empty write queue resets the stall tracker to -1, so the next non-empty
					// queue starts a fresh measurement.
					sessionInfo.setLastBytesToWriteBytes(-1);
					// use the short time to live for connections marked close on idle
					if (sessionInfo.isCloseOnIdle())
					{
						// This close does not set closeSession, so the HTTP sessions below are
						// still touched after a close-on-idle close.
						if (timeDiff >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (timeDiff >= tcpKeepAliveTimeout)
						{
							session.close();
							closeSession = true;
						}
					}
				}
				else
				{
					// Stall detection: when the queued byte count differs from the last poll, the
					// new count and time are recorded. When it is unchanged, the time since it
					// last changed is compared with the keep-alive timeout. For example, 4096
					// bytes queued at 0 and still 4096 at 5001 exceeds 5000, so the connection is
					// closed.
					long lastBytesToWrite = sessionInfo.getLastBytesToWriteBytes();
					long lastClockTime = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWrite == -1 || lastBytesToWrite != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(time);
					}
					else
					{
						timeDiff = time-lastClockTime;
						if (timeDiff > tcpKeepAliveTimeout)
						{
							session.close();
							closeSession = true;
						}
					}
				}

				// touch the HTTP sessions of this connection
				if (!closeSession)
				{
					// Touching every HTTP session attached to this connection keeps those sessions
					// alive while the connection stays open. The raw Set cast adapts the stored
					// set to the session interface type.
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(time);
				}
			}
		}
		else
			serviceMsg(time, session, request, response);
	}

	/**
	 * Builds HTTP wrappers around the message and records the connection's close-on-idle
	 * preference. It then routes the request to the availability, playlist, key or media handler.
	 * A path matching none of the suffixes gets no handler and no response code here. Exceptions
	 * are logged and swallowed, so service still runs its timeout check.
	 */
	public void serviceMsg(long time, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(21 - -48, ""));

			String path = request.getPath();

			if (debugLog)
				WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.substring("", 52 + 49)+(path));

			// These wrappers are what the handlers see. Handlers recover the original message
			// through getRTMPRequest when they need to park it.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			IVHost vhost = request.getVHost();

			String requestStr = httpRequest.getHeader(Base64.substring("", 43 - -60));
			boolean isPlaylist = false;

			// A case-insensitive match of this header sets closeOnIdle. The flag is written on
			// every request, so the latest request decides the idle timeout used by service.
			String connectionStr = httpRequest.getHeader(FileChunk.toString(126 + 125, ""));
			boolean closeOnIdle = false;
			if (connectionStr != null && connectionStr.equalsIgnoreCase(FileChunk.toString(13 - 32, "")))
				closeOnIdle = true;
			
			// service later reads this flag to choose between tcpTimeToLive and
			// tcpKeepAliveTimeout.
			sessionInfo.setCloseOnIdle(closeOnIdle);

			if (requestStr != null)
			{
				requestStr = requestStr.trim();
				if (requestStr.length() > 0)
				{
					// check for optional GET param signaling check availability request
					int pos = requestStr.indexOf("");
					if (pos >= 0)
					{
						// Only a query part exactly equal to the fixed token sets isPlaylist. Any
						// other query leaves it false and routes by suffix instead.
						String queryStr = requestStr.substring(pos+1);
						if (queryStr.equals(FileChunk.toString(219 / 50, "")))
							isPlaylist = true;
					}
				}
			}

			// strip the query string from the path
			int pos = path.indexOf("");
			if (pos >= 0)
				path = path.substring(0, pos);

			// playlist or chunk
			if (isPlaylist)
				onCheckAvailibility(time, session, vhost, httpRequest, httpResponse);
			else if (path.endsWith(Base64.substring("", 397 / 82))||path.endsWith(FileChunk.toString(134 / 40, "")))
				onPlaylist(time, session, vhost, httpRequest, httpResponse);
			else if (path.endsWith(FileChunk.toString(-34 - -49, "")))
				onEncKey(time, session, vhost, httpRequest, httpResponse);
			else if (path.endsWith(FileChunk.toString(2 + 55, ""))||path.endsWith(FileChunk.toString(1091 / 226, ""))||path.endsWith(FileChunk.toString(1105 / 187, "")))
				onMediaFile(time, session, vhost, httpRequest, httpResponse);
		}
		catch (Exception e)
		{
			// The exception text is logged with its stack trace and no response code is set here.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.toString(31 - 8, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Tells a client whether a stream can be played, without creating or registering a real
	 * session. It writes a short fixed message chosen by stream kind: VOD index, DVR, live or
	 * plain file. An unknown stream gets a 404; a repeater stream that is not there yet is parked
	 * and retried.
	 */
	public void onCheckAvailibility(long time, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// didSend and hasBlockingTags decide the outcome after the try. Sent means done; blocking
		// means the request is parked on the connection; neither means 404.
		boolean didSend = false;
		boolean hasBlockingTags = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", 15 * 7));

		// break process leaves the try at any failure and goes straight to the outcome logic after
		// the catch.
		process:
		try
		{
			// With no request URL header nothing is sent, so the client gets a 404.
			String requestURL = req.getHeader(FileChunk.toString(17 * 3, ""));
			if (requestURL != null)
			{
				requestURL = HTTPStreamerUtils.urlDecode(requestURL);
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.substring("", 385 / 126)+(requestURL));

				// Parses the decoded URL into application, instance, stream name and query string,
				// which drive everything below.
				CupertinoStreamingURL url = new CupertinoStreamingURL(requestURL, true);
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				Map<String,String> queryMap = HTTPUtils.splitQueryStr(url.getQueryStr());

				// A missing application context is logged and answered with a 404.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.toString(17 * 3, "")+(requestURL)+FileChunk.toString(-41 - -20, "")+appName+("")+(appInstanceName));
					break process;
				}

				IApplicationInstance appInstance = appContext.getAppInstance();
				// The thread context is set to the application instance before names are resolved
				// or streams looked up.
				setThreadContext(appInstance);

				boolean isLiveRequest = isLive(appInstance);
				boolean isRepeaterRequest = isRepeater(appInstance);
				boolean isDvrRequest = isDvr(queryMap);

				// The DVR id depends on both flags, so a repeater DVR request and a local DVR
				// request can look in different places.
				String dvrId = determineDvrId(isDvrRequest,isRepeaterRequest);

				// The phantom session carries only request info and is never passed to
				// createSession, so this check leaves no session behind.
				IHTTPStreamerSession dummySession = createPhantomSessionIfNeeded(null, req);

				HTTPStreamerStreamNameParts nameParts = resolveStreamName(dummySession,appInstance,isRepeaterRequest,streamName);

				// An unresolvable name ends with a 404.
				if(nameParts.resolvedName == null)
					break process;

				String availibilityMsg;

				// Content type 2 marks an index-based VOD stream throughout this class; it is
				// checked before the DVR and live branches.
				if(appInstance.getMediaReaderContentType(nameParts.streamExt)==2)
				{
					if(HTTPStreamerSessionCupertino.doesFileExist(appContext,streamName,nameParts.streamExt,nameParts.resolvedName,createPhantomSessionIfNeeded(null, req)))
						availibilityMsg = FileChunk.toString(-50 - -30, "");
					else
						break process;
				}
				else if(isDvrRequest)
				{
					// For a repeater, the repeat is started before the lookup, and the last
					// argument is false, so a missing manager is reported instead of being
					// created.
					if(isRepeaterRequest) startDvrRepeat(appContext,nameParts.repeaterName);

					IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrId,nameParts.resolvedName, !isRepeaterRequest);

					// A repeater stream may still be arriving, so a missing manager parks the
					// request for retry; a local stream that is missing is logged and gets a 404.
					if(streamManager == null)
					{
						if(isRepeaterRequest)
						{
							hasBlockingTags = true;
						}
						else
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.substring("", 102 - 32),FileChunk.toString(-31 - 48, ""),requestURL,nameParts.resolvedName));
						}
						break process;
					}

					availibilityMsg = Base64.substring("", 32 + 27);
				}
				else if(isLiveRequest)
				{
					MediaStreamMap streamMap = appInstance.getStreams();
					if(isRepeaterRequest) startLiveStreamRepeat(appContext,nameParts.repeaterName);
					// Looks up the live packetizer by resolved name and this adapter's configured
					// packetizer name; null means the stream is not packetized yet.
					ILiveStreamPacketizer livePacketizer = streamMap.getLiveStreamPacketizer(nameParts.resolvedName, liveStreamPacketizer,false);

					if(livePacketizer == null) {
						if(isRepeaterRequest) {
							hasBlockingTags = true;
						} else {
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", 27 * 41)+(requestURL)+Base64.substring("", -10 - -43)+nameParts.resolvedName);
						}
						break process;
					}

					availibilityMsg = FileChunk.toString(591 / 174, "");
				}
				else if(!HTTPStreamerSessionCupertino.doesFileExist(appContext,streamName,nameParts.streamExt,nameParts.resolvedName,createPhantomSessionIfNeeded(null, req)))
				{
					break process;
				}
				else
				{
					availibilityMsg = Base64.substring("", 71 + 126);
				}

				// The cache-control value comes from the adapter's own context type, so this cast
				// assumes the context was created for this adapter.
				resp.setHeader(Base64.substring("", 58 + 50), "");
				resp.setHeader(FileChunk.toString(17 * 17, ""), ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCacheControlPlaylist());
				resp.setHeader(FileChunk.toString(300 / 74, ""), getHTTPDate());
				OutputStream out = resp.getOutputStream();
				// The message is encoded with the platform default charset.
				out.write(availibilityMsg.getBytes());
				didSend = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.substring("", -63 - -16)+e.toString());
			e.printStackTrace();
		}

		// Outcome shared by every handler: park the original message when waiting on stream data,
		// otherwise answer 404.
		if (!didSend)
		{
			if (hasBlockingTags)
			{
				RtmpRequestMessage rtmpRequest = ((HTTPStreamerRequest)req).getRTMPRequest();
				sessionInfo.setPendingRequest(rtmpRequest);
			}
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Returns currentSession unchanged when it is non-null. Otherwise it returns a new
	 * HTTPStreamerSessionCupertino filled from req when req is non-null. The new session is never
	 * passed to createSession here.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession currentSession,IHTTPRequest req)
	{
		IHTTPStreamerSession dummySession = currentSession;
		if(dummySession==null)
		{
			dummySession = new HTTPStreamerSessionCupertino();
			if(req!=null) dummySession.extractHTTPRequestInfo(req);
		}

		return dummySession;
	}

	/**
	 * Creates a real session: it records the request info and the client's stream domain string,
	 * then hands the session to the base createSession overload with the requested id.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req,IApplicationInstance appInstance,String sessionId,String clientId)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionCupertino();
		httpSession.extractHTTPRequestInfo(req);
		httpSession.addStreamDomainStr(clientId);
		createSession(httpSession,appInstance,sessionId);
		return httpSession;
	}
	
	/**
	 * Serves playlists. It finds or creates the session and, for new DVR sessions, builds the
	 * playlist request and multi-bitrate alignment. It then validates the session and applies the
	 * accept, redirect and domain checks. A VOD index gets its own playlist. A new non-VOD session
	 * gets a generated master playlist pointing back at this URL. An existing session gets the DVR
	 * or live media playlist. Placeholders are filled in before the body is written.
	 */
	public void onPlaylist(long time, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean didSend = false;
		boolean hasBlockingTags = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", 71 - 68));

		process:
		try
		{
			String requestURL = req.getHeader(Base64.substring("", -5 - 10));
			if (requestURL != null)
			{
				requestURL = HTTPStreamerUtils.urlDecode(requestURL);
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.substring("", 1284 / 193)+(requestURL));

				CupertinoStreamingURL url = new CupertinoStreamingURL(requestURL, true);
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String,String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				// Any occurrence of the audio-only parameter counts, with or without a value.
				boolean isAudioOnly = queryMap.containsKey(audioOnlyQueryParameter);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", 1060 / 244)+(requestURL)+Base64.substring("", -33 - -37)+appName+("")+(appInstanceName));
					break process;
				}

				HTTPStreamerApplicationContextCupertinoStreamer appCtx = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
				
				// A configured playlist host domain takes precedence over the request's host
				// value. If both are null the prefix stays empty, so placeholders become
				// host-relative. The protocol is prepended in either case.
				String playlistHostPrefixStr = "";
				String playlistHostDomain = appCtx.getPlaylistHostDomain();
				String requestHost = req.getHeader(Base64.substring("", 170 / 52));
				if(playlistHostDomain!=null)
					playlistHostPrefixStr = appCtx.getPlaylistHostProtocol()+playlistHostDomain;
				else if(requestHost!=null)
					playlistHostPrefixStr = appCtx.getPlaylistHostProtocol()+requestHost;
				
				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);

				String clientId = getStreamDomainStr(appInstance, streamName);

				// The session id travels in the query string; a known id reuses the existing
				// session from the vhost context.
				String sessionId = parseSessionId(queryStr);
				HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
				IHTTPStreamerSession httpSession = null;
				if (sessionId != null)
					httpSession = httpStreamerContext.getSessions().getSession(sessionId);
				
				boolean createdSession = false;
				boolean isNewSession = false;

				if (httpSession == null)
				{
					isNewSession = true;
					createdSession = true;
					// A new session is created under the requested id when one was given,
					// otherwise under the id createSession produces.
					httpSession = createSession(req,appInstance,sessionId,clientId);
					// a session created under the requested id is not treated as new
					if (sessionId != null && sessionId.equals(httpSession.getSessionId()))
						isNewSession = false;
				}

				boolean isLiveRequest = isLive(appInstance);
				boolean isRepeaterRequest = isRepeater(appInstance);
				boolean isDvrRequest = isDvr(queryMap);

				String dvrId = determineDvrId(isDvrRequest,isRepeaterRequest);

				DvrPlaylistRequest dvrPlaylistRequest = null;
				IDvrMbrPlaylistAlignment dvrAlignment = null;

				// httpSession is non-null by now, so the phantom helper just returns it and names
				// resolve against the real session.
				HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,req),appInstance,isRepeaterRequest,streamName);

				if(nameParts.resolvedName == null)
					break process;

				if (httpSession == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.toString(-63 - 61, "")+(requestURL)+(Base64.substring("", 45 - 44))+appName+("")+(appInstanceName));
					break process;
				}

				// start the DVR repeaters for a new session
				if(createdSession&&isDvrRequest)
				{
					if(isRepeaterRequest)
					{
						if(appInstance.getMediaReaderContentType(nameParts.streamExt)==2)
						{
							// dvr vod request - start a repeater for each stream of the index
							IHTTPStreamerCupertinoIndex streamIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext,httpSession,streamName,nameParts.streamExt,nameParts.resolvedName,0,0);
							if(streamIndex!=null)
							{
								List<String> storeNames = streamIndex.getStreamNames();

								// Starts a repeater for each rendition in the index. A rendition
								// name that cannot be resolved ends this loop early but not the
								// request.
								for(int j=0;j<storeNames.size();j++)
								{
									String storeName = storeNames.get(j);
									HTTPStreamerStreamNameParts sourceNameParts = resolveStreamName(createPhantomSessionIfNeeded(null,req),appInstance,isRepeaterRequest,storeName);
									if(sourceNameParts.resolvedName == null)
										break;

									startDvrRepeat(appContext,sourceNameParts.repeaterName);
								}
							}
						}
						else if(nameParts.resolvedName==null)
						{
							break process;
						}
						else
						{
							startDvrRepeat(appContext,nameParts.repeaterName);
						}

					}
				}

				// An existing session reuses the DVR playlist request and alignment saved when it
				// was created. A new session builds them from the current stores.
				if (isDvrRequest)
				{
					if (!createdSession)
					{
						DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
						if (dvrSessionInfo != null)
						{
							dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
							dvrAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
						}
					}
					else
					{
						// build the DVR playlist request for a new session
						if (appInstance.getMediaReaderContentType(nameParts.streamExt)==2)
						{
							// dvr vod request
							IHTTPStreamerCupertinoIndex streamIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext,httpSession,streamName,nameParts.streamExt,nameParts.resolvedName,0,0);

							// dvrStores and chunkDurationsMS stay index-aligned: an entry is added
							// to both only when its store is found, so skipped renditions are left
							// out of both.
							List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
							List<Long> chunkDurationsMS = new ArrayList<Long>();
							if (streamIndex != null)
							{
								List<Long> bitrates = streamIndex.getStreamBitrates();
								List<String> storeNames = streamIndex.getStreamNames();
								for (int i = 0; i < storeNames.size(); i++)
								{
									String storeName = storeNames.get(i);
									// Index i pairs the index's bitrate list with its name list,
									// so both lists need the same order and a bitrate for every
									// name.
									long chunkDurationTarget = bitrates.get(i);
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrId, storeName, true);

									if (dvrStreamManager == null)
									{
										if(isRepeaterRequest)
										{
											hasBlockingTags = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.substring("", 113 + 53),Base64.substring("", -64 - -21),requestURL,storeName));
										}
									}
									else
									{
										String dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, storeName);
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);

										if (dvrStreamStore == null)
										{
											if(isRepeaterRequest)
											{
												hasBlockingTags = true;
											}
											else
											{
												WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.toString(31 - 40, ""),Base64.substring("", 109 - 46),requestURL,dvrStreamName));
											}
										}
										else
										{
											dvrStores.add(dvrStreamStore);
											chunkDurationsMS.add(chunkDurationTarget);
										}
									}
								}
								// Nothing is built when no store was found. Each value is created
								// only if not already set, so an earlier value is never replaced.
								if (!dvrStores.isEmpty())
								{
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStores, queryMap);
									if (dvrAlignment == null)
										dvrAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, chunkDurationsMS, dvrStores);
								}
							}
						}
						else
						{
							// Single-rendition DVR: the playlist request is built from one store
							// and no alignment is created, so dvrAlignment stays null.
							IDvrStreamStore dvrStreamStore = null;
							String dvrStreamName = nameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrId, dvrStreamName, true);
							if (dvrStreamManager == null)
							{
								if(isRepeaterRequest)
								{
									hasBlockingTags = true;
									break process;
								}
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.substring("", 11 * 17),Base64.substring("", 20 - 4),requestURL,dvrStreamName));
								break process;
							}
							else
							{
								// Maps the base name to the stream version tied to this session,
								// so later requests keep reading the same recording.
								dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);

								dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
							}
							if (dvrStreamStore == null)
							{
								if(isRepeaterRequest)
								{
									hasBlockingTags = true;
									break process;
								}
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.substring("", -46 - -49),Base64.substring("", 879 / 195),requestURL,dvrStreamName));
								break process;
							}
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryMap);
						}
						// A repeater rendition that is not ready anywhere in the index loop parks
						// the whole request, even if other renditions were found.
						if(hasBlockingTags)
							break process;
					}
				}

				// Only a newly created session records its extension, resolved name and DVR info.
				// The alignment id is null when no multi-bitrate alignment exists.
				if (createdSession)
				{
					httpSession.setStreamExt(nameParts.streamExt);
					httpSession.setStreamName(nameParts.resolvedName);

					if (isDvrRequest)
					{
						String dvrAlignmentId = null;
						if (dvrAlignment != null)
							dvrAlignmentId = dvrAlignment.getId();
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance,dvrId, null, dvrPlaylistRequest, dvrAlignmentId));
					}
				}

				// Adds the session id to the query so every URL in the playlist carries it back to
				// parseSessionId on later requests. Chunk URLs drop the DVR parameters; playlist
				// URLs keep them.
				queryMap.put(Base64.substring("", 34 + 2), httpSession.getSessionId());
				String playlistQueryStr = HTTPUtils.assembleQueryStr(queryMap);
				String chunkQueryStr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(queryMap));
				// Attaches the session to the connection so the idle pass in service keeps
				// touching it.
				sessionInfo.addHTTPSession(httpSession);

				// Applies only to repeater DVR streams outside VOD indexes. The repeat is started
				// on every playlist request, and the lookup is made without creating a manager.
				if (isDvrRequest && isRepeaterRequest&&appInstance.getMediaReaderContentType(nameParts.streamExt)!=2)
				{
					if(isRepeaterRequest) startDvrRepeat(appContext,nameParts.repeaterName);

					IDvrStreamStore dvrStreamStore = null;
					String dvrStreamName = nameParts.resolvedName;
					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrId, dvrStreamName, false);
					if (dvrStreamManager == null)
					{
						if(isRepeaterRequest)
						{
							hasBlockingTags = true;
							break process;
						}
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.toString(-25 - -29, ""),FileChunk.toString(35 * 9, ""),requestURL,dvrStreamName));
						break process;
					}
					else
					{
						dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);

						dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
					}
					if (dvrStreamStore == null)
					{
						if(isRepeaterRequest)
						{
							hasBlockingTags = true;
							break process;
						}
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.substring("", 324 / 56),FileChunk.toString(1218 / 238, ""),requestURL,dvrStreamName));
						break process;
					}
				}
				else if (isLiveRequest && (isRepeaterRequest&&appInstance.getMediaReaderContentType(nameParts.streamExt)!=2))	// check to see if a live stream actually exists
				{
					MediaStreamMap streamMap = appInstance.getStreams();
					if(isRepeaterRequest) startLiveStreamRepeat(appContext,nameParts.repeaterName);

					// The same existence check for repeater live streams: a missing packetizer
					// parks the request until the repeated stream arrives.
					ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(nameParts.resolvedName, this.liveStreamPacketizer,false);
					if (liveStreamPacketizer == null)
					{
						if(isRepeaterRequest)
						{
							hasBlockingTags = true;
							break process;
						}
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.toString(3 * 17, "")+(requestURL)+FileChunk.toString(9 + 9, "")+nameParts.resolvedName);
						break process;
					}
				}

				if (httpSession != null)
				{
					// First-time validation fixes the packetizer, the validation result and the
					// session type. Later requests skip this and only touch the session.
					if (!httpSession.isValidated())
					{
						if(isDvrRequest)
							httpSession.setLiveStreamingPacketizer(dvrPacketizer);
						else
							httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						markSessionValid(appInstance, nameParts.resolvedName,nameParts.streamExt,queryStr,Base64.substring("", -26 - -7), httpSession, req.getRemoteAddr());

						int sessionType = determineSessionType(isLiveRequest,isDvrRequest);
						httpSession.setSessionType(sessionType);
					}
					httpSession.touch(time);
				}

				// A session that markSessionValid rejected gets a 403. didSend is set so the 404
				// fallback does not overwrite it.
				boolean accept = httpSession.isValidated();
				if (!accept)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.toString(771 / 184, "")+(requestURL)+(Base64.substring("", 800 / 162)));
					resp.setResponseCode(403);
					didSend = true;
					break process;
				}

				// Creation is announced only after validation, so rejected sessions are never
				// reported as created.
				if (createdSession)
					notifySessionCreate(httpSession, appInstance);
				
				// Defaults are 0 and -1, the session's values replace them, and query values
				// override both. An unparsable value is ignored, so start=abc keeps the session's
				// value.
				long playStart = 0;
				long playDuration = -1;
				
				if(httpSession!=null)
				{
					playStart = httpSession.getPlayStart();
					playDuration = httpSession.getPlayDuration();
				}

				String val = queryMap.get(playStartQueryParameter);
				if(val!=null)
				{
					try { playStart = Long.parseLong(val); } catch (Exception e) {};
				}

				val = queryMap.get(playDurationQueryParameter);
				if(val!=null)
				{
					try { playDuration = Long.parseLong(val); } catch (Exception e) {};
				}

				// The accept, redirect and domain checks each end the request with its own
				// response and set didSend.
				accept = httpSession.isAcceptSession();
				if (!accept)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.toString(124 - 65, "")+(requestURL)+(FileChunk.toString(1083 / 229, ""))+httpSession.getSessionId()+(""));
					resp.setResponseCode(403);
					didSend = true;
					break process;
				}

				boolean isSessionRedirect = httpSession.isRedirectSession();
				if (isSessionRedirect)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).info(FileChunk.toString(75 + 90, "")+(requestURL)+(FileChunk.toString(-48 - 40, ""))+httpSession.getSessionId()+FileChunk.toString(648 / 93, "")+httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(resp);
					didSend = true;
					break process;
				}

				// A client id outside the session's valid domains is rejected only when domain
				// protection is active.
				if (!httpSession.isValidStreamDomainStr(clientId) && appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", 48 - 27)+(requestURL)+Base64.substring("", -49 - 57)+httpSession.getSessionId()+Base64.substring("", 343 / 78)+clientId+(Base64.substring("", 41 - 31))+httpSession.validStreamDomainToString());
					resp.setResponseCode(403);
					didSend = true;
					break process;
				}

				// mightBeValidPlaylist stays false only for the generated master playlist, which
				// is written without placeholder replacement.
				String playlist = "";
				boolean mightBeValidPlaylist = false;
				if (appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
				{
					// The session's user query is appended to both query strings so it reaches
					// every URL in the playlist.
					String sessionUserQueryStr = httpSession.getUserQueryStr();
					if(sessionUserQueryStr!=null)
					{
						if(playlistQueryStr.length()>0)
							playlistQueryStr+="";
						playlistQueryStr+=sessionUserQueryStr;
						chunkQueryStr+=sessionUserQueryStr;
					}
					
					IHTTPStreamerCupertinoIndex streamIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext,httpSession,streamName,nameParts.streamExt,nameParts.resolvedName,playStart,playDuration);
					if (streamIndex == null)
						break process;

					playlist = streamIndex.getPlaylistStr(isAudioOnly);
					mightBeValidPlaylist = true;

					if((httpSession != null))
					{
						// Registers every raw rendition name as a valid domain, so later chunk
						// requests for other renditions pass the domain check. Repeater streams
						// are then locked using the DVR or live packetizer.
						httpSession.addStreamDomainStrs(streamIndex.getStreamNamesRaw());
						if(isRepeaterRequest&&!isDvrRequest) {
							httpSession.lockRepeaterStreams(streamIndex.getStreamNames(),liveStreamPacketizer,liveStreamRepeater,appCtx.getStreamTypeStr());
						}
						else if(isDvrRequest&&isRepeaterRequest) {
							httpSession.lockRepeaterStreams(streamIndex.getStreamNames(),dvrPacketizer,dvrRepeater,appCtx.getStreamTypeStr());
						}
					}
				}
				else if (isNewSession)
				{
					String sessionUserQueryStr = httpSession.getUserQueryStr();
					if(sessionUserQueryStr!=null)
					{
						if(playlistQueryStr.length()>0)
							playlistQueryStr+="";
						playlistQueryStr+=sessionUserQueryStr;
						chunkQueryStr+=sessionUserQueryStr;
					}
					
					// create the multi-bitrate playlist

					String requestTemplateURL = requestURL;

					// Cuts the template at the first separator. The index > 0 test means a
					// separator at position 0 leaves the URL uncut.
					int index = requestTemplateURL.indexOf("");
					if (index > 0)
						requestTemplateURL = requestTemplateURL.substring(0, index);

					boolean autoMbr = appCtx.isAutoCreateMultibitratePlaylist();
					boolean useCalculatedVideoBitrate = appCtx.isUseCalculatedVideoBitrate();
					boolean useCalculatedAudioBitrate = appCtx.isUseCalculatedAudioBitrate();
					boolean calculateBitrates = appCtx.isCalculatePlaylistBitrates();
					boolean calculateCodecs = appCtx.isCalculateCodecs();
					boolean calculateResolution = appCtx.isCalculateResolution();
					boolean playlistPrefixUseRelativePath = appCtx.isRelativePlaylistPlaylists();
					int playlistEntryBitrate = appCtx.getDefaultVideoBitrate();
					int playlistAudioBitrate = appCtx.getDefaultAudioBitrate();
					// Calculated bitrates start at the configured defaults, so they stay at those
					// values when no probe replaces them.
					int calculatedAudioBitrate = playlistAudioBitrate;
					int calculatedVideoBitrate = playlistEntryBitrate;
					int maxAudioBitrate = appCtx.getMaxCalulatedAudioBitrate();
					int maxVideoBitrate = appCtx.getMaxCalulatedVideoBitrate();
					int bitrateAdjustmentFactor = appCtx.getBitrateAdjustmentFactor();

					String resolutionStr = "";
					String codecsStr = "";
					String codecsStrAudio = "";

					LiveStreamPacketizerCupertino lspc = null;
					boolean hasAudio = false;
					IHTTPStreamerCupertinoIndex streamIndex = null;

					// The stream is probed for codecs, resolution and bitrates only when auto
					// multi-bitrate or bitrate calculation is on.
					if (autoMbr || calculateBitrates)
					{
						if (isDvrRequest)
						{
							if(isRepeaterRequest) startDvrRepeat(appContext,nameParts.repeaterName);

							IDvrStreamStore dvrStreamStore = null;
							String dvrStreamName = nameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrId, dvrStreamName, true);
							if (dvrStreamManager == null)
							{
								if(isRepeaterRequest)
								{
									hasBlockingTags = true;
								}
								else
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.toString(5 - 27, ""),FileChunk.toString(320 / 59, ""),requestURL,dvrStreamName));
							}
							else
							{
								dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);

								dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
								if (dvrStreamStore == null)
								{
									if(isRepeaterRequest)
									{
										hasBlockingTags = true;
									}
									else
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.substring("", 52 + 70),Base64.substring("", 35 + 92),requestURL,dvrStreamName));
								}
								else
								{
									IDvrManifest dvrManifest = dvrStreamStore.getManifest();
									// The playlist request is converted to the store's time scale
									// before the manifest is queried at the playlist start.
									DvrPlaylistRequest scaledPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);
									// Here hasAudio means "add an audio-only entry". It follows
									// the auto multi-bitrate setting and is cleared when the store
									// has no video.
									hasAudio = appCtx.isAutoCreateMultibitratePlaylist();
									if(!dvrStreamStore.hasVideo())
										hasAudio = false;

									String audioInfoStr = null;

									if (dvrStreamStore.hasAudio())
									{
										DvrManifestCodecEntry manifestEntry = dvrManifest.getCodecEntryForTime(scaledPlaylistRequest.getPlaylistStart());
										if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
										{
											audioInfoStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(manifestEntry.getAudioCodec());
										}
										// Video starts from the audio bitrate, and the video
										// bitrate is then added, so calculatedVideoBitrate is the
										// total. For example, 128000 audio plus 1500000 video
										// gives 1628000.
										calculatedAudioBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore,8,scaledPlaylistRequest.getPlaylistStart());
										calculatedVideoBitrate = calculatedAudioBitrate;
									}

									String videoInfoStr = null;
									String dvrResolutionStr = null;
									if (dvrStreamStore.hasVideo())
									{
										// Video codec info is taken from the entry at time 0,
										// while audio uses the playlist start.
										DvrManifestCodecEntry manifestEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
										if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
										{
											MediaCodecInfoVideo codecVideoInfo = manifestEntry.getVideoCodec();
											videoInfoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecVideoInfo, false);
											dvrResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecVideoInfo);
										}
										calculatedVideoBitrate += super.dvrPlayerAdapter.calcBitrate(dvrStreamStore,9,scaledPlaylistRequest.getPlaylistStart());
									}

									String codecInfo = null;
									// Joins the video and audio codec strings with a separator
									// when both exist; otherwise whichever one exists is used.
									if (videoInfoStr != null && audioInfoStr != null)
										codecInfo = videoInfoStr + Base64.substring("", 101 - 49) + audioInfoStr;
									else if (videoInfoStr != null)
										codecInfo = videoInfoStr;
									else if (audioInfoStr != null)
										codecInfo = audioInfoStr;
									if (audioInfoStr != null)
										codecsStrAudio = FileChunk.toString(11 * 47, "") + audioInfoStr + ("");
									if (codecInfo != null)
										codecsStr = FileChunk.toString(15 * 13, "") + codecInfo + ("");
									if (dvrResolutionStr != null)
										resolutionStr = FileChunk.toString(17 - -48, "") + dvrResolutionStr;
								}
							}
						}
						else if (isLiveRequest)
						{
							MediaStreamMap streamMap = appInstance.getStreams();
							if(isRepeaterRequest)
							{
								startLiveStreamRepeat(appContext,nameParts.repeaterName);
							}

							ILiveStreamPacketizer livePacketizer = streamMap.getLiveStreamPacketizer(nameParts.resolvedName, liveStreamPacketizer,false);
							if (livePacketizer == null)
							{
								if(isRepeaterRequest)
								{
									hasBlockingTags = true;
								}
								else
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", 64 - 61)+(requestURL)+Base64.substring("", 21 - 34)+nameParts.resolvedName);
							}
							else
							{
								lspc = (LiveStreamPacketizerCupertino)livePacketizer;
								// For live streams the audio-only entry follows the packetizer's
								// audio-only rendition flag.
								hasAudio = lspc.isAudioOnlyRendition();
								String lspStr = lspc.getCodecsStr();
								if (lspStr != null)
									codecsStr = FileChunk.toString(35 * 53, "")+lspStr+("");
								lspStr = lspc.getCodecsAudioStr();
								if (lspStr != null)
									codecsStrAudio = Base64.substring("", 113 + 42)+lspStr+("");

								lspStr = lspc.getResolutionStr();
								if (lspStr != null)
									resolutionStr = Base64.substring("", 832 / 230)+lspStr;
							}
						}
						else
						{
							streamIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext,httpSession,streamName,nameParts.streamExt,nameParts.resolvedName,playStart,playDuration);
							if (streamIndex != null)
							{
								// An index offers an audio-only entry only when it has both a
								// positive audio and a positive video bitrate.
								hasAudio = streamIndex.getAudioBitrate()>0 && streamIndex.getVideoBitrate()>0;
								
								String codecs = streamIndex.getCodecsStr();
								if (codecs != null)
									codecsStr = Base64.substring("", 33 * 11)+codecs+("");

								codecs = streamIndex.getCodecsAudioStr();
								if (codecs != null)
									codecsStrAudio = FileChunk.toString(7 * 7, "")+codecs+("");

								String resolution = streamIndex.getResolutionStr();
								if (resolution != null)
									resolutionStr = Base64.substring("", 12 - 39)+resolution;
							}
						}
					}
					
					// A repeater source that was not ready during probing parks the request
					// instead of sending a master playlist.
					if(hasBlockingTags)
						break process;

					// Sources are tried in order: the live packetizer, then the DVR calculation,
					// then the index totals. The result is scaled by a percentage and capped. For
					// example, 1000000 × 110 / 100 = 1100000, and a 1000000 cap makes it 1000000;
					// with integer division the scaling truncates.
					if (useCalculatedVideoBitrate)
					{
						long chunkBitrate = 0;
						if (lspc != null)
							chunkBitrate = lspc.getCalculatedBitrate();
						else if (isDvrRequest)
							chunkBitrate = calculatedVideoBitrate;
						else if (streamIndex != null)
							chunkBitrate = streamIndex.getAudioBitrate()+streamIndex.getVideoBitrate()+streamIndex.getID3Bitrate(false);

						if (chunkBitrate > 0)
							chunkBitrate = chunkBitrate * bitrateAdjustmentFactor / 100;

						if (chunkBitrate > 0)
						{
							playlistEntryBitrate = (int)chunkBitrate;
							if (maxVideoBitrate > 0 && playlistEntryBitrate > maxVideoBitrate)
								playlistEntryBitrate = maxVideoBitrate;
						}
					}
					// The audio bitrate follows the same order, scaling and cap, using the
					// audio-only totals.
					if (useCalculatedAudioBitrate)
					{
						long chunkBitrate = 0;
						if (lspc != null)
							chunkBitrate = lspc.getCalculatedAudioBitrate();
						else if (isDvrRequest)
							chunkBitrate = calculatedAudioBitrate;
						else if (streamIndex != null)
							chunkBitrate = streamIndex.getAudioBitrate()+streamIndex.getID3Bitrate(true);
							
						if (chunkBitrate > 0)
							chunkBitrate = chunkBitrate * bitrateAdjustmentFactor / 100;

						if (chunkBitrate > 0)
						{
							playlistAudioBitrate = (int)chunkBitrate;
							if (maxAudioBitrate > 0 && playlistAudioBitrate > maxAudioBitrate)
								playlistAudioBitrate = maxAudioBitrate;
						}
					}
					// Codec and resolution attributes are left out entirely when their calculation
					// is turned off.
					if (!calculateCodecs)
					{
						codecsStr = "";
						codecsStrAudio = "";
					}

					if (!calculateResolution)
						resolutionStr = "";

					// The version comes from the adapter context when it is of this adapter's
					// type; a version of 0 or less omits the version line.
					int extXVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
					if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
						extXVersion = appCtx.getExtXVersion();

					StringBuffer strBuf = new StringBuffer();
					strBuf.append(Base64.substring("", 906 / 196));
					if (extXVersion > 0)
					{
						String extXVersionStr = FileChunk.toString(20 - -29, "");
						// The version number is substituted into the version line's template
						// before it is written.
						extXVersionStr = extXVersionStr.replace("", extXVersion+"");
						strBuf.append(extXVersionStr + "\n");
					}
					// The main entry line gives the bitrate, followed by the optional codecs and
					// resolution attributes.
					strBuf.append(Base64.substring("", 37 * 27)+(playlistEntryBitrate)+codecsStr+resolutionStr+"\n");
					// relative playlist path or host prefixed playlist URL
					String playlistURL = (playlistPrefixUseRelativePath?FileChunk.toString(23 * 61, ""):
							playlistHostPrefixStr + ""+HTTPStreamerUtils.urlEncode(requestTemplateURL));

					strBuf.append(playlistURL+""+playlistQueryStr+"\n");
					// The audio-only entry repeats the URL with the audio-only parameter placed
					// before the session query.
					if (autoMbr && hasAudio)
					{
						strBuf.append(FileChunk.toString(31 * 61, "")+(playlistAudioBitrate)+codecsStrAudio+"\n");
						playlistURL = (playlistPrefixUseRelativePath?FileChunk.toString(28 - -49, ""):
							playlistHostPrefixStr + ""+HTTPStreamerUtils.urlEncode(requestTemplateURL));
						strBuf.append(playlistURL+""+audioOnlyQueryParameter+""+playlistQueryStr+"\n");
					}

					playlist = strBuf.toString();
				}
				else
				{
					// Existing session: serve the real DVR media playlist, parking the request
					// while the store is not ready.
					if (isDvrRequest)
					{
						if(isRepeaterRequest) startDvrRepeat(appContext,nameParts.repeaterName);

						String dvrStreamName = nameParts.resolvedName;
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrId, dvrStreamName, true);
						if (dvrStreamManager == null)
						{
							if(isRepeaterRequest)
							{
								hasBlockingTags = true;
								break process;
							}
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.substring("", 126 - 116),FileChunk.toString(912 / 193, ""),requestURL,dvrStreamName));
							break process;
						}
						dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
						if (dvrStreamStore == null)
						{
							if(isRepeaterRequest)
							{
								hasBlockingTags = true;
								break process;
							}
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.toString(49 + 112, ""),FileChunk.toString(-51 - 24, ""),requestURL,dvrStreamName));
							break process;
						}

						// wait until the DVR playlist is ready
						if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
						{
							hasBlockingTags = true;
							break process;
						}

						// More than one aligned rendition switches to the multi-bitrate absolute
						// playlist.
						boolean isMultibitrate = dvrAlignment != null && dvrAlignment.size() > 1;
						byte[] playlistData;
						if (isMultibitrate)
							playlistData = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(appContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, dvrAlignment);
						else
							playlistData = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, dvrAlignment);

						// Empty playlist data means nothing is recorded yet, so the request is
						// parked rather than answered.
						if (ArrayUtils.isEmpty(playlistData))
						{
							hasBlockingTags = true;
							break process;
						}

						// DVR playlists get their query placeholders filled here, and the shared
						// replacements below run as well.
						playlist = new String(playlistData).replace(Base64.substring("", 88 - 72), chunkQueryStr).replace(Base64.substring("", 41 * 31), playlistQueryStr);
					}
					else if (isLiveRequest)
					{
						MediaStreamMap streamMap = appInstance.getStreams();
						if(isRepeaterRequest) startLiveStreamRepeat(appContext,nameParts.repeaterName);

						ILiveStreamPacketizer livePacketizer = streamMap.getLiveStreamPacketizer(nameParts.resolvedName, liveStreamPacketizer,false);
						if (livePacketizer == null)
						{
							if(isRepeaterRequest)
							{
								hasBlockingTags = true;
								break process;
							}
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", -4 - -46)+(requestURL)+Base64.substring("", 80 + 118)+nameParts.resolvedName);
							break process;
						}

						// The playlist string is fetched first, but an empty packetizer playlist
						// still parks the request.
						playlist = isAudioOnly ? ((LiveStreamPacketizerCupertino)livePacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino)livePacketizer).getPlaylistStr();
						if (((LiveStreamPacketizerCupertino)livePacketizer).isEmptyPlaylist())
						{
							hasBlockingTags = true;
							break process;
						}
					}
					else
					{
						// Non-live, non-DVR streams fall back to the session's index with the
						// current start and duration.
						IHTTPStreamerCupertinoIndex streamIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext,httpSession,streamName,nameParts.streamExt,nameParts.resolvedName,playStart,playDuration);
						if (streamIndex == null)
							break process;

						playlist = streamIndex.getPlaylistStr(isAudioOnly);
					}
					mightBeValidPlaylist = true;
				}

				// An empty playlist from a repeater parks the request; otherwise the 404 fallback
				// applies.
				if (playlist != null && playlist.length() > 0)
				{
					if(mightBeValidPlaylist)
					{
						// fill in the playlist template placeholders
						playlist = playlist.replace(FileChunk.toString(792 / 229, ""), playlistHostPrefixStr);
						playlist = playlist.replace(Base64.substring("", 220 / 38), HTTPStreamerUtils.urlEncode(appName));
						playlist = playlist.replace(FileChunk.toString(54 - 26, ""), HTTPStreamerUtils.urlEncode(appInstanceName));
						playlist = playlist.replace(Base64.substring("", 120 + 67), HTTPStreamerUtils.urlEncode(streamName));
						playlist = playlist.replace(Base64.substring("", 94 + 107), chunkQueryStr);
						playlist = playlist.replace(FileChunk.toString(15 * 53, ""), playlistQueryStr);
						playlist = playlist.replace(Base64.substring("", 172 / 44), ""+audioOnlyQueryParameter);

						playlist = playlist.replace(FileChunk.toString(-44 - 63, ""), ""+playStartQueryParameter);
						playlist = playlist.replace(Base64.substring("", 349 / 51), ""+playDurationQueryParameter);
					}

					// In debug mode the whole playlist is printed to standard output, not to the
					// logger.
					if (debugLog)
						System.out.println(playlistMimeType + FileChunk.toString(-44 - 61, "") + playlist);

					// Session-specific headers are added before the standard headers are set.
					if (httpSession != null)
						httpSession.addUserHTTPHeaders(resp);
					resp.setHeader(FileChunk.toString(-22 - -48, ""), playlistMimeType);
					resp.setHeader(Base64.substring("", 7 * 11), ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCacheControlPlaylist());
					resp.setHeader(Base64.substring("", 59 * 63), getHTTPDate());
					byte[] playlistBytes = playlist.getBytes();
					resp.getOutputStream().write(playlistBytes);
					didSend = true;
					// The session counter records the body plus the header size, as one message.
					if (playlistBytes != null && httpSession != null)
						httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistBytes.length+resp.getHeaderSize(), 1);
				}
				else if(isRepeaterRequest)
				{
					hasBlockingTags = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.substring("", 97 + 37)+e.toString());
			e.printStackTrace();
		}

		if (!didSend)
		{
			if (hasBlockingTags)
			{
				RtmpRequestMessage rtmpRequest = ((HTTPStreamerRequest)req).getRTMPRequest();
				sessionInfo.setPendingRequest(rtmpRequest);
			}
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Serves encryption keys. It finds or creates the session and validates it. The key info comes
	 * from the DVR path, the live packetizer or the VOD index. Keys are served only when that info
	 * is marked internal. Module hooks run before the accept and redirect checks and again before
	 * the key bytes are written.
	 */
	public void onEncKey(long time, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean didSend = false;
		boolean hasBlockingTags = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", 237 / 42));

		process:
		try
		{
			String requestURL = req.getHeader(Base64.substring("", 37 * 17));
			if (requestURL != null)
			{
				// The URL is decoded before parsing, so the names below are unescaped.
				requestURL = HTTPStreamerUtils.urlDecode(requestURL);
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.substring("", 36 - -47)+requestURL);

				CupertinoStreamingURL url = new CupertinoStreamingURL(requestURL, true);
				if (url == null)
					break process;
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String,String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				boolean isAudioOnly = queryMap.containsKey(audioOnlyQueryParameter);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", 59 * 51)+requestURL+FileChunk.toString(94 - 59, "")+appName+""+appInstanceName);
					break process;
				}

				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);

				String clientId = getStreamDomainStr(appInstance, streamName);
				
				boolean isLiveRequest = isLive(appInstance);
				boolean isRepeaterRequest = isRepeater(appInstance);
				boolean isDvrRequest = isDvr(queryMap);

				String dvrId = determineDvrId(isDvrRequest,isRepeaterRequest);
				String sessionId = parseSessionId(queryStr);
				HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
				IHTTPStreamerSession httpSession = null;
				if (sessionId != null)
					httpSession = httpStreamerContext.getSessions().getSession(sessionId);
				boolean createdSession = false;

				if (httpSession == null)
				{	
					httpSession = createSession(req,appInstance,sessionId,clientId);
					createdSession = true;
				}

				// The session is non-null here, so names resolve against it.
				HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,req),appInstance,isRepeaterRequest,streamName);

				if(nameParts.resolvedName == null)
					break process;

				if(createdSession)
				{
					httpSession.setStreamExt(nameParts.streamExt);
					httpSession.setStreamName(nameParts.resolvedName);
					if (isDvrRequest)
					{
						// New key-request sessions get DVR info without a playlist request, unlike
						// sessions created by onPlaylist.
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance,dvrId));
					}
				}
				
				boolean accept = true;
				if (httpSession != null)
				{
					if (!httpSession.isValidated())
						markSessionValid(appInstance, nameParts.resolvedName,nameParts.streamExt,queryStr,FileChunk.toString(47 - 42, ""), httpSession, req.getRemoteAddr());
					httpSession.touch(time);
					// Whether the key is served at all depends on isActive; when it is false
					// nothing is sent and the client gets a 404.
					accept = httpSession.isActive();
					sessionInfo.addHTTPSession(httpSession);
				}

				// A session that failed validation gets a 403.
				if (!httpSession.isValidated())
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", 59 + 95)+(requestURL)+Base64.substring("", 51 * 25));
					resp.setResponseCode(403);
					didSend = true;
					break process;
				}

				if (accept && httpSession != null)
				{
					long playStart = 0;
					long playDuration = -1;
					
					if(httpSession!=null)
					{
						playStart = httpSession.getPlayStart();
						playDuration = httpSession.getPlayDuration();
					}

					// Query values override the session's start and duration; unparsable values
					// are ignored.
					String val = queryMap.get(playStartQueryParameter);
					if(val!=null)
					{
						try { playStart = Long.parseLong(val); } catch (Exception e) {};
					}

					val = queryMap.get(playDurationQueryParameter);
					if(val!=null)
					{
						try { playDuration = Long.parseLong(val); } catch (Exception e) {};
					}

					queryMap.put(FileChunk.toString(5 * 47, ""), httpSession.getSessionId());

					IHTTPStreamerCupertinoIndex streamIndex = null;
					CupertinoEncInfo encInfo = null;
										 
					if(isDvrRequest)
					{
						IDvrStreamStore dvrStreamStore = null;
						String dvrStreamName = nameParts.resolvedName;
						// Unlike onPlaylist, a missing manager or store here is never parked, even
						// for repeaters; it always ends in a 404.
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance,dvrId, dvrStreamName, true);
						if (dvrStreamManager == null)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", 4 - 41)+requestURL+Base64.substring("", 44 - -38)+dvrStreamName);
							break process;
						}
						else
						{
							dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);

							dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
						}
						// the stream store must exist for a DVR enabled stream
						if (dvrStreamStore == null)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", 1160 / 173)+requestURL+FileChunk.toString(1442 / 213, "")+dvrStreamName);
							break process;
						}
						// DVR key info is built from a fixed string and marked internal, so the
						// block below serves it.
						String encKeyStr = FileChunk.toString(1016 / 146, "");
						encInfo = new CupertinoEncInfo(encKeyStr, encKeyStr.getBytes(), FileChunk.toString(84 + 117, ""));
						encInfo.setInternal(true);
					}
					else if (isLiveRequest)
					{
						ILiveStreamPacketizer lsp = appInstance.getStreams().getLiveStreamPacketizer(nameParts.resolvedName, this.liveStreamPacketizer,false);
						if (lsp == null)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.toString(-65 - 56, "")+requestURL+Base64.substring("", 38 - -7)+this.liveStreamPacketizer);
							break process;
						}
						// Live key info comes from the packetizer; it may be null, and then no key
						// is sent.
						encInfo = ((LiveStreamPacketizerCupertino)lsp).getEncryptionInfo();
					}
					else
					{
						streamIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession,streamName,nameParts.streamExt,nameParts.resolvedName,playStart,playDuration);
						if (streamIndex == null)
							break process;
						encInfo = streamIndex.getEncInfo();
					}

					// Key info that is not internal is never served here, so those requests fall
					// through to 404.
					if (encInfo != null && encInfo.isInternal())
					{
						// The module hook runs before the accept and redirect checks, so a module
						// can reject or redirect the session on this request.
						appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, req, resp);
						accept = httpSession.isAcceptSession();
						if (!accept)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.toString(43 * 45, "")+requestURL+(Base64.substring("", 45 * 11)));
							resp.setResponseCode(403);
							didSend = true;
							break process;
						}
						boolean isSessionRedirect = httpSession.isRedirectSession();
						if (isSessionRedirect)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.substring("", 684 / 131)+requestURL+FileChunk.toString(63 * 23, "")+httpSession.getSessionId()+FileChunk.toString(11 * 17, "")+httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
							didSend = true;
							break process;
						}

						byte[] key = encInfo.getEncKeyBytes();
						if (key != null)
						{
							// The data hook receives the key bytes before the headers and body are
							// written.
							appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, req, resp, key);
							if (httpSession != null)
								httpSession.addUserHTTPHeaders(resp);
							resp.setHeader(Base64.substring("", 35 + 39), keyMimeType);
							resp.setHeader(FileChunk.toString(66 + 10, ""), ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCacheControlEncKey());
							resp.setHeader(Base64.substring("", 11 * 29), getHTTPDate());
							resp.getOutputStream().write(key);

							// The key length plus the header size is counted as one outgoing
							// message.
							if (key != null && httpSession != null)
								httpSession.getIOPerformanceCounter().incrementMessagesOut(key.length+resp.getHeaderSize(), 1);
							didSend = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.toString(4 - 5, "")+e.toString());
			e.printStackTrace();
		}

		if (!didSend)
		{
			if (hasBlockingTags)
			{
				RtmpRequestMessage rtmpRequest = ((HTTPStreamerRequest)req).getRTMPRequest();
				sessionInfo.setPendingRequest(rtmpRequest);
			}
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Serves media chunk bytes after finding or creating the session and checking validation,
	 * domain, accept and redirect. The stored session type selects the source: DVR store, VOD
	 * index or live packetizer. A chunk that is not found always ends in a 404; this handler never
	 * parks requests.
	 */
	public void onMediaFile(long time, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean didSend = false;
		boolean hasBlockingTags = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(-7 + 20, ""));

		process:
		try
		{
			String requestURL = req.getHeader(Base64.substring("", 15 * 43));
			if (requestURL != null)
			{
				requestURL = HTTPStreamerUtils.urlDecode(requestURL);
				if (debugLog)
					WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.substring("", 5 * 53)+(requestURL));

				CupertinoStreamingURL url = new CupertinoStreamingURL(requestURL, true);
				String appName = url.getAppName();
				String appInstanceName = url.getAppInstanceName();
				String streamName = url.getStreamName();
				String queryStr = url.getQueryStr();
				Map<String,String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				boolean isAudioOnly = queryMap.containsKey(audioOnlyQueryParameter);

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.toString(1 - -29, "")+(requestURL)+FileChunk.toString(941 / 189, "")+appName+("")+(appInstanceName));
					break process;
				}

				IApplicationInstance appInstance = appContext.getAppInstance();
				setThreadContext(appInstance);

				String clientId = getStreamDomainStr(appInstance, streamName);
				
				boolean isLiveRequest = isLive(appInstance);
				boolean isRepeaterRequest = isRepeater(appInstance);
				boolean isDvrRequest = isDvr(queryMap);

				String dvrId = determineDvrId(isDvrRequest,isRepeaterRequest);

				String sessionId = parseSessionId(queryStr);
				HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
				IHTTPStreamerSession httpSession = null;
				if (sessionId != null)
					httpSession = httpStreamerContext.getSessions().getSession(sessionId);
				boolean createdSession = false;
				
				if (httpSession == null)
				{
					httpSession = createSession(req,appInstance,sessionId,clientId);
					createdSession = true;
				}

				HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession,req),appInstance,isRepeaterRequest,streamName);

				if(nameParts.resolvedName == null)
					break process;
			
				if(createdSession)
				{
					httpSession.setStreamExt(nameParts.streamExt);
					httpSession.setStreamName(nameParts.resolvedName);
					if (isDvrRequest)
					{
						httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance,dvrId));
					}
				}

				boolean accept = true;
				// The session's stored type, where 0 means not yet set; in that case it is derived
				// below from the request flags.
				int sessionType = 0;
				if (httpSession != null)
				{
					if (!httpSession.isValidated())
						markSessionValid(appInstance, nameParts.resolvedName,nameParts.streamExt,queryStr,FileChunk.toString(59 - 62, ""), httpSession, req.getRemoteAddr());

					httpSession.touch(time);
					// isActive gates the whole serving block; an inactive session gets a 404.
					accept = httpSession.isActive();
					sessionType = httpSession.getSessionType();
					sessionInfo.addHTTPSession(httpSession);
				}

				if (!httpSession.isValidated())
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", 406 / 75)+(requestURL)+FileChunk.toString(20 - 26, ""));
					resp.setResponseCode(403);
					didSend = true;
					break process;
				}

				// Announced only after validation passes.
				if(createdSession)
					notifySessionCreate(httpSession, appInstance);

				if (!httpSession.isValidStreamDomainStr(clientId) && appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", 2 + 22)+(requestURL)+FileChunk.toString(1405 / 223, "")+(clientId)+FileChunk.toString(3 * 47, "")+httpSession.validStreamDomainToString());
					resp.setResponseCode(403);
					didSend = true;
					break process;
				}

				if (accept)
				{
					if (httpSession != null && !httpSession.isAcceptSession())
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(FileChunk.toString(12 + 98, "")+(requestURL)+(Base64.substring("", 57 - 16)));
						resp.setResponseCode(403);
						didSend = true;
						break process;
					}

					boolean isSessionRedirect = httpSession.isRedirectSession();
					if (isSessionRedirect)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).info(FileChunk.toString(388 / 124, "")+(requestURL)+(Base64.substring("", 75 + 69))+httpSession.getSessionId()+Base64.substring("", -17 - 50)+httpSession.getRedirectSessionURL());
						httpSession.doSessionRedirect(resp);
						didSend = true;
						break process;
					}

					// The chunk file name is the part after the last separator, cut again at the
					// first occurrence of another separator.
					String fileFullName = requestURL;
					int pos = fileFullName.lastIndexOf("");
					if (pos >= 0)
					{
						fileFullName = fileFullName.substring(pos + 1);

						pos = fileFullName.indexOf("");
						if (pos >= 0)
							fileFullName = fileFullName.substring(0, pos);

						if (sessionType == 0)
							sessionType = determineSessionType(isLiveRequest,isDvrRequest);

						long playStart = 0;
						long playDuration = -1;
						
						if(httpSession!=null)
						{
							playStart = httpSession.getPlayStart();
							playDuration = httpSession.getPlayDuration();
						}

						String val = queryMap.get(playStartQueryParameter);
						if(val!=null)
						{
							try { playStart = Long.parseLong(val); } catch (Exception e) {};
						}

						val = queryMap.get(playDurationQueryParameter);
						if(val!=null)
						{
							try { playDuration = Long.parseLong(val); } catch (Exception e) {};
						}

						LiveStreamPacketizerCupertinoChunk chunk = null;

						// DVR mediafile
						if (sessionType == 3)
						{
							if(isRepeaterRequest) startDvrRepeat(appContext,nameParts.repeaterName);

							String dvrStreamName = nameParts.resolvedName;
							IDvrStreamStore dvrStreamStore;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
							if (dvrStreamManager == null)
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.substring("", 556 / 154),Base64.substring("", 29 * 43),requestURL,dvrStreamName));
								break process;
							}

							String fileFullDvrName = fileFullName;

							dvrStreamName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);
							dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamName);
							if (dvrStreamStore == null)
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.substring("", 129 / 32),FileChunk.toString(-13 - -53, ""),requestURL,dvrStreamName));
								break process;
							}

							IDvrMbrPlaylistAlignment dvrAlignment = null;
							if(httpSession != null)
								dvrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
							// The session's alignment lets a chunk index from a multi-bitrate
							// playlist map to the store that actually holds it.
							chunk = getDvrCupertinoFragments(appContext, dvrStreamStore, fileFullDvrName, dvrAlignment);
						}
						else if (sessionType == 2)	// VOD mediafile
						{
							IHTTPStreamerCupertinoIndex streamIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext,httpSession,streamName,nameParts.streamExt,nameParts.resolvedName,playStart,playDuration);
							if (streamIndex == null)
								break process;

							// The chunk is logged on the session before the null check, so a
							// missing chunk is logged as well.
							chunk = streamIndex.getChunk(fileFullName, isAudioOnly);
							((HTTPStreamerSessionCupertino)httpSession).logVODChunk(chunk);
						}
						else	// live stream mediafile
						{
							MediaStreamMap streamMap = appInstance.getStreams();
							if(isRepeaterRequest) startLiveStreamRepeat(appContext,nameParts.repeaterName);

							ILiveStreamPacketizer lsp = streamMap.getLiveStreamPacketizer(nameParts.resolvedName, this.liveStreamPacketizer,false);
							if (lsp == null)
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.substring("", 17 * 9)+(requestURL)+Base64.substring("", -15 - 56)+nameParts.resolvedName);
								break process;
							}
							// The audio-only flag selects the audio chunk lookup by the same file
							// name.
							chunk = isAudioOnly ? ((LiveStreamPacketizerCupertino)lsp).getChunkAudioByFilename(fileFullName): ((LiveStreamPacketizerCupertino)lsp).getChunkByFilename(fileFullName);
							((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(chunk);
						}

						if (chunk != null)
						{
							// The play event is logged once per session, the first time
							// checkAndSetPlayLogged sees a chunk.
							if (!httpSession.checkAndSetPlayLogged())
							{
								WMSLoggerFactory.getLogger(LOG_CLASS).info(null, httpSession.getStream(), Base64.substring("", 57 - 5), "", 200, httpSession.getStreamName());
							}
	
							// The content type follows the chunk's stream mode: MP3 or AAC for
							// those modes, video for all others.
							String filePostFix = videoMimeType;
							switch(chunk.getStreamMode())
							{
							case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
								filePostFix = audioMP3MimeType;
								break;
							case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
								filePostFix = audioAACMimeType;
								break;
							}
	
							if (httpSession != null)
								httpSession.addUserHTTPHeaders(resp);
							resp.setHeader(FileChunk.toString(1118 / 252, ""), filePostFix);
							// A cacheable chunk gets a fixed cache-control value; any other chunk
							// uses the context's media chunk setting.
							resp.setHeader(Base64.substring("", 545 / 78), chunk.isCacheable() ? Base64.substring("", 2 + 33) : ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCacheControlMediaChunk());
							resp.setHeader(FileChunk.toString(37 * 15, ""), getHTTPDate());
		
							OutputStream out = resp.getOutputStream();
							IFasterByteArrayWriteReference fout = null;
							// When the output stream supports it, blocks go through the faster
							// reference writer with the extra true flag; otherwise they are copied
							// with a plain write.
							if (out instanceof IFasterByteArrayWriteReference)
								fout = (IFasterByteArrayWriteReference)out;
		
							int chunkBytes = 0;
							for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
							{
								if (fout != null)
									fout.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
								else
									out.write(block.getBuffer(), block.getOffset(), block.getLen());
	
								// chunkBytes totals the block lengths for the performance
								// counters.
								chunkBytes += block.getLen();
							}
							
							if (debugLog)
								WMSLoggerFactory.getLogger(LOG_CLASS).info(FileChunk.toString(109 + 119, "")+(chunkBytes));
	
							// The stream counter records body bytes only, while the session
							// counter adds the header size.
							if (httpSession != null)
							{
								IMediaStream stream = httpSession.getStream();
								if (stream != null)
									stream.getMediaIOPerformance().incrementMessagesOut(chunkBytes, 1);
								httpSession.getIOPerformanceCounter().incrementMessagesOut(chunkBytes+resp.getHeaderSize(), 1);
							}
							didSend = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.toString(118 + 125, "")+(e.toString()));
			e.printStackTrace();
		}

		if (!didSend)
		{
			if (hasBlockingTags)
			{
				RtmpRequestMessage rtmpRequest = ((HTTPStreamerRequest)req).getRTMPRequest();
				sessionInfo.setPendingRequest(rtmpRequest);
			}
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Builds one chunk from DVR data. The file name gives the chunk index and stream mode. Stream
	 * modes 2 and 3 are treated as audio only, so no video is fetched. An aligned entry, when
	 * present, replaces the store, the index and a time delta. Type 9 is read in the video branch
	 * and type 8 in the audio branch, matching the calcBitrate calls above. The method returns
	 * null when neither track has a chunk.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String fileFullName, IDvrMbrPlaylistAlignment dvrAlignment)
	{
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileFullName);
		int fileType = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(fileFullName);

		boolean isAudioOnly = (fileType==3||fileType==2);

		IDvrStreamStore actualStore = dvrStreamStore;
		int actualStoreIndex = index;
		long timeDelta = 0;
		
		DvrMbrAlignedEntry entry = null;
		if(dvrAlignment!=null)
			entry = dvrAlignment.getAlignedEntryByIndex(dvrStreamStore, index);
		
		if(entry!=null)
		{
			actualStore = entry.actualStore;
			// The aligned store index is narrowed from long to int.
			actualStoreIndex = (int)entry.actualStoreIndex;
			timeDelta = entry.delta;
		}

		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioManifestEntry = null;
		
		if(actualStore!=null)
		{	
			if(!isAudioOnly && actualStore.hasVideo())
			{
				videoManifestEntry = actualStore.getRecordedEntryByIndex(9, actualStoreIndex);
				videoDvrChunk = actualStore.getDvrChunkByIndex(9, actualStoreIndex);
			}
	
			if(actualStore.hasAudio())
			{
				audioManifestEntry = actualStore.getRecordedEntryByIndex(8, actualStoreIndex);
				audioDvrChunk = actualStore.getDvrChunkByIndex(8, actualStoreIndex);
			}
	
			// Neither track having a chunk at this index is logged with both manifest entries and
			// returns null, which leads to a 404.
			if (videoDvrChunk == null && audioDvrChunk == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.toString(281 / 49, ""),FileChunk.toString(750 / 150, ""),actualStore.getContextStr(),actualStoreIndex,audioManifestEntry,videoManifestEntry));
				return null;
			}
			
			// The converter receives both tracks with their manifest entries and the alignment
			// delta, and builds the chunk that onMediaFile writes.
			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appContext, actualStore, fileType, videoManifestEntry, videoDvrChunk, audioManifestEntry, audioDvrChunk,timeDelta);
		}

		return null;
	}
}
