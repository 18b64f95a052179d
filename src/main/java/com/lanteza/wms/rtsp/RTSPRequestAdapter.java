/*
 * Routes RTSP traffic from a network session to RTP sessions and to the RTSPCore request handlers.
 * service is the entry point for each inbound message: it first retries any deferred request saved
 * on the session info, then picks the tunnelling handlers, the byte decoder or the idle handler by
 * message type and protocol. decodeMessage splits a buffer into interleaved RTP frames and RTSP
 * requests and passes each request to handleMessage, which finds or creates the RTPSession through
 * getSession, authenticates it and calls the matching RTSPCore method. Bytes that do not yet form
 * a whole message are kept as a leftover on the session info and joined to the front of the next
 * body. Connection counting runs through the validate, accept and reject helpers under the vhost's
 * application write lock.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Holds no state of its own; every member is static, and per-connection state lives in
 * RtmpSessionInfo, RTPSession and the vhost's RTPContext.
 */
public class RTSPRequestAdapter
{
	/**
	 * Finds the RTPSession for a request but never creates one. It returns null when the vhost,
	 * its RTP context, the session table, the session info or its RTSP session id is missing, or
	 * when no session is registered under that id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage req)
	{
		RTPSession session = null;
		IVHost vhost = req.getVHost();
		if(vhost == null)
			return null;
		RTPContext rtpContext = vhost.getRTPContext();
		if(rtpContext == null)
			return null;
		RTPSessions sessions = rtpContext.getSessions();
		if(sessions == null)
			return null;
		
		String sessionId = null;
	
		if (sessionId == null)
		{
			RtmpSessionInfo stream = req.getSessionInfo();
			if (stream != null)
				sessionId = stream.getRTSPSessionId();
		}
		if (sessionId != null)
			session = sessions.getSession(sessionId);
		return session;
	}
	
	/**
	 * The session id is taken first from the request itself and then from a header. An id that is
	 * not in the session table counts as absent. When no known id is found and create is true, the
	 * method resolves the application instance from the request URL, builds the authentication
	 * handlers, creates the session, counts the connection and registers the session. It returns
	 * the session, touched, or null. handleMessage passes create as false for OPTIONS, so that
	 * method never creates a session.
	 */
	public static RTPSession getSession(IoSession netSession, RTSPRequestMessage request, boolean create, boolean logConnect)
	{
		RTPSession session = null;
		RtmpSessionInfo stream = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();
		String sessionId = null;
		boolean addSession = true;
		if(sessionId == null)
		{
			// An id already carried by the request is not written back to it at the end.
			sessionId = request.getSessionId();
			if(sessionId != null)
				addSession = false;
		}
		if(sessionId == null)
			sessionId = request.getHeader(FileChunk.toString(-25 - -50, ""));
		// An unknown or expired id is dropped here, so a new session is created in its place when
		// create is true.
		if(sessionId != null)
		{
			session = sessions.getSession(sessionId);
			if(session == null)
				sessionId = null;
		}
		if(sessionId == null && create)
		{
			RTPUrl url = getRTPUrl(request, logConnect);
			String appName = url.getAppName();
			String appInst = url.getAppInstanceName();
			String queryStr = null;
			IApplication app = null;
			IApplicationInstance appInstance = null;
			IAuthenticateRTSP publishAuthHandler = null;
			IAuthenticateRTSP playAuthHandler = null;
			// The application lookup runs under the vhost's application write lock, which the
			// finally block releases even if the lookup throws. A missing application only logs a
			// warning, appInstance stays null and no session is created.
			ReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				app = vhost.getApplication(appName);
				if(app != null)
				{
					appInstance = app.getAppInstance(appInst);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.toString(45 * 33, "") + appName + FileChunk.toString(-61 - -20, ""));
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.substring("", 714 / 167) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			if(appInstance != null)
			{
				// An application-level RTP property can override the request timeout on the
				// session info; the current timeout is the default when the property is absent.
				stream.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.substring("", 1440 / 229), stream.getRTSPRequestTimeout()));
				
				// Do the authenticate handlers...
				String authMethodPublish = appInstance.getRTPPublishAuthenticationMethod();
				String authMethodPlay = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are built only when both method names are set; otherwise both stay
				// null, getAuthenticateHandler then returns null, and handleMessage answers with
				// 403. Equal names share one handler instance for both roles.
				if (authMethodPublish != null && authMethodPlay != null)
				{
					IAuthenticate handlerInstance;
					if (authMethodPublish.equals(authMethodPlay))
					{
						handlerInstance = AuthenticationFactory.createInstance(appInstance, authMethodPublish);
						if (handlerInstance != null)
						{
							playAuthHandler = (IAuthenticateRTSP)handlerInstance;
							publishAuthHandler = (IAuthenticateRTSP)handlerInstance;
						}
					}
					else
					{
						// publish handler
						handlerInstance = AuthenticationFactory.createInstance(appInstance, authMethodPublish);	
						// A created handler that does not implement IAuthenticateRTSP is ignored,
						// which leaves that role without a handler.
						if (handlerInstance != null && handlerInstance instanceof IAuthenticateRTSP)
							publishAuthHandler = (IAuthenticateRTSP)handlerInstance;
						// play handler
						handlerInstance = AuthenticationFactory.createInstance(appInstance, authMethodPlay);	
						if (handlerInstance != null && handlerInstance instanceof IAuthenticateRTSP)
							playAuthHandler = (IAuthenticateRTSP)handlerInstance;
					}
				}
			}

