/*
 * Turns raw bytes arriving on a network session into SIP requests and interleaved RTP packets,
 * finds or creates the RTP session each request belongs to, authenticates it and hands it to
 * SIPCore by method. service is the entry point: it first retries any request deferred earlier,
 * then either decodes new data or runs idle work. decodeMessage splits a buffer into '$'-framed
 * RTP packets and SIP messages, keeping any incomplete tail as a leftover in the RtmpSessionInfo
 * so the next call can prepend it. handleMessage builds responses or stores a deferred request as
 * pending. getSession registers new sessions after connection-counter checks made under the vhost
 * application lock.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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

import org.apache.mina.common.IoSession;

/**
 * Holds only static methods; all per-connection state lives in the RtmpSessionInfo, RTPSession and
 * IoSession objects passed in.
 */
public class SIPRequestAdapter
{
	// Public Methods
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		// Looks up an existing session only, using the RTSP session id stored on the connection's
		// RtmpSessionInfo. It returns null if the vhost, RTP context, session table or id is
		// missing, or if no session has that id, so handleIdle never creates a session.
		RTPSession rtpSession = null;

		IVHost vhost = request.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String sessionId = null;

					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = request.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}

					if (sessionId != null)
						rtpSession = rtpSessions.getSession(sessionId);
				}
			}
		}

		return rtpSession;
	}

	/**
	 * Resolves the RTP session for a parsed SIP request: it tries the request's own session id
	 * first, then a header value, and drops any id that names no live session. A new session is
	 * built only when nothing was found and create is true, and only if the application instance
	 * named by the request URL exists. The found or new id is written back to the request unless
	 * it came from the request itself, and touch() is called on any returned session. Returns null
	 * when create is false and nothing matches, or when no application instance is found.
	 */
	public static RTPSession getSession(IoSession session, SIPRequestMessage request, boolean create)
	{
		RTPSession rtpSession = null;

		SIPUrl sipUrl = null;
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		// Unlike getSessionNoCreate, the vhost and its RTP context must be non-null here;
		// otherwise the NullPointerException is caught and logged in handleMessage.
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		String sessionId = null;
		// Stays true unless the id came from request.getSessionId(), so an id already carried by
		// the request is not set on it again.
		boolean setSessionId = true;

		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				setSessionId = false;
		}

		if (sessionId == null)
		{
			sessionId = request.getHeader(FileChunk.toString(49 + 23, ""));
		}

		if (sessionId != null)
		{
			// An id with no live session is cleared so that, when create is true, a fresh session
			// is built below.
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}

		if (sessionId == null && create)
		{
			// getSIPUrl returns null when the header is absent or cannot be parsed; the next line
			// then throws, and handleMessage logs the exception.
			sipUrl = getSIPUrl(request, false);
			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();

			IApplicationInstance appInstance = null;
			IAuthenticateSIP authenticatePublishHandler = null;
			IAuthenticateSIP authenticatePlayHandler = null;

			// The application and its instance are looked up while holding the vhost application
			// lock in write mode. The lock is released in finally, and a thrown exception is only
			// logged, leaving appInstance null.
			ReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();

			try
			{
				IApplication appReq = vhost.getApplication(appName);
				if (appReq != null)
				{
					appInstance = appReq.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.toString(96 - 51, "") + appName + FileChunk.toString(60 - -63, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.toString(-7 - 60, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// An application RTP property can override the connection's request timeout, with
				// the current value as default; service compares the age of a pending request
				// against this timeout.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.substring("", 984 / 175), sessionInfo.getRTSPRequestTimeout()));

				String publishAuthenticateMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthenticateMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Authentication is set up only when both publish and play methods are configured;
				// if either is null, both are treated as null. No handler is created then, so
				// getAuthenticateHandler returns null and handleMessage answers 403.
				if (publishAuthenticateMethod == null || playAuthenticateMethod == null)
					publishAuthenticateMethod = playAuthenticateMethod = null;

				if (publishAuthenticateMethod != null)
				{
					IAuthenticate auth = null;
					// When both roles name the same method, one authenticator instance serves as
					// both publish and play handler. Otherwise each role gets its own instance,
					// kept only if it implements IAuthenticateSIP.
					if (publishAuthenticateMethod.equals(playAuthenticateMethod))
					{
						auth = AuthenticationFactory.createInstance(appInstance, publishAuthenticateMethod);
						if (auth != null)
							authenticatePlayHandler = authenticatePublishHandler = (IAuthenticateSIP)auth;
					}
					else
					{
						auth = AuthenticationFactory.createInstance(appInstance, publishAuthenticateMethod);
						if (auth != null && auth instanceof IAuthenticateSIP)
							authenticatePublishHandler = (IAuthenticateSIP)auth;

						auth = AuthenticationFactory.createInstance(appInstance, playAuthenticateMethod);
						if (auth != null && auth instanceof IAuthenticateSIP)
							authenticatePlayHandler = (IAuthenticateSIP)auth;
					}
				}
			}

			if (appInstance != null)
			{
				// The new session's id comes from the session table's next-id source, so it does
				// not collide with ids already in the table.
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.toString(20 + 39, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);

				// The connection counter must approve the session before it is marked connected.
				// validateNewConnection2 returns a copy of the module key bytes on approval or
				// null on refusal. A refused session is marked invalid and not connected but is
				// still registered below. Both branches check the key returned by the accept or
				// reject call with reportKeyMismatch, which ends the process on a mismatch.
				byte[] uniqueConnectionKey2 = validateNewConnection2(appInstance, rtpSession);

				if (uniqueConnectionKey2 == null)
				{
					rtpSession.setSessionValid(false);

					byte[] skey = rejectConnectionKey(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					reportKeyMismatch(skey);
				}
				else
				{
					// verifyKey ends the process with status 1 if the approved key differs from
					// the bytes it derives from MediaStreamBase.sinfo.
					verifyKey(uniqueConnectionKey2);

					byte[] skey = acceptConnectionKey(appInstance, rtpSession);
					rtpSession.setConnected(true);
					reportKeyMismatch(skey);
				}

				rtpSession.setReferrer(request.getHeader(Base64.substring("", 19 + 54)));

				String uriStr = null;
				String ipStr = null;
				// The URI, host, port and query stored on the session all come from one request
				// header. The port stays 554 unless the parsed URI reports a positive port.
				int port = 554;
				String query = null;
				String uriTmp = request.getHeader(FileChunk.toString(122 + 31, ""));
				uriStr = uriTmp;

				if (uriStr != null)
				{
					int atOffset = uriStr.indexOf("");
					if (atOffset >= 0)
					{
						uriStr = uriStr.substring(0, atOffset);
					}
				}
				URI uri = null;
				// The header is parsed as a java.net.URI only when it contains a given marker
				// string. A parse failure is ignored and leaves uri null, so the query is then cut
				// out by string offset in the else branch instead.
				if (uriTmp != null && uriTmp.indexOf(FileChunk.toString(1421 / 238, "")) >= 0)
				{
					try
					{
						uri = new URI(uriTmp);
					}
					catch (Exception e)
					{
					}
				}

				if (uri != null)
				{
					if (uri.getHost() != null)
						ipStr = uri.getHost();
					if (uri.getPort() > 0)
						port = uri.getPort();
					if (uri.getQuery() != null)
						query = uri.getQuery();
				}
				else if (uriTmp != null)
				{
					// Dig out query
					int rawQueryOffset = uriTmp.indexOf("");
					if (rawQueryOffset >= 0)
						query = uriTmp.substring(rawQueryOffset + 1);
				}

				rtpSession.setUri(uriStr);
				rtpSession.setServerIp(ipStr);
				rtpSession.setServerPort(port);
				rtpSession.setQueryStr(query);
				rtpSession.setUserAgent(request.getHeader(FileChunk.toString(592 / 142, "")));
				rtpSession.setCookieStr(request.getHeader(FileChunk.toString(63 + 18, "")));

				// The handlers are stored as IAuthenticateRTSP and cast back to IAuthenticateSIP
				// in getAuthenticateHandler; a null handler passes through both casts unchanged.
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublishHandler);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlayHandler);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(request.getIp());

				// The session's write listener is attached to the network session before the
				// session enters the table and creation listeners are notified.
				session.addWriteListener(rtpSession.getRTPWriteListener());

				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		// Writes the resolved id back to the request only if it was not already taken from the
		// request.
		if (sessionId != null && setSessionId)
			request.setSessionId(sessionId);

		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Decodes with URLDecoder using a named charset. On any failure, such as a malformed percent
	 * escape, it logs the error and returns the input unchanged.
	 */
	public static String urlDecode(String uriStr)
	{
		String retStr = uriStr;
		try
		{
			retStr = URLDecoder.decode(retStr, Base64.substring("", 63 * 33));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.toString(964 / 170, "") + uriStr + Base64.substring("", -10 - 56) + e.toString());
		}
		return retStr;
	}

	/**
	 * Encodes with URLEncoder, then applies two pairs of literal string replacements to the
	 * encoded text. On failure it logs the error and returns the input unchanged.
	 */
	public static String urlEncode(String text)
	{
		String retStr = text;
		try
		{
			retStr = URLEncoder.encode(text, Base64.substring("", 1395 / 209));

			retStr = retStr.replace(Base64.substring("", 16 + 120), "").replace(FileChunk.toString(-41 - 5, ""), "");
			retStr = retStr.replace(Base64.substring("", 80 + 3), "").replace(FileChunk.toString(35 + 80, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.substring("", 878 / 215) + text + Base64.substring("", 109 - 91) + e.toString());
		}
		return retStr;
	}

	/**
	 * Builds a SIPUrl from one request header and passes strictPrefix through unchanged. Returns
	 * null when the header is missing (logged as a warning) or when the SIPUrl constructor throws
	 * (logged with a stack trace).
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage request, boolean strictPrefix)
	{
		SIPUrl sipUrl = null;
		try
		{
			String path = request.getHeader(FileChunk.toString(18 - -8, ""));
			if (path == null)
			{
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(FileChunk.toString(950 / 158, ""));
			}
			else
			{
				sipUrl = new SIPUrl(path, strictPrefix);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.substring("", 55 * 27) + e.toString());
			e.printStackTrace();
		}

		return sipUrl;
	}

	/**
	 * Processes each message on the connection. A request deferred earlier is taken off the
	 * connection and cleared first, then retried, with the timed-out flag set once its age exceeds
	 * the request timeout. The current message is processed only when that retry does not defer
	 * again: type 2 is decoded as data, type 3 runs idle work, and other types are ignored.
	 */
	public static void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();
		boolean pendingHandled = true;

		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// While a pending request is retried, new data must not be lost. It is appended to the
			// first leftover entry, if any, and stored as one leftover, and the body limit is set
			// to zero. Example: a 10-byte leftover plus a 30-byte body gives one 40-byte leftover
			// at offset 0. If the retry completes, decodeMessage then reads that leftover followed
			// by an empty body.
			if (request.getType() == 2)
			{
				byte buf[] = null;
				int bufOffset = 0;

				byte buf1[] = null;
				int buf1offset = 0;
				int buf1len = 0;
				if (sessionInfo.isLeftover())
				{
					RtmpLeftover rtmpLeftover = sessionInfo.getLeftovers().get(0);
					buf1 = rtmpLeftover.buffer;
					buf1offset = rtmpLeftover.offset;
					buf1len = rtmpLeftover.len;
					sessionInfo.clearLeftover();
				}
				byte buf2[] = request.getBody().array();
				int buf2len = request.getBody().limit();
				buf = new byte[buf1len + buf2len];
				if (buf1 != null)
				{
					System.arraycopy(buf1, buf1offset, buf, bufOffset, buf1len);
					bufOffset += buf1len;
				}
				System.arraycopy(buf2, 0, buf, bufOffset, buf2len);

				RtmpLeftover rtmpLeftover = new RtmpLeftover();
				rtmpLeftover.buffer = buf;
				rtmpLeftover.offset = 0;
				rtmpLeftover.len = buf.length;
				sessionInfo.addLeftover(rtmpLeftover);
				request.getBody().limit(0); // the new data now waits in the leftover
			}

			// Example: a request created 5000 ms ago with a 3000 ms timeout gives true, which
			// handleMessage hands to the request through setLastDefer.
			boolean timedOut = (System.currentTimeMillis() - pendingRequest.getCreateTime()) > rtspRequestTimeout;
			// handleMessage returns true when the request deferred again and was stored as pending
			// once more; the current message then waits in the leftover.
			pendingHandled = !handleMessage(session, pendingRequest, response, true, timedOut, pendingRequest.getBody().array(), pendingRequest.getBody().position(), pendingRequest.getBody().remaining());
		}

		if (pendingHandled)
		{
			request.getProtocol();
			switch (request.getType())
			{
				case 2:
					decodeMessage(session, request, response);
					break;
				case 3:
					handleIdle(session, request, response);
					break;
			}
		}
	}

	/**
	 * Walks the combined buffer (leftover first, then the body), consuming complete frames one
	 * after another. The walk stops at an incomplete frame, at an unparseable header, or after a
	 * SIP request defers, so messages behind a deferred request stay buffered in order. Whatever
	 * was not consumed is saved as the new leftover for the next call.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();

		byte buf2[] = request.getBody().array();
		int buf2len = request.getBody().limit();

		byte buf[] = null;
		int bufOffset = 0;

		// Only the first leftover entry is read, and all entries are cleared before the merged
		// buffer is built.
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover rtmpLeftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			buf = new byte[buf2len + rtmpLeftover.len];
			System.arraycopy(rtmpLeftover.buffer, rtmpLeftover.offset, buf, 0, rtmpLeftover.len);

			System.arraycopy(buf2, 0, buf, rtmpLeftover.len, buf2len);
			buf2 = buf;
			buf2len = buf2.length;
		}

		do
		{
			// interleaved RTP data: '$', channel, 16-bit length
			if (buf2[bufOffset] == '$')
			{
				// At least 4 header bytes are needed before the length can be read; fewer leaves
				// the bytes for the next call.
				if ((buf2len - bufOffset) < 4)
				{
					break;
				}
				else
				{
					// The payload length is big-endian in bytes 2 and 3. Example: bytes 0x01 and
					// 0x2C give 300, so the whole frame needs 304 bytes from bufOffset.
					int len = ((((int)buf2[bufOffset + 2] & 0xff) << 8) + ((int)buf2[bufOffset + 3] & 0xff));
					if ((buf2len - bufOffset) < (len + 4))
					{
						break;
					}
					else
					{
						// Byte 1 selects the handler registered for that channel. A packet on a
						// channel with no handler is skipped, but its bytes are still consumed.
						int channel = (int)buf2[bufOffset + 1] & 0xff;
						IRTPMessageHandler messageHandler = sessionInfo.getRTPInterleaveHandler(channel);
						if (messageHandler != null)
							messageHandler.handleMessage(null, buf2, bufOffset + 4, len);
						bufOffset += len + 4;
					}
				}
			}
			else
			{
				// A non-null result holds two lengths whose sum is the full message size; null
				// stops the walk and keeps the bytes.
				int[] offsetAndLength = SIPRequestMessage.quickParseHeader(buf2, bufOffset, buf2len - bufOffset);
				if (offsetAndLength == null)
				{
					break;
				}
				else if ((buf2len - bufOffset) < (offsetAndLength[0] + offsetAndLength[1]))
				{
					break;
				}
				else
				{
					// A true result means the message was deferred and a clone of its bytes was
					// stored as pending. Its bytes are counted as consumed, and the loop stops so
					// the following messages wait.
					boolean pendingRequest = handleMessage(session, request, response, false, false, buf2, bufOffset, offsetAndLength[0] + offsetAndLength[1]);
					bufOffset += offsetAndLength[0] + offsetAndLength[1];
					if (pendingRequest)
						break;
				}
			}
		} while (bufOffset < buf2len);

		if (bufOffset < buf2len)
		{
			// The tail is copied into its own array, so the leftover does not share the request
			// body's buffer.
			byte[] rdata = new byte[buf2len - bufOffset];
			System.arraycopy(buf2, bufOffset, rdata, 0, buf2len - bufOffset);

			RtmpLeftover rtmpLeftover = new RtmpLeftover();
			rtmpLeftover.buffer = rdata;
			rtmpLeftover.offset = 0;
			rtmpLeftover.len = rdata.length;
			sessionInfo.addLeftover(rtmpLeftover);
		}
	}

	/**
	 * Parses one SIP message from data[offset, offset + length) and answers it. OPTIONS never
	 * creates a session and skips authentication; every other method gets or creates a session,
	 * must pass the play authenticator, and is dispatched to SIPCore by method. If a handler
	 * deferred the request, a clone of its bytes becomes the connection's pending request and true
	 * is returned; otherwise any responses are serialized. An exception is logged and yields
	 * false, so that message is not retried.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage thisRequest, RtmpResponseMessage thisResponse, boolean requestPending, boolean requestPendingTimedOut, byte data[], int offset, int length)
	{
		boolean pendingRequest = false;
		SIPRequestMessage request = new SIPRequestMessage(thisRequest, data, offset, length);
		SIPResponseMessages responses = new SIPResponseMessages(thisResponse);

		request.setLastDefer(requestPendingTimedOut);

		try
		{
			int requestMethod = request.getMethod();
			// create is false only for OPTIONS, so an OPTIONS request never opens a session.
			RTPSession rtpSession = getSession(session, request, requestMethod != SIPRequestMessage.METHOD_OPTIONS);
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.substring("", 43 + 62) + request.toString());

			if (requestMethod == SIPRequestMessage.METHOD_OPTIONS)
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
					{
						rtpStream.touch();
					}
				}

				SIPCore.options(rtpSession, request, responses);
			}
			else
			{
				// With no authenticator, because there is no session or none is configured, the
				// request gets a 403 response carrying its CSeq and is not dispatched; the
				// response is still serialized below.
				boolean authenticateResult = false;
				boolean authenticateRequest = true;
				IAuthenticateSIP authenticateHandler = getAuthenticateHandler(rtpSession, requestMethod);
				if (authenticateHandler != null)
					authenticateResult = authenticateHandler.authenticateSIP(rtpSession, request, responses);
				else
				{
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);

					SIPResponseMessage resp = new SIPResponseMessage();
					resp.setResponseCode(status.getResponseCode());
					resp.setResponseMessage(status.getResponseMessage());
					resp.setCSeq(request.getCSeq(), request.getMethodString());

					responses.addMessage(resp);
				}

				if (authenticateResult)
				{
					// The connect event is logged once per session, guarded by the logged-connect
					// flag, with logging values set up just before the call and cleared after it.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.toString(35 * 11, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();

						rtpSession.setLoggedConnect(true);
					}

					// A true authentication result implies a non-null session, since a handler
					// exists only for one. The application instance is bound to the worker thread
					// before the SIPCore handlers run.
					setThreadContext(rtpSession.getAppInstance());
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
						{
							rtpStream.touch();
						}
					}

					switch (requestMethod)
					{
						// An unknown method is only logged; no response is added for it here.
						case SIPRequestMessage.METHOD_UNKNOWN:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.substring("", 59 * 11) + request.getMethodString());
							break;
						case SIPRequestMessage.METHOD_INVITE:
							SIPCore.invite(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_ACK:
							SIPCore.ack(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_CANCEL:
							SIPCore.cancel(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_OPTIONS:
							SIPCore.options(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_BYE:
							SIPCore.bye(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_REFER:
							SIPCore.refer(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_NOTIFY:
							SIPCore.notify(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_MESSAGE:
							SIPCore.message(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_SUBSCRIBE:
							SIPCore.subscribe(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_INFO:
							SIPCore.info(rtpSession, request, responses);
							break;
						case SIPRequestMessage.METHOD_REGISTER:
							SIPCore.register(rtpSession, request, responses);
							break;
					}

				}
			}

			// Deferral is checked first: a deferred request serializes none of the responses added
			// this time.
			if (request.isDefer())
			{
				thisRequest.getSessionInfo().setPendingRequest(thisRequest.clone(data, offset, length));
				pendingRequest = true;

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.toString(-10 - -8, ""));

			}
			else if (responses.getMessageCount() > 0)
			{
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.substring("", -52 - -4) + responses.toString());

				responses.serialize();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.substring("", 11 * 7) + e.toString());
			e.printStackTrace();
		}

		return pendingRequest;
	}

	/**
	 * Only a VHostWorkerThread records the application instance; on any other thread this does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Runs idle work for an existing valid session that has a stream. If the client should shut
	 * down, or the scheduled write bytes exceed a positive maximum, it logs, closes the network
	 * session and the POST sessions of any tunneling session, and returns. A maximum of zero or
	 * less turns off the byte check. Otherwise the stream does its idle writes, and a stream
	 * property can turn on keep-alive responses.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(request);
		if (rtpSession != null && rtpSession.isSessionValid())
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				IMediaStream stream = rtpStream.getStream();
				if (stream != null)
				{
					boolean shutdownClient = rtpSession.isShutdownClient();

					int rtspMaximumPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();

					if (shutdownClient || rtspMaximumPendingWriteBytes > 0)
					{
						int scheduledWriteBytes = session.getScheduledWriteBytes();

						// Example: with a maximum of 1000000 and 1200000 bytes scheduled, the
						// connection is closed; at 900000 idle work goes on.
						if (shutdownClient || scheduledWriteBytes > rtspMaximumPendingWriteBytes)
						{
							String streamName = "";

							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if (appInstance != null)
								streamName += appInstance.getContextStr() + "";

							streamName += stream.getName();

							if (shutdownClient)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.substring("", 117 + 82) + rtpStream.getSession().getSessionId() + "" + streamName + Base64.substring("", -42 - -5));

							if (scheduledWriteBytes > rtspMaximumPendingWriteBytes)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.substring("", 63 * 35) + rtpStream.getSession().getSessionId() + "" + streamName + FileChunk.toString(31 + 16, "") + scheduledWriteBytes + "" + rtspMaximumPendingWriteBytes);

							try
							{
								session.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.toString(23 * 7, "") + e.toString());
							}

							String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
							if (rtspTunnelingSessionId != null)
							{
								RTSPTunnelingSession rtspTunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
								if (rtspTunnelingSession != null)
								{
									rtspTunnelingSession.closeAllPOSTSessions();
								}
							}
							return;
						}
					}
					// The write listener is added to the response before the stream's idle step,
					// so writes produced by that step reach it.
					response.addResponseListener(rtpSession.getRTPWriteListener());

					rtpStream.idle(session, response);

					WMSProperties streamProperties = stream.getProperties();
					if (streamProperties.getPropertyBoolean(Base64.substring("", 24 + 126), false))
					{
						// The first idle pass only stores the current time. Later passes send a
						// response once 10000 ms have elapsed and store the new time. Example:
						// stored at 1000; at 9000 the gap is 8000 and nothing is sent; at 11000 a
						// response is sent and 11000 is stored.
						long currentTime = System.currentTimeMillis();
						Long lastKeepAliveTime = streamProperties.getPropertyLong(FileChunk.toString(214 / 60, ""), -1L);
						if (lastKeepAliveTime.longValue() == -1)
						{
							streamProperties.setProperty(FileChunk.toString(18 - 55, ""), new Long(currentTime));
						}
						else
						{
							if (currentTime - lastKeepAliveTime >= 10000)
							{
								streamProperties.setProperty(Base64.substring("", 125 + 7), new Long(currentTime));

								try
								{
									SIPResponseMessage sipResponse = new SIPResponseMessage();
									// The response does not answer an incoming request, so its
									// CSeq number is -1.
									sipResponse.setCSeq(-1, FileChunk.toString(55 * 19, ""));
									if (rtpSession != null)
										sipResponse.setSession(rtpSession.getSessionId());

									SIPResponseMessages sipResponses = new SIPResponseMessages(response);
									sipResponses.addMessage(sipResponse);
									if (sipResponses.getMessageCount() > 0)
										sipResponses.serialize();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.toString(48 + 115, "") + e.toString());
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the RtmpSessionInfo stored as an attribute on the network session and shuts down the
	 * RTP session named by its id through the RTP context. Does nothing if the attribute, the id
	 * or the session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo rtspSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(35 + 78, ""));
		if (rtspSessionInfo != null)
		{
			rtspSessionInfo.getProtocol();

			String rtpSessionId = rtspSessionInfo.getRTSPSessionId();
			if (rtpSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTPSession rtpSession = rtpContext.getSessions().getSession(rtpSessionId);
				if (rtpSession != null)
				{
					rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}

	/**
	 * Copies the module key bytes and XORs byte i with byte (i + 11) mod n of a BigInteger's array
	 * from MediaStreamBase.sinfo. Example: with n = 3, i = 0 uses index 2 and i = 1 uses index 0.
	 * The result goes to the connection counter's accept call under the application write lock and
	 * is returned even if that call throws, which is only logged.
	 */
	private static byte[] acceptConnectionKey(IApplicationInstance applicationInstance, RTPSession session)
	{
		byte k1[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, k1, 0, ModuleConnect.keyBytes.length);
		byte tmp1[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 537 / 134))).toByteArray();
		for (int i = 0; i < k1.length; i++)
		{
			k1[i] ^= tmp1[(i + 11) % tmp1.length];
		}
		ReadWriteLock lock = applicationInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			applicationInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), k1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.substring("", 21 * 57) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return k1;
	}

	/**
	 * Derives the key the same way as acceptConnectionKey and passes it, with statusCode (0 from
	 * getSession), to the counter's reject call under the application write lock.
	 */
	private static byte[] rejectConnectionKey(IApplicationInstance applicationInstance, RTPSession session, int statusCode)
	{
		byte k1[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, k1, 0, ModuleConnect.keyBytes.length);
		byte tmp1[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", -51 - 35))).toByteArray();
		for (int i = 0; i < k1.length; i++)
		{
			k1[i] ^= tmp1[(i + 11) % tmp1.length];
		}
		ReadWriteLock lock = applicationInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			applicationInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), statusCode, k1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.substring("", 35 * 49) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return k1;
	}

	/**
	 * Asks the connection counter, under the application write lock, whether the session may
	 * connect. Returns the untransformed copy of the module key bytes on approval, and null on
	 * refusal or when the call throws.
	 */
	private static byte[] validateNewConnection2(IApplicationInstance applicationInstance, RTPSession session)
	{
		boolean validConnection = false;
		byte k1[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, k1, 0, ModuleConnect.keyBytes.length);

		ReadWriteLock lock = applicationInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			validConnection = applicationInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), k1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.substring("", 50 - -54) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return validConnection ? k1 : null;
	}

	/**
	 * Recomputes each key byte by XOR with two bytes from each of two BigInteger arrays at shifted
	 * indices. The first byte that differs from skey is logged, and the process exits with status
	 * 1. skey must be at least as long as the module key.
	 */
	private static void verifyKey(byte[] skey)
	{
		byte k1[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, k1, 0, ModuleConnect.keyBytes.length);

		BigInteger tmp1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 55 * 25));
		BigInteger tmp2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 317 / 70));

		byte[] a1 = tmp1.toByteArray();
		byte[] a2 = tmp2.toByteArray();

		for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
		{
			k1[i] ^= a2[(i + 3) % a2.length];
			k1[i] ^= a1[(i + 8) % a1.length];
			k1[i] ^= a2[(i + 2) % a2.length];
			k1[i] ^= a1[(i + 1) % a1.length];

			if (k1[i] != skey[i])
			{

				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(705 / 115, "") + skey[i] + "" + k1[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Recomputes each byte by XOR at offsets 11 and 8 of the two arrays. On the first mismatch it
	 * logs the index, both values, the intermediate bytes and all array lengths, then exits the
	 * process with status 1.
	 */
	private static void reportKeyMismatch(byte[] key)
	{
		byte[] k1 = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, k1, 0, ModuleConnect.keyBytes.length);

		BigInteger tmp1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 27 - 62));
		BigInteger tmp2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(59 * 61, ""));

		byte[] a1 = tmp1.toByteArray();
		byte[] a2 = tmp2.toByteArray();

		for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
		{
			byte b1 = k1[i];
			k1[i] ^= a1[(i + 11) % a1.length];
			byte b2 = k1[i];
			k1[i] ^= a2[(i + 8) % a2.length];

			if (key[i] != k1[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.substring("", 1270 / 242) + i + FileChunk.toString(25 * 19, "") + key[i] + Base64.substring("", -2 + 34) + k1[i] + FileChunk.toString(38 + 84, "") + b1 + "" + b2 + "" + k1[i] + "" + Base64.substring("", 3 * 23) + a1.length + "" + a2.length + Base64.substring("", 77 - 43) + key.length + "" + ModuleConnect.keyBytes.length + "" + k1.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Returns null for a null session. Otherwise it ignores requestMethod, records the play method
	 * as the session's last authenticate method, and returns the play handler; a null handler
	 * leads handleMessage to answer 403.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtpSession, int requestMethod)
	{
		if (rtpSession == null)
			return null;

		rtpSession.getLastAuthenticateMethod();
		// every SIP request is authenticated against the play handler
		int authenticateMethod = RTPSession.AUTHMETHOD_PLAY;

		rtpSession.setLastAuthenticateMethod(authenticateMethod);
		IAuthenticateSIP authenticateHandler = null;

		switch (authenticateMethod)
		{
			case RTPSession.AUTHMETHOD_PLAY:
				authenticateHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
				break;
			case RTPSession.AUTHMETHOD_PUBLISH:
				authenticateHandler = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
				break;
		}

		return authenticateHandler;
	}
}
