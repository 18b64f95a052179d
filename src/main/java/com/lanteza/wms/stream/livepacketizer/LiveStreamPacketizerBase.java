/*
 * Queues live-stream callbacks for a packetizer, runs them one at a time on the virtual host's
 * handler thread pool, and removes the packetizer once its stream goes quiet. handlePacket,
 * startStream and resetStream each wrap their call in an event and add it under runnerLock. The
 * first event added while nothing is running schedules run, which drains the queue in order and
 * hands each event to the subclass's internal* method. Registered as an idle client, the
 * packetizer gets onIdle calls, which throttle checkTimeout; that method compares the last touch
 * time with the timeouts under timeoutLock. init must run before any event is added, because
 * scheduling uses appInstance.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable {
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = 12000;
	/**
	 * Computed once at construction as 12000 * 2 = 24000 ms, so overriding streamTimeout in init
	 * does not change this default.
	 */
	protected int streamStartupTimeout = streamTimeout * 2;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 means touch has never been called; until then checkTimeout applies the startup timeout
	 * instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1L;
	protected long lastStreamStartTime = -1L;
	protected long lastCheckTime = -1L;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	/**
	 * FIFO queue guarded by runnerLock. isRunning stays true while a run task is scheduled or
	 * draining, which keeps a second task from being queued on the pool.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;

	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;

	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;

	abstract public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket);
	abstract public void internalStartStream(IMediaStream stream);
	abstract public void internalResetStream(IMediaStream stream);

	public LiveStreamPacketizerBase() {
	}

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem) {
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		// Repeaters return early from checkTimeout, so the timeout never removes them.
		isRepeater = liveStreamPacketizerItem.isRepeater();

		// Item properties are copied first, then the application-level ones, so an application
		// value replaces an item value with the same key.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());

		// Each timing setting takes its value from the merged properties and keeps the current
		// field value as the default.
		streamTimeout = properties.getPropertyInt(FileChunk.toString(15 - -17, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.toString(308 / 65, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.toString(-53 - -31, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.substring("", 61 * 35), maxEventsPerRun);

		// Registering here is what brings onIdle calls; shutdown unregisters.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void run() {
		boolean bEventLimitExceeded = false;
		int count = 0;
		PacketizerEventHolder event = null;
		// Each pass handles the event taken on the previous pass. Then, under the lock, it stops
		// at the event limit, takes the next event, or marks the task as no longer running.
		while (true) {
			if (event != null) {
				try {
					switch (event.type) {
						case EVENT_PACKET:
							this.internalHandlePacket(event.stream, event.packet);
							break;
						case EVENT_STARTSTREAM:
							this.internalStartStream(event.stream);
							break;
						case EVENT_RESETSTREAM:
							this.internalResetStream(event.stream);
							break;
					}
				} catch (Exception e) {
					// Logging the exception, instead of letting it escape, keeps one bad event
					// from ending the loop while isRunning is still true, which would stall the
					// queue.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(FileChunk.toString(10 + 78, "") + e.toString());
				}
				count++;
			}
			synchronized (runnerLock) {
					// With the default of 20, the task yields after the 21st event so other pool
					// work can run; the code below schedules it again.
					if (count > maxEventsPerRun) {
						isRunning = false;
						bEventLimitExceeded = true;
						break;
					}
					if (events.size() > 0) {
						event = events.remove(0);
						continue;
					} else {
						// isRunning is cleared in the same locked block as the empty check, so any
						// event added afterwards sees false and schedules a fresh task; nothing is
						// left stranded.
						isRunning = false;
					}
				break;
			}
		}
		if (bEventLimitExceeded) {
			synchronized (runnerLock) {
				// A concurrent addPacketizerEvent may already have scheduled a task after the lock
				// was released, so the flag is checked again before rescheduling.
				if (!isRunning) {
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}
	
	/**
	 * maxEventCount caps the queue length. maxEventCountErrors counts drops since the last
	 * successful add.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;

	protected void addPacketizerEvent(PacketizerEventHolder event) {
		boolean limitExceeded = false;
		synchronized (runnerLock) {
			// The test is >, so the queue can reach 10001 events by default before adds are
			// dropped.
			if (events.size() > maxEventCount) {
				limitExceeded = true;
			} else {
				events.add(event);
				maxEventCountErrors = 0;
				if (!isRunning) {
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
		
		if (limitExceeded) {
			// A warning is logged on the first drop and then on every 500th (counts 0, 500, 1000,
			// ...).
			if ((maxEventCountErrors % 500) == 0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(FileChunk.toString(-10 - -33, "")+maxEventCountErrors);
			maxEventCountErrors++;
		}

	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket) {
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, amfPacket));
	}

	protected IMediaStream startStream = null;

	public IMediaStream getStartStream() {
		return startStream;
	}

	public void startStream(IMediaStream stream) {
		// Stored at once, so getStartStream returns it before the queued event has been handled.
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, startStream));
	}

	public void resetStream(IMediaStream stream) {
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, startStream));
	}

	public IApplicationInstance getApplicationInstance() {
		return appInstance;
	}
	
	public String getContextStr() {
		// Without an application instance this is just the stream name, or "" when that is null;
		// otherwise application name, instance name and stream name are joined with char 31.
		String ret = streamName==null?"":streamName;
		if (appInstance != null)
		{
			ret = appInstance.getApplication().getName()+(char)31+appInstance.getName()+(char)31+streamName;
		}
		return ret;
	}

	public WMSProperties getProperties() {
		return properties;
	}
	
	public void onIdle(long idleStartTime) {
		// The first call always checks. Later calls check only after checkTimeoutInterval has
		// passed: with a last check at 1000 and an interval of 250, 1200 skips and 1250 checks.
		if (this.lastCheckTime == -1L || idleStartTime - this.lastCheckTime >= checkTimeoutInterval) {
			this.lastCheckTime = idleStartTime;
			checkTimeout(idleStartTime);
		}
	}

	public void shutdown() {
		synchronized(timeoutLock) {
			isActive = false;
		}

		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive() {
		boolean ret = false;
		synchronized(timeoutLock) {
			ret = isActive;
		}

		return ret;
	}

	public void touch(long touchTime) {
		synchronized(timeoutLock) {
			this.lastStreamUpdate = touchTime;
		}
	}

	/**
	 * A stream that was never touched gets its start time recorded on the first check and is
	 * removed once streamStartupTimeout passes (start 0, check at 24001 with the default). A
	 * touched stream is removed when more than streamTimeout has passed since the last touch
	 * (touch 5000, check 17001 with the default).
	 */
	protected void checkTimeout(long timeoutTime) {
		boolean domodify = false;

		if (isRepeater) {
			return;
		}

		if (isRepeaterEdge) {
			return;
		}

		synchronized(timeoutLock) {
			if (this.lastStreamUpdate == -1L) {
				if (this.lastStreamStartTime == -1L)
					this.lastStreamStartTime = timeoutTime;
				else if (timeoutTime - this.lastStreamStartTime > streamStartupTimeout)
					domodify = true;
			} else if (timeoutTime - this.lastStreamUpdate > streamTimeout)
				domodify = true;
		}

		// The removal call is made after timeoutLock is released.
		if (domodify)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock) {
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock) {
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock) {
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock) {
			this.streamStartupTimeout= streamStartupTimeout;
		}
	}

	// Cupertino streaming packetizer repeater support

	public void getRepeaterItems(List<CupertinoRepeaterHolder> holders, long seq) {

	}

	/********************* SanJose Streaming Packetizer ****************/

	/**
	 * Gets repeater items for San Jose streaming.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> holders, long seq) {
	}

	public long getRepeaterLastSeqence() {
		return -1L;
	}

	/**
	 * Holds one queued call; packet stays null for start and reset events.
	 */
	class PacketizerEventHolder {
		int type = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public PacketizerEventHolder(int type, IMediaStream stream, AMFPacket packet) {
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int type, IMediaStream stream) {
			this.type = type;
			this.stream = stream;
		}
	}

	@Override
	public int getLiveStreamPacketizerId() {
		// Stays -1 until setLiveStreamPacketizerId is called.
		return id;
	}

	@Override
	public void setLiveStreamPacketizerId(int id) {
		this.id = id;
	}

	public boolean isRepeaterEdge() {
		return isRepeaterEdge;
	}
	
	public void setRepeaterEdge(boolean isRepeaterEdge) {
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio() {
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio) {
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo() {
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo) {
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData() {
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData) {
		this.packetizeData = packetizeData;
	}

	public int getMaxEventCount() {
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount) {
		this.maxEventCount = maxEventCount;
	}
}
