/*
 * Holds the state of one RTSP/RTP client session. This includes its streams, kept both by id and
 * in the order they were added, plus the request details (URI, query, referrer, user agent, client
 * and server address), authentication handlers, redirect settings, per-track packetizer overrides
 * and I/O counters. setAppInstance registers the session with an application instance and arms a
 * one-shot shutdown. shutdown then releases the connection count, unregisters the session, shuts
 * each stream and unhooks the write listener. RTSP method callbacks are passed to registered
 * listeners from a snapshot of the listener list, and updateLoggingValues and clearLoggingValues
 * publish and withdraw session details as global log values.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession 
{
	/**
	 * Values for lastAuthenticateMethod, which starts at AUTHMETHOD_UNKNOWN until a caller records
	 * whether play or publish authentication was last applied.
	 */
	public final static int AUTHMETHOD_UNKNOWN = 0;
	public final static int AUTHMETHOD_PLAY = 1;
	public final static int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * The map gives lookup by stream id, and streamsOrder keeps insertion order so the no-argument
	 * getRTSPStream can return the most recently added stream. addRTSPStream and removeRTSPStream
	 * update both together.
	 */
	protected Map<String,RTPStream> streams = new HashMap<String,RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	
	protected IVHost vhost = null;

	protected String userAgent = Base64.substring("", 1118 / 192);
	protected String cookieStr = null;
	protected String ip = FileChunk.toString(-25 - 50, "");

	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;

	protected IApplicationInstance appInstance = null;
	/**
	 * Set together with appInstance in setAppInstance and cleared by the first shutdown, under
	 * lock; it is the one-shot flag that lets shutdown run its teardown at most once per
	 * assignment.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	
	/**
	 * Created with a reference to this session; shutdown unhooks it and sets the field to null, so
	 * getRTPWriteListener returns null after shutdown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	
	/**
	 * Stays -1 only until the constructor stamps the wall-clock creation time in milliseconds.
	 */
	protected long timeCreated = -1;

	// connection counters stuff
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Baselines for addIOPerformance and addIOPerformance2 respectively; each holds the counter
	 * snapshot taken at that method's previous call, so the two callers track their deltas
	 * independently.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	/**
	 * The identity handed to the application's connection counter on disconnect; the constructor
	 * sets its connection type before any use.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;

	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Remains -1 until setAppInstance copies the application instance's RTP idle frequency.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;

	protected boolean shutdownClient = false;
	
	/**
	 * Per-session packetizer overrides keyed by track id, left null until the first put for that
	 * media kind; the get methods fall back to the RTPContext when a map is null or has no entry.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	

	// session redirect values
	protected boolean redirectSession = false;
	/**
	 * Default status used by redirectSession(String), which leaves the code untouched; 302 is the
	 * HTTP/RTSP "Found" redirect status.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = FileChunk.toString(53 * 55, "");
	protected String redirectSessionURL = null;
	
	/**
	 * Guards only appInstanceShutdown, so that setAppInstance and concurrent shutdown calls agree
	 * on whether teardown is still pending.
	 */
	protected Object lock = new Object();
	protected BaseIoSession ioSession = null;

	/**
	 * Builds a key by copying ModuleConnect.lc and XOR-ing each byte with a byte of a BigInteger
	 * read from MediaStreamBase.sinfo, taken at index (i+11) modulo that array's length; with a
	 * 4-byte array, byte 0 of the key uses index 3. It then calls the connection counter's
	 * disconnect under the vhost application write lock, and returns the key for
	 * verifyConnectionKey.
	 */
	private final byte[] disconnectFromCounter(IApplicationInstance appInstance)
	{
		byte[] result = null;
		byte[] disconnectKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, disconnectKey, 0, ModuleConnect.lc.length);
		
		BigInteger byte3 = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 37 * 15));
		byte[] byte3Array = byte3.toByteArray();

		for (int i=0; i<disconnectKey.length; i++)
			disconnectKey[i] = (byte)(disconnectKey[i] ^ byte3Array[(i+11) % byte3Array.length]);

		result = disconnectKey;

		// The write lock serializes this disconnect with other holders of the vhost application
		// lock. The finally block releases it even when disconnect throws, and such exceptions are
		// logged rather than propagated so shutdown continues.
		ReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), disconnectKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.substring("", -36 - -21) + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		return result;
	}
	
	/**
	 * Rebuilds a key from ModuleConnect.lc by XOR-ing each byte with two sinfo BigIntegers, at
	 * offsets (i+11) and (i+8) modulo their lengths, and compares it byte by byte with the key
	 * from disconnectFromCounter. The first mismatch is logged and ends the whole JVM with
	 * System.exit(1), so any change to either derivation must keep the two in step.
	 */
	private final void verifyConnectionKey(byte[] disconnectKey)
	{
		byte[] connectKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectKey, 0, ModuleConnect.lc.length);
		
		BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(-27 - 14, ""));
		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 15 * 47));

		byte[] b1 = bi1.toByteArray();
		byte[] b2 = bi2.toByteArray();
		
		for (int i=0; i<ModuleConnect.lc.length; i++)
		{
			connectKey[i] = (byte)(connectKey[i] ^ b1[(i+11) % b1.length]);
			connectKey[i] = (byte)(connectKey[i] ^ b2[(i+8) % b2.length]);
			
			if (disconnectKey[i] != connectKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.substring("", 41 * 29) +disconnectKey[i]+""+connectKey[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * The session id is stored as given. updateLoggingValues later parses it with
	 * Integer.parseInt, so a non-numeric id makes that call throw.
	 */
	public RTPSession(String sessionId)
	{
		super();
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);		
	}
	
	/**
	 * Same effect as setSessionValid(true); rejectSession below is the false counterpart.
	 */
	public void acceptSession()
	{
		this.isSessionValid = true;
	}
	
	public void rejectSession()
	{
		this.isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return this.sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Binds the stream back to this session before indexing it. A second stream with the same id
	 * replaces the map entry, but both stay in streamsOrder, so getRTSPStream() may still return
	 * the older one if it was added later.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}
	
	/**
	 * Removes from streamsOrder only the object the map held for this id, so a stream displaced
	 * earlier by a duplicate id remains in the order list.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = streams.remove(streamId);
		if (stream != null)
			streamsOrder.remove(stream);
		return stream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * Returns the last stream added, or null when none has been added; addIOPerformance and
	 * updateLoggingValues use it as the session's current stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
			stream = streamsOrder.get(streamsOrder.size()-1);
		return stream;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Touches only the streams reachable through the map, so a stream displaced by a duplicate id
	 * is not touched.
	 */
	public void touch()
	{
		for(RTPStream stream : streams.values())
			stream.touch();
	}
	
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * The flag is tested and cleared inside lock, but the teardown runs outside it, so only the
	 * first caller after setAppInstance does the work and later calls return at once. The
	 * connection is released from the counter before isConnected is cleared, and each stream is
	 * shut inside its own try so one failing stream does not stop the rest.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		boolean doShutdown = false;
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}
	
		if (doShutdown)
		{
			if (isConnected())
			{
				IApplicationInstance appInstance = this.appInstance;
				if (appInstance != null)
				{
					byte[] disconnectKey = disconnectFromCounter(appInstance);
					if (disconnectKey != null)
						verifyConnectionKey(disconnectKey);
				}
	
				setConnected(false);
			}
			
			// Unregisters from the application instance even when the session was never marked
			// connected.
			appInstance.removeRTPSession(this);
	
			for(RTPStream stream : streams.values())
			{
				try
				{
					stream.shutdown(requestStatus);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(2 + 39, "") + e.toString());
				}
			}
			// Both stream collections are emptied after the loop, so nothing remains for touch or
			// getRTSPStream to reach once shutdown has run.
			streams.clear();
			streamsOrder.clear();
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}
	
	public boolean isSessionValid()
	{
		return this.isSessionValid;
	}
	
	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}
	
	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}
	
	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}
	
	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticateHandler)
	{
		this.authenticatePlayHandler = authenticateHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}
	
	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Registers the session with the new instance before storing it, and arms shutdown by setting
	 * appInstanceShutdown to the same value. Passing null skips registration and disarms a pending
	 * shutdown. The idle frequency is copied only for a non-null instance.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);

		this.appInstance = appInstance;
		
		synchronized(lock)
		{
			appInstanceShutdown = appInstance;
		}
		
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}
	
	public void setLoggedConnect(boolean isLoggedConnect)
	{
		this.loggedConnect = isLoggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * Non-short-circuit OR of two booleans; true when either DESCRIBE or ANNOUNCE has been
	 * flagged.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	/**
	 * Does nothing until a stream with a live underlying stream exists. Otherwise it clones the
	 * current counter, passes the clone and the previous baseline to counter.addDifference, then
	 * keeps the clone as the new baseline, so each call accounts from where the last one stopped.
	 */
	public void addIOPerformance(IOPerformanceCounter counter)
	{
		// too soon, no stream yet
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;
		
		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter totalIOPerformanceTmp1 = getIOPerformanceCounter().clone();
			counter.addDifference(totalIOPerformanceTmp1, totalIOPerformanceLast);
			totalIOPerformanceLast = totalIOPerformanceTmp1;
		}
	}

	/**
	 * Same accounting as addIOPerformance, but against its own baseline, totalIOPerformance2Last,
	 * so calls to one method do not shift the other's starting point.
	 */
	public void addIOPerformance2(IOPerformanceCounter counter)
	{
		// too soon, no stream yet
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream == null)
			return;

		if (rtpStream.getStream() != null)
		{
			IOPerformanceCounter totalIOPerformance2TmpLast = getIOPerformanceCounter().clone();
			counter.addDifference(totalIOPerformance2TmpLast, totalIOPerformance2Last);
			totalIOPerformance2Last = totalIOPerformance2TmpLast;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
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
	 * Publishes this session's details as global log values. The session id must parse as an int,
	 * and appInstance and the vhost must be set, because their names are read without null checks.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-53 - -21, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(116 - 3, ""), ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 352 / 69), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 528 / 141), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 60 - 29), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 21 - 34), getVHost().getName());
		
		// The local uri gets the query string appended when one is present; the log values below
		// use this local copy for two keys and the bare field this.uri for the other two.
		String uri = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			uri += "" + queryStr;
		
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		
		referrer.replace("" , Base64.substring("", 60 + 11));
		
		String ip = "";
		// When the URI does not contain the looked-up marker (compared in lower case), a prefix
		// built from serverIp and serverPort is placed before it in the logged URI values;
		// otherwise the prefix stays empty.
		if (uri != null && uri.toLowerCase().indexOf(Base64.substring("", -18 - -34)) < 0)
		{
			ip = Base64.substring("", 287 / 48) + serverIp +""+ serverPort;
			if (!uri.startsWith(""))
				ip = "" + ip;
		}
		
		String streamName = null;
		RTPStream stream = getRTSPStream();
		if (stream != null)
			streamName = stream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(51 * 15, ""), ip+uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(21 * 35, ""), ip+this.uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(47 * 43, ""), ip+uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString( 5 * 45, ""), ip+this.uri);
		
		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(1 - -39, ""), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(49 * 5, ""));
		
		// The query values are published under three keys when a query string exists and are
		// removed otherwise, so stale values from an earlier session are not left in the global
		// log context.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(1066 / 242, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(33 * 41, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", -36 - -42), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", -19 - 6));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(414 / 92, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-54 - -59, ""));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 94 - 39), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1101 / 240), userAgent);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(337 / 60, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(9 - 34, ""), serverPort);
		
		// Byte totals are taken from the session counter only when a current stream exists;
		// without one, both are logged as 0.
		long totalBytesOut = 0;
		long totalBytesIn = 0;
		if (stream != null)
		{
			totalBytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			totalBytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", -46 - -61), new Long(totalBytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 77 - 25), new Long(totalBytesIn));
		
		// Converts the timer value to seconds; for example, 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 431 / 107), new Double(elapsedTime.getTime()/1000.0));

		// Media-file details are logged only when the current stream has a media reader; the
		// reader duration is divided by 1000.0 in the same way as the elapsed time.
		if (stream != null)
		{
			IMediaReader mediaReader = stream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-27 - 43, ""), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 122 + 20), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 124 + 78), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-32 - 4, ""), new Double(mediaReader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-4 - 1, ""), new Long(stream.getVODLastTimeTC()));
			}
		}
	}	

	/**
	 * Removes a fixed set of global log values so a later log line is not tagged with this
	 * session's details.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(113 + 95, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(23 - 38, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 45 * 17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 1327 / 254));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(23 + 1, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 60 + 118));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", -52 - 48));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(120 / 37, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 25 * 53));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(64 - 32, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 118 + 1));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 1092 / 221));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(94 + 107, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 103 + 24));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 987 / 247));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(33 * 35, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(1204 / 241, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 63 + 25));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 59 + 73));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 610 / 122));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(30 + 26, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(49 - 15, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 13 + 61));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-24 + 79, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 61 * 17));
	}
	
	/**
	 * Every access to actionListeners synchronizes on the list itself; the same listener added
	 * twice is kept twice and so is notified twice.
	 */
	public void addActionListener(IRTSPActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	public void removeActionListener(IRTSPActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(notify);
		}
	}
	
	/**
	 * Returns a copy made under the list lock, or null when no listener is registered. Callers
	 * iterate the copy without holding the lock, so a listener may add or remove listeners during
	 * its callback.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> list = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				list = new ArrayList<IRTSPActionNotify>();
				list.addAll(actionListeners);
			}
		}
		return list;
	}
	
	/**
	 * Each RTSP callback below follows the same pattern: it takes a snapshot of the listeners and
	 * calls the matching method on each, in registration order, passing this session with the
	 * request and the response being built.
	 */
	public void onDescribe(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if (list != null)
			for(IRTSPActionNotify node : list)
				node.onDescribe(RTPSession.this, requestMessage, responseMessages);
	}	
	
	public void onAnnounce(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if (list != null)
			for(IRTSPActionNotify node : list)
				node.onAnnounce(RTPSession.this, requestMessage, responseMessages);
	}	

	public void onGetParameter(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if (list != null)
			for(IRTSPActionNotify node : list)
				node.onGetParameter(RTPSession.this, requestMessage, responseMessages);
	}	

	public void onSetParameter(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if (list != null)
			for(IRTSPActionNotify node : list)
				node.onSetParameter(RTPSession.this, requestMessage, responseMessages);
	}	

	public void onOptions(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if (list != null)
			for(IRTSPActionNotify node : list)
				node.onOptions(RTPSession.this, requestMessage, responseMessages);
	}	

	public void onPause(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if (list != null)
			for(IRTSPActionNotify node : list)
				node.onPause(RTPSession.this, requestMessage, responseMessages);
	}	

	public void onPlay(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if (list != null)
			for(IRTSPActionNotify node : list)
				node.onPlay(RTPSession.this, requestMessage, responseMessages);
	}	

	public void onRecord(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if (list != null)
			for(IRTSPActionNotify node : list)
				node.onRecord(RTPSession.this, requestMessage, responseMessages);
	}	

	public void onRedirect(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if (list != null)
			for(IRTSPActionNotify node : list)
				node.onRedirect(RTPSession.this, requestMessage, responseMessages);
	}	

	public void onSetup(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if (list != null)
			for(IRTSPActionNotify node : list)
				node.onSetup(RTPSession.this, requestMessage, responseMessages);
	}	

	public void onTeardown(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> list = copyActionListeners();
		if (list != null)
			for(IRTSPActionNotify node : list)
				node.onTeardown(RTPSession.this, requestMessage, responseMessages);
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}
	
	public void setIdleFrequency(int idlePingFrequency)
	{
		this.idleFrequency = idlePingFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean isDebugRTSPSession)
	{
		this.debugRTSPSession = isDebugRTSPSession;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String sessionId)
	{
		this.rtspTunnelingSessionId = sessionId;
	}
	
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * Checks the session's own audio override for the track first and falls back to the
	 * RTPContext's item for the application instance. The initial null test always passes because
	 * item starts null.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appI, int trackId)
	{
		RTPPacketizerItem item = null;
		
		if (item == null)
			item = audioPacketizers != null ? audioPacketizers.get(new Integer(trackId)) : null;
			
		if (item == null)
			item = rtpContext.getAudioPacketizerItem(appI, trackId);
		
		return item;
	}
	
	/**
	 * Same lookup order as the audio version: the session override map first, then the RTPContext.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appI, int trackId)
	{
		RTPPacketizerItem item = null;
		
		if (item == null)
			item = videoPacketizers != null ? videoPacketizers.get(new Integer(trackId)) : null;
			
		if (item == null)
			item = rtpContext.getVideoPacketizerItem(appI, trackId);
			
		return item;
	}
	
	/**
	 * Same lookup order for stream tracks; a track id without an override here still gets the
	 * RTPContext's item.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appI, int trackId)
	{
		RTPPacketizerItem item = null;
		
		if (item == null)
			item = streamPacketizers != null ? streamPacketizers.get(new Integer(trackId)) : null;
			
		if (item == null)
			item = rtpContext.getStreamPacketizerItem(appI, trackId);
			
		return item;
	}

	/**
	 * Creates the override map on first use; a later put for the same track id replaces the
	 * earlier item.
	 */
	public void putAudioPacketizerItem(int trackId, String packetizerName)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerName));
	}
	
	public void putVideoPacketizerItem(int trackId, String packetizerName)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerName));
	}
	
	public void putStreamPacketizerItem(int trackId, String packetizerName)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerName));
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
	 * Marks the session for redirect to the URL and keeps the current code, 302 unless changed.
	 */
	public void redirectSession(String url)
	{
		redirectSession = true;
		redirectSessionURL = url;
	}
	
	public void redirectSession(String url, int code)
	{
		redirectSession = true;
		redirectSessionURL = url;
		redirectSessionCode = code;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Increments the MINA session's idle count for BOTH_IDLE and fires sessionIdle through its
	 * filter chain, so filters and the handler see an idle event as if the connector had raised
	 * it. It does nothing until an I/O session has been set.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}
}
