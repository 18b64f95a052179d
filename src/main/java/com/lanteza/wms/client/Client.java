/*
 * Represents one connected client session and holds all of its per-connection state: the queue of
 * incoming request data, the outgoing response queues, stream and shared-object registrations,
 * chunking and AMF channel slots, I/O counters, connection accept or reject results and logging
 * context. Incoming buffers enter through addRequestData, which starts the ClientWorker on the
 * virtual host's thread pool. The worker drains them in order through getNextRequestData. Outgoing
 * messages are built as ResponseFunction objects and appended to respFunctions, or collected per
 * stream in respStreams by getPlayResponse. Teardown runs through shutdownClientInternal, which
 * stops the worker, releases subscriptions, RTP state, streams and shared objects, and then
 * detaches from the application instance and the MINA session.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class Client implements IClient
{
	/**
	 * Byte step used to advance nextConfirmBytes; the first threshold is 625500 and each
	 * incrementNextConfirmBytesReceived call adds this amount again, giving 1251000 after one
	 * call.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	public static final int VALIDATIONFREQUENCY = 8000;
	/**
	 * Fallback limits returned by the getMaximum* methods only when neither an application
	 * instance nor a virtual host is set.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	public static final int MAXIMUMPENDINGREADBYTES = 524288;
	public static final int MAXIMUMSETBUFFERTIME = 0;

	/**
	 * Send chunk sizes; a new client starts sending with SMALLCHUNKSIZE (512) bytes per chunk,
	 * while receiving starts at 128 until setReceiveChunkSize changes it.
	 */
	public static final int SMALLCHUNKSIZE = 512; 
	public static final int LARGECHUNKSIZE = 4096;

	private String flashVer = FileChunk.toString(-30 - 5, "");
	private int responseIndex = 0;
	private int lastRequestType = 0;

	/**
	 * Streams this client plays and streams it publishes; playStreams is guarded by its own
	 * monitor in add, remove and the play loop, and publishStreams by its own monitor in
	 * getStreamSendDirectMessages.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	
	/**
	 * sendLock guards sendingData, which canSendData and doneSendData use as a single-holder flag
	 * so that only one caller sends at a time.
	 */
	private Object sendLock = new Object();
	private boolean sendingData = false;

	private IVHost vHost = null;

	private boolean acceptConnectionFlag = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean redirected = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	private String streamType = Base64.substring("", 117 - 52);

	private String ip = FileChunk.toString(997 / 146, "");
	private long connectTime = 0;
	private long pingRoundTripTime = 0;

	/**
	 * Tri-state caches for client checks: 0 means not yet computed, 1 means true and -1 means
	 * false, so each check runs its string test at most once after it reaches a non-zero value.
	 */
	private int h264CapableCache = 0;
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;
	
	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	private int handshake;
	private int debugDumpData = 0;

	/**
	 * Bytes of an incomplete incoming message kept between reads, plus the count stored with them
	 * by setLeftOverData; null means nothing is held.
	 */
	private byte leftOverData[] = null;
	private int leftOverMissing = 0;
	/**
	 * Per-channel AMF objects for requests and responses, indexed by channel number; the
	 * constructor fills indexes 0 to 4 so those channels always exist, and streams get three slots
	 * each from index 5 upward.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;
	/**
	 * Request functions still being assembled, keyed by an integer request id, until the rest of
	 * their data arrives.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();

	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps each playing stream to the first of its three response slots in respAMFObjs (data, then
	 * audio, then video).
	 */
	private Map<IMediaStream, Integer> streamToRespIndex = new HashMap<IMediaStream, Integer>();
	/**
	 * AMF object for channel 5 with timestamp 0; setObjectEncoding keeps its encoding in step with
	 * the response slots.
	 */
	private AMFObj controlAMFObj = new AMFObj(0x05, 0);
	private byte lastHandshakeByte = 0;
	
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter totalIOPerformanceMark = null;
	private IOPerformanceCounter totalIOPerformanceMark2 = null;

	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Running total of received bytes at which the next receipt confirmation is due.
	 */
	private long nextConfirmBytes = CONFIRM_BYTESRECEIVED;

	private IApplicationInstance appInstance = null;

	private long touchTime = 0;
	private Object touchLock = new Object();
	private boolean connected = false;
	private List<RequestData> requestData = null;
	/**
	 * The worker also serves as the monitor guarding requestData and the worker's running flag, so
	 * queueing, dequeuing and starting the worker never interleave.
	 */
	private ClientWorker clientWorker = new ClientWorker(this);
	private int clientId = -1;

	private WMSProperties properties = new WMSProperties();

	private int lastStreamId = 0;
	
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();	

	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private FastPlaySettings fastPlaySettings = null;
	
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;

	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	
	private int bufferTime = 0;

	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";

	private String uri = "";
	
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	
	private boolean immediateIdle = false;
	/**
	 * immediateIdle is only read or written while holding immediateIdleLock.
	 */
	private Object immediateIdleLock = new Object();

	private IoSession ioSession = null;
	
	private int idleFrequency = 500;
	
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	
	private long timebase = 0; 
	
	private int waitingForIOCount = 0;
	
	private String repeaterOriginUrl = null;
	
	private int objectEncoding = 0;
	
	/**
	 * Held in an AtomicReference so a reader on another thread sees either the current RTP stream
	 * or null, without locking the client.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);

	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	private long lastPingWriteId = -1;
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	
	private int liveRepeaterCapabilities = 0;

	private Object fcSubscribeLock = new Object();
	/**
	 * Subscriptions made through fcSubscribe, keyed by the mapped stream name; created lazily and
	 * only accessed while holding fcSubscribeLock.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	
	private boolean validateFMLEConnections = false;

	private long lastReqChunkCounter = 0;
	
	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending; requestRTMPTSequence starts at 1.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;
	
	/**
	 * Records the connect time that ping ids and ping timeouts are measured from, and copies the
	 * idle frequency from the virtual host.
	 */
	public Client(IVHost vHost, int clientId)
	{
		this.vHost = vHost;
		this.clientId = clientId; 	
		requestData = new ArrayList<RequestData>();
		connectTime = System.currentTimeMillis();
		
		idleFrequency = vHost.getClientIdleFrequency();

		connectionHolder.setConnectionType(0);
		
		// Creates five empty entries (indexes 0 to 4) in both channel lists so that set and get on
		// the fixed channels cannot go out of range; allocateRespAMFSlots relies on the list
		// already holding these five.
		for(int i=0; i<=4; i++) 
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		// Only response channels 3 and 4 get objects up front; objectEncoding is still 0 here, and
		// setObjectEncoding updates these objects later.
		respAMFObjs.set(3, new AMFObj(3,objectEncoding));
		respAMFObjs.set(4, new AMFObj(4,objectEncoding));
	}

	/**
	 * Moves the client to another virtual host and takes that host's idle frequency, since the
	 * constructor only read it from the first host.
	 */
	public void reparentClient(IVHost vHost)
	{
		this.vHost = vHost;
		
		idleFrequency = vHost.getClientIdleFrequency();
	}
	
	/**
	 * The application instance must be an ApplicationInstance, because the cast throws
	 * ClassCastException for any other implementation.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}
	
	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Waits for the worker to finish its current batch by polling every 100 ms. After more than
	 * 100 polls, about ten seconds, it logs the worker thread's stack, interrupts the thread and
	 * stops waiting, so shutdown cannot hang on a stuck worker. A worker flagged running with no
	 * thread is only marked stopped.
	 */
	private final void stopWorkerThread()
	{
		if (clientWorker == null)
			return;
		
		int count = 0;

		// The running flag and the thread are read together under the worker's monitor, so they
		// cannot change between the two reads.
		synchronized(clientWorker)
		{
			boolean run = clientWorker.isRunning();
			Thread thread = clientWorker.getThread();
			
			// worker marked running but no thread assigned: just clear the running flag
			if (run && thread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.toString(53 - 63, "") + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}
		
		// worker thread active, wait for thread and then interrupt if necessary
		while(clientWorker.isRunning())
		{
			try 
			{
				Thread.currentThread().sleep(100);
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(606 / 153, "") + e.toString());
			}

			// The count passes 100 on the 101st poll; the loop ends then even if the thread is
			// still running, so callers can't assume the worker has stopped.
			if (++count > 100)
			{
				Thread thread = clientWorker.getThread();
				if (thread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.toString(7 * 35, "") + getClientId());

					// The stack is dumped frame by frame at debug level before the interrupt, so
					// the log shows where the worker was blocked.
					StackTraceElement[] stack = thread.getStackTrace();
					if (stack != null)
					{
						for(int i=0; i<stack.length; i++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.toString(21 - -16, "") + stack[i].getClassName() + "" + stack[i].getMethodName() +  Base64.substring("", 29 * 25) + stack[i].getLineNumber()); 
						}
					}
					
					try
					{
						thread.interrupt();
					} 
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.substring("", 1146 / 208) + e.toString());
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug( Base64.substring("", 445 / 67) + getClientId());
				}
				
				break;
			}
		}
	}

	@NoMBean
	public int getRequestDataSize()
	{
		// Locked on the worker, like every access to requestData, because the network thread adds
		// while the worker thread removes.
		synchronized(clientWorker)
		{
			return requestData.size();
		}
	}

	/**
	 * Queues a slice of an incoming buffer and, if no worker is active, marks the worker running
	 * and submits it to the virtual host's thread pool. Setting the flag before execute, inside
	 * the same lock, means a second call arriving at once sees it running and does not submit the
	 * worker again, so at most one worker drains this client's queue.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer buf, int start, int length, List ref)
	{
		synchronized(clientWorker)
		{
			requestData.add(new RequestData(buf, start, length, ref));
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vHost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}

	@NoMBean
	public RequestData getNextRequestData()
	{
		// Removes from the head of the list, so buffers are handed out in arrival order; returns
		// null when the queue is empty, which callers can take as the end of the current batch.
		RequestData requestData2 = null;
		synchronized(clientWorker)
		{
			if (requestData.size() > 0)
			{
				requestData2 = requestData.remove(0);
			}
		}
		return requestData2;
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	/**
	 * Returns the first slot index recorded for the stream, or -1 when the stream has no slots; an
	 * exception during lookup is logged and also gives -1.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream serverStream)
	{
		int idx = -1;

		try
		{
			Integer indexObj = streamToRespIndex.get(serverStream);
			if (indexObj != null)
			{
				idx = indexObj;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(894 / 227, "") + e.toString());
		}

		return idx;
	}

	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream serverStream)
	{
		AMFObj amfObj = null;

		try
		{
			// Audio uses the slot after the stream's first slot; for a stream whose first slot is
			// 5 this returns the object at index 6.
			int idx = getRespAFMIndex(serverStream);
			if (idx >= 0)
			{
				amfObj = respAMFObjs.get(idx+1);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.substring("", 32 - 59) + e.toString());
		}

		return amfObj;
	}

	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream serverStream)
	{
		AMFObj amfObj = null;

		try
		{
			int idx = getRespAFMIndex(serverStream);
			if (idx >= 0)
			{
				// Video uses the third slot of the stream's triple, index 7 for a stream whose
				// first slot is 5.
				amfObj = respAMFObjs.get(idx+2);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(44 - 15, "") + e.toString());
		}

		return amfObj;
	}

	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream serverStream)
	{
		AMFObj amfObj = null;

		try
		{
			int idx = getRespAFMIndex(serverStream);
			if (idx >= 0)
			{
				// Data messages use the stream's first slot itself.
				amfObj = respAMFObjs.get(idx+0);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.substring("", 51 * 11) + e.toString());
		}

		return amfObj;
	}

	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	/**
	 * Post-increment: returns the value before increasing it, so starting from 0 the first call
	 * returns 0 and leaves the index at 1.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int retVal = responseIndex;
		responseIndex++;
		return retVal;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}
	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}
	
	/**
	 * Snapshots the running total, hands that snapshot and the previous snapshot to the caller's
	 * counter through addDifference, and keeps the new snapshot as the mark. The next call
	 * therefore measures from this point; the mark is null before the first call.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerfCounter)
	{
		IOPerformanceCounter ioPerfCurrent = totalIOPerformance.clone();
		ioPerfCounter.addDifference(ioPerfCurrent, totalIOPerformanceMark);
		totalIOPerformanceMark = ioPerfCurrent;
		return totalIOPerformance;
	}


	/**
	 * Same as addIOPerformance but with its own mark, so two callers can each track their own
	 * intervals over the same total without disturbing each other.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerfCounter)
	{
		IOPerformanceCounter ioPerfCurrent = totalIOPerformance.clone();
		ioPerfCounter.addDifference(ioPerfCurrent, totalIOPerformanceMark2);
		totalIOPerformanceMark2 = ioPerfCurrent;
		return totalIOPerformance;
	}
	
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	@NoMBean
	public long incrementTotalInBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long incrementTotalOutBytes(long bytes)
	{
		return totalIOPerformance.incrementMessagesOut(bytes);
	}

	@NoMBean
	public long incrementMediaOutBytes(long bytes, long msgs)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, msgs);
	}

	@NoMBean
	public long incrementMediaLossBytes(long bytes, long msgs)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes, msgs);
	}

	@NoMBean
	public long incrementTotalLossBytes(long bytes, long msgs)
	{
		return totalIOPerformance.incrementMessagesLoss(bytes, msgs);
	}
	
	@NoMBean
	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytes;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytes) 
	{
		this.nextConfirmBytes = nextConfirmBytes;
	}

	/**
	 * Moves the threshold forward by one CONFIRM_BYTESRECEIVED step; from the initial 625500 it
	 * becomes 1251000, then 1876500.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytes += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytes;
	}

	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Gives a stream three consecutive response slots, reusing the first freed triple or appending
	 * a new one. A stream that already has slots keeps them, so adding the same stream twice does
	 * not allocate again.
	 */
	private final void allocateRespAMFSlots(IMediaStream serverStream)
	{
		if (streamToRespIndex.containsKey(serverStream))
			return;
		
		boolean found = false;
		
		int i;
		// Scans only the starting positions of triples (5, 8, 11 and so on). With the initial
		// five-entry list the bound is 5 - 3 = 2, so the loop does not run and i stays 5; with one
		// triple present (size 8) it checks index 5 and, if that slot is taken, ends with i = 8.
		for(i=5; i<=(respAMFObjs.size()-3); i+=3)
		{
			if (respAMFObjs.get(i) == null)
			{
				found = true;
				break;
			}
		}

		// When no free triple exists, i already equals the current size (5 on an empty list, 8
		// after one triple), so appending three nulls creates exactly the indexes i, i+1 and i+2
		// filled below.
		if (!found)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		// The recorded index is the start of the triple; getRespAMFDataObj, getRespAMFAudioObj and
		// getRespAMFVideoObj add 0, 1 and 2 to it.
		streamToRespIndex.put(serverStream, i);

		respAMFObjs.set(i+0, new AMFObj(i+0,objectEncoding));
		respAMFObjs.set(i+1, new AMFObj(i+1,objectEncoding));
		respAMFObjs.set(i+2, new AMFObj(i+2,objectEncoding));
	}

	/**
	 * Sets the stream's three slots back to null, so the next allocation can reuse them, and drops
	 * the mapping. The list is never shortened, so later streams' indexes stay valid.
	 */
	private final void releaseRespAMFSlots(IMediaStream serverStream)
	{
		try
		{
			int idx = getRespAFMIndex(serverStream);
			if (idx >= 0)
			{
				respAMFObjs.set(idx+0, null);
				respAMFObjs.set(idx+1, null);
				respAMFObjs.set(idx+2, null);
			}
			
			streamToRespIndex.remove(serverStream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(57 * 57, "") + e.toString());
		}
	}

	/**
	 * Slots are allocated under the same lock as the list change, so a stream is never visible in
	 * playStreams without its response slots.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream serverStream)
	{
		synchronized(playStreams)
		{
			playStreams.add(serverStream);
			allocateRespAMFSlots(serverStream);
		}
	}

	/**
	 * Lets each publishing stream flush its queued direct messages; every entry must be a
	 * MediaStream, because of the cast.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized(publishStreams)
		{
			int len = publishStreams.size();
			if (len > 0)
			{
				for(int i=0; i<len; i++)
				{
					MediaStream mediaStream = (MediaStream)publishStreams.get(i);
					mediaStream.processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * Asks every playing stream's player to produce output; a stream whose play call returns true
	 * is queued in respStreams, and a stream without a player is skipped.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int responseSize = 0;
		synchronized(playStreams)
		{
			int len = playStreams.size();
			if (len > 0)
			{
				for(int i=0; i<len; i++)
				{
					IMediaStream serverStream = playStreams.get(i);
					IMediaStreamPlay mediaStreamPlay = serverStream.getPlayer();
					boolean available = false;
					if (mediaStreamPlay != null)
						available = mediaStreamPlay.play();
					if (available)
						respStreams.addStreamResponse(serverStream);
				}
			}
		}
		return responseSize;
	}

	/**
	 * Removes the stream from the play list and frees its response slots even when it was not in
	 * the list, so a stale mapping is also cleared.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream serverStream)
	{
		try
		{
			synchronized(playStreams)
			{
				int idx = playStreams.indexOf(serverStream);
				if (idx >= 0)
				{
					playStreams.remove(idx);
				}
				releaseRespAMFSlots(serverStream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(49 * 57, "") + e.toString());
		}
	}

	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}

	/**
	 * Adds without taking the publishStreams lock, unlike getStreamSendDirectMessages.
	 */
	@NoMBean
	public void addPublishStreams(IMediaStream serverStream)
	{
			publishStreams.add(serverStream);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream serverStream) 
	{
		try
		{
			publishStreams.remove(serverStream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(-20 - -49, "") + e.toString());
		}
	}
	
	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	/**
	 * Merges the given entries into the existing map rather than replacing it; entries with the
	 * same id are overwritten.
	 */
	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer reqId, RequestFunction requestFunction)
	{
		partialFunctions.put(reqId, requestFunction);
	}

	/**
	 * Shuts the RTP stream down while holding that stream's own lock, then clears the reference so
	 * later calls find no stream; with no RTP stream set this does nothing.
	 */
	private final void shutdownRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
		    synchronized(rtpStream.getStreamLock())
			{
		    	rtpStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}
	
	/**
	 * Tears the client down in a fixed order. The worker is stopped first so request processing
	 * does not run while subscriptions, RTP state, streams and shared objects are being released.
	 * Only after that is the application instance told the client is gone.
	 */
	public void shutdownClientInternal()
	{
		stopWorkerThread();
		
		fcUnSubscribeAll();
		
		shutdownRTPStream();
		
		removeOpenStreams();
		
	    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.toString(-24 + 57, ""), "", 200, getClientId() + "");

		removeSharedObjects();

		if (appInstance != null)
		{
			appInstance.shutdownClient(this);
		}

		// Marked disconnected only after the application instance has been told, so code run by
		// shutdownClient still sees the client as connected.
		connected = false;

		// Drops queued outgoing responses and detaches the MINA session's write listeners before
		// releasing the session reference, so nothing is sent for this client afterwards.
		respFunctions.clear();

		if (ioSession != null)
			ioSession.clearWriteListeners();

		ioSession = null;
	}

	/**
	 * Queues a response function with an empty byte array on the outgoing queue; it performs no
	 * teardown itself, which is left to shutdownClientInternal.
	 */
	public void shutdownClient()
	{
		byte dummy[] = {};
		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(dummy);
		getRespFunctions().add(resp);
	}

	@NoMBean
	public void touch()
	{
		synchronized(touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		long t = 0;
		synchronized(touchLock)
		{
			t = touchTime;
		}
		return t;
	}

	@NoMBean
	public void setIsConnected(boolean connected) 
	{
		this.connected = connected;
	}
	
	public boolean isConnected() 
	{
		return connected;
	}

	/**
	 * Releases the flag taken by canSendData; a caller that got true from canSendData must call
	 * this, or every later canSendData returns false.
	 */
	public void doneSendData()
	{
		synchronized (sendLock)
		{
			sendingData = false;
		}
	}
	
	/**
	 * Test-and-set under sendLock: the first caller gets true and sets the flag, and later callers
	 * get false until doneSendData clears it.
	 */
	public boolean canSendData()
	{
		boolean canSend = false;
		synchronized (sendLock)
		{
			if (!sendingData)
			{
				sendingData = true;
				canSend = true;
			}
		}
		return canSend;

	}
	
	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}
	
	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int length)
	{
		setLeftOverData(data, offset, length, 0);
	}

	/**
	 * Copies the slice into a new array of exactly length bytes, so the caller may reuse its
	 * buffer; for example offset 10 and length 6 keeps bytes 10 to 15 of data at positions 0 to 5.
	 */
	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int length, int missing)
	{
		leftOverData = new byte[length];
		leftOverMissing = missing;
		System.arraycopy(data, offset, leftOverData, 0, length);
	}

	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData=null;
		leftOverMissing = 0;
	}

	@NoMBean
	public boolean isLeftOverData()
	{
		return (leftOverData != null);
	}

	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}
	
	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnectionFlag;
	}
	
	@NoMBean
	public void setAcceptConnection(boolean acceptConnectionFlag)
	{
		this.acceptConnectionFlag = acceptConnectionFlag;
	}

	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}

	@NoMBean
	public void acceptConnection(String desc)
	{
		acceptConnection(new AMFDataItem(desc));
	}
	
	/**
	 * Accepting sets the flag and replaces the stored result object, including with null from
	 * acceptConnection(); the description and redirect data stay as they were.
	 */
	@NoMBean
	public void acceptConnection(AMFData obj)
	{
		this.acceptConnectionFlag = true;
		this.acceptConnectionObj = obj;
	}

	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData)null);
	}

	@NoMBean
	public void rejectConnection(String desc)
	{
		rejectConnection(null, new AMFDataItem(desc));
	}

	@NoMBean
	public void rejectConnection(AMFData obj)
	{
		rejectConnection(null, obj);
	}

	@NoMBean
	public void rejectConnection(String description, String desc)
	{
		rejectConnection(description, new AMFDataItem(desc));
	}
	
	/**
	 * Rejecting clears the flag, but a null object or description keeps the value already stored
	 * rather than erasing it.
	 */
	@NoMBean
	public void rejectConnection(String description,AMFData obj)
	{
		this.acceptConnectionFlag = false;
		if (obj != null)
			this.acceptConnectionObj = obj;
		if (description != null)
			this.acceptConnectionDescription = description;
	}

	@NoMBean
	public void redirectConnection(String location)
	{
		redirectConnection(location, null, (AMFData)null);
	}

	@NoMBean
	public void redirectConnection(String location, String description)
	{
		redirectConnection(location, description, (AMFData)null);
	}

	@NoMBean
	public void redirectConnection(String location, String description, String desc)
	{
		redirectConnection(location, description, new AMFDataItem(desc));
	}
	
	/**
	 * A redirect also counts as a rejection; it additionally stores the target location and the
	 * number 302 in the extended result object, created on first use, and sets the redirected flag
	 * checked by isAcceptConnectionExIsRedirect.
	 */
	@NoMBean
	public void redirectConnection(String location, String description, AMFData obj)
	{
		this.acceptConnectionFlag = false;
		if (obj != null)
			this.acceptConnectionObj = obj;
		if (description != null)
			this.acceptConnectionDescription = description;
		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		acceptConnectionExObj.put(Base64.substring("", 204 / 62), new AMFDataItem(location));
		acceptConnectionExObj.put(FileChunk.toString(21 * 49, ""), new AMFDataItem(302));
		redirected = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return redirected;
	}

	@NoMBean
	public IVHost getVHost()
	{
		return vHost;
	}


	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}
	
	@NoMBean
	public void call(String method, IModuleCallResult callResult, Object ... args)
	{
		callInternal(method, callResult, AMFUtils.convertParams(args));
	}

	public void call(String method)
	{
		callInternal(method, null, (AMFData[])null);
	}
	
	/**
	 * Builds an outgoing call message and puts it on the response queue. A call without a result
	 * handler uses call id 0; with a handler, the id comes from callResults, so the reply can be
	 * matched later. The message goes out on response channel 4 with source 0 and timecode 0, and
	 * each argument becomes one body item in order.
	 */
	@NoMBean
	public void callInternal(String method, IModuleCallResult callResult, AMFData args[])
	{
		double callId = 0;
		
		if (callResult != null)
			callId = callResults.add(callResult);			

		ResponseFunction resp = new ResponseFunction(this);
		resp.createDefaultMessage(method, callId);
		resp.setRetAMFNumber(4);
		resp.setSrc(0);
		resp.setTimecode(0);

		if (args != null)
		{
		    for(int i=0; i<args.length; i++)
		    	resp.addBody(args[i]);
		}
		getRespFunctions().add(resp);	
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream serverStream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(serverStream);
		}
	}
	
	@NoMBean	
	public void unregisterStream(IMediaStream serverStream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(serverStream);
		}
	}

	/**
	 * Closes a stream that is still open, holding the stream's monitor so the open check and the
	 * close happen together. Streams that are not open, or that have no stream map, are left
	 * alone.
	 */
	public void closeOpenStream(IMediaStream serverStream)
	{
		if (serverStream == null)
			return;
		
		MediaStreamMap serverStreams = serverStream.getStreams();
		if (serverStreams == null)
			return;
		
		synchronized(serverStream)
		{
			if (serverStream.isOpen())
			{
			    serverStream.close();
			    // A publishing stream may owe recording-stopped and publish-stopped notices; each
			    // is queued on the stream's own data channel and its flag is cleared, so a second
			    // close does not send it again.
			    if (!serverStream.isPlay())
				{
					Object amfPacket = null;
					double clientId = getClientId();
					ResponseFunctions respFunctions = getRespFunctions();

					// Send Recording Stopped event if needed
					if (serverStream.isSendRecordStopLogEvent())
					{

						ResponseFunction resp = new ResponseFunction(serverStream.getClient(), serverStream.getRespAMFDataObj());
						resp.createDefaultMessage(FileChunk.toString(35 - -59, ""), 0);
						resp.setSrc(serverStream.getSrc());
						AMFDataObj amfObj = new AMFDataObj();
						amfObj.put(Base64.substring("", -65 - 20), new AMFDataItem(Base64.substring("", 1032 / 186)));
						amfObj.put(Base64.substring("", 19 * 53), new AMFDataItem(FileChunk.toString(357 / 113, "")));
						amfObj.put(Base64.substring("", 48 - 30), new AMFDataItem(Base64.substring("", -29 - 32) + serverStream.getName() + ""));
						amfObj.put(Base64.substring("", 19 * 57), new AMFDataItem(clientId));
						resp.addBody(amfObj);
						respFunctions.add(resp);
						serverStream.setSendRecordStopLogEvent(false);
					}
					// Send Publish Stopped event if needed
					if (serverStream.isSendPublishStopLogEvent())
					{
						ResponseFunction resp = new ResponseFunction(serverStream.getClient(), serverStream.getRespAMFDataObj());
						resp.createDefaultMessage(Base64.substring("", 40 + 93), 0);
						resp.setSrc(serverStream.getSrc());
						AMFDataObj amfObj = new AMFDataObj();
						amfObj.put(FileChunk.toString(819 / 120, ""), new AMFDataItem(Base64.substring("", 802 / 176)));
						amfObj.put(FileChunk.toString(17 - 1, ""), new AMFDataItem(FileChunk.toString(79 + 112, "")));
						amfObj.put(FileChunk.toString(28 + 90, ""), new AMFDataItem(serverStream.getName() + Base64.substring("", 61 * 29)));
						amfObj.put(FileChunk.toString(100 + 19, ""), new AMFDataItem(clientId));
						resp.addBody(amfObj);
						respFunctions.add(resp);
						// Players of this stream name are notified of the unpublish before
						// publish() and stopPublishing() are called on the stream.
						serverStreams.notifyPlayUnpublish(serverStream);
						serverStream.setSendPublishStopLogEvent(false);
					}
					serverStream.publish();
					serverStream.stopPublishing();
				}
				else
				{
					// A playing stream is instead removed by name from the application instance's
					// play streams.
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						appInstance.removePlayStreamByName(serverStream);
					}
				}

			    // isPlay is read again after close; a play stream logs and sends its stop notice
			    // only once, guarded by its flag, while a publish stream frees its name in the
			    // stream map and logs recording and unpublish events.
			    if (serverStream.isPlay()) 
			    {
			        if (serverStream.isSendPlayStopLogEvent()) 
			        {
			            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, serverStream, Base64.substring("", 43 * 17), "", 200, serverStream.getName());
			            serverStream.setSendPlayStopLogEvent(false);
			            
					    serverStream.notifyActionStop();
					    serverStream.sendPlayStop(0,serverStream.getName());
			        }
			    } 
			    else 
			    {
			    	serverStreams.clearStreamName(serverStream.getName(), serverStream);

			    	if (serverStream.isRecord())
				    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, serverStream, FileChunk.toString(50 - 36, ""), "", 200, serverStream.getName());

				    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, serverStream, FileChunk.toString(43 * 47, ""), "", 200, serverStream.getName());

				    serverStream.notifyActionUnPublish(serverStream.getName(), serverStream.isRecord(), serverStream.isAppend());
			    }
			}            
		}
	}

	/**
	 * Closes every registered stream and removes each from the application instance's stream list
	 * by its source id.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		// Works on a copy taken under the lock, because closing or removing a stream may call
		// unregisterStream and change registeredStreams during the loop.
		List<IMediaStream> tmpList = new ArrayList<IMediaStream>();

		synchronized(registeredStreams)
		{
			tmpList.addAll(registeredStreams);
		}

		for(IMediaStream mediaStream : tmpList)
		{
			if (mediaStream == null)
				continue;
			
			closeOpenStream(mediaStream);

			if (appInstance != null)
			{
				appInstance.getStreams().removeStream(this, mediaStream.getSrc());
			}
		}
	}

	/**
	 * Duplicate registrations are ignored, so a shared object appears at most once and
	 * removeClient is called once per object at shutdown.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject)
	{
		synchronized(sharedObjects)
		{
			if (!sharedObjects.contains(sharedObject))
				sharedObjects.add(sharedObject);
		}
	}
	
	@NoMBean	
	public void unregisterSharedObject(ISharedObject sharedObject)
	{
		synchronized(sharedObjects)
		{

			if (sharedObjects.contains(sharedObject))
				sharedObjects.remove(sharedObject);
		}
	}

	/**
	 * Copies the list before calling removeClient, so a shared object that unregisters this client
	 * during the call does not change the list being walked.
	 */
	private final void removeSharedObjects()
	{
		List<ISharedObject> tmpList = new ArrayList<ISharedObject>();

		synchronized(sharedObjects)
		{
			tmpList.addAll(sharedObjects);
		}
		
		for(ISharedObject sharedObject : tmpList)
		{
			sharedObject.removeClient(this);
		}
	}
	
	/**
	 * Holds the shared-object lock for the whole loop, so registration changes wait until every
	 * object has delivered its updates; each entry must be a SharedObject, because of the cast.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			for(ISharedObject sharedObject : sharedObjects)
			{
				((SharedObject)sharedObject).getClientUpdates(this);
			}
		}
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// Elapsed milliseconds divided by 1000.0 give seconds as a Double, for example 2500 ms
		// gives 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(1165 / 174, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}

	/**
	 * Removes the twelve global log values listed here from the logger's global values.
	 */
	@NoMBean
	public void clearLoggingValues()
	{
	    WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", -28 - 63));
	    WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(53 * 11, ""));
	    WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 31 + 15));
	    WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 43 * 11));
	    WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", -12 - 9));
	    WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 1627 / 234));
	    WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(396 / 77, ""));
	    WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 69 - 28));
	    WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(270 / 66, ""));
	    WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(124 + 119, ""));
	    WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-1 - -57, ""));
	    WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(-97 + 112, ""));
	}

	/**
	 * Publishes this client's context as global log values: application and instance names when an
	 * instance is set, plus host, address, URI, query, referrer, client version, client id, server
	 * address and port, and byte totals.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
	    if (appInstance != null)
	    {
	        WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 33 + 110), appInstance.getApplication().getName());
	        WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(-50 - -27, ""), appInstance.getName());
	    } 
	    
	    WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(61 * 33, ""), getVHost().getName());
	    WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(961 / 199, ""), getIp());

	    // The connection label depends on protocol 3 versus any other protocol; within each, SSL
	    // takes precedence over RTMP encryption, and the third value applies when neither is set.
	    if (protocol == 3)
	    	WMSLoggerFactory.putGlobalLogValue(Base64.substring("", -50 - 18), ssl ? FileChunk.toString(102 + 93, "") : encrypted ? FileChunk.toString(7 - -52, ""): Base64.substring("", 11 * 37));
	    else
	    	WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(41 * 57, ""), ssl ? Base64.substring("", 29 * 61) : encrypted ? Base64.substring("", 90 + 89) : Base64.substring("", -38 - -3));
	    // The logged page URL is the URI with the query string appended only when the query is
	    // non-empty; a null referrer is logged as an empty string.
	    String pageUrl = getUri();
	    String queryStr = getQueryStr();
	    if (queryStr.length() > 0) 
	    	pageUrl += "" + queryStr;
	    String referrer = getReferrer();
	    if (referrer == null)
	    	referrer = "";
	    referrer.replace("", FileChunk.toString(40 - -49, ""));
	    WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 839 / 158), pageUrl);
	    WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(891 / 136, ""), getUri());
	    WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 12 - 45), queryStr);
	    WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 829 / 218), referrer);
	    WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 42 - 5), getFlashVer());
	    WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(35 - -20, ""), new Integer(getClientId()));
	    // Server address and port are logged as null when no server host and port has been set.
	    WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 57 * 53), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
	    WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 121 - 42), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
	    
	    WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(21 * 33, ""), new Long(totalIOPerformance.getMessagesOutBytes()));
	    WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1666 / 244), new Long(totalIOPerformance.getMessagesInBytes()));
	}
	
	/**
	 * Attaches this client to the current thread only when it is a VHostWorkerThread; on any other
	 * thread nothing is recorded.
	 */
	@NoMBean
	public void setThreadContext()
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setClient(this);
		}
	}
	
	/**
	 * Queues a ping and registers the result handler under a new id, which is returned.
	 */
	@NoMBean
	public int ping(IModulePingResult pingResult)
	{
		int pingId = 0;
		
		// The id comes from the milliseconds since connect, reduced to 32 bits; 5000 ms gives id
		// 5000, and values from 2^31 upward become negative ints after the cast.
		long c = System.currentTimeMillis() - connectTime;
		
		pingId = (int)((c) % 4294967296L & 0xffffffffL);
		// If that id is still pending, the time value is stepped by 1 until a free id is found,
		// for example 5000 in use gives 5001. The stepped value is what pingResults stores
		// alongside the id.
		while(pingResults.exists(pingId))
		{
			c++;
			pingId = (int)((c) % 4294967296L & 0xffffffffL);
		}
		
		ResponseFunction resp = new ResponseFunction(this);
		byte data[] = {};
		resp.addBytes(data);
		getRespFunctions().add(resp);
		pingResults.add(c, pingId, pingResult);
		return pingId;
	}
	
	@NoMBean
	public void handlePingResult(int id, boolean isSuccess)
	{
		pingResults.handleResult(this, id, isSuccess);
	}

	/**
	 * Ping timeouts are only checked when the session has no bytes waiting to be written, so a
	 * client behind on output is not timed out for late replies; without a session the waiting
	 * count is treated as 0.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long messageBytesWaiting = (ioSession == null)?0:ioSession.getMessageBytesWaiting();
		if (messageBytesWaiting == 0)
		{
			long d = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, d);
		}
	}
	
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	/**
	 * Setting the flag to true also runs doIdle at once, so the idle path sees the shutdown
	 * request without waiting for the next idle tick.
	 */
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
		if (shutdownClient)
		{
			doIdle();
		}
	}

	public long getConnectTime()
	{
		return connectTime;
	}

	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int resultIndex)
	{
		callResults.setResultIndex(resultIndex);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public File getStreamFile(String filePath)
	{
		return getStreamFile(filePath, FileChunk.toString(52 + 28, ""), false);
	}

	public File getStreamFile(String filePath, String extension)
	{
		return getStreamFile(filePath, extension, false);
	}
	
	/**
	 * Resolves a stream name to a file under the application instance's storage path, adding the
	 * extension. It returns null when the result would fall outside that directory. With
	 * createPath, each parent directory named in the path is created in turn.
	 */
	public File getStreamFile(String filePath, String extension, boolean createPath)
	{
		filePath = filePath.replace("", "");
		// The split result is used only to find the parent directories; the full filePath, not
		// these parts, forms the final file name.
		String[] pathArray = filePath.split(Base64.substring("", 36 - 50)); 
			
		String storagePath = getAppInstance().getStreamStoragePath();
		File storageDir = new File(storagePath + File.separatorChar);

		// Directories are created one level at a time, and creation stops at the first level that
		// resolves outside the storage directory. A mkdir failure is ignored here, because the
		// final check below still decides the result.
		if (createPath && pathArray.length > 1)
		{
			String dirPath = storagePath;
			for(int i=0; i<pathArray.length-1; i++)
			{
				dirPath += File.separatorChar + pathArray[i];
				File dir = new File(dirPath);
				if (!isWithinDirectory(storageDir, dir))
					break;
				if (!dir.exists())
				{
					try
					{
						dir.mkdir();
					}
					catch(Exception e)
					{						
					}
				}
			}
		}
	
		String filePathFinal = storagePath + File.separatorChar + filePath + "" + extension;
		File streamFile = new File(filePathFinal);
		// The check uses canonical paths, so a name containing parent-directory steps that leave
		// the storage directory gives null rather than a File.
		if (!isWithinDirectory(storageDir, streamFile))
			return null;
		return streamFile;
	}

	/**
	 * Compares canonical paths: the directory itself counts as inside, and otherwise the file's
	 * path must start with the base path plus a separator. So for base /data/media,
	 * /data/media/a.flv is inside but /data/mediaX/a.flv is not. Any failure to resolve a path
	 * gives false.
	 */
	private boolean isWithinDirectory(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			if (path.equals(basePath))
				return true;
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return path.startsWith(basePath);
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	public int getBufferTime()
	{
		return bufferTime;
	}
	
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	@NoMBean
	public AMFObj getResponseAMFObj(int channel)
	{
		return respAMFObjs.get(channel);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}
	
	public boolean isSecure()
	{
		return (ssl || encrypted);
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle()
	{
		boolean idle = false;
		synchronized(immediateIdleLock)
		{
			idle = immediateIdle;
		}
		return idle;
	}

	public void setImmediateIdle(boolean val)
	{
		synchronized(immediateIdleLock)
		{
			immediateIdle = val;
		}
	}


	/**
	 * Returns the flag and clears it in one locked step, so a pending idle request is reported to
	 * exactly one caller.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean idle = false;
		synchronized(immediateIdleLock)
		{
			idle = immediateIdle;
			immediateIdle = false;
		}
		return idle;
	}

	@NoMBean
	public IoSession getIoSession() 
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession) 
	{
		this.ioSession = ioSession;
	}

	/**
	 * Runs the session's idle processing on demand, refreshing the touch time before and after.
	 * When the session's info shows a handler still running, a null message is queued for that
	 * handler instead of firing the idle event directly. The session's idle count is increased in
	 * either case.
	 */
	@NoMBean
	public void doIdle()
	{
		// Reads the session field once into a local, so a concurrent shutdownClientInternal
		// setting it to null cannot cause a null dereference partway through.
		IoSession idleSession = ioSession;
		if (idleSession != null)
		{
			touch();
			boolean sessionIdle = false;
			RtmpSessionInfo info = (RtmpSessionInfo)idleSession.getAttribute(FileChunk.toString(63 * 55, ""));
			if (info != null)
			{
				synchronized(idleSession)
				{
					// The handler check and the enqueue happen under the session's monitor, so the
					// choice between queueing and firing reflects one consistent handler state.
					if (info.getInHandler() > 0)
					{
						info.addMessageQueue(null);
					}
					else
					{
						sessionIdle = true;
					}
				}
			}
			else
			{
				sessionIdle = true;
			}

			// A session without the info attribute, or with no handler running, gets the idle
			// event fired straight through the MINA filter chain.
			if (sessionIdle)
				idleSession.getFilterChain().fireSessionIdle(idleSession, IdleStatus.BOTH_IDLE);
			((BaseIoSession)idleSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}
	
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}
	
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}
	
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}
	
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}
	
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}
	
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, AMFDataObj value)
	{
		acceptConnectionAttributes.put(name,value);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, String value)
	{
		acceptConnectionAttributes.put(name,new AMFDataItem(value));
	}

	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}
	
	/**
	 * Unsynchronized counter; isWaitingForIO reports true whenever increments and decrements do
	 * not balance, including a negative count.
	 */
	public void incWaitingForIOCount()
	{
		waitingForIOCount++;
	}

	public void decWaitingForIOCount()
	{
		waitingForIOCount--;
	}

	public boolean isWaitingForIO()
	{
		return (waitingForIOCount != 0);
	}

	/**
	 * A repeater origin URL set on the client wins; otherwise the application instance's value is
	 * used, and null is returned when neither exists.
	 */
	public String getRepeaterOriginUrl()
	{
		String originUrl = repeaterOriginUrl;
		if (originUrl == null && appInstance != null)
		{
			originUrl = appInstance.getRepeaterOriginUrl();
		}
		return originUrl;
	}

	public void setRepeaterOriginUrl(String originUrl)
	{
		this.repeaterOriginUrl = originUrl;
	}

	/**
	 * Settings resolve from the application instance first, then the virtual host, and fall back
	 * to a constant only when both are null; for ping timeout that constant is 12000.
	 */
	public int getPingTimeout()
	{
		if (appInstance != null)
			return appInstance.getPingTimeout();
		if (vHost != null)
			return vHost.getPingTimeout();

		return 12000;
	}
	
	public int getValidationFrequency()
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		if (vHost != null)
			return vHost.getValidationFrequency();

		return VALIDATIONFREQUENCY;
	}
	
	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		if (vHost != null)
			return vHost.getMaximumPendingWriteBytes();

		return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		if (vHost != null)
			return vHost.getMaximumPendingReadBytes();

		return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		if (vHost != null)
			return vHost.getMaximumSetBufferTime();

		return MAXIMUMSETBUFFERTIME;
	}

	/**
	 * The result is cached on first call, so changing the referrer afterwards does not change the
	 * answer.
	 */
	public boolean isLiveRepeater()
	{
		if (liveRepeaterCache == 0)
			liveRepeaterCache = referrer.equals(FileChunk.toString(349 / 111, "")) ? 1 : -1;
		return (liveRepeaterCache > 0);
	}
	
	/**
	 * testFlashVersion compares against no parts here, so its loop never runs. It returns 0 when
	 * the version string has a non-blank second word and -1 otherwise. The 0 is stored as 1, so
	 * the check is true exactly when such a word exists.
	 */
	public boolean isFlashVersionH264Capable()
	{
		if (h264CapableCache == 0)
		{
			h264CapableCache = testFlashVersion(new int[]{});
			if (h264CapableCache == 0)
				h264CapableCache = 1;
		}
		return (h264CapableCache > 0);
	}

	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Cache == 0)
		{
			flashVersion90115Cache = testFlashVersion(new int[]{});
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}
		return (flashVersion90115Cache > 0);
	}

	public boolean isFlashVersion10()
	{
		if (flashVersion10Cache == 0)
		{
			flashVersion10Cache = testFlashVersion(new int[]{});
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}
		return (flashVersion10Cache > 0);
	}

	// returns false if it can not be determined to be a MediaLiveEncoder
	public boolean isFlashMediaLiveEncoder()
	{
		// A version string equal to the first value returns false without caching, as does a null
		// version, so both are tested again on the next call. Either of the two prefixes caches
		// true, and anything else caches false.
		if (flashMediaLiveEncoderCache == 0)
		{
			String fv = getFlashVer();
			if (fv != null)
			{
				if (fv.equals(FileChunk.toString(48 - -51, "")))
				{
					return false;
				}
				else if (fv.startsWith(Base64.substring("", 211 / 56)))
				{
					flashMediaLiveEncoderCache = 1;
				}
				else if (fv.startsWith(FileChunk.toString(531 / 90, "")))
				{
					flashMediaLiveEncoderCache = 1;
				}
				else
				{
					flashMediaLiveEncoderCache = -1;
				}
			}
		}
		
		return (flashMediaLiveEncoderCache > 0);
	}

	/**
	 * Compares the second space-separated word of the client version string, split into parts,
	 * with versionValue part by part. The first part that differs decides the result, 1 if greater
	 * and -1 if smaller. Equal parts, or no parts compared, give 0. A missing, blank or one-word
	 * version gives -1, and parts that are not numbers are skipped. For example parts 10, 0, 32
	 * against {9, 0, 115} give 1 at the first part.
	 */
	public int testFlashVersion(int versionValue[])
	{
		int version = -1;
		String fversion = getFlashVer();
		if (fversion != null)
		{
			fversion = fversion.trim();
			if (fversion.length() > 0)
			{
				String fversionParts[] = fversion.split(" ");
				if (fversionParts.length >= 2)
				{
					fversion = fversionParts[1];
					fversion = fversion.trim();
					if (fversion.length() > 0)
					{
						String parts[] = fversion.split(Base64.substring("", 87 + 20));
						version = 0;
						for(int i=0; i<Math.min(versionValue.length, parts.length); i++)
						{
							try
							{
								int v = Integer.parseInt(parts[i]);
								if (v < versionValue[i])
								{
									version = -1;
									break;
								}
								else if (v > versionValue[i])
								{
									version = 1;
									break;
								}
							}
							catch(Exception e)
							{								
							}
						}
					}
				}
			}
		}
		return version;
	}

	public boolean isObjectEncodingAMF3()
	{
		return (objectEncoding != 0);
	}

	public boolean isObjectEncodingAMF0()
	{
		return (objectEncoding == 0);
	}

	/**
	 * Pushes the new encoding to the control object and every allocated response slot; slots
	 * allocated later pick it up from objectEncoding when they are created.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		controlAMFObj.setObjectEncoding(objectEncoding);
		for(int i=0; i<respAMFObjs.size(); i++)
		{
			AMFObj amfObj = respAMFObjs.get(i);
			if (amfObj != null)
				amfObj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean rtmpEncrypted)
	{
		this.encrypted = rtmpEncrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTimer;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	/**
	 * Resolves the subscription settings from the client's stream type, falling back to a default
	 * type when none is set. The caster name, when not given, is taken from the stream type's
	 * properties and then overridden by the application instance's stream properties if set there.
	 * The caster flag comes from the stream type only. If the virtual host has no definition for
	 * the type, the name stays as given and the flag false.
	 */
	public void fcSubscribe(String streamName, String mediaCasterRegName)
	{
		String streamType = FileChunk.toString(1091 / 225, "");
		String tmpStreamType = getStreamType();
		if (tmpStreamType != null)
			streamType = tmpStreamType;

		boolean mediaCaster = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			if (mediaCasterRegName == null)
			{
				mediaCasterRegName = streamItem.getProperties().getPropertyStr(FileChunk.toString(120 + 88, ""), mediaCasterRegName);
				mediaCasterRegName = appInstance.getStreamProperties().getPropertyStr(FileChunk.toString(60 + 85, ""), mediaCasterRegName);
			}
			mediaCaster = streamItem.getProperties().getPropertyBoolean(FileChunk.toString(986 / 197, ""), mediaCaster);  
		}

		fcSubscribe(streamName, mediaCasterRegName, mediaCaster);
	}

	/**
	 * With the caster flag set, the stream name is first mapped through the media caster
	 * utilities, and that mapped name is used both to acquire and as the holder key.
	 */
	public void fcSubscribe(String streamName, String mediaCasterRegName, boolean mediaCaster)
	{
		if (mediaCaster)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem subscribeItem = null;
		// The caster stream is acquired while holding the caster map's write lock, and the lock is
		// released in finally even when lookup or acquire throws. An unknown caster name or a null
		// name leaves nothing acquired, and nothing is recorded.
		if (mediaCasterRegName != null)
		{
			MediaCasterStreamMap casterStreamMap = appInstance.getMediaCasterStreams();
			ReadWriteLock rwl = casterStreamMap.getLock();
			rwl.writeLock().lock();

			try
			{
				MediaCasterItem item = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterRegName);
				if (item != null)
					subscribeItem = casterStreamMap.acquire(streamName, item);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(375 / 56, "") + e.toString());
			}
			finally
			{
				rwl.writeLock().unlock();
			}
		}

		if (subscribeItem != null)
		{
			synchronized(fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, Client.FCSubscribeHolder>();
				// Repeated subscriptions to one name share one holder: each adds 1 to refCount and
				// appends its acquired item, so two subscriptions give refCount 2 and two items to
				// release.
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder == null)
				{
					holder = new FCSubscribeHolder();
					holder.streamName = streamName;
					holder.mediaCasterName = mediaCasterRegName;
					fcSubscribeHolders.put(holder.streamName, holder);
				}
				holder.refCount++;
				holder.items.add(subscribeItem);
			}
		}
	}
	
	/**
	 * Releases every item acquired through fcSubscribe. Items are collected and the holders
	 * cleared under fcSubscribeLock, then released under the caster map's write lock after that
	 * lock is dropped, so the two locks are never held together. Requires an application instance
	 * whenever there is something to release.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				Iterator<FCSubscribeHolder> iter = fcSubscribeHolders.values().iterator();
				while(iter.hasNext())
				{
					FCSubscribeHolder holder = iter.next();
					items.addAll(holder.items);
					holder.items.clear();
				}
				fcSubscribeHolders.clear();
			}
		}

		
		if (items.size() > 0)
		{
			MediaCasterStreamMap casterStreamMap = appInstance.getMediaCasterStreams();
			ReadWriteLock rwl = casterStreamMap.getLock();
			rwl.writeLock().lock();
			try
			{
				Iterator<MediaCasterStreamItem> iter = items.iterator();
				while(iter.hasNext())
				{
					MediaCasterStreamItem item = iter.next();
					item.release();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.toString(29 * 15, "") + e.toString());
				e.printStackTrace();
			}
			finally
			{
				rwl.writeLock().unlock();
			}
		}
	}

	/**
	 * Uses the same stream-type lookup as fcSubscribe to decide whether the name must be mapped,
	 * so it arrives at the same holder key.
	 */
	public void fcUnSubscribe(String streamName)
	{
		String streamType = Base64.substring("", 167 / 31);
		String tmpStreamType = getStreamType();
		if (tmpStreamType != null)
			streamType = tmpStreamType;
		boolean mediaCaster = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			mediaCaster = streamItem.getProperties().getPropertyBoolean(Base64.substring("", 3 * 61), mediaCaster);  
		}
		fcUnSubscribe(streamName, mediaCaster);
	}
	
	/**
	 * Removes one subscription for the name: refCount drops by 1 and the oldest acquired item, if
	 * any, is released under the caster map's write lock. A name with no holder changes nothing.
	 * The holder stays in the map even when its count reaches 0.
	 */
	public void fcUnSubscribe(String streamName, boolean mediaCaster)
	{
		if (mediaCaster)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem subscribeItem = null;

		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder != null)
				{
					holder.refCount--;
					if (holder.items.size() > 0)
					{
						subscribeItem = holder.items.remove(0);
					}
				}
			}
		}
		
		if (subscribeItem != null)
		{
			MediaCasterStreamMap casterStreamMap = appInstance.getMediaCasterStreams();
			ReadWriteLock rwl = casterStreamMap.getLock();
			rwl.writeLock().lock();
			try
			{
				subscribeItem.release();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.substring("", 464 / 89) + e.toString());
			}
			finally
			{
				rwl.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public long incAndGetLastReqChunkCounter()
	{
		return ++lastReqChunkCounter;
	}

	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	/**
	 * The map is created on first call and the same instance is returned afterwards.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		
		return requestPending;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	/**
	 * Per-stream-name subscription record: the caster name it used, how many fcSubscribe calls are
	 * outstanding, and the acquired items in acquisition order, released oldest first by
	 * fcUnSubscribe.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();  
		FCSubscribeHolder()
		{
			
		}
	}
}
