/*
 * Handles incoming RTSP requests, one static handler per RTSP method, each turning an
 * RTSPRequestMessage into an RTSPResponseMessage queued on RTSPResponseMessages. The RTPSession
 * carries state between requests: it holds the RTSP stream that DESCRIBE, ANNOUNCE or SETUP create
 * through createRtspStream, and that PLAY, RECORD, PAUSE and TEARDOWN later fetch with
 * getRTSPStream. When a session is given, each handler first calls the session's matching on-hook,
 * and all but teardown set status 403 and stop early if that hook invalidated the session.
 * Problems are tracked in a per-request RTPRequestStatus, and DESCRIBE, ANNOUNCE and SETUP shut
 * the session down and mark the connection closed when it ends up not good. Every handler logs and
 * swallows its exceptions.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_TRANSPORT = "";
	public static final String HEADER_SESSION = "";
	public static final String HEADER_PUBLIC = "";

	/**
	 * Creates an RTPStream for the request URL, registers it on the session and resolves its
	 * stream name through the application instance's play alias. A null streamInfo gives an empty
	 * stream; otherwise the text is decoded into the stream by RTPUtils.decodeStreamInfo, which is
	 * how announce passes in its SDP body. If the alias cannot be resolved, the status becomes 404
	 * and the session is invalidated, but the half-configured stream is still returned. Any
	 * exception is logged and whatever was built so far is returned, possibly null.
	 */
	private static RTPStream createRtspStream(RTPRequestStatus rtpRequestStatus, RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages, int streamMode, String streamInfo, boolean isSetup)
	{
		RTPStream stream = null;

		try
		{
			// isSetup is forwarded to the URL parser; setup passes true, while describe and
			// announce pass false.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(rtspRequestMessage, isSetup);

			String urlId = rtpUrl.getUrlId();

			RTPContext rtpContext = rtspRequestMessage.getVHost().getRTPContext();

			if (streamInfo == null)
				stream = new RTPStream(rtpContext, urlId);
			else
				stream = RTPUtils.decodeStreamInfo(rtpContext, urlId, streamInfo);

			String ipAddress = rtspRequestMessage.getWMSSessionInfo().getIpAddress();

			// The mode is the caller's choice: describe passes 1, announce passes 2, and setup
			// passes the value from parseStreamMode. outHost records the client's IP address taken
			// from the WMS session info.
			stream.setRTSP(true);
			stream.setMode(streamMode);
			stream.setOutHost(ipAddress);

			// The stream is attached to the session before alias resolution, so even a stream
			// rejected with 404 below is already held by the session.
			rtpSession.addRTSPStream(stream);

			// set host from url if not already set
			if (stream.getHost() == null)
				stream.setHost(rtpUrl.getHost());

			stream.setAppName(rtpUrl.getAppName());
			stream.setAppInstanceName(rtpUrl.getAppInstanceName());

			String queryStr = rtpUrl.getQueryStr();

			String streamName = rtpUrl.getStreamName();
			// This is the default extension handed to decodeStreamExtension, which may replace it
			// with one carried in the resolved alias.
			String streamExtension = Base64.substring("", 64 - 18);

			// The cast requires the session's application instance to be the concrete
			// ApplicationInstance; any other implementation throws ClassCastException, which the
			// catch below logs. A null alias means the play name was rejected.
			String alias = ((ApplicationInstance) rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);

			if (alias == null)
			{
				RTSPStatics.setStatus(rtpRequestStatus, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// Element 0 of the decoded pair is the bare stream name and element 1 is the
				// extension; both are set on the stream before createStream runs.
				String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(alias, streamExtension);
				streamName = streamNameAndExt[0];
				streamExtension = streamNameAndExt[1];

				stream.setStreamName(streamName);
				stream.setStreamNameLogging(streamName);
				stream.setStreamExt(streamExtension);
				stream.setStreamQueryStr(queryStr);
				stream.createStream(rtpRequestStatus);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 118 + 48)+e.toString());
			e.printStackTrace();
		}

		return stream;
	}

	/**
	 * Passes a one-element list holding only this stream's own name to the stream's
	 * lockRepeaterStreams; describe and the play branch of setup call it before describing the
	 * stream.
	 */
	static private void lockRepeaterStreams(RTPStream stream)
	{
		List<String> repeaterStreams = new ArrayList<String>();
		repeaterStreams.add(stream.getStreamName());
		stream.lockRepeaterStreams(repeaterStreams);
	}

	/**
	 * Answers DESCRIBE. It reuses the session's stream or creates a mode-1 one, runs the session
	 * hook and redirect handling, then asks the stream for its description text, which becomes the
	 * response body. When the published stream is not ready yet, the request is flagged for
	 * deferral instead of answered. A failing status shuts the session down and drops the body.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			String describeResponse = null;
			boolean deferResponse = false;
			IApplicationInstance appInstance = null;

			// The header is read first so that the same value serves both the redirect log line
			// and the header echoed back in the response further down.
			String requestHeader = rtspRequestMessage.getHeader(FileChunk.toString(33 - -58, ""));

			RTPStream rtpStream = rtpSession.getRTSPStream();

			// A stream left on the session by an earlier request is reused; only a session without
			// one gets a freshly created stream.
			if (rtpStream == null)
				rtpStream = createRtspStream(rtpRequestStatus, rtpSession, rtspRequestMessage, rtspResponseMessages, 1, null, false);

			// The labelled block lets each rejection jump straight to the shared status check and
			// response building below with break.
			describeRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onDescribe(rtspRequestMessage, rtspResponseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break describeRequest;
					}
					// A redirect session gets its own response carrying the session's redirect
					// code, an optional message and an optional URL header, queued here before
					// leaving the block; rtpRequestStatus also takes the redirect code, so the
					// shared status check below sees it.
					if (rtpSession.isRedirectSession())
					{
						RTSPStatics.setStatus(rtpRequestStatus, rtpSession.getRedirectSessionCode());
						RTSPResponseMessage response = new RTSPResponseMessage();
						response.setResponseCode(rtpRequestStatus.getResponseCode());

						String msg = rtpSession.getRedirectSessionMessage();
						if (msg != null)
							response.setResponseMessage(msg);

						response.setCSeq(rtspRequestMessage.getCSeq());
						response.setHeader(FileChunk.toString(565 / 96, ""), "");
						String sURL = rtpSession.getRedirectSessionURL();
						if (sURL != null)
							response.setHeader(Base64.substring("", 90 - 59), sURL);
						if (rtpSession != null)
							response.setSession(rtpSession.getSessionId());

						rtspResponseMessages.addMessage(response);

						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.substring("", 1032 / 224)+requestHeader+Base64.substring("", 15 + 85)+msg+""+rtpSession.getRedirectSessionCode()+Base64.substring("", 1111 / 184)+sURL);
						break describeRequest;
					}
				}

				lockRepeaterStreams(rtpStream);

				// A stream without an application instance is rejected with 403 and the session is
				// invalidated.
				appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.substring("", 57 - -38)+rtpStream.getAppName()+FileChunk.toString(51 - -23, ""));
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setDescribe(true);

					// If this is the last deferred message, skip the stream ready check
					if (!rtspRequestMessage.isLastDefer() && !rtpStream.isPublishStreamReady())
					{
						// defer the response until the published stream is ready
						deferResponse = true;
					}
					else
					{
						// The stream returns the description body or null; when RTSP debugging is
						// on for the session, the text is also logged.
						describeResponse = rtpStream.describe(rtpSession, rtpRequestStatus);
						if (describeResponse != null && rtpSession.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.substring("", 29 * 3)+describeResponse);
					}
				}
			}

			// On any non-good status the session is shut down, the response batch is marked
			// closed, and the body is dropped so an error response never carries a description.
			if (!rtpRequestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(rtpRequestStatus);
				rtspResponseMessages.setIsDidClose(true);
				describeResponse = null;
			}

			// Deferral only flags the request: no response is built or queued on this pass.
			if (deferResponse)
				rtspRequestMessage.setDefer(true);
			else
			{
				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setResponseCode(rtpRequestStatus.getResponseCode());
				response.setResponseMessage(rtpRequestStatus.getResponseMessage());
				response.setCSeq(rtspRequestMessage.getCSeq());
				response.setHeader(FileChunk.toString(-58 - -34, ""), "");

				Date now = new Date();
				// The same formatted timestamp, produced with the system default time zone and
				// locale, is written under two header names.
				String date = FastDateFormat.getInstance(FileChunk.toString(53 - 47, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
				response.setHeader(FileChunk.toString(48 - -23, ""), date);
				response.setHeader(Base64.substring("", -1 - 15), date);

				response.setHeader(FileChunk.toString(360 / 59, ""), "");

				String trimmedHeader = null;
				// When the request header value contains a marker, a trimmed and normalised copy
				// of it is echoed back in the response; otherwise that header is left out.
				if (requestHeader != null && requestHeader.indexOf(FileChunk.toString(25 - 40, "")) >= 0)
				{
					trimmedHeader = requestHeader.trim();
					int idx = trimmedHeader.indexOf("");
					if (idx >= 0)
						trimmedHeader = trimmedHeader.substring(0, idx);
					if (!trimmedHeader.endsWith(""))
						trimmedHeader = trimmedHeader + "";
				}

				if (trimmedHeader != null)
					response.setHeader(FileChunk.toString(78 - 52, ""), trimmedHeader);

				if (rtpSession != null)
					response.setSession(rtpSession.getSessionId());

				//set response body
				if (describeResponse != null)
				{
					try
					{
						// String.getBytes() encodes the body with the platform default charset.
						response.getOutputStream().write(describeResponse.getBytes());
					}
					catch (Exception e)
					{
						// A write failure is only logged, so the response is still queued, without
						// a body.
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(796 / 162, "")+e.toString());
					}
				}

				rtspResponseMessages.addMessage(response);

				// Success is logged with code 200 only while the session is valid; the session's
				// logging values are filled in just for this entry and cleared right after it.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.toString(265 / 58, ""), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(37 * 59, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers ANNOUNCE. It decodes the SDP body into a new mode-2 stream, checks that the stream
	 * has an application instance, and announces the stream. The response carries only the status,
	 * CSeq, one fixed header and the session id.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			announceRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(rtspRequestMessage, rtspResponseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break announceRequest;
					}
				}

				RTPContext rtpContext = rtspRequestMessage.getVHost().getRTPContext();

				// A null body still reaches createRtspStream, which then builds an empty stream
				// instead of decoding one.
				String sdp = rtspRequestMessage.getBodyAsString();

				if (sdp != null)
				{
					if (rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.substring("", 38 + 64)+sdp);
				}

				RTPStream rtpStream = createRtspStream(rtpRequestStatus, rtpSession, rtspRequestMessage, rtspResponseMessages, 2, sdp, false);

				// Without a session, the stream is parked in the context cache, where setup's
				// uncacheRTPStream lookup by url id can find it.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);

				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.substring("", -10 - 38)+rtpStream.getAppName()+Base64.substring("", 15 * 29));
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setAnnounce(true);

					// The stream's announce outcome lands in rtpRequestStatus, which decides below
					// whether the session is shut down.
					rtpStream.announce(rtpRequestStatus);

					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.substring("", 62 - -1), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}

			// As in describe, a failing status shuts the session down and marks the response batch
			// closed, but the response is still queued with that status.
			if (!rtpRequestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(rtpRequestStatus);
				rtspResponseMessages.setIsDidClose(true);
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(rtpRequestStatus.getResponseCode());
			response.setResponseMessage(rtpRequestStatus.getResponseMessage());
			response.setCSeq(rtspRequestMessage.getCSeq());
			response.setHeader(Base64.substring("", 17 * 51), "");

			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());

			rtspResponseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(7 * 37, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers GET_PARAMETER with a response holding only the CSeq, one fixed header and the
	 * session id; no response code is set here. If the session hook invalidates the session, the
	 * method returns without queuing any response.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onGetParameter(rtspRequestMessage, rtspResponseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(rtspRequestMessage.getCSeq());
			response.setHeader(Base64.substring("", 45 * 29), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			rtspResponseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(-12 - 57, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same shape as getParameter, with onSetParameter as the hook; an invalidated session again
	 * leaves no response queued.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onSetParameter(rtspRequestMessage, rtspResponseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					return;
				}
			}


			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(rtspRequestMessage.getCSeq());
			response.setHeader(Base64.substring("", 41 + 55), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());

			rtspResponseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(108 / 36, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers OPTIONS with the CSeq, the session id and three fixed headers, setting no response
	 * code itself. An invalidated session returns without queuing a response.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onOptions(rtspRequestMessage, rtspResponseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(rtspRequestMessage.getCSeq());
			response.setHeader(Base64.substring("", 588 / 107), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			response.setHeader(Base64.substring("", -60 - 4), "");
			response.setHeader(FileChunk.toString(21 * 19, ""), "");
			rtspResponseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(-53 - -16, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers PAUSE by pausing the session's current RTSP stream. A missing stream is only logged
	 * together with a request header value, and a response is still queued with the status left
	 * unchanged.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		try
		{
			@SuppressWarnings("unused")
			String controlField = rtspRequestMessage.getTrackId();
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			IApplicationInstance appInstance = null;

			pauseRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(rtspRequestMessage, rtspResponseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break pauseRequest;
					}
				}

				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String headerValue = rtspRequestMessage.getHeader(Base64.substring("", -59 - 30));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(57 + 124, "")+headerValue);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					// The application instance is kept only for the success log entry below; it
					// stays null when there is no stream.
					rtpStream.pause(rtpRequestStatus);
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(rtpRequestStatus.getResponseCode());
			response.setResponseMessage(rtpRequestStatus.getResponseMessage());
			response.setCSeq(rtspRequestMessage.getCSeq());
			response.setHeader(FileChunk.toString(113 + 18, ""), "");
			response.setSession(rtpSession.getSessionId());
			rtspResponseMessages.addMessage(response);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.toString(57 + 46, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 126 - 67)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers PLAY. It applies an optional Range header, starts playback on the session's stream,
	 * attaches the stream to the WMS session, and reports the range actually used plus any
	 * RTP-Info in the response.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		try
		{
			@SuppressWarnings("unused")
			String controlField = rtspRequestMessage.getTrackId();
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			// -1 marks a missing bound; without a Range header both stay -1 and are passed to play
			// unchanged.
			double rangeStart = -1;
			double rangeStop = -1;

			playRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(rtspRequestMessage, rtspResponseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break playRequest;
					}
				}

				rtpStream = rtpSession.getRTSPStream();

				if (rtpStream == null)
				{
					String headerValue = rtspRequestMessage.getHeader(FileChunk.toString(21 * 17, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 24 + 79)+headerValue);
				}
				else
				{
					String rangeHeader = rtspRequestMessage.getHeader(FileChunk.toString(3 * 31, ""));
					if (rangeHeader != null)
					{
						double[] rangeStartAndStop = RTPUtils.decodeRangeHeader(rangeHeader);
						rangeStart = rangeStartAndStop[0];
						rangeStop = rangeStartAndStop[1];

						// An open-ended range gets the stream's duration as its stop. For example,
						// a header decoding to start 10.0 and stop -1 on a stream of duration 60
						// is played from 10.0 to 60.0.
						if (rangeStop < 0)
							rangeStop = rtpStream.getDuration();
					}

					// The stream may adjust the requested bounds, so the values it reports replace
					// the local ones and are what the response states.
					playResult = rtpStream.play(rtpRequestStatus, rangeStart, rangeStop);
					rangeStart = playResult.getRangeStart();
					rangeStop = playResult.getRangeStop();

					rtpStream.attachToWMSSession(rtspRequestMessage.getWMSSessionInfo());

					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(rtpRequestStatus.getResponseCode());
			response.setResponseMessage(rtpRequestStatus.getResponseMessage());
			response.setCSeq(rtspRequestMessage.getCSeq());
			response.setHeader(FileChunk.toString(545 / 146, ""), "");
			response.setSession(rtpSession.getSessionId());
			if (rtpStream != null)
			{
				// Live streams always get one fixed range value. Otherwise a start-and-stop form
				// is written when both bounds are non-negative, an open-ended form when only the
				// start is, and no range header when the start is negative.
				if (rtpStream.isLive())
					response.setHeader(FileChunk.toString(45 - 17, ""), "");
				else
				{
					if (rangeStart >= 0 && rangeStop >= 0)
						response.setHeader(Base64.substring("", -57 - -45), Base64.substring("", 1134 / 184)+rangeStart+""+rangeStop);
					else if (rangeStart >= 0)
						response.setHeader(FileChunk.toString(87 + 113, ""), FileChunk.toString(34 + 67, "")+rangeStart+"");
				}
			}

			// The RTP-Info header is added only when play returned such info.
			if (playResult != null && playResult.getRTPInfo() != null)
				response.setHeader(FileChunk.toString(109 - 93, ""), playResult.getRTPInfo());

			rtspResponseMessages.addMessage(response);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.substring("", -20 - 42), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 1034 / 208)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers RECORD along the same path as play, but starts recording with rtpStream.record,
	 * whose result supplies the adjusted range and RTP-Info for the response.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		try
		{
			@SuppressWarnings("unused")
			String controlField = rtspRequestMessage.getTrackId();
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult recordResult = null;
			double rangeStart = -1;
			double rangeStop = -1;

			recordRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(rtspRequestMessage, rtspResponseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break recordRequest;
					}
				}

				rtpStream = rtpSession.getRTSPStream();

				if (rtpStream == null)
				{
					String headerValue = rtspRequestMessage.getHeader(Base64.substring("", 188 / 45));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 562 / 119)+headerValue);
				}
				else
				{
					String rangeHeader = rtspRequestMessage.getHeader(Base64.substring("", 38 - -51));
					if (rangeHeader != null)
					{
						double[] rangeStartAndStop = RTPUtils.decodeRangeHeader(rangeHeader);
						rangeStart = rangeStartAndStop[0];
						rangeStop = rangeStartAndStop[1];

						// As in play, a missing stop bound becomes the stream's duration before
						// the stream is asked to record.
						if (rangeStop < 0)
							rangeStop = rtpStream.getDuration();
					}

					recordResult = rtpStream.record(rtpRequestStatus, rangeStart, rangeStop);
					rangeStart = recordResult.getRangeStart();
					rangeStop = recordResult.getRangeStop();

					rtpStream.attachToWMSSession(rtspRequestMessage.getWMSSessionInfo());
					appInstance = rtpStream.getAppInstance();
				}
			}


			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(rtpRequestStatus.getResponseCode());
			response.setResponseMessage(rtpRequestStatus.getResponseMessage());
			response.setCSeq(rtspRequestMessage.getCSeq());
			response.setHeader(FileChunk.toString(-45 - -38, ""), "");
			response.setSession(rtpSession.getSessionId());
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
					response.setHeader(Base64.substring("", 37 - -33), "");
				else
				{
					if (rangeStart >= 0 && rangeStop >= 0)
						response.setHeader(FileChunk.toString(63 + 122, ""), FileChunk.toString(51 + 3, "")+rangeStart+""+rangeStop);
					else if (rangeStart >= 0)
						response.setHeader(Base64.substring("", 81 + 82), FileChunk.toString(51 * 23, "")+rangeStart+"");
				}
			}

			if (recordResult != null && recordResult.getRTPInfo() != null)
				response.setHeader(FileChunk.toString(845 / 153, ""), recordResult.getRTPInfo());

			rtspResponseMessages.addMessage(response);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.toString(767 / 189, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(1105 / 248, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers REDIRECT with the CSeq, one fixed header and the session id; like getParameter, an
	 * invalidated session returns without queuing a response.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onRedirect(rtspRequestMessage, rtspResponseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(rtspRequestMessage.getCSeq());
			response.setHeader(FileChunk.toString(-14 - -41, ""), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			rtspResponseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 31 - 40)+e.toString());
			e.printStackTrace();
		}
	}

	// returns 1 for playback and 2 for publishing, depending on the transport value
	static private int parseStreamMode(String sTransport)
	{
		// Play is the default and stays so when the header is null or no parameter matches.
		int streamMode = RTPStream.MODE_PLAY;
		if (sTransport != null)
		{
			// The transport header splits into entries and each entry into parameters; every
			// parameter is lowercased, trimmed and stripped of all spaces before matching.
			String transports[] = sTransport.split(FileChunk.toString(45 * 3, ""));
			for (int i = 0; i < transports.length; i++)
			{
				String transportParts[] = transports[i].split(Base64.substring("", -23 - 39));
				for (int j = 0; j < transportParts.length; j++)
				{
					String valueStr = transportParts[j].toLowerCase().trim();
					if (valueStr.length() <= 0)
						continue;
					valueStr = valueStr.replace(" ", "");
					// Only parameters starting with a given prefix are inspected. The text after
					// the separator decides the mode: one token selects play and another selects
					// publish, with play checked first.
					if (valueStr.startsWith(FileChunk.toString(7 + 76, "")))
					{
						int idx = valueStr.indexOf("");
						if (idx >= 0)
						{
							String s = valueStr.substring(idx + 1);
							if (s.contains(FileChunk.toString(21 + 14, "")))
							{
								streamMode = RTPStream.MODE_PLAY;
								// break leaves only the parameter loop, so a matching parameter in
								// a later transport entry can still overwrite the mode.
								break;
							}
							else if (s.contains(Base64.substring("", 917 / 205)))
							{
								streamMode = RTPStream.MODE_PUBLISH;
								break;
							}
						}
					}
				}
			}
		}
		return streamMode;
	}

	/**
	 * Answers SETUP for one track. It finds or creates the session's stream, picks the track the
	 * request names, sets up that track's transport and starts play or record on it. A SETUP that
	 * arrives with no stream on the session creates one and runs describe or announce itself. On
	 * success the response echoes the track's transport string and two dated headers.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		try
		{
			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
			String sessionTransport = null;
			boolean doPlay = false;

			setupRequest:
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(rtspRequestMessage, rtspResponseMessages);

					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(rtpRequestStatus, 403);
						break setupRequest;
					}
				}

				RTPStream rtspStream = rtpSession.getRTSPStream();

				// Without the transport header nothing is set up and the status is left untouched,
				// so a response without a transport header is still sent.
				sessionTransport = rtspRequestMessage.getHeader(Base64.substring("", -15 - 40));
				if (sessionTransport == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 4 + 110));
				}
				else
				{
					// This URL value is stored on the chosen track as its setup URL.
					String url = rtspRequestMessage.getHeader(FileChunk.toString(31 * 29, ""));

					if (rtspStream == null)
					{
						// use a previously cached stream for this url if there is one
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(rtspRequestMessage, true);
						String urlId = rtpUrl.getUrlId();
						RTPContext rtpContext = rtspRequestMessage.getVHost().getRTPContext();
						// A stream cached by an ANNOUNCE that had no session is taken out of the
						// context cache here.
						rtspStream = rtpContext.uncacheRTPStream(urlId);

						// create a new stream on the server
						if (rtspStream == null)
						{
							int streamMode = parseStreamMode(sessionTransport);

							rtspStream = createRtspStream(rtpRequestStatus, rtpSession, rtspRequestMessage, rtspResponseMessages, streamMode, null, true);

							if (rtspStream != null)
							{
								// Mirrors what describe or announce would have done, so the new
								// stream is in the same state as after those requests.
								switch (streamMode)
								{
									case RTPStream.MODE_PLAY:
										lockRepeaterStreams(rtspStream);
										rtpSession.setDescribe(true);
										rtspStream.describe(rtpSession, rtpRequestStatus);
										break;

									case RTPStream.MODE_PUBLISH:
										rtpSession.setAnnounce(true);
										rtspStream.announce(rtpRequestStatus);
										break;
									default:
										break;
								}
							}
						}

						// if we find or create a stream on the server, add the stream to the
						// rtp session's RTSP streams list
						if (rtspStream != null)
							rtpSession.addRTSPStream(rtspStream);
					}

					if (rtspStream == null)
					{
						String headerValue = rtspRequestMessage.getHeader(FileChunk.toString(-47 - -13, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 48 - -28)+headerValue);
					}
					else
					{
						RTPTrack track = null;

						String controlField = null;
						// Track ids are honoured only after a DESCRIBE or ANNOUNCE on this
						// session; otherwise controlField stays null and the stream is switched to
						// MPEG-TS output.
						if (rtpSession.isAnnounceOrDescribe())
							controlField = rtspRequestMessage.getTrackId();

						// Streams with no tracks
						if (controlField == null)
						{
							// doPlay makes this SETUP also start playback further below, with no
							// separate PLAY needed.
							doPlay = true;

							// we just need a valid play request now
							rtspStream.setMPEGTSOut(true);
							rtspStream.switchSetupToMPEGTS();
							track = rtspStream.getStreamTrack();
						}
						else
						{
							// If it's a single track stream, make sure we use it
							if (controlField.equals(rtspStream.getStreamName()))
							{
								track = rtspStream.getStreamTrack();
								// The switch to MPEG-TS happens only when no stream track exists
								// and the stream is not already in MPEG-TS output.
								if (track == null && !rtspStream.isMPEGTSOut())
								{
									// we just need a valid play request now
									rtspStream.setMPEGTSOut(true);
									rtspStream.switchSetupToMPEGTS();
									track = rtspStream.getStreamTrack();
								}
							}
							else
							{
								// An exact track id lookup comes first, then the looser
								// sloppyGetTrack match.
								track = rtspStream.getTrack(controlField);
								if (track == null)
									track = rtspStream.sloppyGetTrack(controlField);
							}
						}

						// fall back to a default track
						if (track == null)
							track = rtspStream.getTrack(FileChunk.toString(49 * 23, ""));

						if (track == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(49 + 89, "") + controlField);

						}
						else
						{
							if (!rtspStream.streamExists())
								rtspStream.createStream(rtpRequestStatus);

							// Ports left over from any earlier setup of this track are cleared
							// before the new transport is applied.
							track.clearPorts();
							track.setRTSPSetupURL(url);
							track.setup(rtpRequestStatus, sessionTransport);
							if (rtpRequestStatus.isGood())
							{
								// The track rewrites the request's transport string, and that
								// rewritten string is what the response returns.
								sessionTransport = track.getTransportStr(sessionTransport);
							}

							// mode 1 sets the track up for playback, any other mode for recording
							if (rtspStream.getMode() == RTPStream.MODE_PLAY)
								track.play(rtpRequestStatus, false);
							else
								track.record(rtpRequestStatus, false);

							// For trackless streams, playback starts right away and the stream is
							// attached to the WMS session, as play would do.
							if (doPlay)
							{
								rtspStream.play(rtpRequestStatus);
								rtspStream.attachToWMSSession(rtspRequestMessage.getWMSSessionInfo());
							}
						}
					}
				}
			}

			if (!rtpRequestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(rtpRequestStatus);
				rtspResponseMessages.setIsDidClose(true);
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(rtpRequestStatus.getResponseCode());
			response.setResponseMessage(rtpRequestStatus.getResponseMessage());
			response.setCSeq(rtspRequestMessage.getCSeq());
			response.setHeader(Base64.substring("", 46 - -43), "");
			response.setSession(rtpSession.getSessionId());
			// The transport and both date headers are added only when the status is good.
			if (rtpRequestStatus.isGood())
			{
				Date now = new Date();
				response.setHeader(FileChunk.toString(300 / 98, ""), sessionTransport);
				String date = FastDateFormat.getInstance(Base64.substring("", 183 / 31), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
				response.setHeader(FileChunk.toString(62 + 67, ""), date);
				response.setHeader(Base64.substring("", 19 * 29), date);
			}
			rtspResponseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(110 + 117, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers TEARDOWN. It runs the session hook without checking validity, detaches the stream
	 * from the WMS session, shuts the session down, and always marks the response batch closed
	 * before queuing the response.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage rtspRequestMessage, RTSPResponseMessages rtspResponseMessages)
	{
		try
		{
			if (rtpSession != null)
				rtpSession.onTeardown(rtspRequestMessage, rtspResponseMessages);

			RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();

			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(rtspRequestMessage.getWMSSessionInfo());

			if (rtpSession != null)
				rtpSession.shutdown(rtpRequestStatus);

			rtspResponseMessages.setIsDidClose(true);

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(rtpRequestStatus.getResponseCode());
			response.setResponseMessage(rtpRequestStatus.getResponseMessage());
			response.setCSeq(rtspRequestMessage.getCSeq());
			response.setHeader(Base64.substring("", 25 - -50), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			rtspResponseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.toString(7 + 93, "")+e.toString());
			e.printStackTrace();
		}
	}
}
