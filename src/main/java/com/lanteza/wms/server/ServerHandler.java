/*
 * Receives Apache MINA I/O events for one listener of a virtual host and turns each session's
 * traffic into RtmpRequestMessage objects handed to a protocol-specific adapter. sessionCreated
 * attaches an RtmpSessionInfo to the session and registers the session with the VHost, and every
 * later handler reads that attribute back. Incoming messages and idle events are run one at a time
 * per session: a counter guarded by the session lock marks a thread as in the handler, and other
 * threads only queue their work, with null standing for an idle pass. dispatchAndRespond routes
 * each request by protocol number, writes the response to the session, and closes the session or
 * queues another idle pass when the response asks for it. The first message on a session also
 * checks the current date against a range and may stop the process.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * One instance serves every session accepted on its host/port, so its fields are shared by all
 * those sessions.
 */
public class ServerHandler extends IoHandlerAdapter
{
	public static final String WMSSESSIONINFO = "";

	/**
	 * Replaced by the constructor argument; every event looks up the VHost through this name.
	 */
	private String vhostName = Base64.substring("", 1001/229);
	/**
	 * Passed into each RtmpRequestMessage and RtmpSessionInfo this handler creates.
	 */
	private boolean isEdge = false;
	private IServer server = null;
	/**
	 * Adds request content lengths in handleMessage and response content lengths in
	 * dispatchAndRespond, summed over all sessions of this handler.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();

	private HostPort hostPort = null;
	/**
	 * Set only in sessionCreated, so it holds the VHost of the most recent session;
	 * dispatchAndRespond stamps it on requests and uses it for RTSP tunnel lookups.
	 */
	private IVHost	vhost = null;
	
	/**
	 * These three flags stay false unless the constructor finds the VHost and its properties turn
	 * them on.
	 */
	private boolean logErrors = false;
	private boolean suppressKnownErrors = false;
	private boolean debugEnabled = false;


