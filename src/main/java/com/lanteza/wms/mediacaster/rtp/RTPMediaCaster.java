/*
 * Pulls a live stream into the application over RTP, with a data provider class, loaded by name
 * from the caster properties, supplying the session description data. connect marks the caster
 * connected and hands a Reconnector to the virtual host thread pool; that task sleeps, asks the
 * provider for data and calls openRTPSession until a session exists or the caster is disconnected.
 * openRTPSession decodes the SDP into an RTPStream, checks and acquires incoming UDP ports when
 * they were not negotiated, registers a session and starts every track. The watchdog watches
 * whether the sequence number of the newest play packet still advances, and after streamTimeout
 * calls forceReset, which closes the session and schedules a new Reconnector. Session and
 * connection state sit under the inherited lock, while stateLock guards only the reconnecting and
 * watchdogRunning flags, so at most one reconnect task is scheduled and reconnect attempts are
 * skipped while a watchdog check runs.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * Transport mode values; requestTransportMode starts at the UDP value and is replaced in init
	 * by the application instance setting.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;
	
    /**
     * Reconnect loop run on the virtual host thread pool; scheduleReconnect sets reconnecting
     * before submitting it, so only one runs at a time.
     */
    class Reconnector implements Runnable
    {
    	private RTPMediaCaster mediaCaster=null;
    	
    	public Reconnector(RTPMediaCaster mediaCaster)
    	{
    		this.mediaCaster = mediaCaster;
    	}
    	
        public void run()
        {
        	int reConnectAttempt = 0;
        	
        	// The shared total is raised under lock so each run logs its own attempt number.
        	synchronized(lock)
        	{
        		reconnectAttempts++;
        		reConnectAttempt = reconnectAttempts;
        	}

        	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(1231 / 239, "")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.substring("", 10 - 30)+reConnectAttempt);
            try
            {
            	// Per-run counter starting at 0 and passed to the data provider, separate from the
            	// reconnectAttempts total that is only logged.
            	int reconnectAttempt = 0;
            	
            	// Timecodes are reset and the stream marked not running before the first try, so
            	// the new session starts from fresh timecodes.
            	resetStreamTimecodes();
            	setStreamRunning(false);
            	
            	while(true)
            	{
	            	long lastAttempt = System.currentTimeMillis();
	            	
	            	// wait before retrying, at least 100 ms
	            	int sleepms = Math.max(getReconnectDelay(lastAttempt),100);
	            	WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 51 * 63)+sleepms);
	 
                   	if (sleepms > 0)
                   		Thread.sleep(sleepms);
                   	
                	// While a watchdog check is in progress this round is skipped and the loop
                	// sleeps again, so a reconnect never overlaps the watchdog.
                	synchronized(stateLock)
                	{
                		if (watchdogRunning)
                			continue;
                	}
                	
                    boolean isValid = getMediaCasterStreamItem().isValid();
                    long connectAttemptTime = System.currentTimeMillis();
    
            		// The attempt time is recorded and the stream timeout reset before trying, so
            		// the watchdog measures from this attempt.
            		setConnectLastAttempt(connectAttemptTime);
            		resetStreamTimeout();
            		
                    synchronized(lock)
                    {
                        //Check if we should keep attempting. Also check if mediaCaster is still there and not disconnected.
                        if (mediaCaster == null || !connected || !isValid)
                        {
                        	synchronized(stateLock)
                        	{
                        		reconnecting = false;
                        	}
                            break;
                        }

                        ((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(mediaCaster);

                        // Passes this run's attempt count to the provider; openRTPSession is only
                        // tried when the returned data is valid.
                        RTPSessionDescriptionData sessionDescriptionData = getStreamInfo(streamName, reconnectAttempt);
                        if (sessionDescriptionData.isValid())
                            openRTPSession(sessionDescriptionData);
                        reconnectAttempt++;
                        
                        // session is assigned only when openRTPSession fully succeeds, so non-null
                        // here means this attempt worked; port warnings are switched back on
                        // because a failed port check turns them off.
                        if (session != null)
                        {
                            setConnectLastSuccess(connectAttemptTime);
                        	synchronized(stateLock)
                        	{
                        		reconnecting = false;
                        	}
                            ((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(mediaCaster);
                        	logPortWarnings = true;
                            break;
                        }

                        ((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(mediaCaster);
                    }
            	}
            }
            catch(Exception e)
            {
                // Any exception ends the loop; clearing reconnecting lets a later call schedule a
                // new Reconnector.
                WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.substring("", 51 * 51)+e.toString());
                e.printStackTrace();
                synchronized(stateLock)
                {
                    reconnecting = false;
                }
            }
            WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(525 / 150, "")+mediaCaster.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.substring("", 1394 / 206)+reConnectAttempt);
        }
    }
	
	// variables
	private boolean reconnecting = false;
	/**
	 * True only while doWatchdog runs doWatchdogInternal; read by the Reconnector to skip
	 * attempts.
	 */
	private boolean watchdogRunning = false;
	/**
	 * Separate from lock and held only briefly, so the flags can be checked without waiting for
	 * session work.
	 */
	private Object stateLock = new Object();

	private String streamName = null;
	/**
	 * Set by connect and cleared by disconnect; the Reconnector stops once it reads false, and
	 * onDisconnect resets only while it is true.
	 */
	private boolean connected = false;
    /**
     * Non-null only after openRTPSession has started a stream; cleared by closeRTPSession.
     */
    private RTPSession session = null;
    private IRTPSessionDescriptionDataProvider dataProvider = null; 
    private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
    /**
     * Default provider class name, replaced in init by the caster property if one is set.
     */
    private String dataProviderClassName = FileChunk.toString(50 - 30, "");
    /**
     * After a failed port check warnings are suppressed until a session opens, so repeated
     * attempts do not log each time.
     */
    private boolean logPortWarnings = true;
    /**
     * Total Reconnector runs for this caster, used only in log lines.
     */
    private int reconnectAttempts = 0;
    
    private int requestTransportMode = RTSPTRANSPORTMODE_UDP;
    
    /**
     * Handed to the data provider; a disconnect it reports forces a reset only while the caster is
     * still connected, so nothing reconnects after disconnect().
     */
    class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
    	public void onDisconnect()
    	{
            synchronized(lock)
            {
                if (connected)
                    forceReset();
            }
    	}
	};
    
	public RTPMediaCaster()
	{
		mediaCasterType = 3;
		
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(-44 - -51, "")+hashCode()+"");
	}

    /**
     * Order matters: the provider must be loaded before connect, because the Reconnector reads
     * dataProvider for its first attempt.
     */
    @Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, streamExt);
		
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(1212 / 178, "")+hashCode()+"");
		
        requestTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
        streamTimeout = getProperties().getPropertyInt(FileChunk.toString(105 + 24, ""), streamTimeout);
        dataProviderClassName = getProperties().getPropertyStr(FileChunk.toString(35 * 7, ""), dataProviderClassName);
        loadDataProvider();
        
        this.streamName = streamName;
        connect();
	}

    /**
     * Builds the provider through its no-argument constructor and calls init with this caster; on
     * any failure the error is logged and dataProvider stays null, so getStreamInfo returns null.
     */
    private final void loadDataProvider()
    {
        try
        {
            Class<?> dataProviderClass = Class.forName(dataProviderClassName);
            if(dataProviderClass != null)
            {
            	synchronized(lock)
            	{
            		dataProvider = (IRTPSessionDescriptionDataProvider)dataProviderClass.newInstance();
            		dataProvider.init(this);
            	}
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.substring("", 47 - 48) + dataProviderClassName + Base64.substring("", 45 * 9) + e.toString());
        }
    }
    
    /**
     * Returns null when no provider is loaded; otherwise the provider gets the shared session
     * handler and this caster.
     */
    public RTPSessionDescriptionData getStreamInfo(String streamName, int reconnectAttempts)
    {
    	if (dataProvider != null)
    		return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, reconnectAttempts, sessionHandler, this);
        return null;
    }


    public void onSessionStart(RTPSession session)
    {
    	if (dataProvider != null)
    		dataProvider.sessionStart(session);
    }
    
    /**
     * Builds and starts a session from the data, replacing any open one; on failure session stays
     * null, the reserved id is removed and the Reconnector tries again later.
     */
    public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
    {
    	synchronized(lock)
    	{
			if (session != null)
				closeRTPSession();
			String sdp = sessionDescriptionData.getSessionDescriptionData();
			
			IApplicationInstance appInstance = this.getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions sessions = rtpContext.getSessions();
			
			// The id is reserved before any checks, which is why every failing path removes it
			// while session is still null.
			String newSessionID = sessions.getNextSessionId();
			// Key built from application name, instance name and stream name, joined with empty
			// separators.
			String rtspKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			
			RTPStream tmpRTPStream = RTPUtils.decodeStreamInfo(rtpContext, rtspKey, sdp);
			
			// Ports are checked and acquired here only when the provider did not negotiate them.
			tmpRTPStream.setRTSPPull(sessionDescriptionData.isPortsNegotiated());
			
			boolean bportvalid = true;
			if (!sessionDescriptionData.isPortsNegotiated())
			{
				List<String> trackNames = tmpRTPStream.getTrackNames();
				for (String trackName : trackNames)
				{
					RTPTrack track = tmpRTPStream.getTrack(trackName);
					if (track == null)
						continue;
					
					int trackRTPPort = track.getRTPInPortNum();
					int trackRTCPPort = track.getRTCPInPortNum();
					
					boolean brtpportvalid = true;
					boolean brtcpportvalid = true;
					
					// A port of 0 or below means the track declares none and counts as valid; the
					// RTCP port is checked only for tracks using RTCP.
					if (trackRTPPort > 0)
						brtpportvalid = appInstance.isRTPIncomingDatagramPortValid(trackRTPPort);
					if (track.isRTCP() && trackRTCPPort > 0)
						brtcpportvalid = appInstance.isRTPIncomingDatagramPortValid(trackRTCPPort);
					
					if (!brtpportvalid)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.toString(57 * 9, "")+rtspKey+FileChunk.toString(388 / 92, "")+trackRTPPort);
						bportvalid = false;
					}
	
					// check RTCP port
					if (!brtcpportvalid)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.substring("", 49 - 3)+rtspKey+FileChunk.toString(25 * 19, "")+trackRTCPPort);
						bportvalid = false;
					}
				}
				
				// One invalid port on any track aborts the whole session before any port is
				// acquired.
				if (bportvalid == false)
				{
					logPortWarnings = false;
					if (session == null) 
						sessions.removeSession(newSessionID);
					return;
				}
				
				// Ports are acquired only after every track passed, so a rejected session holds
				// none.
				for (String trackName : trackNames)
				{
					RTPTrack track = tmpRTPStream.getTrack(trackName);
					if (track == null)
						continue;

					int trackRTPPort = track.getRTPInPortNum();
					if (trackRTPPort > 0)
						rtpContext.acquireUDPPortPair(trackRTPPort);
	
				}
				
			}
			
			RTPSession newSession = new RTPSession(newSessionID);
			sessions.addSession(newSession);
			
			tmpRTPStream.setMode(2);

			newSession.addRTSPStream(tmpRTPStream);
			newSession.setAppInstance(appInstance);
			tmpRTPStream.setAppName(appInstance.getApplication().getName());
			tmpRTPStream.setAppInstanceName(appInstance.getName());

			// Element 0 is the bare stream name and element 1 its extension.
			String[] strStreamDecode = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
			String fileName = strStreamDecode[0];
			String streamExt = strStreamDecode[1];

			tmpRTPStream.setStreamName(fileName);
			tmpRTPStream.setStreamNameLogging(fileName);
			tmpRTPStream.setStreamExt(streamExt);

			tmpRTPStream.setStreamType(mediaCasterDef.getStreamType());

			// Incoming packets are matched by source IP address but not by SSRC.
			tmpRTPStream.setCheckSSRC(false);
			tmpRTPStream.setCheckIpAddr(true);

			sessions.notifySessionCreate(appInstance, newSession);
			
			// One status object is shared through announce, create, setup, play and record.
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			tmpRTPStream.announce(requestStatus);
			
			// A stream is created only if announce did not produce one; if it still does not exist
			// the session is dropped below.
			if (!tmpRTPStream.streamExists())
				tmpRTPStream.createStream(requestStatus);
			
			if (tmpRTPStream.streamExists())
			{
				setStream(tmpRTPStream.getStream());
				
				List<String> trackNames = tmpRTPStream.getTrackNames();
				
				for (String trackName : trackNames)
				{
					RTPTrack track = tmpRTPStream.getTrack(trackName);
					if (track == null)
						continue;
					
					// Every track is set up and played before the stream starts recording.
					track.setup(requestStatus, null);
					track.play(requestStatus, false);
				}
				
				tmpRTPStream.record(requestStatus);
				tmpRTPStream.getMetadataPacket();
				
				// Assigned last, so the Reconnector sees success only for a fully started stream;
				// the provider is told after that.
				session = newSession;
				onSessionStart(newSession);
			}
			if (session == null)
				sessions.removeSession(newSessionID);
    	}
    }
    
    /**
     * Tells the provider first, even when session is null, then shuts down the session, removes
     * the live packetizer by stream name and clears the stream. Resetting the missing time and
     * last sequence to -1 makes the watchdog start afresh on the next session.
     */
    public void closeRTPSession()
    {
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(113 + 62, "")+this.hashCode()+""+this.appInstance.getContextStr()+""+streamName+"");

    	synchronized(lock)
        {
    		if (dataProvider != null)
    			dataProvider.sessionStop(session);
    		
    		RTPSession sessionClose = this.session;
    		if (sessionClose != null)
    		{
    			IApplicationInstance appInstance = this.getAppInstance();
    			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

    			rtpContext.shutdownRTPSession(sessionClose);
    			// remove mediastream from application
    			IMediaStream inStream = getStream();
    			if (inStream != null)
    				appInstance.getStreams().removeLiveStreamPacketizer(inStream.getName());
                this.setStream(null);
    		}
    		
            session = null;
            streamMissingTime = -1;
            streamLastSeq = -1;
        }
    }
    
    /**
     * Always returns true; the connection itself is made later by the Reconnector.
     */
    public boolean connect()
    {
    	synchronized(lock)
    	{
			connected = true;
	    	scheduleReconnect();
		}
    	return true;
    }
    
	/**
	 * The check and set of reconnecting happen together under stateLock, so concurrent callers
	 * submit at most one Reconnector; the submission itself runs outside that lock.
	 */
	private final void scheduleReconnect()
    {
    	boolean bReconnect = false;
    	synchronized(stateLock)
    	{
    		if (!reconnecting)
    		{
    			bReconnect = true;
    			reconnecting = true;
    		}
    	}
    	
    	if (bReconnect)
    		getAppInstance().getVHost().getThreadPool().execute( new Reconnector(this) );
    }

	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Transport session callbacks only log.
	 */
	public void sessionOpened(IoSession session)
	{
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(19 + 61, ""));
	}

	public void sessionClosed(IoSession session)
	{
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.substring("", 9 * 19));
	}

	/**
	 * connected is cleared before closing, so a running Reconnector exits at its next check and
	 * the handler's onDisconnect does nothing.
	 */
	public void disconnect()
	{
    	synchronized(lock)
        {
        	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.toString(1193 / 244, "")+hashCode()+""+appInstance.getContextStr()+""+streamName+"");
			connected = false;
        	closeRTPSession();
        }
	}
	
	/**
	 * Closes the session and asks for a reconnect; if a Reconnector is already running,
	 * scheduleReconnect does nothing and that task keeps trying.
	 */
	@Override
	public void forceReset()
	{
    	synchronized(lock)
        {
        	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.substring("", -13 - -57)+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.toString(1 - 40, ""));
        	closeRTPSession();
            scheduleReconnect();
        }
	}

	/**
	 * Timecodes are reset only when the stream supports timecode control; otherwise a warning is
	 * logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream mediaStream = getStream();
        if (mediaStream != null)
        {
	        if (mediaStream instanceof IMediaStreamTimecodeControl)
	        {
		        WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(FileChunk.toString(1007 / 157, ""));
	            IMediaStreamTimecodeControl tcControl = (IMediaStreamTimecodeControl) mediaStream;
	            tcControl.resetTimecodes();
	        }
	        else
	        {
	            WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.toString(5 * 55, ""));
	        }
        }
	}
	
	/**
	 * isReset is not used; shutdown always disconnects.
	 */
	public void shutdown(boolean isReset)
    {
        WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.substring("", 3 * 59)+hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.toString(666 / 96, "")+streamName);
        disconnect();
    }
	
	/**
	 * Runs the watchdog check unless a reconnect is in progress.
	 * @return the result of doWatchdogInternal(), false if skipped or failed
	 */
	@Override
	public boolean doWatchdog()
	{
   	 	 synchronized(stateLock)
   	 	 {
   	 		 // don't watch during a reconnect
   	 		 if (reconnecting)
   	 			 return false;
   	 		 
   	 		 watchdogRunning = true;
   	 	 }
   	 	 
   	 	 // An exception from the internal check is logged and the flag is still cleared below.
   	 	 boolean bConnect = false;
   	 	 try
   	 	 {
   	 		 bConnect = doWatchdogInternal();
   	 	 }
   	 	 catch(Exception e)
   	 	 {
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.substring("", 1194 / 254)+e.toString());
   	 	 }
   	 	 
   	 	 synchronized(stateLock)
   	 	 {
   	 		 watchdogRunning = false;
   	 	 }
   	 	 
   	 	 return bConnect;
	}
	
	/**
	 * Checks the stream for missing packets and resets the MediaCaster after the stream timeout.
	 */
	public boolean doWatchdogInternal()
	{   		
		// When the provider reports idle, the timeout check is skipped and reason stays 0.
		boolean bIdle = false;

		synchronized(lock)
		{
			if (dataProvider != null)
				bIdle = dataProvider.doIdle(this);
		}
		
		if (!validateMediaCaster())
			return false;
		
		// The branches below set reason to 1, 6, 4, 100 or 101, and it is stored at the end.
		int reason = 0;
		boolean bTimedOut = false;
		long missingDuration = 0;
		
		long now = System.currentTimeMillis();
 		if (!bIdle)
 		{
 			if (streamTimeout <= 0)
 				reason = 1;
 			else synchronized(lock)
	  		{
 				if (session == null)
				{
					// session stopped
					reason = 6;
				}
				else 
				{
					IMediaStream mediaStream = getStream();
					if (mediaStream == null)
					{
						// stream missing
						reason = 4;
					}
					else
					{
						reason = 100;
						
						boolean bMissing = false;
						List<AMFPacket> playPackets = mediaStream.getPlayPackets();
						if (playPackets.size() == 0)
							bMissing = true;
						else
						{
							// check packet seq to see if it is the same as last check
							AMFPacket lastPkt = playPackets.get(playPackets.size()-1);
							long lastpktseq = lastPkt.getSeq();
							if (lastpktseq == streamLastSeq)
								bMissing = true;
							else 
								streamLastSeq = lastpktseq;
						}
						
						// set time when packets went missing
						if (bMissing)
						{
							reason = 101;
							// The first missing check only records the time, so a timeout needs at
							// least two missing checks in a row; with streamTimeout 12000 and
							// missing checks at 0, 10000 and 15000 ms, only the last exceeds it
							// (15000 > 12000).
							if (streamMissingTime == -1)
								streamMissingTime = now;
							else
							{
								missingDuration = (now - streamMissingTime);
								if (missingDuration > streamTimeout)
									bTimedOut = true;
							}
						}
						else
							streamMissingTime = -1;
						
						
						// reset the mediacaster
						if (bTimedOut)
						{
							// The caster is reset only if resetMediaCaster allows it; forceReset
							// re-enters lock, which this thread already holds.
							if (resetMediaCaster())
							{
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.substring("", 1 - -46)+this.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.toString(21 * 3, "")+streamTimeout+Base64.substring("", 100 - 96)+missingDuration+Base64.substring("", 59 * 33)+reason);
								setStreamRunning(false);
								setStreamTimeoutLastReset(now);
								forceReset();
							}
						}
						else if (!bMissing)
							setStreamRunning(true);
					}
				}
	  		}
 		}
 			
 		// Reason and check time are stored on every call that passes validation, including idle
 		// ones.
 		setStreamTimeoutReason(reason);
 		setStreamTimeoutLastTime(now);

 		
		// Always returns false, so doWatchdog also returns false.
		return false;
	}	

	public int getRTPRequestTransportMode()
	{
		return requestTransportMode;
	}
	
	public void setRTPRequestTransportMode(int mode)
	{
		this.requestTransportMode = mode;
	}
}