			if(appInstance != null)
			{
				//create new session
				sessionId = sessions.getNextSessionId();
				session = new RTPSession(sessionId);
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.toString(58 - 47, ""), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(stream.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
				session.setIoSession((BaseIoSession)netSession);
				// validateConnection returns key bytes when the connection counter admits the
				// connection, or null otherwise. On null the session is marked invalid and not
				// connected, and the rejection is recorded with status 0. Otherwise the key is
				// checked and the connection accepted. Either way the bytes returned by reject or
				// accept go to logConnectionKeyMismatch, which ends the process if they differ
				// from its own derivation.
				byte[] acceptResultKey = validateConnection(appInstance, session);
				if (acceptResultKey == null)
				{
					session.setSessionValid(false);
					acceptResultKey = rejectConnection2(appInstance, session, 0);
					session.setConnected(false);
					logConnectionKeyMismatch(acceptResultKey);
				} 
				else 
				{
					// A mismatch found here terminates the process before the connection is
					// accepted.
					verifyConnectionKey(acceptResultKey);
					acceptResultKey = acceptConnection2(appInstance, session);
					session.setConnected(true);
					logConnectionKeyMismatch(acceptResultKey);
				}
				session.setReferrer(request.getHeader(Base64.substring("", 19 * 17)));
				String serverIp = null;
				// Port 554 is kept unless the parsed URI reports a positive port; URI.getPort
				// returns -1 when the URI has no port.
				int serverPort = 554;
				String reqUrl = request.getHeader(Base64.substring("", 587 / 192));
				String uri = reqUrl;
				if (uri != null)
				{
					int pos = uri.indexOf("");
					if (pos >= 0)
						uri = uri.substring(0, pos);
				}
				URI uriObject = null;
				// The header is parsed as a URI only when it contains the marker string; a parse
				// failure is swallowed, which leaves uriObject null and falls through to the
				// raw-string branch.
				if (reqUrl != null && reqUrl.indexOf(Base64.substring("", 123 + 116)) >= 0)
				{
					try
					{
						uriObject = new URI(reqUrl);
					}
					catch (Exception ex)
					{
					}
				}
				// Host, port and query each keep their default when the parsed URI has no value
				// for them.
				if (uriObject != null)
				{
					if (uriObject.getHost() != null)
						serverIp = uriObject.getHost();
					if (uriObject.getPort() > 0)
						serverPort = uriObject.getPort();
					if (uriObject.getQuery() != null)
						queryStr = uriObject.getQuery();
				}
				else if (reqUrl != null)
				{
					int pos = reqUrl.indexOf("");
					if (pos >= 0)
						queryStr = reqUrl.substring(pos + 1);
				}
				session.setUri(uri);
				session.setServerIp(serverIp);
				session.setServerPort(serverPort);				
				session.setQueryStr(queryStr);
				session.setUserAgent(request.getHeader(Base64.substring("", -3 - -47)));
				session.setCookieStr(request.getHeader(FileChunk.toString(-41 - 25, "")));
				// Either handler may be null here; see getAuthenticateHandler for how a null
				// handler is treated.
				session.setAuthenticatePublishHandler(publishAuthHandler);
				session.setAuthenticatePlayHandler(playAuthHandler);
				
				if (appInstance == null)
					session.setSessionValid(false);

				session.setIp(request.getIp());
				// Attaches the session's RTP write listener to this network connection, then adds
				// the session to the table and notifies listeners of the creation for this
				// application instance.
				netSession.addWriteListener(session.getRTPWriteListener());
				sessions.addSession(session);
				sessions.notifySessionCreate(appInstance, session);
			}
		}
		// Only an id found through the header or created here is stored on the request, so later
		// calls find it through request.getSessionId.
		if(sessionId != null && addSession)
			request.setSessionId(sessionId);		
		if(session != null)
		{
			// Every successful lookup refreshes the session, whether it was found or newly
			// created.
			session.touch();
		}
		return session;
	}

	/**
	 * Decodes with the charset named by the string constant and also prints the input and result
	 * to standard output. On failure the error is logged and the input is returned unchanged.
	 */
	public static String urlDecode(String str)
	{
		String in = str;
		try
		{
			in = URLDecoder.decode(in, Base64.substring("", 193 / 31));
			System.out.println(FileChunk.toString(-37 - 9, "")+str+""+in);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.toString(38 - 62, "")+str+Base64.substring("", 35 * 51)+e.toString());
		}		
		return in;
	}

	/**
	 * Encodes the string, then applies two pairs of text replacements to the encoded result. On an
	 * exception the original string is returned, so a caller cannot tell a failure from input that
	 * needed no change.
	 */
	public static String urlEncode(String str)
	{
		String out = str;
		try
		{
			out = URLEncoder.encode(str, Base64.substring("", 63 * 37));
			out = out.replace(Base64.substring("", 43 + 17), "").replace(Base64.substring("", 11 + 45), "");
			out = out.replace(Base64.substring("", 9 * 17), "").replace(Base64.substring("", 25 * 9), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.toString(298 / 59, "")+str+FileChunk.toString(49 - -15, "")+e.toString());
		}		
		return out;
	}
	
    /**
     * Returns null when the URL header is missing or when RTPUrl's constructor throws; both cases
     * only log. handleMessage passes logConnect as true only for SETUP.
     */
    public static RTPUrl getRTPUrl(RTSPRequestMessage request, boolean logConnect)
    {
        RTPUrl url = null;
        try
        {
        	String hdrUrl = request.getHeader(FileChunk.toString(29 * 25, ""));
        	if(hdrUrl == null)
        	{
                WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.substring("", 60 - 44));
        	}
        	else
        		url = new RTPUrl(hdrUrl, logConnect);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(337 / 109, "")+e.toString());
            e.printStackTrace();
        }
        return url;
    }

	/**
	 * Handles each inbound message. A pending deferred request is retried first. A data message
	 * (type 2) that arrives while a request is pending has its body appended to the leftover and
	 * is not parsed now. If the retried request defers again, the current message is not
	 * dispatched at all.
	 */
	public static void service(IoSession netSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		boolean sendResponse = true;

		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		int requestTimeout = sessionInfo.getRTSPRequestTimeout();
		// The pending request is removed here; if handleMessage defers it again, it stores a fresh
		// clone, so a request can wait across many calls.
		RtmpRequestMessage origRequest = sessionInfo.getAndClearPendingRequest();
		if (origRequest != null)
		{
			if (request.getType() == 2)
			{
				RtmpLeftover leftover = null;
				int len = 0;
				if (sessionInfo.isLeftover())
				{
					leftover = sessionInfo.getLeftovers().get(0);
					len = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte[] newBody = request.getBody().array();
				int size = request.getBody().limit();
				
				// Example: a 10-byte leftover and a 30-byte body give a 40-byte buffer with the
				// older bytes first, which keeps arrival order for the later parse.
				byte[] fullBody = new byte[len + size];
				
				int offs = 0;
				if (leftover !=  null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, fullBody, offs, leftover.len);
					offs += leftover.len;
				}
				System.arraycopy(newBody, 0, fullBody, offs, size);
				
				leftover = new RtmpLeftover();
				leftover.buffer = fullBody;
				leftover.offset = 0;
				leftover.len = fullBody.length;
				sessionInfo.addLeftover(leftover);
				request.getBody().limit(0); // the new data now waits in the leftover
			}
			
			// defer becomes true once the pending request has waited longer than requestTimeout
			// milliseconds. handleMessage returns true when the request is deferred again, which
			// suppresses normal dispatch.
			sendResponse = !handleMessage(netSession, origRequest, response, true, ((System.currentTimeMillis() - origRequest.getCreateTime()) > requestTimeout), 
					origRequest.getBody().array(), origRequest.getBody().position(), origRequest.getBody().remaining());
		}
		
		if(sendResponse)
		{
			int protocol = request.getProtocol();
			
			// Protocols 38 and 39 select the tunnelled GET and POST paths; any other protocol is
			// parsed as plain RTSP bytes.
			switch (request.getType())
			{
				case 2:
					if(protocol == 38)
					{
						handleTunellingGET(netSession, request, response);
					}
					else if(protocol == 39)
					{
						handleTunellingPOST(netSession, request, response);
					}
					else 
						decodeMessage(netSession, request, response);
					
					break; 
	
				// Type 3 messages go to idle handling; tunnelled connections use the tunnelling
				// session's idle handler instead.
				case 3:
					if(protocol == 38 || protocol == 39)
						handleTunnelingIdle(netSession, request, response);
					else
						handleIdle(netSession, request, response);
					break;
			}
		}

	}
	
	/**
	 * Parses as many complete messages as the buffer holds, joining any saved leftover in front of
	 * it. Each pass handles either one interleaved frame or one RTSP request, and the unparsed
	 * tail is saved as the new leftover. Parsing stops after a request that handleMessage defers.
	 */
	public static void decodeMessage(IoSession netSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		// Bytes are read from index 0 of the backing array up to the limit, so the body must start
		// at the array's beginning.
		byte[] fullBody = request.getBody().array();

		int size = request.getBody().limit();
		int offs = 0;

		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			byte[] newBody = new byte[leftover.len + size];
			System.arraycopy(leftover.buffer, leftover.offset, newBody, 0, leftover.len);
			System.arraycopy(fullBody, 0, newBody, leftover.len, size);
			fullBody = newBody;
			size = fullBody.length;
		}

		while (true)
		{								
			if (fullBody[offs] == '$')
			{
				// Interleaved RTP
				if (size - offs < 4)
					break;
				// Interleaved frames have a 4-byte header: '$', a channel byte and a 16-bit
				// big-endian payload length. Example: the bytes 24 00 01 F4 give channel 0 and
				// length 500, so 504 bytes must be available.
				int interLen = ((fullBody[offs + 2] & 0xff) << 8) + (fullBody[offs + 3] & 0xff);
				// An incomplete frame stops the loop, and its bytes are kept as leftover for the
				// next call.
				if (size - offs < interLen + 4)
					break;
				
				// Frames on a channel with no registered handler are still consumed, so parsing
				// stays aligned.
				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler((fullBody[offs + 1] & 0xff));
				if(handler != null)
					handler.handleMessage(null, fullBody, offs + 4, interLen);
				offs += (4 + interLen);
			}
			else
			{
				// A null result means the header is not complete yet. The two entries added
				// together give the message's full byte length, which must be present before the
				// message is handled.
				int[] headerInfo = RTSPRequestMessage.quickParseHeader(fullBody, offs, size - offs);
				if (headerInfo == null || size - offs < headerInfo[0] + headerInfo[1])
					break;
				// Requests parsed from fresh bytes are neither pending nor past their timeout.
				boolean parsedMessage = handleMessage(netSession, request, response, false, false, fullBody, offs, headerInfo[0] + headerInfo[1]);
				offs += (headerInfo[0] + headerInfo[1]);
				// The deferred request's own bytes are consumed, because handleMessage cloned them
				// as the pending request. Stopping here keeps any later bytes in the leftover,
				// behind that request.
				if (parsedMessage)
					break;
			}
			if (offs >= size)
				break;
		}
		// The trailing bytes are copied into a new array, and the next decodeMessage or service
		// call puts them in front of the new body.
		if (offs < size)
		{
			byte[] newBody = new byte[size - offs];
			System.arraycopy(fullBody, offs, newBody, 0, size - offs);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = newBody;
			leftover.offset = 0;
			leftover.len = newBody.length;
			sessionInfo.addLeftover(leftover);
		}
	}
	
    /**
     * Maps the RTSP method to the play or publish role, stores that role on the session and
     * returns the handler for it. SETUP keeps an earlier role and defaults to play when none is
     * set yet; other methods reuse the last role. Example: ANNOUNCE sets publish, so a following
     * SETUP and RECORD also use the publish handler. Returns null for a null session, an unknown
     * role or an unset handler.
     */
    private static IAuthenticateRTSP getAuthenticateHandler(RTPSession session, int method)
    {
    	IAuthenticateRTSP handler = null;
		if(session == null)
			return null;
		int authAction = session.getLastAuthenticateMethod();

		// authAction 1 selects the play handler, 2 the publish handler
		switch (method)
		{
			// Unknown methods log a warning and keep the previous role.
			case RTSPRequestMessage.METHOD_UNKNOWN:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.toString(35 * 41, "") + method);
				break;
			case RTSPRequestMessage.METHOD_DESCRIBE: // describe
				authAction = RTPSession.AUTHMETHOD_PLAY;
				break;
			case RTSPRequestMessage.METHOD_ANNOUNCE: // announce
				authAction = RTPSession.AUTHMETHOD_PUBLISH;
				break;
			case RTSPRequestMessage.METHOD_PLAY: // play
				authAction = RTPSession.AUTHMETHOD_PLAY;
				break;
			case RTSPRequestMessage.METHOD_RECORD: // record
				authAction = RTPSession.AUTHMETHOD_PUBLISH;
				break;
			case RTSPRequestMessage.METHOD_SETUP: // setup
				if (authAction == RTPSession.AUTHMETHOD_UNKNOWN)
					authAction = RTPSession.AUTHMETHOD_PLAY;
				break;
			default:
				// other methods use the last authenticated method
				break;
		}
		
		session.setLastAuthenticateMethod(authAction);
    
		switch (authAction)
		{
			case RTPSession.AUTHMETHOD_PLAY:
				handler = session.getAuthenticatePlayHandler();
				break;
			case RTPSession.AUTHMETHOD_PUBLISH:
				handler = session.getAuthenticatePublishHandler();
				break;
			default:
				break;
		}
		return handler;
    }
    
	/**
	 * Handles one RTSP request taken from the given buffer.
	 * @return true if the request was deferred
	 */
	public static boolean handleMessage(IoSession netSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean requestPending, boolean defer, byte[] fullBody, int offset, int size)
	{
		// Wraps the byte range as an RTSPRequestMessage and collects replies in an
		// RTSPResponseMessages bound to the response. Replies are serialized at the end unless a
		// core handler deferred the request.
		boolean result = false;
	    RTSPRequestMessage rtspRequest = new RTSPRequestMessage(request, fullBody, offset, size);
	    RTSPResponseMessages responses = new RTSPResponseMessages(response);
	    rtspRequest.setLastDefer(defer);

		try
		{
			int method = rtspRequest.getMethod();
			
			// OPTIONS never creates a session, and the connect URL is logged only for SETUP.
			RTPSession rtpSession = getSession(netSession, rtspRequest, (method != RTSPRequestMessage.METHOD_OPTIONS), (method == RTSPRequestMessage.METHOD_SETUP));
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.toString(-44 - 40, "")+ rtspRequest.toString());

			// Authenticate everything except options (4) and get parameter (3)
			if (method != RTSPRequestMessage.METHOD_OPTIONS && method != RTSPRequestMessage.METHOD_GET_PARAMETER)
			{
				// OPTIONS and GET_PARAMETER skip authentication and both go to RTSPCore.options in
				// the else branch below.
				boolean authResult;
				IAuthenticateRTSP authHandler = getAuthenticateHandler(rtpSession, method);
				if(authHandler != null)
				{
					// validate
					authResult = authHandler.authenticateRTSP(rtpSession, rtspRequest, responses);
				} else {
					// Without a handler (no session, no configured method or a handler of the
					// wrong type), a 403 reply carrying the request's CSeq is queued and the
					// request is not dispatched.
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 403);
					RTSPResponseMessage message = new RTSPResponseMessage();
					message.setResponseCode(status.getResponseCode());
					message.setResponseMessage(status.getResponseMessage());
					message.setCSeq(rtspRequest.getCSeq());
					responses.addMessage(message);
					authResult = false;
				}
				
				if (authResult)
				{
					// authResult can be true only when a handler was found, and that needs a
					// non-null session. The connect log entry is written once per session.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.toString(3 * 21, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}
					
					// The worker thread learns the application instance before the core handler
					// runs.
					setThreadContext(rtpSession.getAppInstance());
					  		
			  		if (rtpSession != null)
			  		{
			  			RTPStream stream = rtpSession.getRTSPStream();
			  			if (stream != null)
			  				stream.touch();
			  		}
					
					switch (method)
					{
						case RTSPRequestMessage.METHOD_DESCRIBE:
							RTSPCore.describe(rtpSession, rtspRequest, responses);
							break;
						case RTSPRequestMessage.METHOD_ANNOUNCE:
							RTSPCore.announce(rtpSession, rtspRequest, responses);
							break;
						case RTSPRequestMessage.METHOD_REDIRECT:
							RTSPCore.redirect(rtpSession, rtspRequest, responses);
							break;
						case RTSPRequestMessage.METHOD_GET_PARAMETER:
							RTSPCore.getParameter(rtpSession, rtspRequest, responses);
							break;
						case RTSPRequestMessage.METHOD_OPTIONS:
							RTSPCore.options(rtpSession, rtspRequest, responses);
							break;
						case RTSPRequestMessage.METHOD_PAUSE:
							RTSPCore.pause(rtpSession, rtspRequest, responses);
							break;
						case RTSPRequestMessage.METHOD_PLAY:
							RTSPCore.play(rtpSession, rtspRequest, responses);
							break;
						case RTSPRequestMessage.METHOD_RECORD:
							RTSPCore.record(rtpSession, rtspRequest, responses);
							break;
						case RTSPRequestMessage.METHOD_SET_PARAMETER:
							RTSPCore.setParameter(rtpSession, rtspRequest, responses);
							break;
						case RTSPRequestMessage.METHOD_SETUP:
							RTSPCore.setup(rtpSession, rtspRequest, responses);
							break;
						case RTSPRequestMessage.METHOD_TEARDOWN:
							RTSPCore.teardown(rtpSession, rtspRequest, responses);
							break;
						case RTSPRequestMessage.METHOD_UNKNOWN:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.substring("", -34 - 15)+rtspRequest.getMethodString());
							break;
						default:
							break;
					}
				}
			}
			else
			{
				if (rtpSession != null)
				{
					RTPStream stream = rtpSession.getRTSPStream();
					if (stream != null)
						stream.touch();
				}
				RTSPCore.options(rtpSession, rtspRequest, responses);
			}
			
			// A core handler can mark the request as deferred. A copy of its bytes is then stored
			// as the pending request, and any replies queued on this call are not sent; service
			// retries the request on a later call.
			if (rtspRequest.isDefer())
			{
				RtmpSessionInfo sessionInfo = request.getSessionInfo();
				sessionInfo.setPendingRequest(request.clone(fullBody, offset, size));
				result = true;
				if(rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.toString(31 + 74, ""));					
			}
			else if(responses.getMessageCount() > 0)
			{
				// Replies are written only when at least one was queued.
				if(rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.toString(511 / 77, "")+ responses.toString());
				
				responses.serialize();
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and the result stays false, so callers treat the request as
			// handled and not deferred.
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.substring("", 191 / 39)+ e.toString());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Only VHostWorkerThread threads carry an application instance; on any other thread this does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
    {
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
    }

	/**
	 * Idle processing for a plain RTSP connection. It does nothing without a valid session that
	 * has both an RTP stream and a media stream. It closes the connection when the client is
	 * marked for shutdown or too many bytes are queued for writing. Otherwise it lets the stream
	 * idle and may send a periodic extra reply.
	 */
	@SuppressWarnings("null")
	public static void handleIdle(IoSession netSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession session = getSessionNoCreate(request);
		if(session == null || !session.isSessionValid())
			return;
		
		RTPStream stream = session.getRTSPStream();

		if (stream == null)
			return;
		
		IMediaStream mediaStream = stream.getStream();

		if (mediaStream == null)
			return;
			
		boolean isShutdown = session.isShutdownClient();
		int maxPendingWriteBytes = stream.getRTSPMaximumPendingWriteBytes(); 
		
		// A maximum of zero or less turns off the byte check. Example: with a maximum of 100000
		// and 150000 bytes queued, the connection is closed.
		if(isShutdown || maxPendingWriteBytes > 0)
		{
			int netPendingWriteBytes = netSession.getScheduledWriteBytes();
			if((isShutdown || netPendingWriteBytes > maxPendingWriteBytes))
			{
				String clientInfo = "";
				IApplicationInstance appInstance = stream.getAppInstance();
				if(appInstance != null)
					clientInfo += appInstance.getContextStr() + "";
				clientInfo += mediaStream.getName();
				
				if(isShutdown)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.substring("", 430 / 62) + stream.getSession().getSessionId() + "" + clientInfo + Base64.substring("", 28 - 24));
				}

				if(netPendingWriteBytes > maxPendingWriteBytes)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.toString(-87 + 92, "") + stream.getSession().getSessionId() + "" + clientInfo + Base64.substring("", 267 / 62) + netPendingWriteBytes + "" + maxPendingWriteBytes);
				}
				try
				{
					netSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.substring("", -64 - 14) + e.toString());
				}
				
				// For a tunnelled session, the tunnel's POST connections are closed too.
				String tunnelId = session.getRTSPTunnelingSessionId();
				if(tunnelId != null)
				{
					RTPContext context = session.getVHost().getRTPContext();
					RTSPTunnelingSession tunnelSession = context.getRTSPTunnelingSession(tunnelId);
					if(tunnelSession != null)
						tunnelSession.closeAllPOSTSessions();
				}
				return;
			}
		}
		// The write listener is registered on the response before the stream writes into it.
		response.addResponseListener(session.getRTPWriteListener());

		stream.idle(netSession, response);

		WMSProperties streamProperties = mediaStream.getProperties();
		if (streamProperties.getPropertyBoolean(Base64.substring("", 53 * 13), false))
		{
			long currentTimeMillis = System.currentTimeMillis();
			// -1 means no timestamp is stored yet, so the first idle call only records the current
			// time.
			Long streamingLastTimestamp = streamProperties.getPropertyLong(FileChunk.toString(492 / 120, ""), -1L);
			if (streamingLastTimestamp == -1)
			{
				streamProperties.setProperty(Base64.substring("", 37 * 43), (new Long(currentTimeMillis)));
			}
			else
			{
				// Example: last 1000 ms and now 11500 ms gives 10500, which is at least 10000, so
				// the time is updated and a reply with CSeq -1 is sent; at 9000 ms elapsed nothing
				// is sent.
				if ((currentTimeMillis - streamingLastTimestamp) >= 10000)
				{
					streamProperties.setProperty(Base64.substring("", -20 - 3), (new Long(currentTimeMillis)));
					try
					{
						RTSPResponseMessage message = new RTSPResponseMessage();
						message.setCSeq(-1);
						if (session != null)
							message.setSession(session.getSessionId());
						RTSPResponseMessages responses = new RTSPResponseMessages(response);
						responses.addMessage(message);
						if (responses.getMessageCount() > 0)
							responses.serialize();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(225 / 35, "")+e.toString());
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Reads the session info from a network session attribute. Protocols 38 and 39 hand off to the
	 * tunnel close methods; otherwise the RTP session with the stored id is shut down through the
	 * context. It does nothing when the info, the id or the session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession requestSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)requestSession.getAttribute(FileChunk.toString(17 * 3, ""));
		if(sessionInfo == null)
			return;
		int proto = sessionInfo.getProtocol();
		if(proto == 38)
		{
			closeTunellingGET(vhost, requestSession);
			return;
		}
		else if(proto == 39)
		{
			closeTunellingPOST(vhost, requestSession);
			return;
		}
		String sessionId = sessionInfo.getRTSPSessionId();
		if(sessionId == null)
			return;		
		RTPContext rtpContext = vhost.getRTPContext();
		RTPSessions rtpSessions = rtpContext.getSessions();
		RTPSession rtpSession = rtpSessions.getSession(sessionId);
		if(rtpSession != null)
			rtpContext.shutdownRTPSession(rtpSession);
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte i with a byte from a BigInteger in
	 * MediaStreamBase.sinfo at index (i + 11) modulo that array's length. Example: with 5 bytes in
	 * b1, i = 0 uses b1[1]. The result is passed to the counter's accept under the application
	 * write lock and returned even if accept throws, which is only logged.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
		
		byte[] b1 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 3 * 5))).toByteArray();
		for (int i = 0; i < keyBytes.length; i++)
		{
			keyBytes[i] ^= b1[(i + 11) % b1.length];
		}
		
		ReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			 appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), keyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(49 * 53, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return keyBytes;
	}
	
	/**
	 * Works like acceptConnection2 but records a rejection with the given status; getSession
	 * passes 0.
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession session, int status)
	{
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
		
		byte[] b1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(51 - 27, ""))).toByteArray();
		for (int i = 0; i < keyBytes.length; i++)
		{
			keyBytes[i] ^= b1[(i + 11) % b1.length];
		}
		ReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), status, keyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.toString(21 * 13, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return keyBytes;
	}
	
	/**
	 * Passes an unmodified copy of ModuleConnect.lc to the counter under the application write
	 * lock. It returns that copy only when the connection is valid; an exception counts as invalid
	 * and gives null.
	 */
	private static byte[] validateConnection(IApplicationInstance appInstance, RTPSession session)
	{
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);

		boolean isValid = false;
		ReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), keyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.substring("", 27 * 39) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return isValid ? keyBytes : null;
	}
	
	/**
	 * Recomputes each expected byte from ModuleConnect.lc by four XORs with bytes of two values
	 * from MediaStreamBase.sinfo, at offsets i+3, i+8, i+2 and i+1, each taken modulo its array
	 * length. The first byte that differs from acceptKey is logged, and System.exit(1) ends the
	 * process. acceptKey must be at least as long as ModuleConnect.lc.
	 */
	private static void verifyConnectionKey(byte[] acceptKey)
	{
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
		BigInteger b1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(7 * 37, "")));
		BigInteger b2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(780 / 171, "")));
		byte[] b1Bytes = b1.toByteArray();
		byte[] b2Bytes = b2.toByteArray();
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			keyBytes[i] ^= b2Bytes[(i  + 3) % b2Bytes.length];
        	keyBytes[i] ^= b1Bytes[(i  + 8) % b1Bytes.length];
            keyBytes[i] ^= b2Bytes[(i  + 2) % b2Bytes.length];
            keyBytes[i] ^= b1Bytes[(i  + 1) % b1Bytes.length];
     
            if (keyBytes[i] != acceptKey[i])
            {
            	WMSLoggerFactory.getLogger(null).error(FileChunk.toString(284 / 75, "") + acceptKey[i] + "" + keyBytes[i]);
        		System.exit(1);
        	}
		}
	}
	
	/**
	 * Derives each expected byte by two XORs, at offsets i+11 and i+8, and compares it with
	 * acceptKey. On the first mismatch it logs the index, both values, the intermediate bytes and
	 * the array lengths, then ends the process with System.exit(1).
	 */
	private static void logConnectionKeyMismatch(byte[] acceptKey)
	{
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
		BigInteger b1 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 17 * 59)));
		BigInteger b2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 9 + 27)));
		byte[] b1Bytes = b1.toByteArray();
		byte[] b2Bytes = b2.toByteArray();
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte key1 = keyBytes[i];
			// key2 and key3 hold the byte after each XOR step and are used only in the mismatch
			// log.
			byte key2 = keyBytes[i] ^= b1Bytes[(i  + 11) % b1Bytes.length];
        	byte key3 = keyBytes[i] ^= b2Bytes[(i  + 8) % b2Bytes.length];
            if (acceptKey[i] != keyBytes[i])
            {
            	WMSLoggerFactory.getLogger(null).error(FileChunk.toString(1010 / 172, "") + i + Base64.substring("", 31 * 49) + acceptKey[i] + Base64.substring("", -21 - 45) + keyBytes[i] + FileChunk.toString(63 - -36, "") + key1 + "" + key2 + "" + key3 + "" + FileChunk.toString(24 - 44, "") + b1Bytes.length + "" + b2Bytes.length + FileChunk.toString(45 * 13, "") + acceptKey.length + "" + ModuleConnect.lc.length + "" + keyBytes.length + "");
        		System.exit(1);
        	}
		}
	}
	
	/**
	 * Passes a closing POST connection to its tunnelling session; nothing happens when no tunnel
	 * id is stored or no session is registered under it.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession session)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(10 - -45, ""));
		
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if(tunnelingSessionId == null)
			return;
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if(tunnelingSession == null)
			return;
		
		tunnelingSession.closeSessionPOST(vhost, session);
	}

	/**
	 * Passes a closing GET connection to its tunnelling session, with the same early returns as
	 * the POST variant.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession session)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(84 + 21, ""));
		
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if(tunnelingSessionId == null)
			return;
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if(tunnelingSession == null)
			return;
		
		tunnelingSession.closeSessionGET(vhost, session);
	}

	/**
	 * Builds a fixed reply header that includes the project name, version, build number and the
	 * current date in the default time zone and locale. It reuses the tunnel id on the session
	 * info or derives one, and closes the connection when none can be found. A new tunnelling
	 * session is then registered under that id, with this connection as its response side, before
	 * the header is written.
	 */
	public static void handleTunellingGET(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		String date = FastDateFormat.getInstance(Base64.substring("", 71 - 3), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());
		StringBuffer buf = new StringBuffer();
		
		buf.append(FileChunk.toString(51 - -61, ""));
		buf.append(Base64.substring("", 110 + 20)+ ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+FileChunk.toString(27 * 25, "")+ReleaseInfo.getBuildNumber()+FileChunk.toString(527 / 114, ""));
		buf.append(Base64.substring("", 54 - 60));
		buf.append(Base64.substring("", -11 - 28)+date+FileChunk.toString(435 / 71, ""));
		buf.append(FileChunk.toString(1141 / 208, ""));
		buf.append(Base64.substring("", 321 / 58));
		buf.append(FileChunk.toString(37 + 86, ""));

		IVHost vhost = request.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if(tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, request);
			if(tunnelingSessionId == null)
			{
				session.close();
				return;
			}
			
			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
		}
				
		RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpContext, tunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(tunnelingSessionId, tunnelingSession);
		
		tunnelingSession.setResponseSession(session);
		
		try
		{
			// String.getBytes uses the platform default charset; a write failure is only logged.
			response.getOutputStream().write(buf.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(60 - -59, "") + e.toString());
		}
	}


	/**
	 * A POST connection must find a tunnelling session already registered under its id, otherwise
	 * it is closed. newTunnelSession is true only when the id was first derived on this
	 * connection, and the tunnelling session's handler receives that flag.
	 */
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		IVHost vhost = request.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
		boolean newTunnelSession = false;
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if(tunnelingSessionId == null)
		{
			tunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, request);
			if(tunnelingSessionId == null)
			{
				session.close();
				WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 47 * 49));
				return;
			}
		
			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
			newTunnelSession = true;
		}
		
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if(tunnelingSession == null)
		{
			session.close();
			WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(43 - 9, "") + tunnelingSessionId);
			return;
		}

		tunnelingSession.handleMessage(session, request, response, newTunnelSession);
	}
	
	/**
	 * Forwards idle processing to the tunnelling session and does nothing when the id or the
	 * session is missing.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		IVHost vhost = request.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if(tunnelingSessionId == null)
			return;
		
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if(tunnelingSession == null)
			return;

		tunnelingSession.handleIdle(session, request, response);
	}

}
