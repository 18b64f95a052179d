/*
 * Manages RTP publishing sessions that clients open and close by a caller-chosen key, and can also
 * run a background multicast listener thread. setupRTPChannel closes any session already held
 * under the key, builds a new one with createSession, and sends the filled-in stream object back
 * to the client. Three maps cross-reference key, session id and client id, so a session can be
 * found from either a key or a disconnecting client. All of these maps are guarded by one lock. On
 * application stop, the listener is stopped and every recorded session is closed.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Set in onAppStart and read by closeSession to reach the virtual host's RTP context, so
	 * sessions can only be closed after the application has started.
	 */
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Maps each caller key to the id of the RTP session it created.
	 */
	private Map<String, String> sessionIds = new HashMap<String, String>();
	/**
	 * Holds one key per client, so a second setup by the same client under another key overwrites
	 * this entry and disconnect then closes only the latest key.
	 */
	private Map<Integer, String> clientKeys = new HashMap<Integer, String>();
	/**
	 * Reverse of clientKeys, used by closeSession to remove the client's entry when given only a
	 * key.
	 */
	private Map<String, Integer> clientIds = new HashMap<String, Integer>();
	
	/**
	 * Guards all three maps; Java monitors are reentrant, so closeSession and createSession can
	 * re-enter it from callers that already hold it.
	 */
	Object lock = new Object();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSLogger logger = getLogger();
		
		logger.info(Base64.substring("", 48+112));
		
		this.appInstance = appInstance;
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		WMSLogger logger = getLogger();
		
		logger.info(Base64.substring("", 117-41));
		
		if (this.sapListener != null)
			this.sapListener.quit();
		this.sapListener = null;
		
		synchronized(lock)
		{
			// closeSession removes entries from sessionIds, so iterate over a copy
			for(String key : new ArrayList<String>(sessionIds.keySet()))
				closeSession(key);
			sessionIds.clear();
		}
	}	
	
	/**
	 * Starts the listener as a daemon so it does not keep the JVM alive; a second call while one
	 * exists only logs.
	 */
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		WMSLogger logger = getLogger();
		if (this.sapListener == null)
		{
			this.sapListener = new RTPSAPListener();
			this.sapListener.setDaemon(true);
			this.sapListener.start();
		}
		else
			logger.info(Base64.substring("", 33 * 59));
			
	}
	
	/**
	 * quit closes the socket, which ends the thread's blocking receive, and the field is cleared
	 * so a later start creates a new thread.
	 */
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (this.sapListener != null)
			this.sapListener.quit();
		this.sapListener = null;
		
	}
	
	public void onDisconnect(IClient client)
	{
		synchronized(ModuleRTPManager.this.lock)
		{
			// Boxed so the lookup matches the Integer keys of clientKeys.
			Integer clientId = new Integer(client.getClientId());
			
			if (this.clientKeys.containsKey(clientId))
			{
				String key = clientKeys.get(clientId);
				closeSession(key);
			}
		}
	}
	
	private final void closeSession(String key)
	{
		WMSLogger logger = getLogger();
		synchronized(ModuleRTPManager.this.lock)
		{
			try
			{
				// Map entries are removed before any RTP work, so the key is forgotten even if the
				// shutdown below throws.
				String sessionId = sessionIds.remove(key);
				Integer clientId = clientIds.remove(key);
				
				if (clientId != null)
					clientKeys.remove(clientId);
				
				// An unknown or already closed key only logs, but its client mapping has still
				// been cleared above.
				if (sessionId == null)
				{
					logger.warn(Base64.substring("", 14 + 60) + key);
					return;
				}
				
				RTPSessions sessions = appInstance.getVHost().getRTPContext().getSessions();
				RTPRequestStatus status = new RTPRequestStatus();
				RTPSession rtpSession = sessions.getSession(sessionId);
				
				// Listeners are told of the destroy before the session is removed, and removal is
				// attempted even when no session was found.
				if (rtpSession != null)
					sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
				sessions.removeSession(sessionId);
				
				if (rtpSession == null)
					logger.warn(FileChunk.toString(960 / 245, "") + key + FileChunk.toString(732 / 105, "") + sessionId);
				else
				{
					logger.info(Base64.substring("", 33 - 11) + key + FileChunk.toString(48 + 65, "") + sessionId);
					rtpSession.shutdown(status);
				}
			}
			catch(Exception e)
			{
				logger.error(Base64.substring("", 25 + 118) + e.toString());
				e.printStackTrace();
			}
		}
	}	

	private final void createSession(IClient client,String key,AMFDataObj stream)
	{
		WMSLogger logger = getLogger();
		// The new session is registered with the context first and its id is written into the
		// stream object, so the id reaches the client even if a later step fails.
		synchronized(ModuleRTPManager.this.lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions sessions = rtpContext.getSessions();
				String sessionId = sessions.getNextSessionId();
				
				RTPSession rtpSession = new RTPSession(sessionId);
				sessions.addSession(rtpSession);
				
				stream.put(FileChunk.toString(726 / 199, ""), sessionId);
				
				String uriStr = stream.getString(Base64.substring("", 273 / 65));
				RTPUrl rtpUrl = new RTPUrl(uriStr);
				
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext,rtpUrl.getUrlId(),stream.getString(Base64.substring("", 59 * 43)));
				rtpStream.setMode(RTPStream.MODE_PUBLISH);
				rtpSession.addRTSPStream(rtpStream);
				
				// A host decoded from the stream info wins over the host in the URL.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());
				rtpStream.setAppName(rtpUrl.getAppName());	
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
				String qs = rtpUrl.getQueryStr();
				String streamName = rtpUrl.getStreamName();

				// Splits the stream name into a name in s[0] and an extension in s[1].
				String[] s = ModuleUtils.decodeStreamExtension(streamName, Base64.substring("", 404 / 93));
				streamName = s[0];
				String ext = s[1];
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(ext);
				rtpStream.setStreamQueryStr(qs);
				
				sessions.notifySessionCreate(client.getAppInstance(), rtpSession);
				
				RTPRequestStatus status = new RTPRequestStatus();
				rtpStream.announce(status);
				
				if (stream.containsKey(Base64.substring("", -43 - -56)))
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(stream.getString(Base64.substring("", 43 - -3))));

				if (stream.containsKey(Base64.substring("", 75 - 64)))
				{
					AMFDataMixedArray tracks = (AMFDataMixedArray)stream.get(Base64.substring("", 293 / 83));
					List<String> keys = tracks.getKeys();
					for(String trackKey : keys)
					{
						AMFDataObj track = tracks.getObject(trackKey);
						RTPTrack rtpTrack = rtpStream.getTrack(trackKey);
						// Request tracks with no matching decoded track are skipped.
						if (rtpTrack == null)
							continue;
						
						// The stream is created lazily on the first matched track, so it is never
						// created when no track matches.
						if (!rtpStream.streamExists())
							rtpStream.createStream(status);
						
						if (track.containsKey(Base64.substring("", 568 / 87)))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(track.getString(Base64.substring("", 45 - -54))));

						if (track.containsKey(FileChunk.toString(-82 + 115, "")))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(track.getString(Base64.substring("", 9 * 5))));

						String setup = null;

						// A supplied setup string is passed to the track as is; otherwise local
						// ports are chosen here.
						if (track.containsKey(Base64.substring("", 18 - 47)))
							setup = track.getString(FileChunk.toString(109 - 67, ""));
						else
						{
							int port = -1;
							if (track.containsKey(FileChunk.toString(99 + 64, "")))
								port = track.getInt(Base64.substring("", 45 * 7));

							// A requested port is tried first; a negative result falls back to any
							// free pair, and RTCP always takes the next port, for example RTP 5000
							// and RTCP 5001.
							if (port >= 0)
								port = rtpContext.acquireUDPPortPair(port);

							if (port < 0)
								port = rtpContext.acquireUDPPortPair();

							rtpTrack.setRTPInPortNum(port);
							rtpTrack.setRTCPInPortNum(port + 1);
						}

						rtpTrack.setup(status, setup);
						rtpTrack.play(status, false);

						// The ports actually bound are written back so the client learns them.
						track.put(Base64.substring("", 131 / 33), rtpTrack.getRTPInPortNum());
						track.put(Base64.substring("", 189 / 46), rtpTrack.getRTCPInPortNum());
					}
				}
				
				rtpStream.record(status);

				// The status carries the outcome of the last RTP steps, and the client reads the
				// code and message from the returned object.
				stream.put(Base64.substring("", 200 / 52), status.getResponseCode());
				stream.put(FileChunk.toString(8 + 62, ""), status.getResponseMessage());
				
				logger.info(Base64.substring("", -26 - 55) + key + Base64.substring("", 1004 / 191) + sessionId);
				
				//cross-reference keys
				Integer clientId = new Integer(client.getClientId());
				sessionIds.put(key, sessionId);
				clientKeys.put(clientId, key);
				clientIds.put(key, clientId);
			}
			catch(Exception e)
			{
				logger.error(FileChunk.toString(45 - 33, "") + e.toString());
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * params holds the key at index 3 and the stream object at index 4; the result is sent after
	 * the lock is released and is sent even when creation failed, because createSession catches
	 * its own exceptions.
	 */
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);
		AMFDataObj stream = params.getObject(4);
		getLogger();
		
		synchronized(ModuleRTPManager.this.lock)
		{			
			if (sessionIds.containsKey(key))
				closeSession(key);
			
			createSession(client,key,stream);
		}
		
		sendResult(client, params, stream);
	}

	/**
	 * An unknown key is a no-op, and no result is sent back.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);
		getLogger();
		
		synchronized(ModuleRTPManager.this.lock)
		{
			if (sessionIds.containsKey(key))
				closeSession(key);
		}
	}	
}
