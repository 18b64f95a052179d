/*
 * Joins an outbound response connection with any number of inbound request connections whose
 * bodies carry Base64-encoded RTSP requests. handleMessage buffers each inbound connection's
 * bytes, decodes whole four-character groups, and once a full RTSP message is present forwards it
 * through RTSPRequestAdapter as if it had arrived on the response connection. Every mutable field
 * is guarded by one lock object, which static helpers also take through getLock. closeSessionGET
 * detaches the response connection and shuts down the RTP session whose id was captured from a
 * decoded request.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	/**
	 * Set from the first decoded request whose session info reports an RTSP session id, and used
	 * in closeSessionGET to find the RTP session to shut down.
	 */
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	/**
	 * One entry per inbound connection, created on its first message, holding the encoded bytes it
	 * has left over between calls.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the response connection, then holds that moment in
	 * epoch milliseconds.
	 */
	private long closeTime = -1;
	
	/**
	 * Resolves inSession's session info, then its tunneling id, then the tunnel registered in the
	 * vhost's RTP context, and returns null as soon as any step yields nothing.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession inSession)
	{
		IoSession ret = null;
		RtmpSessionInfo inSessionInfo = (RtmpSessionInfo)inSession.getAttribute(Base64.substring("", -55 - 1));
		if (inSessionInfo == null) 
			return ret;
		String tunnelingSessionId = inSessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return ret;
		
		RTPContext rtpContext = vhost.getRTPContext();
		
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return ret;

		synchronized(tunnelingSession.getLock())
		{
			ret = tunnelingSession.getResponseSession();
		}
		
		return ret;
	}
	
	/**
	 * The key is the remote IP address text followed by a header value parsed from the request
	 * body. When the address is not an InetSocketAddress, a fixed prefix is used instead, and null
	 * is returned whenever the header is absent.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession inSession, RtmpRequestMessage request)
	{
		//build the id from the remote address and the RTSP session header
		String httpTunnelingSessionId = Base64.substring("", 43 - -21);
		SocketAddress socketAddress = inSession.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
			httpTunnelingSessionId = (((InetSocketAddress)socketAddress).getAddress().toString()).replace("", "");
		
		//lookup the rtsp session id
		String sessionId = null;
		byte bodyBuffer[] = request.getBody().array();
		if (bodyBuffer != null) {
			int hdrInfo[] = RTSPRequestMessage.quickParseHeader(bodyBuffer, 0, bodyBuffer.length);
			// hdrInfo[0] is used as the header length, so a non-positive value means no header was
			// found and the full parse is skipped.
			if (hdrInfo != null && hdrInfo[0] > 0) {
				Map<String, String> hdrs = RTSPRequestMessage.fullParseHeader(bodyBuffer, 0, hdrInfo[0]);
				if (hdrs != null) {
					String tmpStr = hdrs.get(Base64.substring("", 78 + 99));
					if (tmpStr != null) {
						sessionId = tmpStr;
					}
				}
			}			
		}
		
		if (sessionId == null)
			return null;
		
		httpTunnelingSessionId += "" + sessionId;
		
		return httpTunnelingSessionId;
	}

	public RTSPTunnelingSession(RTPContext rtpContext, String tunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = tunnelingSessionId;
	}

	public Object getLock()
	{
		return lock;
	}

	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;
		}
	}

	public void setResponseSession(IoSession responseSession)
	{
		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(28 - -19, "") + tunnelingSessionId + "");
		synchronized(lock)
		{
			this.responseSession = responseSession;
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return tunnelingSessionId;
		}
	}
	
	public void handleMessage(IoSession inSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean handleRTSPResponseAsync)
	{
		synchronized(lock)
		{
			RequestSession requestSession = requestSessions.get(inSession);
			if (requestSession == null) {
				requestSession = new RequestSession(inSession);
				requestSessions.put(inSession, requestSession);
				WMSLoggerFactory.getLogger(null).info(Base64.substring("", -46 + 80) + tunnelingSessionId + "");
			}
			
			// With no response connection, the body is dropped and nothing is buffered.
			if (responseSession != null)
			{
				byte buffer[] = request.getBody().array();
				int pos = 0;
				int len = request.getContentLength();
				
				// The request's own header is skipped: for a content length of 120 and a header of
				// 40, pos becomes 40 and len 80.
				if (handleRTSPResponseAsync)
				{
					int hdrInfo[] = RTSPRequestMessage.quickParseHeader(buffer, 0, buffer.length);
					if (hdrInfo != null) {
						pos = hdrInfo[0];
						len -= pos;
					}
				}

				if(len >= 0) {
					// Leftover bytes from the previous call are placed first: 3 pending plus 10
					// new gives a 13-byte buffer read from position 0.
					if(requestSession.pendingBytes != null) {
						byte pendingBuffer[] = new byte[len + requestSession.pendingBytes.length];
						int pos2 = 0;
						System.arraycopy(requestSession.pendingBytes, 0, pendingBuffer, pos2, requestSession.pendingBytes.length);
						pos2 += requestSession.pendingBytes.length;
						System.arraycopy(buffer, pos, pendingBuffer, pos2, len);
						pos2 += len;
						buffer = pendingBuffer;
						pos = 0;
						len = pos2;
						requestSession.pendingBytes = null;
					}
					
					if (len > 0) {
						// only whole Base64 quads are decoded
						int decodeLen = len - len % 4;
						
						if (decodeLen > 0) {
							byte decodedBuffer[] = null;
							
							try {
								// On a decode failure the warning is logged, decodedBuffer stays
								// null and the bytes of this call are not kept as pending.
								decodedBuffer = Base64.decode(new String(buffer, pos, decodeLen));
							}
							catch (Exception e) {
								WMSLoggerFactory.getLogger(null).warn(Base64.substring("", -73 + 79) + tunnelingSessionId + FileChunk.toString(9 - 38, "") + e.toString());
							}
							
							if (decodedBuffer != null) {
								int msgLen = decodedBuffer.length;
								boolean compleateMessage = false;
								
								int hdrInfo[] = RTSPRequestMessage.quickParseHeader(decodedBuffer, 0, msgLen);
								// The message is complete once the decoded bytes cover header
								// length plus body length. msgLen is then trimmed to that sum so
								// decoded bytes of a following message are not passed on.
								if (hdrInfo != null && msgLen >= hdrInfo[0] + hdrInfo[1]) {
									compleateMessage = true;
									msgLen = hdrInfo[0] + hdrInfo[1];
								}
								
								// Still incomplete, so all encoded bytes, including any partial
								// group, are kept and retried when more data arrives.
								if (!compleateMessage) {
									System.out.println(FileChunk.toString(93 + 10, "") + len);
									requestSession.pendingBytes = new byte[len];
									System.arraycopy(buffer, pos, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);
								}
								else {
									// Turns the decoded length back into its encoded length, four
									// characters per three bytes with a partial group padded to
									// four: 100 bytes give 33*4+4 = 136. With len 200, the last 64
									// encoded bytes become pending. Only one message is forwarded
									// per call, so a second complete message waits in pendingBytes
									// for the next call.
									int compleateMsgLen = msgLen / 3 * 4 + (msgLen % 3 > 0 ? 4 : 0);
									if (compleateMsgLen < len)
									{
										requestSession.pendingBytes = new byte[len - compleateMsgLen];
										System.arraycopy(buffer, pos+compleateMsgLen, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);
									}
	
									try {
										IVHost vhost = rtpContext.getVHost();
										// The decoded request takes its session info from the
										// response connection, so the adapter handles it and
										// replies on that connection.
										RtmpSessionInfo inSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(FileChunk.toString(913 / 233, ""));
										RtmpRequestMessage decodedRequest = new RtmpRequestMessage(inSessionInfo, vhost.getName(), (byte)34, false);
										decodedRequest.setVHost(vhost);
										decodedRequest.setBody(ByteBuffer.wrap(decodedBuffer, 0, msgLen));
										RTSPRequestAdapter.decodeMessage(responseSession, decodedRequest, response);
										
										String rtspSessionId = inSessionInfo.getRTSPSessionId();
										// Only the first non-null RTSP session id is kept; later
										// values are ignored.
										if (this.rtspSessionId == null && rtspSessionId != null)
											this.rtspSessionId = rtspSessionId;
										
									}
									catch (Exception e) {
										WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 33 * 57) + tunnelingSessionId + FileChunk.toString(714 / 197, "") + e.toString());
									}
								}
							}
						}
						else {
							// Fewer than four bytes cannot form a group, so all of them wait for
							// the next call.
							requestSession.pendingBytes = new byte[len];
							System.arraycopy(buffer, pos, requestSession.pendingBytes, 0, len);
						}
					}
				}				
			}			
		}
	}

	public void handleIdle(IoSession inSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		synchronized(lock)
		{
			// Idle events are forwarded only while a response connection is attached.
			if (responseSession != null)
				RTSPRequestAdapter.handleIdle(responseSession, request, response);
		}
	}
	
	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}

	public void closeSessionGET(IVHost vhost, IoSession outSession)
	{
		RTPSession rtpSession = null;
		RTPSessions rtpSessions = null;
		boolean closed = false;
		
		synchronized(lock)
		{
			// Acts only when outSession is the currently attached response connection, so closing
			// a stale or unrelated connection changes nothing.
			if (responseSession == outSession)
			{
				if (rtspSessionId != null) {
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}

				responseSession = null;
				closeTime = System.currentTimeMillis(); 
				closed = true;
			}
		}

		// The RTP session is looked up under the lock but shut down after releasing it, and a
		// failure is logged without undoing the detach.
		try
		{
			if (rtpSessions != null && rtpSession != null && rtpSession.isConnected()) {
				rtpContext.shutdownRTPSession(rtpSession);
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(14 + 121, "") + tunnelingSessionId + FileChunk.toString(-4 - 3, "") + e.toString());			
		}
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(20 + 76, "") + tunnelingSessionId + Base64.substring("", 22 + 75) + closed);
	}

	public void closeSessionPOST(IVHost vhost, IoSession inSession)
	{
		RequestSession requestSession = null;
		synchronized(lock)
		{
			// Removing the entry also discards that connection's pending bytes; the log records
			// whether an entry existed.
			requestSession = requestSessions.remove(inSession);
		}
		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(766 / 221, "") + tunnelingSessionId + Base64.substring("", 9 * 23) + (requestSession != null));		
	}

	public void closeAllPOSTSessions()
	{
		List<RequestSession> tmpList = new ArrayList<RequestSession>();

		synchronized(lock)
		{
			// A snapshot is taken under the lock, and the connections are closed outside it, so
			// the map is never iterated while it changes. One failed close is logged and the rest
			// are still closed.
			tmpList.addAll(requestSessions.values());
		}

		for(RequestSession requestSession : tmpList)
		{
			try
			{
				requestSession.session.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(917 / 247, "") + tunnelingSessionId + Base64.substring("", 16 - -40) + e.toString());
			}
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			// Only forgets the connections and does not close them.
			requestSessions.clear();
			responseSession = null;
		}
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.toString(104 - 14, "") + tunnelingSessionId + "");
	}
	
	class RequestSession
	{
		IoSession session = null;
		/**
		 * Encoded bytes still waiting for enough data to form a whole group or a complete message.
		 */
		byte pendingBytes[] = null;
		
		public RequestSession(IoSession session)
		{
			this.session = session;			
		}
	}
}