	/**
	 * Strips characters from src, parses it as a BigInteger in the given radix, right-aligns its
	 * bytes in a 15-byte array, runs part of that array through a keyed stream cipher, drops the
	 * last byte and reads the rest as a signed big-endian number. src must parse to at most 15
	 * bytes, or the copy below fails with a negative destination offset.
	 */
	public static BigInteger sDecode2(String src, int radix)
	{
		src = src.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
		
		while (src.startsWith(""))
			src = src.substring(1);
		
		int rsSize = 15;
		
		
		BigInteger bi = new BigInteger(src, radix);
		
		// toByteArray adds a leading zero byte when the top bit is set, for example 128 gives
		// {0x00, 0x80}.
		byte[] b = bi.toByteArray();
		byte[] rs = new byte[rsSize];
		// Right-aligns the value: a 3-byte array lands in rs[12..14] and rs[0..11] stay zero.
		System.arraycopy(b, 0, rs, rs.length - b.length, b.length);
		
		// Index of the first non-zero byte (array length if all bytes are zero)
		int capi = rs.length;
		
		for (int i = 0; i < rs.length; i++)
		{
			if (rs[i] != 0)
			{
				capi = i;
				break;
			}
		}
		
		// The first non-zero byte is left as it is and the cipher starts at the byte after it;
		// with the first non-zero byte at index 12, only indexes 13 and 14 are transformed.
		capi++;
		
		// RC4-style cipher: initKeyState builds the 256-byte permutation from the key, and
		// transform XORs data with keystream bytes; counter and index persist, so successive
		// transform calls continue one keystream.
		class StreamCipher 
		{
            private byte[] sbox = new byte[256];
            private int counter = 0;
            private int index = 0;
            
            public void initKeyState(byte[] key, int keyIndex, int keyLength) 
            {
                    // Initialize arrays.
                    int i = 0;
                    while (i < 256) 
                    {
                            sbox[i] = (byte) i;
                            i++;
                    }
                    int j = 0;
                    i = 0;
                    while (i < 256) 
                    {
                            // The sbox and key bytes are signed, but masking the sum with 0xFF
                            // gives the same index 0..255 as unsigned arithmetic.
                            j = 0xFF & (j + sbox[i] + key[keyIndex + (i % keyLength)]);
                            // Swap the i and j values.
                            byte temp = sbox[j];
                            sbox[j] = sbox[i];
                            sbox[i] = temp;
                            i++;
                    }
            }

            public void transform(byte[] data, int dataIndex, int dataLength) 
            {
                    int i = 0;
                    while (true) 
                    {
                            // The counter is advanced before use, so the first keystream byte
                            // comes from sbox[1].
                            counter = 0xFF & ++counter;
                            index = 0xFF & (index + sbox[counter]);

                            // Swap the counter and index values.
                            byte temp = sbox[index];
                            sbox[index] = sbox[counter];
                            sbox[counter] = temp;

                            // Next byte of key stream.
                            int sum = 0xFF & (sbox[counter] + sbox[index]);
                            data[dataIndex] ^= sbox[sum];
                            i++;
                            dataIndex++;
                            // The length check comes after the XOR, so callers must pass
                            // dataLength of at least 1.
                            if (i >= dataLength) 
                            {
                                    // Function complete.
                                    return;
                            }
                    }
            }
		}		

		StreamCipher cipher = new StreamCipher();
		String warmupHex = RTMPRequestAdapter.fN(ModuleConnect.getN(123));
		String keyHex = RTMPRequestAdapter.fN(ModuleConnect.getN(124));
		

		byte warmup[] = BufferUtils.decodeHexString(warmupHex);
		byte key[] = BufferUtils.decodeHexString(keyHex);
		
		cipher.initKeyState(key, 0, key.length);
		// Only the warmup array's length matters: transforming it advances the keystream, so rs is
		// XORed with keystream bytes that come after those.
		cipher.transform(warmup, 0, warmup.length);
		cipher.transform(rs, capi, rs.length - capi);
		
		// Dropping the last byte leaves 14 bytes; the zero padding at the front keeps the result
		// non-negative unless the parsed value filled all 15 bytes.
		byte[] finalrs = new byte[rs.length -1];
		System.arraycopy(rs, 0, finalrs, 0, finalrs.length);
		
		BigInteger biper = new BigInteger(finalrs);

		return biper;
	}
	
	/**
	 * Throws NumberFormatException when the stripped text is not a valid integer in the given
	 * radix.
	 */
	public static int dDecode(String src, int radix)
	{
		src = src.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
		return Integer.parseInt(src, radix);
	}
	
	/**
	 * Reads the three flags from the VHost properties, keeping false as the default for each; if
	 * the VHost is not found, they all stay false and nothing is logged.
	 */
	public ServerHandler(String vhostName, boolean isEdge, HostPort hp, IServer server)
	{
		super();
		this.vhostName = vhostName;
		this.isEdge = isEdge;
		this.server = server;
		this.hostPort = hp;
		VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		
		if (vhost != null)
		{
			logErrors = vhost.getProperties().getPropertyBoolean(Base64.substring("", -63-(-37)), logErrors);
			suppressKnownErrors = vhost.getProperties().getPropertyBoolean(FileChunk.toString(366/66, ""), suppressKnownErrors);
			debugEnabled = vhost.getProperties().getPropertyBoolean(Base64.substring("", 17*31), debugEnabled);
			
			// A logger at debug level forces debugEnabled on, whatever the property says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugEnabled = true;
			
			if (debugEnabled)
			{
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.toString(591/143, "")+vhostName+""+hp.toString()+FileChunk.toString(19+101, "")+debugEnabled);
			}

			if (logErrors)
			{
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.toString(3*21, "")+vhostName+""+hp.toString()+FileChunk.toString(38-8, "")+logErrors);				
			}

