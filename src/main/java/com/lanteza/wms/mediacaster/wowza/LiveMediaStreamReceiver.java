/*
 * Pulls a live stream from a remote server over a NetConnection and republishes it locally as a
 * clientless stream. init creates and publishes the local stream and then calls connect. connect
 * decodes the resolved URL into an array of endpoints and starts a Reconnector on the vhost thread
 * pool, which tries the endpoints in turn until a session opens. The protocol then runs as a chain
 * of callbacks in order: HandshakeResult sends the connect object, ConnectResult checks the reply
 * and creates a stream, StreamCreateResult issues play, and StreamOnStatus turns publish and
 * unpublish status into local notifications. The URL array, its index, tryConnect and the
 * NetConnection are guarded by the inherited lock, and the reconnector flags by lockReconnector.
 * doWatchdog watches for stalled packet sequences and resets the connection onto the next
 * endpoint.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/**
	 * When false, the Reconnector exits at its next check and sessionClosed does not start a new
	 * one.
	 */
	protected boolean tryConnect = false;
	/**
	 * Index into liveMediaStreamURL where the next Reconnector run begins. It is set to the entry
	 * after the current one when a connect is refused or the watchdog resets; with 3 URLs and
	 * current index 2 that is (2+1)%3 = 0.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector; lets startReconnector submit at most one Reconnector task at a
	 * time. Each exit path of Reconnector.run clears it.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog runs, so that the Reconnector loop skips its connect attempt for that
	 * cycle.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	/**
	 * Null before connect, after disconnect, or when decoding fails; the watchdog reports reason 3
	 * in that state.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	protected int liveMediaStreamURLIndex = 0;
	protected NetConnection netConnection = null;
    /**
     * Registered on each NetConnection the Reconnector creates, so its onResult starts the connect
     * exchange once the transport handshake finishes.
     */
    protected HandshakeResult handshakeResult = new HandshakeResult(this);
    protected IdleHandler idleHandler = new IdleHandler(this);   
	/**
	 * Timecode offset parsed from the remote publish status; cleared by resetStream at the start
	 * of each reconnect.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * Set after a publish notification is sent, so that a repeated publish status first sends a
	 * matching unpublish.
	 */
	protected boolean notifyUnpublish = false;
        
	/**
	 * When non-null, its value is sent to the server in a call right after a successful connect.
	 */
	protected String setStreamType = null; 
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	
	/**
	 * Log context text, rebuilt by the Reconnector from the application, instance and stream name
	 * of the current endpoint.
	 */
	protected String contextStr = Base64.substring("", 20 - -58);

	public LiveMediaStreamReceiver()
    {
	    // Only sets the inherited caster type; all stream and connection setup happens later in
	    // init.
	    mediaCasterType = 1;
	    WMSLoggerFactory.getLogger(CLASS).debug(Base64.substring("", 43 * 55));
    }
	
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String name, String streamParams)
    {
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, name, streamParams);

		WMSProperties props = getProperties();
		if(props!=null)
		{
			streamTimeout = props.getPropertyInt(FileChunk.toString(57 * 15, ""), streamTimeout);
			setStreamType = props.getPropertyStr(FileChunk.toString(23 * 37, ""), setStreamType);
			
			callFCSubscribe = props.getPropertyBoolean(FileChunk.toString(17 * 37, ""), callFCSubscribe);
			// The same field is read from two keys; the second read takes the first result as its
			// default, so the second key wins when both are set.
			callFCSubscribe = props.getPropertyBoolean(FileChunk.toString(71 + 23, ""), callFCSubscribe);
			
			removeDefaultAppInstance = props.getPropertyBoolean(Base64.substring("", 30 - -5), removeDefaultAppInstance);
		}

		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream newStream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterItem.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, newStream, FileChunk.toString(126 - 83, ""), "", 200, null);

		boolean isRecord = false;
		boolean isAppend = newStream.isAppend();
		// The stream is marked open and neither playing nor recording, so it acts as a live source
		// fed by the remote connection.
		newStream.setOpen(true);
		newStream.setPlay(false);
		newStream.setRecord(isRecord);
		newStream.setAppend(isAppend);
		newStream.setName(name);
		newStream.setExt(streamParams);
		newStream.setQueryStr("");
		
		// Attaches the packetizer and repeater names from the stream item; the watchdog later uses
		// them to choose how it detects a stall.
		newStream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		
		setStream(newStream);
	    WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(469 / 108, "")+name+Base64.substring("", 59 - -48)+newStream.getName());

		String nameLC = name.toLowerCase();
		// A name that starts with any of four fixed prefixes only produces a warning; setup
		// continues unchanged.
		if (nameLC.startsWith(Base64.substring("", 185 / 56)) || nameLC.startsWith(Base64.substring("", 55 * 57)) || nameLC.startsWith(Base64.substring("", 11 * 61)) || nameLC.startsWith(FileChunk.toString(85 - 37, ""))){
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 95 + 8)+name+Base64.substring("", -17 - 6));
		}

		// Announces the publish before connecting, so players can attach to the stream while the
		// remote side is still being reached.
		newStream.notifyActionPublish(name, isRecord, isAppend);

		String mcName = mediaCasterItem.idStringToName(name);
		MediaCasterStreamId mci = MediaCasterItem.parseIdString(mcName);
		// The id string is reduced to its name part, which is the URL that connect resolves and
		// decodes.
		connect(mci.getName());
    }

	/**
	 * Moves the next reconnect start to the entry after the current one, wrapping with the array
	 * length. ConnectResult uses it before closing a refused session.
	 */
	private final void advanceTryConnectStart()
    {
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
    }

	/**
	 * Resolves any stream alias, decodes the result into endpoints and starts the Reconnector from
	 * index 0. It returns false and clears tryConnect when decoding yields null, so no reconnect
	 * is attempted.
	 */
	public boolean connect(String url)
	{
		boolean success = false;
		
		ApplicationInstance ai = (ApplicationInstance)appInstance;
		String resUrl = ai.internalResolveStreamAlias(url, this);
		
		// startReconnector takes lockReconnector while this lock is held, so the lock order here
		// is lock, then lockReconnector.
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(resUrl);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 80 - 11)+resUrl+""+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				success = true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(35 * 17, ""));
				tryConnect = false;
			}
		}
		
		return success;
	}
	
	/**
	 * Re-decodes the endpoint list from the current caster id. Neither the index nor the
	 * reconnector state changes.
	 */
	public void resolveURL()
	{
		String idName = mediaCasterDef.idStringToName(mediaCasterId);
		MediaCasterStreamId mci = MediaCasterItem.parseIdString(idName);
		String mcName = mci.getName();
		ApplicationInstance ai = (ApplicationInstance)appInstance;
		String resUrl = ai.internalResolveStreamAlias(mcName, this);
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(resUrl);
		}
	}

	/**
	 * The flag is flipped under lockReconnector, but the task is submitted outside it, so a second
	 * caller sees the flag set and does nothing.
	 */
	private final void startReconnector()
    {
		boolean doStart = false;
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;	        	
				doStart = true;
			}
		}

		if (doStart)
		{
        	Reconnector reconnector =  new Reconnector(this);
        	getStream().getStreams().getVHost().getThreadPool().execute(reconnector);
		}
    }

	/**
	 * Connects the current NetConnection to the current endpoint with the configured timeout,
	 * passing a new HandshakeResult. It returns the opened session, or null when the connect
	 * throws.
	 */
	private final IoSession connectCurrentUrl()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.substring("", -40 - 27)+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		
		if (liveMediaStreamURL == null)
		{
			return null;
		}
		
		int connTimeMs = this.getMediaCasterDef().getConnectionTimeout();

		IoSession session = null;
		String domain = null;
		int port = -1;
		try 
		{
			synchronized(lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				// Holding the lock keeps the Reconnector or a reset from changing the index or
				// array between reading the domain and port and connecting.
				netConnection.connect(domain, port, connTimeMs, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 9 * 19)+domain+""+port+ Base64.substring("", 26 + 53)+e.toString());
		}
		
		return session;
	}

	/**
	 * Closes the current session, resets timecodes and tells players the stream stopped, then
	 * restarts the Reconnector from startIndex when tryConnect is still set.
	 */
	public void resetConnection(int startIndex)
    {
		synchronized(lock)
		{
			tryConnectStart = startIndex;
			
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(-11 - 34, "")+session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			resetStreamTimecodes();
			getAppInstance().getStreams().notifyPlayUnpublish(getStream());
			
			// startReconnector does nothing when a task is already running, so repeated resets do
			// not stack reconnect loops.
			if(tryConnect)
				startReconnector();
		}
    }

	@Override
	public void forceReset()
	{
		// Restarts from the first endpoint.
		resetConnection(0);
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset; any other stream only
	 * logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.substring("", 57 * 53));
				IMediaStreamTimecodeControl stc = (IMediaStreamTimecodeControl)stream;
				stc.resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.toString(425 / 137, ""));
			}
		}
	}
	
	/**
	 * Clears per-connection state before each reconnect. A streamMissingTime of -1 means no stall
	 * is being timed, and a streamLastSeq of -1 forces the next watchdog check to accept any
	 * sequence as new.
	 */
	public void resetStream()
    {
		IMediaStream stream = getStream();
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);
		
		if (stream != null)
		{
			// Closing and then reopening the stream under its own monitor drops old packets while
			// keeping the stream usable for the next connection.
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.substring("", 877 / 234)+stream.getName());
			}
		}
    }
	
	/**
	 * Permanent teardown. Clearing the URL and tryConnect first makes a running Reconnector exit
	 * and stops sessionClosed from reconnecting. The local stream is then stopped, unpublished and
	 * removed from the stream map. A failure during teardown is logged, and the stream is still
	 * removed and detached.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 152 / 47)+session);

			liveMediaStreamURL = null;
			tryConnect = false;
			
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int streamIndex = getStream().getSrc();
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.toString(40 - 50, "")+e.toString());
				}
				streams.removeStream(streamIndex);
				setStream(null);
			}
		}
	}

	/**
	 * Player registration has no effect on this caster.
	 */
	public void registerPlayer(IMediaStreamPlay play) {}

	public void unregisterPlayer(IMediaStreamPlay play) {}

	public void sessionOpened(IoSession session)
    {
		WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 75 - 32));
    }

	/**
	 * Reconnects only when the closed session is the current one and tryConnect is still set, so a
	 * session closed by disconnect or an old session does not start another loop.
	 */
	public void sessionClosed(IoSession session)
    {
		WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 94 - 79));
		synchronized(lock)
		{
			boolean isCurrent = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 936 / 172)+isCurrent+Base64.substring("", 31 - 51)+tryConnect);
			if(isCurrent && tryConnect)
				startReconnector();
		}
    }

	/**
	 * waitForStop is not used; the disconnect runs synchronously.
	 */
	public void shutdown(boolean waitForStop)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(-60 - 20, "")+liveMediaStreamURL);
		disconnect();
	}

	public long getStreamTimecodeOffset() {
    	return streamTimecodeOffset;
    }

	/**
	 * Read under the lock because each Reconnector run replaces netConnection.
	 */
	public NetConnection getNetConnection()
    {
    	WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 27 * 37));
    	NetConnection nc = null;
		synchronized(lock)
		{
			nc = netConnection;
		}
    	return nc;
    }

	public boolean isTryConnect()
    {
    	return tryConnect;
    }

	public void setTryConnect(boolean tryConnect)
    {
    	this.tryConnect = tryConnect;
    }

	public int getTryConnectStart()
    {
    	return tryConnectStart;
    }

	public void setTryConnectStart(int tryConnectStart)
    {
    	this.tryConnectStart = tryConnectStart;
    }

	public boolean isReconnectorRunning()
    {
    	boolean isRunning = false;
    	synchronized(lockReconnector)
    	{
    		isRunning = isReconnectorRunning;
    	}
    	return isRunning;
    }

	public int getLiveMediaStreamURLIndex()
    {
    	return liveMediaStreamURLIndex;
    }

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
    {
    	this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
    }

	public String getSetStreamType() {
    	return setStreamType;
    }

	public void setSetStreamType(String setStreamType) {
    	this.setStreamType = setStreamType;
    }

	@Override
	public boolean isStreamIsRunning() {
    	return streamIsRunning;
    }

	@Override
	public void setStreamIsRunning(boolean streamIsRunning) {
    	this.streamIsRunning = streamIsRunning;
    }
	
	public void setStreamTimecodeOffset(long streamTimecodeOffset) {
    	this.streamTimecodeOffset = streamTimecodeOffset;
    }
	
	/**
	 * Returns -2 when no NetConnection has been created yet.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
		{
			return nc.getLastValidateTime();
		}
		return -2L;
	}
	
	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
		{
			return nc.getLastIdlePingTime();
		}
		return -2L;
	}

	/**
	 * Skips the check and returns false while a Reconnector is running. Otherwise it marks the
	 * watchdog as active so the Reconnector skips attempts meanwhile, and it clears that mark even
	 * when the check throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if(isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}

		boolean waitForStart = false;
		try
		{
			waitForStart = doWatchdogInternal();	            	        	        	        	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 53 * 39)+e.toString());
		}

		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}

		return waitForStart;
	}

	/**
	 * Adds this connection's IO counts to the application totals, then classifies the stream
	 * state. Reason 1 means the timeout is disabled, 3 means no URL, 2 means no session, 4 means
	 * no stream, 100 means data is flowing and 101 means a stall. After a stall that outlasts
	 * streamTimeout it resets onto the next endpoint. It returns false on every path.
	 */
	public boolean doWatchdogInternal()
    {
		try
		{
			synchronized(lock)
			{
				if (getStream() != null && netConnection != null)
				{
					IApplicationInstance ai = getAppInstance();
					if (ai != null)
					{
						IOPerformanceCounter perf = ai.getIOPerformanceCounter();
						netConnection.addIOPerformance(perf);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 577 / 161)+e.toString());
		}

		if (!validateMediaCaster())
		{
	        return false;
		}

		boolean waitForStart = false;
		boolean streamMissing = false;

        long curTime = System.currentTimeMillis();
        int streamReasonCode = 0;
        if (streamTimeout <= 0)
        {
        	streamReasonCode = 1;
        }
        else
        {
    		synchronized(lock)
    		{
    	        if (liveMediaStreamURL == null)
    	        {
    	        	streamReasonCode = 3;
    	        }
    	        else
    	        {
        			IoSession session = getLastSession();
        			if(session == null)
        			{
        				streamReasonCode = 2;
        			}
        			else
        			{
        				IMediaStream stream = getStream();
        				if (stream == null)
        				{
        					streamReasonCode = 4;
        				}
        				else
        				{
        					streamReasonCode = 100;
        					
			    	        streamMissing = false;
			
			            	// With a repeater, progress is measured by the packetizer's last
			            	// repeater sequence; without one, by the sequence of the newest play
			            	// packet. An unchanged sequence since the last check counts as
			            	// missing.
			            	if (stream.getLiveStreamRepeater() != null)
			    	        {
			            		String packetizerName = stream.getLiveStreamPacketizer();
			    	            if (packetizerName != null)
			    	            {
			    	            	String streamName = stream.getName();
				                    if (streamName != null)
				                    {
				                    	String streamNameClean = MediaCasterItem.parseIdString(streamName).getName();
					                	// A cleaned name that contains a fixed marker is decoded
					                	// back to the bare stream name; the name is kept when
					                	// decoding returns null.
					                	if (streamNameClean.indexOf(Base64.substring("", 115 - 41)) >= 0)
					                	{
					                		String streamNameOut = LiveMediaStreamURL.decodeURLToStreamName(streamNameClean);
					                		if (streamNameOut != null)
					                		{
					                			streamNameClean = streamNameOut;
					                		}
					                	}
					                	
					                    MediaStreamMap streams = stream.getStreams();
					            		ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameClean, packetizerName, false);
					                    if (liveStreamPacketizer == null)
					                    {
					    		        	streamMissing = true;
					                    }
					                    else
					                    {
					                    	long newSeq = liveStreamPacketizer.getRepeaterLastSeqence();
						    		        if (newSeq != streamLastSeq)
						    		        {
						    		        	streamLastSeq = newSeq;
						    		        }
						    		        else
						    		        {
						    		        	streamMissing = true;
						    		        }
					                    }
				                    }
			    	            }
			    	        }
			            	else
			            	{
			    	            List playPackets = stream.getPlayPackets();
			    		        if (playPackets.size() == 0)
			    		        {
			    		        	streamMissing = true;
			    		        }
			    		        else
			    		        {
			    		        	AMFPacket packet = (AMFPacket)playPackets.get(playPackets.size()-1);
			    		        	long newSeq = packet.getSeq();
			    		        	if (newSeq != streamLastSeq)
			    		        	{
			    		        		streamLastSeq = newSeq;
			    		        	}
			    		        	else
			    		        	{
			    		        		streamMissing = true;
			    		        	}
			    		        }
			            	}
			
			    	        if (streamMissing)
			    	        {
								streamReasonCode = 101;

			    	        	// Example with streamTimeout 12000: the first missing check at
			    	        	// t=1000 stores 1000, and at t=14000 the gap 13000 exceeds 12000,
			    	        	// so a reset is requested.
			    	        	if (streamMissingTime == -1)
			    	        	{
			    	        		streamMissingTime = curTime;
			    	        	}
			    	        	else if (curTime - streamMissingTime > streamTimeout)
			    	        	{
			    	        		waitForStart = true;
			    	        	}
			    	        }
			    	        else
			    	        {
			    	        	// Any new sequence restarts the stall timer.
			    	        	streamMissingTime = -1;
			    	        }
			
			    	        // do reset
			    	        if (waitForStart)
			    	        {
			    	        	setStreamRunning(false);
			    	        	
			    	        	// The length check keeps the modulo below from dividing by zero,
			    	        	// and resetMediaCaster can veto the reset.
			    	        	if (liveMediaStreamURL.length > 0 && resetMediaCaster())
			    	        	{
			    	        		setStreamTimeoutLastReset(curTime);
			    	        		
	    	        				// This local shadows the field; the field changes only when
	    	        				// resetConnection stores it.
	    	        				int tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
				            		WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 60 - -49));
				            		resetConnection(tryConnectStart);
			    	        	}
			    	        }
			    	        else if (!streamMissing)
			    	        {
			    	        	setStreamRunning(true);
			    	        }
        				}
        			}
    	        }
    		}
        }

        setStreamTimeoutReason(streamReasonCode);	        
        setStreamTimeoutLastTime(curTime);
        return false;
    }

	/**
	 * Sends a validation ping when the connection has been idle for more than 10 s and no ping is
	 * pending. For example, a last validation at 5000 and an idle event at 16000 give 11000 >
	 * 10000, so a ping is sent. The first idle event, seeing 0, only stamps the time.
	 */
	class IdleHandler implements INetConnectionIdle
    {
		private LiveMediaStreamReceiver receiver = null;

		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver receiver)
        {
			this.receiver = receiver;
        }

		public void onIdle(INetConnection inc,IoSession session)
		{
			long curTime = System.currentTimeMillis();
			long lastValidateTime = inc.getLastValidateTime();
			long validateTimeout = 10000;
			if (lastValidateTime == 0)
			{
				inc.setLastValidateTime(curTime);
			}
			else if((inc.isValidatingConnection() == false) && (validateTimeout > 0) && (curTime - lastValidateTime > validateTimeout))
			{
				if (MediaCaster.debugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(-12 - 29, "")+contextStr+Base64.substring("", 85 + 73));
				}
				// The validating flag and the stamped time together block further pings until
				// PingResult clears the flag.
				inc.setValidatingConnection(true);
				long timeId = System.currentTimeMillis();
				inc.setLastValidateTime(timeId);				
				inc.ping(new PingResult(inc, timeId));				
			}
		}

		public void onSessionOpened(INetConnection inc,IoSession session)
		{
			sessionOpened(session);			
		}

		public void onSessionClosed(INetConnection inc,IoSession session)
		{
			sessionClosed(session);
		}
    }

	/**
	 * Records the bytes written and the first pending write id at ping time, so onResult can tell
	 * whether the connection moved data while the ping was out.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long validateTime = 0;
		private long writtenBytes = 0;
		private long firstWriteId = -1;

		public PingResult(INetConnection netConnection, long timeId)
		{
			this.validateTime = timeId;
			IoSession session = ((NetConnection)netConnection).getSession();
			if(session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteId = session.getFirstWriteRequestId();
			}
		}

		/**
		 * A ping that comes back unconfirmed normally resets to the first endpoint. It counts as
		 * confirmed when bytes were written since the ping, for example 5000 then 5200, or when a
		 * later validation restamped the time. Those checks run only when the pending write id
		 * changed since the last ping or none was recorded.
		 */
		public void onResult(INetConnection inc, long pingId, int pingTimeMs, boolean validatingConnection)
		{
			IoSession session = ((NetConnection)inc).getSession();
			long newWrittenBytes = 0;
			long newFirstWriteId = -1;
			long lastPingWriteId = ((NetConnection)inc).getLastPingWriteId();
			if(session != null)
			{
				newWrittenBytes = session.getWrittenBytes();
				newFirstWriteId = session.getFirstWriteRequestId();
			}
			if (MediaCaster.debugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(39 * 5, "")+contextStr+FileChunk.toString(13 - 59, "")+validatingConnection);
			}
			
			if (!validatingConnection && (lastPingWriteId == -1 || lastPingWriteId != newFirstWriteId))
			{
				if (writtenBytes > 0 && newWrittenBytes > 0 && writtenBytes != newWrittenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(-51 - -7, "")+inc.getClientId()+Base64.substring("", 7 - -48)+writtenBytes+ ""+newWrittenBytes);

					validatingConnection = true;
				}

				if (validateTime != inc.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.toString(17 * 53, "")+inc.getClientId()+Base64.substring("", 53 * 63)+validateTime+ ""+inc.getLastValidateTime());

					validatingConnection = true;
				}
			}

			((NetConnection)inc).setLastPingWriteId(newFirstWriteId);

			if(!validatingConnection)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 127 + 14));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.substring("", 110 + 113));
				// Clearing the flag and restamping the time makes the idle handler wait another
				// full 10 s before pinging again.
				inc.setValidatingConnection(false);
				inc.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Runs after the transport handshake. It installs the idle handler and builds the connect
	 * object from the current endpoint, then sends it with a ConnectResult to continue the chain.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		public HandshakeResult(LiveMediaStreamReceiver obj)
		{
			receiver = obj;
		}
		
		public void onResult(INetConnection client, RequestFunction function, AMFDataList params)
		{
			AMFDataObj connectObj = new AMFDataObj();

			netConnection.setIdleHandler(idleHandler);			
		
			String app = null;
			String url = null;
			String queryStr = "";
			synchronized(lock)
			{
				String appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				String appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An endpoint without an instance gets a fixed default. The instance is appended
				// to the application unless removeDefaultAppInstance is set and the instance
				// equals a fixed string.
				if (appInstance.length() == 0)
					appInstance = FileChunk.toString(66 + 94, "");
				app = appName;
				if (!removeDefaultAppInstance || !FileChunk.toString(65 + 93, "").equals(appInstance))
					app += ""+appInstance;
				
		        // The application's repeater query string, when set, is trimmed, shortened at its
		        // start and appended to the app name when anything is left.
		        String qStr = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
		        if (qStr != null)
		        {
		        	qStr = qStr.trim();
		        	if (qStr.startsWith(""))
		        	{
		        		qStr = qStr.substring(1);
		        	}
		        	if (qStr.startsWith(""))
		        	{
		        		qStr = qStr.substring(1);
		        	}
		        	if (qStr.length() > 0)
		        	{
		        		queryStr = ""+qStr;
		        	}
		        }
				// The URL entry and the app entry are read under the lock so both match the same
				// endpoint index.
				url = Base64.substring("", 161 / 48) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + ""+app+queryStr;
			}

			AMFDataItem item = new AMFDataItem(app + queryStr);
			connectObj.put(Base64.substring("", 902 / 176), item);			

			item = new AMFDataItem(FileChunk.toString(25 * 59, ""));
			connectObj.put(FileChunk.toString(-64 - -10, ""), item);			

			item = new AMFDataItem(FileChunk.toString(107 + 120, ""));
			connectObj.put(FileChunk.toString(3 - 60, ""), item);			

			item = new AMFDataItem(url);
			connectObj.put(Base64.substring("", 95 + 9), item);			

			item = new AMFDataItem(false);
			connectObj.put(FileChunk.toString(21 * 61, ""), item);				

			// The remaining entries are fixed values sent with every connect.
			item = new AMFDataItem(3191.0);
			connectObj.put(FileChunk.toString(15 * 15, ""), item);
			
            item = new AMFDataItem(252.0);
			connectObj.put(FileChunk.toString(81 - 34, ""), item);

			item = new AMFDataItem();
			connectObj.put(FileChunk.toString(3 * 31, ""), item);				
			
            item = new AMFDataItem(4096.0);
			connectObj.put(FileChunk.toString(119 + 67, ""), item);

            item = new AMFDataItem(1);
			connectObj.put(FileChunk.toString(49 - 61, ""), item);

			if (MediaCaster.debugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.toString(49 + 80, "")+contextStr+Base64.substring("", 23 * 49)+app+queryStr);
			}
			client.callConnect(new ConnectResult(receiver), connectObj);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.substring("", 8 + 86));
		}
	}
	
    /**
     * Handles the connect reply. On the expected status code it answers an optional challenge,
     * records the client id, optionally sends the stream type, and asks for a stream. Any other
     * code, or a missing info object, advances the start index and closes the session.
     * sessionClosed then reconnects from the next endpoint.
     */
    class ConnectResult extends ModuleBase implements INetConnectionCallResult
    {
		LiveMediaStreamReceiver receiver = null;

		public ConnectResult(LiveMediaStreamReceiver obj)
        {
			receiver = obj;
        }

		public void onResult(INetConnection client, RequestFunction function, AMFDataList params)
        {
			AMFDataObj info = getParamObj(params, 3);
			if(info != null)
			{
				int capabilities = 0;
				if(info.containsKey(FileChunk.toString(53 * 13, "")))
				{
					// AMF numbers arrive as Double, so the value is narrowed to int; without the
					// key, capabilities stay 0.
					capabilities = ((Double)info.get(Base64.substring("", 69 + 102)).getValue()).intValue();
				}
				LiveMediaStreamReceiver.this.netConnection.setLiveRepeaterCapabilities(capabilities);
				
				info.getString(Base64.substring("", 50 - 34));
				String code = info.getString(FileChunk.toString(54 - 44, ""));
				if (MediaCaster.debugLog)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.substring("", 5 * 31)+LiveMediaStreamReceiver.this.contextStr+Base64.substring("", -57 - 17)+code);
				}
				if(code.equals(FileChunk.toString(15 * 49, "")))
				{
					String challenge = info.getString(FileChunk.toString(66 - 36, ""));
					if(challenge !=null)
					{
						String postChallenge = null;
						// The challenge can be answered only when the application defines the key
						// property; otherwise a warning is logged and the connection goes on
						// without a reply.
						String password = LiveMediaStreamReceiver.this.appInstance.getProperties().getPropertyStr(FileChunk.toString(1117 / 242, ""));
						if(password == null)
						{
							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).warn(FileChunk.toString(1233 / 245, ""));
						}
						else
						{
							try
							{	
								// A decrypt failure is swallowed and leaves postChallenge null,
								// which takes the warning branch below.
								postChallenge = TEA.decrypt(challenge, password);
							}
							catch(Exception e){}
						
							if(postChallenge == null)
							{
								WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).warn(FileChunk.toString(789 / 179, ""));
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.toString(117 - 18, ""));
								client.call(FileChunk.toString(33 * 41, ""), null, new AMFDataItem(postChallenge));
							}
						}
					}

					int clientId = info.getInt(Base64.substring("", 8 + 104));
					client.setClientId(clientId);					
					if (MediaCaster.debugLog)
					{
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.substring("", 19 - 1)+LiveMediaStreamReceiver.this.contextStr+Base64.substring("", 17 * 25)+clientId);
					}
					
					if (LiveMediaStreamReceiver.this.setStreamType != null)
					{
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(Base64.substring("", 1 + 126)+LiveMediaStreamReceiver.this.setStreamType);
						client.call(Base64.substring("", 500 / 88), null, new AMFDataItem(LiveMediaStreamReceiver.this.setStreamType));
					}
					
					if (MediaCaster.debugLog)
					{
						WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.toString(13 * 19, "")+LiveMediaStreamReceiver.this.contextStr+FileChunk.toString(63 * 31, "")+clientId);
					}
					// Stream creation continues in StreamCreateResult when the server replies.
					client.call(FileChunk.toString(78 + 32, ""), new StreamCreateResult(receiver));
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.toString(49 * 15, "")+code);

					advanceTryConnectStart();
					IoSession session = LiveMediaStreamReceiver.this.getLastSession();
					if(session != null)
					{
						session.close();
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.substring("", 622 / 148));

				advanceTryConnectStart();
				IoSession session = LiveMediaStreamReceiver.this.getLastSession();
				if(session != null)
				{
					session.close();
				}
			}
        }
    }

    /**
     * Connection loop run on the vhost thread pool. Each pass sleeps at least 100 ms and then
     * tries one endpoint. The loop ends on success, or when the URL is cleared, tryConnect is off
     * or the stream item is no longer valid.
     */
    class Reconnector implements Runnable
    {
    	private LiveMediaStreamReceiver receiver = null;

		public Reconnector(LiveMediaStreamReceiver receiver)
        {
			this.receiver = receiver;
        }

		public void run()
        {
			try
			{
				// Clears the previous connection's stream state before a new NetConnection
				// replaces the old one.
				resetStream();

				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = receiver.getStream();

				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);

				synchronized(lock)
				{
					liveMediaStreamURLIndex = tryConnectStart;
					// The modulo keeps a stale start index inside the current array; with 2 URLs,
					// a start of 3 becomes 1.
					liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
					String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String strName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();

					contextStr = application + "" + appInst + "" + strName;
				}
				
				while (true)
				{
					long curTime = System.currentTimeMillis();

					int reconnectDelay = getReconnectDelay(curTime);

					reconnectDelay = Math.max(reconnectDelay, 100);

					WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(433 / 65, "")+reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);	            	        	        	        	

					synchronized(lockReconnector)
					{
						// While the watchdog runs, this pass is skipped, and the loop sleeps again
						// before retrying.
						if(isReconnectorWatchdog)
							continue;
					}

					boolean validateURL = true;
					MediaCasterStreamItem mcsi = getMediaCasterStreamItem();
					validateURL = mcsi.isValid();
				
					curTime = System.currentTimeMillis();
					setConnectLastAttempt(curTime);	            	        	        
					resetStreamTimeout();
				
					synchronized(lock)
					{
						// The running flag is cleared before returning so that a later
						// startReconnector can launch a new task.
						if(liveMediaStreamURL == null || !tryConnect || !validateURL)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}

						ApplicationInstance ai = (ApplicationInstance)appInstance; 
						ai.notifyMediaCasterConnectStart(receiver);
						IoSession session = connectCurrentUrl();
						if(session != null)
						{
							setConnectLastSuccess(curTime);
							// The session is registered with the caster before the flag is
							// cleared, so sessionClosed and the watchdog see it as current.
							addSession(session);
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							ai.notifyMediaCasterConnectSuccess(receiver);
							return;
						}
						else
						{
							ai.notifyMediaCasterConnectFailure(receiver);
						}

						// After a failure the next endpoint is tried, wrapping around. With 3 URLs
						// starting at 2 the order is 2, 0, 1, 2, and so on until one connects or
						// the loop is stopped.
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String strName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = application + "" + appInst + "" + strName;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 35 + 33)+e.toString());
				e.printStackTrace();
				// Any exception, including an interrupted sleep, ends the loop; clearing the flag
				// lets a later reset start a new one.
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
        }
    }

	/**
	 * Takes the new stream id from the reply and binds a local stream to this connection with
	 * status callbacks. It then sends the optional subscribe and packetizer calls and finally play
	 * for the current endpoint's stream name.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
    {
		LiveMediaStreamReceiver receiver = null;

		public StreamCreateResult(LiveMediaStreamReceiver obj)
        {
			receiver = obj;
        }

		public void onResult(INetConnection client, RequestFunction function, AMFDataList params)
        {
			int streamId = params.getInt(3);
			IMediaStream stream = client.getStreams().getStream(client, streamId, true);
			if (MediaCaster.debugLog)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(Base64.substring("", 88 + 81)+LiveMediaStreamReceiver.this.contextStr+FileChunk.toString(-54 - -30, "")+stream);
			}
			if (stream != null)
            {
				stream.setNetConnection(client);            	        	        
				StreamOnStatus status = new StreamOnStatus(receiver);
				stream.registerOnStatus(status);
				StreamOnPlayStatus playStatus = new StreamOnPlayStatus(receiver);
				stream.registerOnPlayStatus(playStatus);
				
				String appName = null;
				synchronized(LiveMediaStreamReceiver.this.lock)
				{				
					// Read under the lock because the Reconnector or a reset may change the index
					// concurrently.
					appName = LiveMediaStreamReceiver.this.liveMediaStreamURL[LiveMediaStreamReceiver.this.liveMediaStreamURLIndex].getStreamName();
				}
				
				if (LiveMediaStreamReceiver.this.callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(Base64.substring("", -11 - 3));
					client.call(Base64.substring("", 120 + 91), null, appName);
				}
				
				String liveStreamPacketizer = LiveMediaStreamReceiver.this.mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveStreamRepeater = LiveMediaStreamReceiver.this.mediaCasterStreamItem.getLiveStreamRepeater();
				if (liveStreamPacketizer != null)
				{
					// Sent only when a packetizer is configured; the repeater name goes with it
					// and may be null.
					client.call(Base64.substring("", 82 + 76), stream, null, liveStreamPacketizer, liveStreamRepeater);
				}
				
				if (MediaCaster.debugLog)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.toString(1076 / 174, "")+LiveMediaStreamReceiver.this.contextStr+Base64.substring("", -15 - 26)+appName);
				}
				client.call(Base64.substring("", 324 / 48), stream, null, appName);
            }
        }
    }

    /**
     * Maps remote status codes to local notifications. One code marks the start of remote
     * publishing and records an optional timecode offset. Another marks the end, resetting
     * timecodes and notifying unpublish. Messages with fewer than four parameters are ignored.
     */
    class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
    {
		LiveMediaStreamReceiver receiver = null;

		public StreamOnStatus(LiveMediaStreamReceiver obj)
        {
			receiver = obj;            	        	        
        }

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
        {
			if (3 < params.size()) 
			{
				AMFDataObj obj = params.getObject(3);
				String code = obj.getString(Base64.substring("", 71 - 3));
				if (MediaCaster.debugLog)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.toString(1236 / 198, "")+LiveMediaStreamReceiver.this.contextStr+FileChunk.toString(1726 / 251, "")+code);
				}
				if (code.equals(FileChunk.toString(15 * 19, "")) == true)
				{
					// A repeated publish status first sends an unpublish, so players see a clean
					// restart instead of two publishes in a row.
					if(LiveMediaStreamReceiver.this.notifyUnpublish)
					{
						LiveMediaStreamReceiver.this.resetStreamTimecodes();
						receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
						LiveMediaStreamReceiver.this.notifyUnpublish = false;
					}
					
					long streamTimecodeOffset = 0;

					if(obj.containsKey(Base64.substring("", 37 - 13)))
					{
						try {
							String timecode = obj.getString(FileChunk.toString(53 - 27, ""));
							if(timecode != null)
							{
								// The last character of the timecode is removed before parsing;
								// for a value of 1500 followed by one character the offset is
								// 1500. A parse failure is logged and the offset stays 0.
								if(timecode.endsWith(""))
									timecode = timecode.substring(0, timecode.length()-1);
								streamTimecodeOffset = Long.parseLong(timecode);
							}
							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(FileChunk.toString(53 * 47, "")+streamTimecodeOffset);
						}
						catch(Exception e) {
							WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).error(Base64.substring("", 165 / 45)+e.toString());
						}
					}
					LiveMediaStreamReceiver.this.streamTimecodeOffset = streamTimecodeOffset;

					receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
					LiveMediaStreamReceiver.this.notifyUnpublish = true;
				}

				if (code.equals(Base64.substring("", 31 * 29)) == true)
				{
					LiveMediaStreamReceiver.this.resetStreamTimecodes();
					receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
					LiveMediaStreamReceiver.this.notifyUnpublish = false;
				}
				
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).debug(Base64.substring("", 68 - 38)+code);
			}
        }
    }

    /**
     * Reads the play status code from the first parameter object and only logs it when debug
     * logging is on.
     */
    class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
    {
		LiveMediaStreamReceiver receiver = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver obj)
        {
			receiver = obj;            	        	        
        }

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
        {
			String code = params.getObject(1).getString(FileChunk.toString(123 - 31, ""));
			if (MediaCaster.debugLog)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.CLASS).info(FileChunk.toString(15 * 57, "")+LiveMediaStreamReceiver.this.contextStr+FileChunk.toString(-41 - -49, "")+code);
			}
        }
    }
}
