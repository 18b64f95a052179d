/*
 * Serves raw DVR chunks read from a stream store as HTTP replies over RTMP-style connections.
 * service gets every request. On idle ticks it either re-runs a pending request, giving up after a
 * timeout, or watches the socket's write queue and closes idle or stalled connections. Other
 * requests go to serviceMsg, which records the close-on-idle flag from a header and hands matching
 * URIs to onDvrChunk. onDvrChunk parses the app, instance, stream and chunk range, and reuses or
 * creates one HTTP session per application instance context through sessionIdMap. It then checks
 * the session and serves the chunks that canRepeat and collectRawChunks gather as one serialized
 * body, sending 403 or 404 on failure.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Used as the logger key in every log call of this class.
	 */
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> CLASS = HTTPStreamerAdapterDvrChunkStreamer.class;
	
	/**
	 * Set only in init, when the logger has debug enabled; it gates the info-level trace logging.
	 */
	protected boolean debugLog = false;
	
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	/**
	 * Checked in service against the time since a pending request was created.
	 */
	protected int requestTimeout = 8000;				// Max request wait time in ms
	/**
	 * Compared with the connection's idle time only when the close-on-idle flag is set and nothing
	 * is queued for writing.
	 */
	protected int tcpTimeToLive = 500;					// Idle time in ms before a close-on-idle connection is closed
	/**
	 * Also bounds how long the queued write byte count may stay unchanged before the connection is
	 * closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;			// After this timeout, the tcp connection is closed
	
	/**
	 * Default value for a response header written on every chunk reply; init may replace it from a
	 * property.
	 */
	protected String chunkMimeType = FileChunk.toString(89 + 76, "");
	
	/**
	 * Maps an application instance context string to an HTTP session id, so that later chunk
	 * requests for the same context reuse one session instead of creating one each time.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();
	
	@Override
	public void init()
	{
		// Base initialization runs first, so getProperties is ready before the four settings are
		// read; each setting keeps its current default when its property is absent.
		super.init();
		chunkMimeType = getProperties().getPropertyStr(FileChunk.toString(28 - 17, ""), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.substring("", 55 * 39), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.toString(120 - 89, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.substring("", 61 + 20), tcpKeepAliveTimeout);
		
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
			debugLog = true;
	}
	
	@Override
	public boolean canHandle(String originalURI) 
	{
		int paramIdx = originalURI.indexOf("");
		if (paramIdx >= 0)
			originalURI = originalURI.substring(0, paramIdx);
		
		// The URI is accepted if the base adapter accepts it, or else if it contains a further
		// marker string.
		boolean canHandle = super.canHandle(originalURI);
		if (!canHandle)
			canHandle = (originalURI.indexOf(FileChunk.toString(274 / 61, "")) >= 0);
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 333 / 93)+originalURI+Base64.substring("", 27 - 28)+canHandle);
		return canHandle;
	}

	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		long curTimeMS = System.currentTimeMillis();
		
		if (rtmpRequest.getType() == RtmpRequestMessage.REQTYPE_IDLE)
		{
			// The session info is stored as an attribute on the connection; the cast assumes it is
			// always present.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.substring("", 47 * 11));
			// The pending request is removed before it is re-run; if it still cannot be served,
			// onDvrChunk stores it again, which is why isPendingRequest is checked afterwards.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(curTimeMS, session, pendingRequest, rtmpResponse);
				if (rtmpSessionInfo.isPendingRequest())
				{
					//check for timeout
					long pendingMS = curTimeMS - pendingRequest.getCreateTime();
					// Example: a request created at 1000 ms and still pending at a tick at 9500 ms
					// has waited 8500 ms, which exceeds the default 8000, so it is dropped and
					// answered with 404.
					if (pendingMS > requestTimeout)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 571 / 103)+requestTimeout);
						// Clearing again discards the request that was just re-queued, so later
						// ticks do not retry it.
						pendingRequest=rtmpSessionInfo.getAndClearPendingRequest();	//clear pending request
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				//TCP keep alives
				long ioIdleMS = (curTimeMS-session.getLastIoTime());
				long bytesToWrite = session.getScheduledWriteBytes();
				
				boolean isTCPClosed = false;
				
				// Nothing is queued for writing, so only the idle time matters here.
				if (bytesToWrite<=0)
				{
					// -1 marks that there is no stall sample, so the next queued count starts a
					// fresh measurement.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// Example: 600 ms of idle time against the default 500 closes the
						// connection; isTCPClosed stays false here, so the HTTP sessions are still
						// touched below.
						if (ioIdleMS>=tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (ioIdleMS>=tcpKeepAliveTimeout)
					{
						isTCPClosed = true;
						session.close();
					}
				}
				else
				{
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					// An unchanged queued count means no bytes drained since the last sample.
					// Example: 2048 bytes queued at 0 ms and still 2048 at 5001 ms exceeds the
					// default 5000 and closes the connection.
					if (lastBytesToWrite != -1 && lastBytesToWrite == bytesToWrite)
					{
						if ((curTimeMS - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							isTCPClosed = true;
							session.close();
						}
					}
					else{
						// The count changed, so the new count and the current time become the
						// sample, restarting the stall clock.
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTimeMS);
					}
				}
				
				if (!isTCPClosed)
				{
					// Touching keeps every HTTP session served on this connection alive while the
					// connection stays open.
					for(IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
						httpSession.touch(curTimeMS);
				}
			}
		}
		else
			serviceMsg(curTimeMS, session, rtmpRequest, rtmpResponse);
	}

	public void serviceMsg(long curTimeMS, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// Any exception is logged here and not passed on, so the response is left as it was when
		// the exception occurred.
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.toString(39 * 3, ""));
			String uri = rtmpRequest.getPath();
			// A single trailing marker character is stripped before matching.
			if (uri.endsWith(FileChunk.toString(47 * 43, "")))
				uri = uri.substring(0, uri.length()-1);
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 1407 / 228)+uri);
			
			// The wrappers expose the RTMP request and response through the HTTP interfaces that
			// onDvrChunk and createSession expect.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
			
			IVHost vhost = rtmpRequest.getVHost();
			
			String closeOnIdle = httpRequest.getHeader(FileChunk.toString(50 + 21, ""));
			boolean isCloseOnIdle = false;
			// The flag is rewritten on every request, so the latest request decides whether the
			// connection is closed on idle.
			if (closeOnIdle != null && closeOnIdle.equalsIgnoreCase(Base64.substring("", -49 - 46)))
				isCloseOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(isCloseOnIdle);
			
			int queryIdx = uri.indexOf("");
			if (queryIdx >= 0)
				uri = uri.substring(0, queryIdx);
			
			// Only URIs with this suffix are served; any other URI returns without touching the
			// response.
			if (uri.endsWith(Base64.substring("", 7 + 52)))
				onDvrChunk(curTimeMS, session, vhost, httpRequest, httpResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(45 * 37, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a HTTPStreamerSessionDvrChunk from request headers and the client address, then
	 * registers it through the base class createSession overload with the given id, which may be
	 * null or a stale mapped id.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpReq, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionDvrChunk();
		
		httpSession.setReferrer(httpReq.getHeader(Base64.substring("", 105 / 32)));
		
		String serverIp = httpReq.getHeader(FileChunk.toString(37 * 9, ""));
		int serverPort = httpReq.getServerPort();		
		if (serverIp != null)
		{
			int portIdx = serverIp.indexOf("");
			if (portIdx >= 0)
			{						
				try {
					// A port that does not parse is ignored, and the request's server port stays
					// in use.
					serverPort = Integer.parseInt(serverIp.substring(portIdx+1));
				}catch (Exception e){}
				serverIp = serverIp.substring(0, portIdx);
			}
		}
		httpSession.setServerIp(serverIp);
		httpSession.setServerPort(serverPort);
		
		String uri = httpReq.getHeader(FileChunk.toString(150 / 34, ""));
		String queryStr = null;
		if (uri != null)
		{
			// The header value is URL-decoded before being split into path and query string.
			uri = HTTPStreamerUtils.urlDecode(uri);
			
			int ix = uri.indexOf("");
			if (ix > 0)
			{
				queryStr = uri.substring(ix+1);
				uri = uri.substring(0, ix);
			}
		}
		httpSession.setUri(uri);
		httpSession.setQueryStr(queryStr);

		httpSession.setUserAgent(httpReq.getHeader(FileChunk.toString(-57 - -16, "")));
		httpSession.setCookieStr(httpReq.getHeader(FileChunk.toString(443 / 143, "")));
		httpSession.setIpAddress(httpReq.getRemoteAddr());
		
		// Recording the domain string lets the later isValidStreamDomainStr check in onDvrChunk
		// pass for this session.
		httpSession.addStreamDomainStr(streamDomainStr);
		
		createSession(httpSession, appInstance, sessionId);
		
		return httpSession;
	}
	
	/**
	 * Every early return sets its own response code, because returns skip the final block. Only a
	 * missing request header, an exception or a completed write reaches the end, where gotStream
	 * decides between success and 404.
	 */
	public void onDvrChunk(long curTimeMS, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResp)
	{
		boolean gotStream = false;
		boolean waitingOnInit = false;
		int totalWritten = 0;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.toString(706 / 165, ""));
		
		try
		{
			String request = httpRequest.getHeader(FileChunk.toString(20 - 36, ""));
			if (request != null)
			{
				request = HTTPStreamerUtils.urlDecode(request);
		
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.toString(45 - 3, ""), Base64.substring("", 65 - 8), request));
		
				DvrStreamingURL sfn = new DvrStreamingURL(request, 2);
				String appName = sfn.getAppName(); 			// connectAppName
				String appInstanceName = sfn.getAppInstanceName();	// appInstance
				String baseStreamName = sfn.getStreamName();
				// The versioned base name drives the domain string and stream name resolution,
				// while the raw baseStreamName is used for the DVR manager and store lookups.
				String baseStreamPlusVersion = DvrStreamManagerUtils.parseVersionedStreamForBase(baseStreamName);
				String queryString = sfn.getQueryStr();

				String httpStreamerAdapterName = getAdapterName();	// streamerAdapter
				
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, httpStreamerAdapterName, true);
				
				// No streamer context for this app and adapter means 404.
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.substring("", -29 - -26), 
							FileChunk.toString(9 * 49, ""), 
							request, 
							httpStreamerAdapterName));
					httpResp.setResponseCode(404);
					return;
				}

				IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
				// The thread context is set before any code runs against the application instance.
				setThreadContext(appInstance);

				String streamDomainStr = getStreamDomainStr(appInstance, baseStreamPlusVersion);
				boolean isAllowVersionPlayback = true;
				boolean isRepeater = isRepeater(appInstance);
				
				String dvrAppInstanceName = determineDvrId(isAllowVersionPlayback, isRepeater);				
				
				// The chunk types and the start and end indexes all come from the full decoded
				// request string.
				DvrChunkFragmentId dvrChunkFragId = DvrChunkFragmentId.parseURL(request);
				
				String httpSessionId = sessionIdMap.get(appInstance.getContextStr());
				
				HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
				IHTTPStreamerSession httpSession =  null;
				if (httpSessionId != null)
					httpSession = httpStreamerContext.getSessions().getSession(httpSessionId);
				
				boolean sessionCreate = false;

				// A missing map entry or an expired session id leads to a new session, and its id
				// replaces the map entry for this context.
				if (httpSession == null)
				{
					sessionCreate = true;
					httpSession = createSession(httpRequest, appInstance, httpSessionId, streamDomainStr);

					httpSessionId = httpSession.getSessionId();
					sessionIdMap.put(appInstance.getContextStr(), httpSessionId);
				}
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, baseStreamPlusVersion);
	
				boolean isValid = true;
				
				if (httpSession != null)
				{
					// Validation runs once per session; later requests skip it.
					if (!httpSession.isValidated())
						markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryString, FileChunk.toString(56 - -23, ""), httpSession, httpRequest.getRemoteAddr());
		
					httpSession.touch(curTimeMS);
					// The active state is read after touching, but it is only acted on after the
					// validation and domain checks.
					isValid = httpSession.isActive();
					
					// Registering with the connection lets idle ticks in service keep this session
					// alive.
					rtmpSessionInfo.addHTTPSession(httpSession);
				}
				
				if (!httpSession.isValidated())
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 7 + 13));
					httpResp.setResponseCode(403);
					return;
				}
				
				// The creation notice is sent only after validation passed, so rejected sessions
				// are never announced.
				if (sessionCreate)
					notifySessionCreate(httpSession, appInstance);
				
				// A domain mismatch rejects the request only when stream domain protection is
				// active for the context.
				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.toString(116 + 114, ""), 
								FileChunk.toString(126 - 111, ""), 
								request, 
								streamDomainStr));
					httpResp.setResponseCode(403);
					return;
				}
				
				if (!isValid)
				{
					httpResp.setResponseCode(404);
					return;
				}
				
				// reject if we are not accepting new session
				if (httpSession != null && !httpSession.isAcceptSession())
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.toString(1600 / 246, ""), 
								FileChunk.toString(58 - 34, ""), 
								request));
					httpResp.setResponseCode(403);
					return;
				}
				
				// A redirect session answers with the redirect instead of any chunk data.
				if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 63 * 5)+request+Base64.substring("", 21 * 17)+httpSession.getSessionId()+Base64.substring("", 440 / 79)+httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(httpResp);
					return;
				}
				
				IDvrStreamManager dvrStreamManager = getDvrStreamManager(appInstance, dvrAppInstanceName, baseStreamName);
				if (dvrStreamManager == null)
				{
					// Report the absence of a dvr Store.  The GET fails
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.substring("", 72 + 49), 
							FileChunk.toString(253 / 44, ""), 
							request, 
							baseStreamName));
					httpResp.setResponseCode(403);
					return;
				}

				ArrayList<Integer> indexTypes = dvrChunkFragId.getTypes();
				int firstIndex = dvrChunkFragId.getStartIndex();
				int lastIndex = dvrChunkFragId.getEndIndex();

				// A missing store or a missing shared secret for an encrypted store gives 403.
				if (!canRepeat(dvrStreamManager, baseStreamName, indexTypes, firstIndex, lastIndex))
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.toString(601 / 185, ""), 
							FileChunk.toString(826 / 139, ""), 
							request, 
							baseStreamName));
					
					httpResp.setResponseCode(403);
					return;
				}
					
				DvrRawChunksHolder rawChunks = collectRawChunks(dvrStreamManager, baseStreamName, indexTypes, firstIndex, lastIndex);					
				// The request is rejected only when no chunk at all was found; individual missing
				// chunks are just logged, so partial ranges are still served.
				if (rawChunks == null || rawChunks.getNumberChunks() <= 0)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.toString(27 * 17, ""), 
							Base64.substring("", 960 / 220), 
							request, 
							baseStreamName,
							firstIndex, 
							lastIndex));
					
					httpResp.setResponseCode(403);
					return;
				}

				OutputStream outputStream = null;
				IFasterByteArrayWriteReference fastWriter = null;

				// The play event is logged once per session.
				if (!httpSession.checkAndSetPlayLogged())
					WMSLoggerFactory.getLogger(CLASS).info(null,httpSession.getStream(), FileChunk.toString(1016 / 195, ""), "", 200, httpSession.getStreamName());

				httpResp.setHeader(FileChunk.toString(76 + 2, ""), chunkMimeType);

				// The cast assumes the app context is always a
				// HTTPStreamerApplicationContextDvrChunkStreamer.
				httpResp.setHeader(FileChunk.toString(85 - 18, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)httpStreamerAppContext).getCacheControl());

				httpResp.setHeader(FileChunk.toString(64 + 10, ""), getHTTPDate());
				outputStream = httpResp.getOutputStream();

				if (outputStream instanceof IFasterByteArrayWriteReference)
					fastWriter  = (IFasterByteArrayWriteReference)outputStream;

				// The headers are already set when serializing; a null buffer still turns the
				// reply into 403.
				byte[] chunkBuffer = rawChunks.serialize();
				if (chunkBuffer == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.toString(515 / 111, ""), 
							Base64.substring("", 116 + 100), 
							request, 
							baseStreamName,
							firstIndex, 
							lastIndex));
					httpResp.setResponseCode(403);
					return;
				}
				
				if (fastWriter!=null)
					fastWriter.write(chunkBuffer, 0, chunkBuffer.length, true);
				else
					outputStream.write(chunkBuffer, 0, chunkBuffer.length);

				// Example: a 10000-byte body with 300 bytes of headers adds 10000 to the stream's
				// counter and 10300 to the session's counter.
				totalWritten += chunkBuffer.length;
	
				if (httpSession != null)
				{
					IMediaStream stream = httpSession.getStream();
					if (stream != null)
						stream.getMediaIOPerformance().incrementMessagesOut(totalWritten, 1);
					httpSession.getIOPerformanceCounter().incrementMessagesOut(totalWritten+httpResp.getHeaderSize(), 1);
				}
				gotStream = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(766 / 122, "")+e.toString());
			e.printStackTrace();
		}
		
		if (!gotStream)
		{
			if (waitingOnInit)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
				httpResp.setResponseCode(404);
		}
	}

	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// vhost + appInstance
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}
	
	/**
	 * Checks whether the manager's stream store can serve the requested chunks.
	 */
	protected boolean canRepeat(IDvrStreamManager manager, String streamName, ArrayList<Integer> indexTypes, int firstIndex, int lastIndex)
	{
		if (manager == null)
			return false;
		
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.substring("", 6 + 40), 
					FileChunk.toString(980 / 142, ""),
					manager.getContextStr() + "" + streamName,
					firstIndex, 
					lastIndex ) );
		
		// canRepeat runs the same store lookup that collectRawChunks repeats later.
		IDvrStreamStore streamStore = manager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.toString(24 + 59, ""), 
					Base64.substring("", 921 / 134), 
					manager.getContextStr() + "" + streamName));
			return false;
		}
		if ( streamStore.hasEncryption() )
		{
			// An encrypted store can be served only when the manager has a non-empty repeater
			// shared secret.
			if (StringUtils.isEmpty( manager.getEncryptionRepeaterSharedSecret()))
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.substring("", 317 / 65), 
					Base64.substring("", 119 + 3), 
					streamStore.getContextStr()));
				return false;
			}				
		}
		return true;
	}
	
	/**
	 * Collects the chunk of each requested type for every index in the range into a holder.
	 */
	private final DvrRawChunksHolder collectRawChunks(IDvrStreamManager manager,
			String streamName,
			ArrayList<Integer> indexTypes,
			int firstIndex,
			int lastIndex)
	{
		// A null result is treated by onDvrChunk the same as an empty holder, giving 403.
		if (manager == null)
			return null;
		
		DvrRawChunksHolder rawChunksHolder = null;
	
		if (debugLog)						
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.substring("", 1070 / 155), 
					Base64.substring("", 11 * 5),
					manager.getContextStr() + "" + streamName,
					firstIndex, 
					lastIndex ) );
		
		IDvrStreamStore streamStore = manager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.toString(17 * 61, ""), 
					FileChunk.toString(-30 - -2, ""), 
					manager.getContextStr() + "" + streamName ));
			return null;
		}
		rawChunksHolder = new DvrRawChunksHolder();			
		
		try
		{
			// The order is by index, then by the request's type order. Example: types [a, b] over
			// 3..4 add (3,a), (3,b), (4,a), (4,b). When firstIndex exceeds lastIndex, nothing runs
			// and the empty holder leads to 403.
			for(int iIndex = firstIndex; iIndex<=lastIndex; iIndex++)	{
				for (Integer typeNumber	: indexTypes)	{
					
					int type = typeNumber.intValue();
					DvrChunk dvrBinaryChunk = streamStore.getDvrChunkByIndex(type, iIndex);
					// A missing chunk is logged and skipped, leaving a gap rather than failing the
					// request.
					if (dvrBinaryChunk == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.toString(1067 / 155, ""), 
								FileChunk.toString(341 / 97, ""), 
								streamStore.getContextStr(), 
								type, 
								iIndex ) );
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.substring("", 39 * 25), 
									FileChunk.toString(979 / 156, ""), 
									type,
									iIndex ) );

						addChunkToHolder(rawChunksHolder, type, iIndex, dvrBinaryChunk);
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops collection, but the chunks gathered so far are still returned and
			// can be served.
			WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.toString(392 / 79, ""), 
					Base64.substring("", 509 / 119), 
					streamStore.getContextStr(), 
					e.getMessage()), e );
			e.printStackTrace();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 527 / 111) + rawChunksHolder + FileChunk.toString(27 - 37, "") + rawChunksHolder.getNumberChunks());
		return rawChunksHolder;
	}

	/**
	 * Looks the manager up through DvrStreamManagerUtils by application instance, DVR id and full
	 * stream name; a null result makes onDvrChunk answer 403.
	 */
	private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance, String id, String fullStreamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.toString(36 + 113, ""), 
					FileChunk.toString(35 - 39, ""),
					appInstance.getContextStr() + "" + fullStreamName));
		
		return DvrStreamManagerUtils.getStreamManager(appInstance, id, fullStreamName, true);				
	}
	
	// The chunk type is not stored in the block; every block uses the same version
	private final void addChunkToHolder(final DvrRawChunksHolder rawChunksHolder, int type, int iIndex, DvrChunk dvrBinaryChunk)
	{
		final int version = 9;
		DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock(version, iIndex, dvrBinaryChunk);
		// Each call appends, so the holder keeps the order of collectRawChunks' loops.
		rawChunksHolder.addChunk(chunkBlock);
	}
}
