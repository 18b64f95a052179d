/*
 * Acts as the client end of an RTMP-style session and holds all per-connection protocol state: the
 * handshake stage, chunk sizes, unparsed leftover bytes, partly assembled request functions,
 * callbacks and pending call and ping results. Outgoing calls and control messages are built as
 * ResponseFunction objects and appended to respFunctions, which NetConnectionAdapter later drains
 * to the socket. respAMFObjs is a channel-indexed slot list: slots 3 and 4 are fixed, and each
 * published stream owns three consecutive slots from 5 upward (data, audio, video), whose base
 * index is kept in respAFMIndexes. resetConnection rebuilds those slots and clears the handshake
 * state so the same object can run a fresh session, and the I/O counters drive the received-bytes
 * acknowledgement threshold.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class NetConnection implements INetConnection
{

	/**
	 * Step for the acknowledgement threshold: 5 * 125100 = 625500 bytes. nextConfirmBytesReceived
	 * starts here and grows by this amount each time incrementNextConfirmBytesReceived runs.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 5 * 125100;

	/**
	 * Hands out the numeric call ids placed in outgoing messages so replies can be routed back to
	 * their handlers.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(1);
	private ResponseFunctions respFunctions = new ResponseFunctions();

	private MediaStreamMap streams = null;

	private IApplicationInstance appInstance = null;
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;

	/**
	 * Bytes received but not yet parseable; the adapter prepends them to the next body it reads.
	 */
	private byte[] leftOverData = null;
	/**
	 * RequestFunctions still being assembled across chunks, keyed by sequence number.
	 */
	private Map partialFunctions = new HashMap();

	/**
	 * Both lists are indexed by channel and always hold at least five entries, so get(3) and
	 * get(4) never go out of range.
	 */
	private List reqAMFObjs = new ArrayList();
	private List respAMFObjs = new ArrayList();

	private int receiveChunkSize = 128;
	private int sendChunkSize = 512;

	private String streamType = FileChunk.toString(83 + 108, "");
	
	/**
	 * Guarded by its own monitor in registerStream, unregisterStream and packetComplete.
	 */
	private List registeredStreams = new ArrayList();

	/**
	 * Callbacks keyed by method name, looked up by handleCallback.
	 */
	private Map callbacks = new HashMap();

	private IoSession session = null;
	private int netConnectionId = 0;
	private int clientId = 0;

	private IMediaStream targetStream = null;

	/**
	 * Default only; the constructor replaces it with the vhost setting.
	 */
	private int idleFrequency = 3000;

	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private long lastPingDelay = 0;

	/**
	 * Ping timestamps are measured relative to this, not to the epoch.
	 */
	private long startTimeMillis;

	/**
	 * Zero means no idle ping has been timed yet; this field and idlePingPending are only touched
	 * under idlePingLock.
	 */
	private long lastIdlePingTime = 0;
	private boolean idlePingPending = false;
	private Object idlePingLock = new Object();

	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Snapshot of the totals taken at the previous addIOPerformance call, used to compute the
	 * change since then.
	 */
	private IOPerformanceCounter lastIOPerformanceCounter = null;
	
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();

	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private int objectEncoding = 0;
	/**
	 * Maps each published stream to the base index of its three slots in respAMFObjs.
	 */
	private Map respAFMIndexes = new HashMap();
	private List publishStreams = new ArrayList();

	private INetConnectionPublisher publishHandler = null;
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;
	private int liveRepeaterCapabilities = 0;

	/**
	 * Requires a vhost that is a VHost, because the cast below fails otherwise.
	 */
	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		streams = new MediaStreamMap(this.appInstance);

		// Indices 0 to 4 are filled with placeholders so that set(3) and set(4) are valid. Slots 0
		// to 2 stay null, and setObjectEncoding skips them.
		for (int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		// objectEncoding is still 0 here, so both fixed channels start in AMF0 mode.
		respAMFObjs.set(3, new AMFObj(3,this.objectEncoding));
		respAMFObjs.set(4, new AMFObj(4,this.objectEncoding));
		VHost vhost = (VHost)this.appInstance.getVHost();
		idleFrequency = vhost.getNetConnectionIdleFrequency();
		this.startTimeMillis = System.currentTimeMillis();
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	/**
	 * handshakeResult is stored before connecting so the adapter can notify it when the handshake
	 * reply has been sent. The returned session is what close and doIdle later act on.
	 */
	public void connect(String applicationName, int clientId, int rtmpSeq, INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
		VHost vhost = (VHost)appInstance.getVHost();
		session = vhost.getNetConnectionConnection().connect(this, applicationName, clientId, rtmpSeq);
	}

	/**
	 * Queues two messages in order: an empty raw ResponseFunction, then the connect message on
	 * channel 3 with src 0 and timecode 0. connectAMFObj is the first body element and the
	 * converted arguments follow it.
	 */
	public void callConnect(INetConnectionCallResult resultHandler, AMFDataObj connectAMFObj, Object... arguments)
	{
		double callId = callResults.add(resultHandler);

		int chunkSize = getSendChunkSize();
		byte[] bufferBytes = new byte[] {};
		
		ResponseFunction responseFunction = new ResponseFunction(this);
		responseFunction.addBytes(bufferBytes);
		respFunctions.add(responseFunction);
		
		responseFunction = new ResponseFunction(this, getResponseAMFObj(3));
		String function = Base64.substring("", -55 - -28);
		responseFunction.createConnectMessage(function, callId);
		responseFunction.setSrc(0);
		responseFunction.setTimecode(0);
		responseFunction.addBody(connectAMFObj);

		// convertParams may return null, and then the message carries no extra body elements.
		AMFData args[] = AMFUtils.convertParams(arguments);
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				responseFunction.addBody(args[i]);
			}
		}

		respFunctions.add(responseFunction);
	}

	/**
	 * With a null handler no id is registered and the message carries call id 0, so any reply
	 * cannot be matched to a handler.
	 */
	public void call(String function, INetConnectionCallResult resultHandler, Object... arguments)
	{
		double callId = 0;
		if (resultHandler != null)
			callId = callResults.add(resultHandler);

		AMFObj aMFObj = getResponseAMFObj(3);
		ResponseFunction responseFunction = new ResponseFunction(this, aMFObj);
		responseFunction.createDefaultMessage(function, callId);
		responseFunction.setSrc(0);
		responseFunction.setTimecode(0);
		AMFData args[] = AMFUtils.convertParams(arguments);
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				responseFunction.addBody(args[i]);
			}
		}

		WMSLoggerFactory.getLogger(NetConnection.class).debug(FileChunk.toString(1106 / 198, "") + this.netConnectionId + "" + this.clientId + Base64.substring("", 951 / 164) + function);

		respFunctions.add(responseFunction);
	}

	/**
	 * Same as the call above, but the message is addressed to stream.getSrc(), so stream must not
	 * be null.
	 */
	public void call(String function, IMediaStream stream, INetConnectionCallResult resultHandler, Object... arguments)
	{
		double callId = 0;
		if (resultHandler != null)
			callId = callResults.add(resultHandler);

		AMFObj aMFObj = getResponseAMFObj(3);
		ResponseFunction responseFunction = new ResponseFunction(this, aMFObj);
		responseFunction.createDefaultMessage(function, callId);
		responseFunction.setSrc(stream.getSrc());
		responseFunction.setTimecode(0);
		AMFData args[] = AMFUtils.convertParams(arguments);
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				responseFunction.addBody(args[i]);
			}
		}

		respFunctions.add(responseFunction);
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public void setStreams(MediaStreamMap streams)
	{
		this.streams = streams;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	/**
	 * Copies the slice, so the caller may reuse or release the source array afterwards.
	 */
	public void setLeftOverData(byte[] data, int index, int length)
	{
		leftOverData = new byte[length];
		System.arraycopy(data, index, leftOverData, 0, length);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public boolean isLeftOverData()
	{
		return (leftOverData != null);
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	/**
	 * Merges into the existing map rather than replacing it; duplicate keys take the incoming
	 * value.
	 */
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void addPartialFunction(Integer partialSeq, RequestFunction partialFunc)
	{
		partialFunctions.put(partialSeq, partialFunc);
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}
	
	/**
	 * Notifies every registered stream while holding the list lock, so a concurrent register or
	 * unregister waits until the loop finishes. The adapter calls this after each batch of parsed
	 * requests.
	 */
	public void packetComplete()
	{
		synchronized(registeredStreams)
		{
			Iterator<IMediaStream> it = registeredStreams.iterator();
			while(it.hasNext())
			{
				IMediaStream mediaStream = it.next();
				mediaStream.packetComplete();
			}
		}
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	/**
	 * Dispatches only when the first message element is a string naming a registered callback;
	 * other messages are dropped silently.
	 */
	public void handleCallback(RequestFunction request)
	{
		AMFDataList amfPacket = request.getMessage();
		AMFData amfData = amfPacket.get(0);
		if (amfData.getType() == AMFData.DATA_TYPE_STRING)
		{
			String method = (String)amfData.getValue();
			INetConnectionCallback callback = (INetConnectionCallback)callbacks.get(method);
			if (callback != null)
				callback.onCallback(this, request, amfPacket);
		}
	}

	public void unregisterCallback(String method)
	{
		callbacks.remove(method);
	}

	public void registerCallback(String method, INetConnectionCallback callback)
	{
		callbacks.put(method, callback);
	}

	/**
	 * Nulls the session after closing it, so a second close and any later doIdle do nothing.
	 */
	public void close()
	{
		if (session != null)
			session.close();
		session = null;
	}

	public IoSession getSession()
	{
		return session;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	/**
	 * Returns null for slots 0 to 2 and for freed stream slots; the index must be below the list
	 * size.
	 */
	public AMFObj getResponseAMFObj(int index)
	{
		return (AMFObj)respAMFObjs.get(index);
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	/**
	 * Keys pings by milliseconds since connection start, reduced modulo 2^32 and cast to int, so
	 * values of 2^31 or more wrap to negative. If the key is already in use, the time is bumped 1
	 * ms at a time; two pings both at 1500 ms get keys 1500 and 1501. The full long time and the
	 * key are registered together, and the key is returned.
	 */
	public int ping(INetConnectionPingResult pingResultHandler)
	{
		long currTimeMillis = System.currentTimeMillis() - startTimeMillis;
		int startTime = (int)(currTimeMillis % 4294967296l & 0xffffffffl);

		while (pingResults.exists(startTime))
		{
			currTimeMillis++;
			startTime = (int)(currTimeMillis % 4294967296l & 0xffffffffl);
		};

		ResponseFunction responseFunction = new ResponseFunction(this);
		byte[] bufferBytes = new byte[] {};
		responseFunction.addBytes(bufferBytes);

		getRespFunctions().add(responseFunction);
		pingResults.add(currTimeMillis, startTime, pingResultHandler);
		return startTime;
	}

	/**
	 * handleResult returns the ping's start time. Only a positive value updates the delay: a ping
	 * started at 1500 and answered at 1620 gives lastPingDelay = 120.
	 */
	public void handlePingResult(int startTime, boolean done)
	{
		long currTimeMillis = System.currentTimeMillis() - startTimeMillis;

		long pingStartTime = pingResults.handleResult(this, startTime, done);
		if (pingStartTime > 0)
		{
			lastPingDelay = currTimeMillis - pingStartTime;
		}
	}

	public void checkPingTimeout()
	{
		long currTimeMillis = System.currentTimeMillis() - startTimeMillis;
		pingResults.checkPingTimeout(this, currTimeMillis);
	}
	
	/**
	 * Rebuilds the slot list as the constructor does, but with the current objectEncoding. It then
	 * re-allocates slots for each publish stream in list order, so their groups are packed again
	 * from index 5 upward.
	 */
	public void resetConnection()
	{
		respAMFObjs.clear();
		reqAMFObjs.clear();
		for (int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		respAMFObjs.set(3, new AMFObj(3,this.objectEncoding));
		respAMFObjs.set(4, new AMFObj(4,this.objectEncoding));

		respAFMIndexes.clear();
		synchronized(publishStreams)
		{
			for (Iterator it = publishStreams.iterator(); it.hasNext();)
				allocateStreamSlots((IMediaStream)it.next());
		}

		handshake = 0;
		clearLeftOverData();
		clearPartialFunctions();
		
	}

	/**
	 * If the session carries RtmpSessionInfo and a handler is currently running (getInHandler() >
	 * 0), a null message is queued instead of firing idle directly. Otherwise sessionIdle is fired
	 * through the filter chain. The check and enqueue happen under the session lock, and the idle
	 * count grows in both cases.
	 */
	@NoMBean
	public void doIdle()
	{
		boolean fireIdle = false;
		if (session != null)
		{
			String rtmpSessionKey = FileChunk.toString(39 * 49, "");
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(rtmpSessionKey);

			if (rtmpSessionInfo != null)
			{
				synchronized(session)
				{
					if (rtmpSessionInfo.getInHandler() > 0)
						rtmpSessionInfo.addMessageQueue(null);
					else
					{
						fireIdle = true;
					}
				}
			}
			else
			{
				fireIdle = true;
			}

			if (fireIdle)
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
			((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
		}
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public void setLastIdlePingTime(long lastIdlePingTime)
	{
		this.lastIdlePingTime = lastIdlePingTime;
	}

	/**
	 * The first call only records the time. Later calls send one idle ping if more than 30000 ms
	 * have passed and none is outstanding. The result handler clears the pending flag and restarts
	 * the timer on both reply and timeout, so at most one idle ping is in flight.
	 */
	public void checkLastIdlePing()
	{
		synchronized(idlePingLock)
		{
			if (lastIdlePingTime == 0)
				lastIdlePingTime = System.currentTimeMillis();
			else if (idlePingPending == false && System.currentTimeMillis() - lastIdlePingTime > 30000L)
			{
				idlePingPending = true;

				class LastIdlePingResult implements INetConnectionPingResult
				{
					public void onResult(INetConnection conn, long pingResults, int startTime, boolean timeout)
					{
						synchronized(idlePingLock)
						{
							idlePingPending = false;
							lastIdlePingTime = System.currentTimeMillis();
						}
					}
				}

				// Called while holding idlePingLock; the callback takes the same lock, which is
				// reentrant if the result arrives on this thread.
				ping(new LastIdlePingResult());
			}
		}
	}

	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	/**
	 * Adds the growth of the totals since the previous call into the given counter, then keeps the
	 * current snapshot for next time. It returns the running totals, not the argument.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter IOPerformanceCounter)
	{
		IOPerformanceCounter curIOPerformanceCounter = totalIOPerformanceCounter.clone();
		IOPerformanceCounter.addDifference(curIOPerformanceCounter, lastIOPerformanceCounter);
		lastIOPerformanceCounter = curIOPerformanceCounter;

		return totalIOPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformanceCounter;
	}

	@NoMBean
	public long incrementTotalInBytes(long messagesInBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(messagesInBytes);
	}

	@NoMBean
	public long incrementTotalOutBytes(long messagesOutBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(messagesOutBytes);
	}

	@NoMBean
	public long incrementTotalLossBytes(long messagesOutBytes, long messageLossBytes)
	{
		return totalIOPerformanceCounter.incrementMessagesLoss(messagesOutBytes, messageLossBytes);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * For example, 625500 becomes 1251000 after one call.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived = nextConfirmBytesReceived + CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	/**
	 * Any nonzero encoding counts as AMF3.
	 */
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}

	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;	
	}

	/**
	 * Pushes the new encoding into every allocated slot, including stream slots. Slots allocated
	 * later read the field directly.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		Iterator<AMFObj>it = respAMFObjs.iterator();
		while(it.hasNext())
		{
			AMFObj aMFObj = it.next();
			if(aMFObj == null)
				continue;
			
			aMFObj.setObjectEncoding(objectEncoding);
		}
	}
	
	public int getObjectEncoding()
	{
		return this.objectEncoding;
	}

	/**
	 * Returns the stream's base slot index, or -1 if it has none.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream mediaStream)
	{
		int index = -1;
		try
		{
			Integer rtmpIndex = (Integer)respAFMIndexes.get(mediaStream);
			if(rtmpIndex != null)
			{
				index = rtmpIndex.intValue();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(FileChunk.toString(-58 - 12, "")+e.toString());
		}
		
		return index;
	}

	/**
	 * Audio lives at base + 1, video at base + 2 and data at base + 0.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream mediaStream)
	{
		AMFObj aMFObj = null;
		try
		{
			int index = getRespAFMIndex(mediaStream);
			if(index >= 0)
				aMFObj = (AMFObj)respAMFObjs.get(index+1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.substring("", 51 * 9)+e.toString());
		}
		
		return aMFObj;
	}

	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream mediaStream)
	{
		AMFObj aMFObj = null;

		try
		{
			int index = getRespAFMIndex(mediaStream);
			if(index >= 0)
				aMFObj = (AMFObj)respAMFObjs.get(index+2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(FileChunk.toString(112 - 87, "")+e.toString());
		}
		
		return aMFObj;
	}

	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream mediaStream)
	{
		AMFObj aMFObj = null;

		try
		{
			int index = getRespAFMIndex(mediaStream);
			if(index >= 0)
				aMFObj = (AMFObj)respAMFObjs.get(index+0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.substring("", 78 - 40)+e.toString());
		}
		
		return aMFObj;
	}

	/**
	 * Does nothing if the stream already has slots. It scans bases 5, 8, 11, ... for a freed
	 * group. If none is found, M ends equal to the old list size and three slots are appended.
	 * With five entries, the first stream gets 5 to 7 (size becomes 8) and the second gets 8 to
	 * 10; after freeing the first, the next stream reuses 5 to 7.
	 */
	private final void allocateStreamSlots(IMediaStream mediaStream)
	{
		if(respAFMIndexes.containsKey(mediaStream))
			return;
		
		boolean avalFound = false;
		int M = 5;
		for(; M <= respAMFObjs.size()-3; M+=3)
		{
			if(respAMFObjs.get(M) == null)
			{
				avalFound = true;
				break;
			}
		}
		
		if(avalFound == false)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		respAFMIndexes.put(mediaStream, new Integer(M));
		respAMFObjs.set(M+0,new AMFObj(M+0, objectEncoding));
		respAMFObjs.set(M+1,new AMFObj(M+1, objectEncoding));
		respAMFObjs.set(M+2,new AMFObj(M+2, objectEncoding));

	}
	
	/**
	 * Nulls the three slots but keeps the list size, leaving a gap that allocateStreamSlots
	 * reuses.
	 */
	private final void freeStreamSlots(IMediaStream mediaStream)
	{
		try
		{
			int M = getRespAFMIndex(mediaStream);
			if(M>=0)
			{
				respAMFObjs.set(M+0,null);
				respAMFObjs.set(M+1,null);
				respAMFObjs.set(M+2,null);
			}
			respAFMIndexes.remove(mediaStream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.substring("", 1426 / 229)+e.toString());
		}		
	}
	
	/**
	 * Removes the first matching entry and frees the slots under the list lock. Slots are freed
	 * even if the stream was not in the list.
	 */
	@NoMBean
	public void removePublishStreams(IMediaStream publishStream)
	{
		try
		{
			synchronized(publishStreams)
			{
				int M = publishStreams.indexOf(publishStream);
				if(M >= 0)
					publishStreams.remove(M);
		
				freeStreamSlots(publishStream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.substring("", -31 + 70)+e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	/**
	 * A stream added twice is listed twice, but it gets only one slot group because allocation
	 * checks respAFMIndexes first.
	 */
	@NoMBean
	public void addPublishStreams(IMediaStream publishStream)
	{
		publishStreams.add(publishStream);
		allocateStreamSlots(publishStream);
	}

	@NoMBean
	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	@NoMBean
	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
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

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}
	
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}

	@NoMBean
	public long incrementMediaOutBytes(long messagesOutBytes, long messageLossBytes)
	{
		return mediaIOPerformanceCounter.incrementMessagesOut(messagesOutBytes, messageLossBytes);
	}

	@NoMBean
	public long incrementMediaLossBytes(long messagesOutBytes, long messageLossBytes)
	{
		return mediaIOPerformanceCounter.incrementMessagesLoss(messagesOutBytes, messageLossBytes);
	}
	
	@NoMBean
	public long incrementMediaInBytes(long messagesInBytes)
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(messagesInBytes);
	}
	
	public void sendMediaStreamBufferTime(IMediaStream targetStream, int bufferTime)
	{
		int streamId = 0;
		if (targetStream != null)
			streamId = targetStream.getSrc();

		byte[] bufferBytes = new byte[] {};
		ResponseFunction responseFunction = new ResponseFunction(this);
		responseFunction.addBytes(bufferBytes);
		
		respFunctions.add(responseFunction);
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int commandId)
	{
		this.liveRepeaterCapabilities = commandId;
	}
}