			if (suppressKnownErrors)
			{
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.substring("", 99+31)+vhostName+""+hp.toString()+Base64.substring("", 307/61)+suppressKnownErrors);
			}
		}		
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return this.ioCounter;
	}

	/**
	 * For an open protocol 1 session a close request is dispatched first, so the adapter can
	 * release the client before the session leaves the VHost; protocols 34, 38, 39 and 40 also get
	 * their adapter's session cleanup.
	 */
	@Override
	public void sessionClosed(IoSession session) 
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(19*45, ""));
		int protocol = sessionInfo.getProtocol();
		
		if (sessionInfo.isOpen() && protocol == 1)
		{
			RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, isEdge);
			request.setType(RtmpRequestMessage.REQTYPE_CLOSE);
			request.setClientId(sessionInfo.getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.substring("", 1451/218));
			dispatchAndRespond(session, sessionInfo, request, response);
		}

		// The VHost result is used without a null check, so the VHost must still exist when a
		// session closes.
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		vhost.removeSession(session);
		
		if (protocol == 34 || protocol == 38 || protocol == 39)
		{
			RTSPRequestAdapter.closeSession(vhost, session);
		}
		else if (protocol == 40)
		{
			SIPRequestAdapter.closeSession(vhost, session);
		}
	}

	/**
	 * Records the remote and local IP on the session info; any exception is only logged, so the
	 * session stays open without those addresses.
	 */
	@Override
	public void sessionOpened(IoSession session) throws Exception 
	{					
		try
		{

			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", 46+68));
			
			
			String rHost = FileChunk.toString(47*53, "");
			String lHost = FileChunk.toString(61*57, "");
			
			SocketAddress remoteAddress = session.getRemoteAddress();
			
			// Addresses that are not InetSocketAddress keep the default strings set above.
			if (remoteAddress instanceof InetSocketAddress)
				rHost = ((InetSocketAddress)remoteAddress).getAddress().toString().replace("", "");

			SocketAddress localAddress = session.getLocalAddress();

			if (localAddress instanceof InetSocketAddress)
				lHost = ((InetSocketAddress)localAddress).getAddress().toString().replace("", "");
						
			
			sessionInfo.setIpAddress(rHost);
			sessionInfo.setLocalIpAddress(lHost);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.substring("", -58-(-29))+e.toString()); 
		}
	}

	/**
	 * Must run before every other handler here, because each of them casts the session attribute
	 * set below without a null check; MINA raises this event first for a new session.
	 */
	@Override
	public void sessionCreated(IoSession session) 
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(isEdge, Base64.substring("", 883/177));
		session.setAttribute(Base64.substring("", 21*41), sessionInfo);
		
		sessionInfo.setServer(this.server);
		sessionInfo.setHostPort(this.hostPort);
		sessionInfo.setVHost(vhost);
		
		vhost.addSession(session);
		this.vhost = vhost;		
	}

	/**
	 * Runs one incoming message; the first message on a session that is neither open nor closed
	 * first opens it, and every message is then counted and dispatched.
	 */
	private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession ioSession, Object message) 
	{
		int protocol = sessionInfo.getProtocol();
		
		// The idle timer is armed once per session: 500 ms for protocol 1, 10 s for the rest.
		if (!sessionInfo.isIdleRunning())
		{
			if (protocol == 1)
				ioSession.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500);
			else
				ioSession.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
			sessionInfo.setIdleRunning(true);
		}
		
		if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
			
			// r8 comes from RTMPRequestAdapter.fS over two values kept in MediaStreamBase.sinfo;
			// the date check runs only if r8 contains the marker substring.
			String key = (String)MediaStreamBase.sinfo.get("");							
			String r8 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			

			if (r8.indexOf(FileChunk.toString(41*49, ""))>=0)
			{
				int start = 0;
				int end = 0;
				

				// For the matching key, its value must split into exactly two numbers; if no part
				// matches, start and end stay 0, so the check below passes only when n8 is 0.
				String parts[] = r8.split(FileChunk.toString(789/200, ""));
				for(int i = 0; i < parts.length; i++)
				{				
					String keyValue[] = parts[i].split(Base64.substring("", -36-(39)));
				
					if (keyValue.length == 2 && keyValue[0].equals(""))
					{
						String range[] = keyValue[1].split(FileChunk.toString(75-68, ""));
						if (range.length == 2)
						{						
							start =  Integer.parseInt(FileChunk.toString(541/105, "")+range[0]);
							end =  Integer.parseInt(Base64.substring("", -22-(-25))+range[1]);						
						}
					}
				}
	
				// The formatted current date is compared as a number, and parseInt throws if the
				// format produces anything but decimal digits.
				String fe = FastDateFormat.getInstance(FileChunk.toString(-65-(-5), ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date());
				int n8 = Integer.parseInt(fe);
			

				// Shut down when the current date is outside the allowed range
				if (n8 < start || n8 > end)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// System.exit ends the whole server process, not only this session.
					System.exit(0);
				}
				
				if (!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);				
				}
			}

	
			Client client = null;
			// For protocol 1, an OPEN request with client id -1 is dispatched, and the id the
			// adapter puts in the response is copied to the session and to the incoming message.
			if (protocol == 1)
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, isEdge);
				request.setType(RtmpRequestMessage.REQTYPE_OPEN);
				request.setClientId(-1);
				dispatchAndRespond(ioSession, sessionInfo, request, response);

				// For protocol 1 the message must be an RtmpRequestMessage, or the cast throws.
				RtmpRequestMessage rrm = (RtmpRequestMessage)message;
				int clientId = response.getClientId();
				
				sessionInfo.setClientId(clientId);
				rrm.setClientId(clientId);
				
				VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
				client = (Client)vhost.getClient(clientId);
				// If no Client is registered under that id, the session gets no write listener.
				if(client != null)
				{
					client.setIoSession(ioSession);
					ioSession.addWriteListener(client.getWriteListener());
				}
			}
			
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			vhost.notifySessionOpen(ioSession, protocol, client);
			// Marked open after notifying the VHost; the open/closed test above then keeps this
			// block from running again.
			sessionInfo.setOpen(true);
			
		}

		RtmpRequestMessage request = (RtmpRequestMessage)message;
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		request.setVHostName(vhostName);
		if (protocol == 1)
			request.setClientId(sessionInfo.getClientId());
		response.setProtocolStr(request.getProtocolStr());
		ioCounter.incrementMessagesIn(request.getContentLength());
		
		dispatchAndRespond(ioSession, sessionInfo, request, response);

	}
	
	/**
	 * Sends an IDLE request, with the milliseconds since the last read, to the adapter of an open
	 * session; for example, now 10,500 and last read 10,000 gives 500. Only protocol 1 also sets
	 * the client id.
	 */
	private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession ioSession) 
	{
		int protocol = sessionInfo.getProtocol();

		if (protocol == 1)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, isEdge);
				request.setType(RtmpRequestMessage.REQTYPE_IDLE);
				request.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());
				request.setClientId(sessionInfo.getClientId());
				dispatchAndRespond(ioSession, sessionInfo, request, response);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				// Protocols 34 and 38 share a request built for 34, and setProtocol then stores
				// the real value.
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 34, isEdge);
				request.setProtocol(protocol);
				request.setType(RtmpRequestMessage.REQTYPE_IDLE);
				request.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());
				dispatchAndRespond(ioSession, sessionInfo, request, response);
			}
		}
		else if (protocol == 40)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 40, isEdge);
				request.setProtocol(protocol);
				request.setType(RtmpRequestMessage.REQTYPE_IDLE);
				request.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());
				dispatchAndRespond(ioSession, sessionInfo, request, response);
			}
		}		
		else if (protocol == 37)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 37, isEdge);				
				request.setType(RtmpRequestMessage.REQTYPE_IDLE);	
				request.setLastReadTime(System.currentTimeMillis() - ioSession.getLastReadTime());			
				dispatchAndRespond(ioSession, sessionInfo, request, response);
			}
		}
		else
		{
			// Any other protocol, including 3, 32, 33 and 39, has its session closed on its first
			// idle event.
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 488/161)+protocol);
			ioSession.close();		
		}
	}

	/**
	 * Runs messages for a session one at a time: if a thread is already in the handler, the
	 * message is queued and this call returns; otherwise this thread handles it and keeps draining
	 * the queue, treating null entries as idle passes.
	 */
	@Override
	public void messageReceived(IoSession session, Object message) 
	{		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(1495/227, ""));
		Object inMessage = message;
		
		synchronized(session)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}
		
		do
		{
			if (inMessage == null)
			{
				handleIdle(sessionInfo, session);
			}
			else
			{
				handleMessage(sessionInfo, session, inMessage);
			}
			
			synchronized(session)
			{
				boolean idleFlag = (inMessage == null);
				// When an idle pass would follow another idle pass, that null is dropped and the
				// loop stops; anything still queued waits for the next event on the session.
				if (!sessionInfo.isMessageQueueEmpty())
				{					
					inMessage = sessionInfo.getFirstMessageQueue();
				
					// Don't start consecutive idle calls
					if (inMessage == null && idleFlag)
					{
						sessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
		while(true);
	}

	/**
	 * Same loop as messageReceived, starting with an idle pass; if another thread is in the
	 * handler, a null is queued instead.
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) 
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(51*7, ""));
		Object message = null;
		synchronized(session)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			
			sessionInfo.incInHandler();
		}
		
		do
		{
			if (message == null)
			{
				handleIdle(sessionInfo, session);
			}
			else
			{
				handleMessage(sessionInfo, session, message);
			}
			
			synchronized(session)
			{
				boolean idleFlag = (message == null);
				if (!sessionInfo.isMessageQueueEmpty())
				{					
					message = sessionInfo.getFirstMessageQueue();
					
					// Don't start consecutive idle calls
					if (message == null && idleFlag)
					{
						sessionInfo.decInHandler();
						break;
					}
				}
				else
				{
					sessionInfo.decInHandler();
					break;
				}					
			}
		}
		while(true);
	}

	/**
	 * With suppressKnownErrors on, an abort error is only logged and nothing else happens.
	 * Otherwise an open protocol 1 session gets a close request, and a protocol 3 session is
	 * closed unless logErrors is on and the error is an abort error.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		String msg = cause.toString();
		// A null message is replaced so that isAbortError can search it.
		if (msg == null)
			msg = FileChunk.toString(391/59, "");

		boolean isAbortError = isAbortError(msg);
						
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.toString(40+114, ""));
				
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		
		if (this.debugEnabled)
		{
			logger.info(FileChunk.toString(49*9, "")+this.hostPort.toString()+""+sessionInfo.getIpAddress()+FileChunk.toString(7*13, "")+msg);
		}
		
		if (this.suppressKnownErrors && isAbortError)
		{
			logger.info(Base64.substring("", -57-(-17))+this.hostPort.toString()+""+sessionInfo.getIpAddress()+FileChunk.toString(18-(-64), "")+msg);
			return;
		}
				
		int protocol = sessionInfo.getProtocol();
		
		if (sessionInfo.isOpen() && protocol == 1)
		{
			RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhostName, 1, isEdge);
			request.setType(RtmpRequestMessage.REQTYPE_CLOSE);
			request.setClientId(sessionInfo.getClientId());			
			dispatchAndRespond(session, sessionInfo, request, response);
		}
		
		if (protocol == 3)
		{
			if (this.logErrors && isAbortError)
			{
				logger.info(Base64.substring("", 38+(52))+this.hostPort.toString()+""+sessionInfo.getIpAddress()+FileChunk.toString(-21-(56), "")+msg);			
			}
			else
			{
				logger.debug(Base64.substring("", 21*17)+this.hostPort.toString()+""+sessionInfo.getIpAddress()+FileChunk.toString(686/146, "")+msg);
				session.close();
			}
		}
	}
	
	/**
	 * True only when the message contains both substrings.
	 */
	private final boolean isAbortError(String msg)
	{
		return (msg.indexOf(Base64.substring("", 7*19)) >= 0 && msg.indexOf(FileChunk.toString(55-(46), "")) >= 0);
	}
	/**
	 * Routes the request by protocol: 32 and 33 go to the HTTP adapter, 37 to the session's
	 * streamer adapter when one is set, 34, 38 and 39 to RTSP, 40 to SIP, and everything else,
	 * including 1, to RTMP.
	 */
	private final void dispatchAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		request.setVHost(this.vhost);
		request.setHostPort(this.hostPort);
		
		switch(sessionInfo.getProtocol())
		{
			case 16:
			case 17:
			case 3:
			default:
				RTMPRequestAdapter.service(request, response);
				break;
			case 32:
			case 33:
				HTTPRequestAdapter.service(request, response);
				break;
			case 37:
			{
				IHTTPStreamerAdapter httpStreamAdapter = sessionInfo.getHTTPStreamerAdapter();
				if (httpStreamAdapter != null)
					httpStreamAdapter.service(session, request, response);
			}				
				break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, request, response);
				break;
			case 40:
				SIPRequestAdapter.service(session, request, response);
				break;
		}
		
		int protocol = sessionInfo.getProtocol();
		
		// Protocols 32, 33, 37, 38 and 39 take the write step even with an empty body; the rest
		// write only when the content length is above 0.
		if (response.getContentLength() > 0 
				|| protocol == 32 || protocol == 38 || protocol == 39
				|| protocol == 33 || protocol == 37)
		{
			response.notifyResponseStart();
			ioCounter.incrementMessagesOut(response.getContentLength());
					
			switch(protocol)
			{
				case 1:
				case 16:
				case 17:
					// Over SSL the body is written as one buffer; otherwise each buffer of the
					// body list is written separately.
					if(sessionInfo.isSSL())
					{						
						session.write(response.getBody());
					}
					else
					{
						for (ByteBuffer buf : response.getBodyList())
							session.write(buf);
					}
					break;
				
				case 34:
					{
						List<ByteBuffer> bodyList = response.getBodyList();
					
						for(ByteBuffer buf : bodyList)
						{
							session.write(buf);
						}
					}
					break;

				case 38:
					{
						List<ByteBuffer> bodyList = response.getBodyList();
						
						for(ByteBuffer buf : bodyList)
						{
							session.write(buf);
						}
					
					}
					break;
				
				case 39:
					{
						// Protocol 39 writes to the paired response session found for this
						// session; if none is found, the response is not sent.
						IoSession responseSession = RTSPTunnelingSession.getResponseSession(vhost, session);
						if (responseSession != null)
						{
						
							List<ByteBuffer> bodyList = response.getBodyList();
							
							for(ByteBuffer buf : bodyList)
							{
								responseSession.write(buf);
							}
						}
					}
					break;
				
					
				case 40:
					{
						List<ByteBuffer> bodyList = response.getBodyList();
					
						for(ByteBuffer buf : bodyList)
						{
							session.write(buf);
						}
					}
					break;
				
				case 3:
				case 32:
				case 33:
					{
						// For protocols 3, 32 and 33 the whole response object is written, and a
						// client id above 0 adds that client's write listener first; for protocol
						// 3 the handler thread waits until the write completes.
						int clientId = request.getClientId();
						if (clientId > 0)
						{
							VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
							if (vhost != null)
							{
								Client client = (Client)vhost.getClient(clientId);
								if (client != null)
								{
									ClientWriteListener writeListener = client.getWriteListener();
									if (writeListener != null)
										session.addWriteListener(writeListener);
								}
							}
						}
						response.setClientId(clientId);
					
						IoFuture future = session.write(response);
						if (future != null && protocol == 3)
							future.join();
					}	
					
					break;
				case 37:
					// Protocol 37 writes only a response the adapter marked valid.
					if (response.isResponseValid())
						session.write(response);
					break;
				default:
					break;
			}	
			
			response.notifyResponseStop();
			// The body is cleared after the stop notice, once every buffer has been handed to a
			// write.
			response.clearBody();
		}

		// Marking the session closed stops handleMessage from opening it again, and client id -1
		// keeps later requests from naming the old client.
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 1339/246));
			session.close();
		}

		// The queued null gives an idle pass to the messageReceived or sessionIdle loop that is
		// running; if the current pass was itself idle, the loop drops that null, and when no loop
		// is running it waits for the next event.
		if (response.isImmediateIdle())
		{
			synchronized(session)
			{
				sessionInfo.addMessageQueue(null);
			}
		}
	}

}
