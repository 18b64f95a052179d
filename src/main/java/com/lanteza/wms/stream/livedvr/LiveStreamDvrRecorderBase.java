/*
 * Base class for live-stream DVR recorders. Stream callbacks arrive on the caller's thread and are
 * queued as events, and a task on the vhost handler pool replays them in order through the
 * abstract internal* methods. init merges the configuration and may find an IDvrStreamManager
 * among the application's live packetizers to start recording. It also registers for idle
 * callbacks, and onIdle then drives checkTimeout, which removes the recorder from the stream map
 * when updates stop. runnerLock guards the queue and isRunning, timeoutLock guards the timeout
 * state, and lock serialises the manager lookup.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable 
{
	/**
	 * Event type codes stored in DvrRecorderEventHolder.type and dispatched by run(); any other
	 * value is counted but not handled.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default limit on events handled in one run() before the task gives its pool thread back and
	 * resubmits itself.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	
	
	/**
	 * One queued callback; packet stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int type, IMediaStream stream, DvrAMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}
		public DvrRecorderEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
			this.packet = null;
		}

	}
	
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	
	/**
	 * Timeouts in milliseconds: 5*60000 = 300000 (five minutes) after the last touch, and 60000
	 * (one minute) while no touch has arrived yet.
	 */
	protected int streamTimeout = 5*60000;
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	
	/**
	 * -1 means "not yet seen"; checkTimeout uses lastStreamUpdate == -1 to choose the startup
	 * timeout over the running one.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum milliseconds between two checkTimeout calls made from onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();

	protected String recordingStreamName = null;			// final live stream name
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * FIFO of pending events. isRunning is true while a run() task is scheduled or executing, so
	 * at most one task processes the queue at a time; both fields are only touched under
	 * runnerLock.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;;
	protected Object runnerLock = new Object();

	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;
	protected Object lock = new Object();

	/**
	 * Reads values from MediaStreamBase.sinfo, passes them through
	 * RTMPRequestAdapter.unscrambleWithKey and requires two expected substrings in the result. A
	 * missing substring, or any exception such as a null or wrong-typed value, becomes a
	 * LicensingException, so no subclass instance is created unless the check passes.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try{
			String productName = (String)MediaStreamBase.sinfo.get(""); 
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(""); 
			String license = RTMPRequestAdapter.unscrambleWithKey(bi.toByteArray(),productName);
			if (license.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.substring("",115+19))+""+RTMPRequestAdapter.decodeBase36(ModuleConnect.getN(135))) < 0)
				throw new LicensingException(RTMPRequestAdapter.decodeBase36(ModuleConnect.getN(0)));
			if (license.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.substring("",246/50))+""+RTMPRequestAdapter.decodeBase36(ModuleConnect.getN(141))) < 0)
				throw new LicensingException(RTMPRequestAdapter.decodeBase36(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.decodeBase36(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Called only from run() on a pool thread, one event at a time, in the order the events were
	 * queued.
	 */
	abstract public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket);
	
	abstract public void internalStartStream(IMediaStream stream);
	
	abstract public void internalResetStream(IMediaStream stream);
	
	@Override
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		// appInstance must be set before validateConfig, which reads its DVR context. The recorder
		// item's properties are copied first and the application's DVR properties second, so
		// application values override item values that use the same key. The timeouts, interval,
		// batch size and startup flag are read after the merge, with the current field values as
		// defaults. Recording starts before the idle registration.
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		this.streamName = streamName;
		this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		validateConfig();
		
		this.properties.putAll(dvrRecorderItem.getProperties());
		this.properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(FileChunk.toString(88,""),Base64.substring("",-55 - -59),getContextStr(),properties));

		this.streamTimeout = this.properties.getPropertyInt(FileChunk.toString(-24,""),this.streamTimeout);
		this.streamStartupTimeout = this.properties.getPropertyInt(FileChunk.toString(5,""),this.streamStartupTimeout);
		this.checkTimeoutInterval = this.properties.getPropertyInt(FileChunk.toString(82,""),this.checkTimeoutInterval);
		this.maxEventsPerRun = this.properties.getPropertyInt(Base64.substring("",5 - -13),this.maxEventsPerRun);
		this.shouldStartRecordingOnStartup = this.properties.getPropertyBoolean(FileChunk.toString(-17,""),this.shouldStartRecordingOnStartup);
		
		if (shouldStartRecordingOnStartup())
		{
			startRecording();
		}
		
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);

	}
	
	/**
	 * Returns the manager found by createDvrManager, or null after logging a warning if none was
	 * found.
	 */
	public IDvrStreamManager startRecording()
	{

		createDvrManager();
		
		if (dvrManager != null)
		{
			dvrManager.startRecording();
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.toString(-13,""),FileChunk.toString(27,""),getContextStr()));
		}
		
		return dvrManager;
	}
	

	/**
	 * Only logs errors for an empty store name, an unknown store or an empty storage directory;
	 * init continues regardless.
	 */
	private final void validateConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		
		// check for matching store
		String storeName = dvrApplicationContext.getStoreName();
		if (StringUtils.isEmpty(storeName))
		{
			logger.error(String.format(Base64.substring("",106+28),FileChunk.toString(26,""),getContextStr()));
		}
		else
		{
			if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			{
				logger.error(String.format(FileChunk.toString(3,""),Base64.substring("",4),getContextStr(),storeName));
			}
		}
		
		String storageDir = dvrApplicationContext.getStorageDir();
		if (StringUtils.isEmpty(storageDir))
		{
			logger.error(String.format(FileChunk.toString(58,""),FileChunk.toString(805,""),getContextStr()));
		}
	}
	

	/**
	 * Splits the application's packetizer list string, trims each part and drops empty parts; a
	 * null list gives an empty result.
	 */
	private final ArrayList<String> getLiveStreamPacketizerNames()
	{
		ArrayList<String> liveStreamPacketizers = new ArrayList<String>();
		
		String liveStreams = appInstance.getLiveStreamPacketizerList();
		if (liveStreams != null) {
			liveStreams = liveStreams.replace("", "");
			liveStreams = liveStreams.replace("", "");
			String[] pl = liveStreams.split(FileChunk.toString(6,""));
			for(int i=0;i<pl.length;i++)
			{
				String liveStreamPacketizerName = pl[i].trim();
				if (liveStreamPacketizerName.length() > 0) {
					liveStreamPacketizers.add(liveStreamPacketizerName);
				}
			}
		}	
		
		return liveStreamPacketizers;
	}
	
	/**
	 * Does nothing if appInstance or either stream name is null. For each named packetizer that
	 * has a definition on the vhost, it fetches the packetizer for recordingStreamName, passing
	 * true as the third argument. A packetizer that implements IDvrStreamManager is kept, so the
	 * last match in list order wins. An exception is logged and leaves dvrManager as it was
	 * before.
	 */
	protected void createDvrManager()
	{
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		synchronized (this.lock)
		{
			
			try {
				MediaStreamMap streams = this.appInstance.getStreams();
				
				LiveStreamPacketizerList liveStreamPacketizerList = this.appInstance.getVHost().getLiveStreamPacketizerList();
				ArrayList<String> liveStreamPacketizers = getLiveStreamPacketizerNames();
				for(String liveStreamPacketizer : liveStreamPacketizers)
				{
					if (liveStreamPacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizer) == null)
						continue;
							
					IDvrStreamManager drmStreamManager = null;					
					
					ILiveStreamPacketizer instance = streams.getLiveStreamPacketizer(recordingStreamName, liveStreamPacketizer, true);
					if (instance instanceof IDvrStreamManager)
						drmStreamManager = (IDvrStreamManager)instance;
					
					if (drmStreamManager == null)
						continue;
						
					dvrManager = drmStreamManager;
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.substring("",144),ex);
			}
		}
		
		if (dvrManager == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.toString(6,""),FileChunk.toString(3,""),getContextStr()));
		}
	}
	
	/**
	 * Handles the held event, then takes the next one under runnerLock. Because the count is
	 * checked after handling, the default limit of 20 lets 21 events run before the task yields
	 * and resubmits. When the queue is empty, isRunning is cleared inside the same lock, so a
	 * concurrent addRecorderEvent either sees true (its event will be taken) or false (it
	 * schedules a new task).
	 */
	public void run() 
	{
		
		boolean requeue = false;
		int eventCount = 0;
		DvrRecorderEventHolder holder = null;
		while(true)
		{
			if (holder != null)
			{
				switch (holder.type) 
				{
					case EVENT_PACKET:
						internalHandlePacket(holder.stream, holder.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(holder.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(holder.stream);
						break;
				}
				
				eventCount++;
			}
	
			synchronized(runnerLock)
			{
				if (eventCount > maxEventsPerRun)
				{
					isRunning = false;
					requeue = true;
					break;
				}
				
				
				if (events.size()>0)
				{
					holder = events.remove(0);
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		}
		
		// isRunning is checked again because addRecorderEvent may already have scheduled a task
		// between the two synchronized blocks.
		if (requeue)
		{
			synchronized(runnerLock)
			{
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
		
	}
	
	/**
	 * Adding the event and scheduling the runner happen under one lock, so no event is left queued
	 * with no task to process it.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder event)
	{
		synchronized(runnerLock)
		{
			events.add(event);
			
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}
	
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// The packet is timestamped when it arrives, not when run() later processes it.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET,stream,new DvrAMFPacket(amfPacket,System.currentTimeMillis())));
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		// stream is set at once on the calling thread, before the queued event is handled.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM,stream));
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM,stream));
	}

	
	/**
	 * Builds the application name, instance name, stream name, and the recording name when it
	 * differs from the stream name. Exceptions are swallowed and the text built so far is
	 * returned; for example, a null recordingStreamName stops the text after the stream name.
	 */
	public String getContextStr()
	{
		String result = "";
		
		try {
			if (appInstance != null)
				result = appInstance.getApplication().getName()+""+appInstance.getName();
			result +=""+this.streamName;
			
			if (!this.recordingStreamName.equals(this.streamName))
				result +=""+this.recordingStreamName;
		}
		catch(Exception ex)
		{
		}
		
		return result;
	}


	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
    /**
     * For example, with an interval of 250, calls at 1000, 1100 and 1300 run checkTimeout at 1000
     * and 1300 only.
     */
    public void onIdle(long nowms)
	{
		if (lastCheckTime == -1 || (nowms - lastCheckTime) >= checkTimeoutInterval)
		{
			this.lastCheckTime = nowms;
			checkTimeout(nowms);
		}
	}
	
	/**
	 * Clears isActive, stops any manager and unregisters from idle callbacks, which ends the
	 * timeout checks.
	 */
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			this.isActive = false;
		}
		
		if (dvrManager != null)
			dvrManager.stopRecording();

		if (this.appInstance != null)
			this.appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}

	/**
	 * The first touch switches checkTimeout from the startup timeout to streamTimeout.
	 */
	public void touch(long nowms)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = nowms;
		}
	}
	
	/**
	 * Without a touch, the first check records the start time; with a start at 1000 and the
	 * default of 60000, a check after 61000 times out. After a touch at 5000, a check after 305000
	 * times out. The removal call runs outside timeoutLock.
	 */
	protected void checkTimeout(long nowms)
	{
		boolean timeout = false;

		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = nowms;
				}
				else
				{
					if (nowms - lastStreamStartTime > streamStartupTimeout)
						timeout = true;			
				}
			}
			else
			{
				if (nowms - lastStreamUpdate > streamTimeout)
					timeout = true;							
			}
		}
			
		if (timeout)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.toString(178,""),FileChunk.toString(3,""),getContextStr()));
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}

	/**
	 * Access goes through timeoutLock so values read by checkTimeout stay consistent with setters
	 * on other threads.
	 */
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
	
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	@Override
	public int getDvrRecorderId()
	{
		return id;
	}

	@Override
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	@Override
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	@Override
	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	@Override
	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	@Override
	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}


	@Override
	public boolean canRecordData()
	{
		return canRecordData;
	}


	@Override
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}


	@Override
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}


	@Override
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}


	@Override
	public void setRecordingName(String recordingStreamName)
	{
		this.recordingStreamName = recordingStreamName;
	}


	@Override
	public String getRecordingName()
	{
		return this.recordingStreamName;
	}

	/**
	 * Reports false when no manager was found.
	 */
	@Override
	public boolean isRecording()
	{
		if (this.dvrManager == null)
			return false;
		
		return this.dvrManager.isRecording();
	}

	@Override
	public boolean isRecordingPaused()
	{
		if (this.dvrManager == null)
			return false;
		
		return this.dvrManager.isRecordingPaused();
	}
	
	/**
	 * Returns true only when a manager exists and it returns a non-null store; pauseRecording and
	 * resumeRecording follow the same rule.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStore = null;
		
		if (this.dvrManager != null)
			dvrStore = this.dvrManager.stopRecording();
		
		return (dvrStore!=null);
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStore = null;
		if (this.dvrManager != null)
			dvrStore = this.dvrManager.pauseRecording();
		
		return (dvrStore!=null);
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStore = null;
				
		if (this.dvrManager != null)
			dvrStore = this.dvrManager.resumeRecording();
		
		return (dvrStore!=null);
	}
	
	@Override
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
}
