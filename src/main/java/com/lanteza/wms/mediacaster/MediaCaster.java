/*
 * Abstract base for casters that bring an outside stream into an application instance. It holds
 * the caster's definition item, a merged property set, reconnect and stream-timeout timestamps,
 * and an ordered list of network sessions. init must run first, because most methods dereference
 * the definition or the application instance it stores. Sessions are added and removed under one
 * shared lock, and the most recently added session counts as the current one. setStreamRunning
 * tells the application instance about start and stop only when the running flag really changes.
 * Validation and reset are handed to the application's validator when one is registered.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster {
	
    /**
     * Static, so shared by all instances; when true, adding, removing or checking a session logs
     * that session's hash and the whole session list.
     */
    public static boolean debugLog = false;

	protected IApplicationInstance	appInstance = null;
	protected String				mediaCasterId = FileChunk.toString(-57 - 60, "");
	protected IMediaStream			stream = null;
	protected String 				streamExt = FileChunk.toString(650 / 109, "");
	protected MediaCasterItem		mediaCasterDef = null;
	protected MediaCasterStreamItem	mediaCasterStreamItem = null;
	/**
	 * Filled by init, first from the caster definition's properties and then from the application
	 * instance's caster properties.
	 */
	protected WMSProperties			properties = new WMSProperties();;	
		
	/**
	 * -1 means no attempt yet; getReconnectDelay then imposes no wait.
	 */
	protected long					connectLastAttempt = -1;
	protected long 					connectLastSuccess = -1;
	
	protected long 					connectLastForceReset = -1;
	protected int					streamTimeout = 0;
	/**
	 * This field and streamLastSeq start at -1 and are set back to -1 by resetStreamTimeout.
	 */
	protected long					streamMissingTime = -1;
	protected long					streamLastSeq = -1;
	protected int					streamTimeoutReason = 0;
	protected long					streamTimeoutLastTime = -1;
	protected long					streamTimeoutLastReset = -1;
	/**
	 * Guarded by streamIsRunningLock inside setStreamRunning; setStreamIsRunning writes it
	 * directly, without the lock and without any notification.
	 */
	protected boolean				streamIsRunning = false;
	protected Object				streamIsRunningLock = new Object();
	
	/**
	 * Kept in the order sessions were added, and the last element is the current session; every
	 * access goes through lock.
	 */
	protected List<IoSession> 		sessions = new ArrayList<IoSession>();
	protected Object				lock = new Object();
	
	/**
	 * Default wait before a reconnect, in the same units as the times given to getReconnectDelay;
	 * init may replace it with a property value.
	 */
	protected int					reconnectWaitTime = 3000;
	protected int					mediaCasterType = 0;
	
	public MediaCaster()
	{
	}
	
	/**
	 * Uses the same lock as the session list, so a reset never interleaves with a session change.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Builds one entry per session: its index, a separator, then the session's hashCode. The lock
	 * is reentrant, so add, remove and isCurrentSession can call this while already holding it.
	 */
	public String getSessionListDebug()
	{
    	String ret = "";
		synchronized(lock) 
		{
			int i=0;
	    	for(IoSession testSession : sessions) {			
	    		ret+=""+i+Base64.substring("", 26 - 59)+testSession.hashCode()+" ";
	    		i++;
	    	}
		}
    	return ret+"";
	}
	
	/**
	 * Compares by identity against the last added session only. An empty list gives false, and so
	 * does a session that is still listed but not last.
	 */
	public boolean isCurrentSession(IoSession session)
	{
    	boolean ret = false;
		synchronized(lock) 
		{
    		if (sessions.size() > 0 ) {
    			ret = (sessions.get(sessions.size()-1) == session);
        	    if(debugLog)
        	    	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.substring("", 1231 / 207)+session.hashCode()+""+getSessionListDebug());
    		}
		}
    	return ret;
	}
	
	/**
	 * Returns null when no session is listed.
	 */
	public IoSession getLastSession()
	{
		IoSession session = null;
		synchronized(lock) 
		{
    		if (sessions.size() > 0 )
    			session = sessions.get(sessions.size()-1);
		
		}
    	return session;
		
	}
	
	/**
	 * Duplicates are allowed; the newly added session becomes the current one.
	 */
	public void addSession(IoSession session) {
		synchronized(lock) {
	        sessions.add(session);
    	    if(debugLog)
    	    	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.toString(47 * 63, "")+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	/**
	 * Removes only the first matching entry, and does nothing if the session is absent; the
	 * previous session becomes current again.
	 */
	public void removeSession(IoSession session) {
		synchronized(lock) {
	        sessions.remove(session);
    	    if(debugLog)
    	    	WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.substring("", -87 + 112)+session.hashCode()+""+getSessionListDebug());
        }
	}
	
	/**
	 * The fields are stored before the properties are cloned, and reconnectWaitTime is read last
	 * so that a configured value replaces the 3000 default. Both mediaCasterDef and appInstance
	 * must be non-null here.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String id, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = id;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), this.properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), this.properties);
		reconnectWaitTime = this.properties.getPropertyInt(FileChunk.toString(-29 + 46, ""), reconnectWaitTime);
	}
	
	/**
	 * The flag is compared and set under streamIsRunningLock, but the notification runs after the
	 * lock is released. Only a true change notifies, so repeated calls with the same status stay
	 * silent.
	 */
	protected void setStreamRunning(boolean status)
	{
		boolean change = false;
		synchronized(streamIsRunningLock)
		{
			if (streamIsRunning != status) {
				streamIsRunning = status;
				change = true;
			}
		}
		
		if (change)
		{
			// With no application instance the flag still changes, but nobody is notified; a
			// non-null instance must be an ApplicationInstance for the cast to work.
			if (appInstance != null)
			{
				if (status)
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
				else
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
			}
		}
	}
	
	/**
	 * Returns null until an application instance is set.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		
		if (appInstance != null)
			vhost = appInstance.getVHost();
		
		return vhost;
	}
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}
	public IMediaStream getStream()
	{
		return stream;
	}
	/**
	 * Notifies the application of the new source stream, including null; appInstance must already
	 * be set and be an ApplicationInstance.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}
	
	/**
	 * Reads the definition's connection timeout, so it needs mediaCasterDef from init.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem() {
		return mediaCasterStreamItem;
	}

	/**
	 * The base version only logs a warning and resets none of the timing or session fields.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(FileChunk.toString(707 / 108, ""));
	}
	
	/**
	 * The base caster reports false to the watchdog.
	 */
	public boolean doWatchdog() {
		return false;
	}	
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public int getStreamTimeout() {
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout) {
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime() {
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime) {
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq() {
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq) {
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason() {
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason) {
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime() {
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime) {
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset() {
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset) {
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession() {
		boolean ret = false;
		synchronized(lock)
		{
			ret = sessions.size() > 0;
		}
		return ret;
	}

	public boolean isStream() {
		return stream!=null;
	}

	public long getConnectLastAttempt() {
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt) {
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess() {
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess) {
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset() {
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset) {
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean streamIsRunning) {
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock() {
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime() {
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime) {
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns the part of reconnectWaitTime still left since the last attempt, or 0. Example: wait
	 * 3000, last attempt at 10000, curtime 11200 gives delay 1200 and a result of 1800. A curtime
	 * of 13500 gives delay 3500, which is not below the wait, so the result is 0. No attempt yet
	 * (-1), or a delay of zero or less, also gives 0.
	 */
	protected int getReconnectDelay(long curtime)
	{
    	int ret = 0;
		// check if we need to wait before reconnect
		long delay = 0;
		if (connectLastAttempt >= 0)
		{
			delay = curtime - connectLastAttempt;
			if (delay > 0 && delay < reconnectWaitTime)
				ret = (int) (reconnectWaitTime - delay);
		}
		return ret;
	}

	
	public int getMediaCasterType() {
		return this.mediaCasterType;
	}
	public void setMediaCasterType(int type) {
		mediaCasterType = type;
	}	

	/**
	 * Passes when there is no application instance or no validator; otherwise the validator's
	 * answer is returned.
	 */
	protected boolean validateMediaCaster()
	{
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validate = appInstance.getMediaCasterValidator();
			if (validate != null)
				ret = validate.onValidateMediaCaster(this.appInstance, this);
		}
		return ret;
	}

	/**
	 * Same delegation as validateMediaCaster, but calls the validator's reset hook.
	 */
	protected boolean resetMediaCaster()
	{
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validate = appInstance.getMediaCasterValidator();
			if (validate != null)
				ret = validate.onResetMediaCaster(this.appInstance, this);
		}
		return ret;
	}	
}
