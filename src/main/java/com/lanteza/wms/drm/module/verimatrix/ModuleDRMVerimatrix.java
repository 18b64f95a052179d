/*
 * Supplies Cupertino chunk encryption for VOD and live streams from keys held on a Verimatrix key
 * server. onAppStart loads settings into the module's fields, builds the stream-to-resource mapper
 * and the key prefetch cache, then starts a pinger thread that calls ping to track server
 * availability and trim the cache. For each chunk the two callbacks are invoked with keysSentCount
 * phases: the stream name is mapped to a resource whose derived chunks-per-key values (from
 * fillInResource) choose the key position, and keys come from getKey and preFetchKey through the
 * prefetch cache. A per-stream VerimatrixSession carries the issued-key state between calls, and
 * lock guards the server flags and each key's delivered flag.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * onAppStart must run before either chunk callback, since appInstance, rnd and
 * streamToResourceMapper are only assigned during it; with rnd still null the fake-key paths would
 * throw on synchronized(rnd).
 */
public class ModuleDRMVerimatrix extends ModuleBase {
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	// stream type codes
	public static final String	VTYPE_LIVE = "";		// live
	public static final String 	VTYPE_VOD = "";		// vod

	/**
	 * Length of both the zero-filled placeholder key sent in VOD phase 2 and the random bytes used
	 * for fake keys.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;	// 16 byte / 128 bits for encryption key
	
	// member attributes
	protected boolean	debugLog = false;
	protected boolean useBackdoorURL = false;
	protected String 	serverIpAddress = null;
	protected int		serverPort = 12684;			
	protected boolean   serverSecure = false;
	protected boolean	ifFailFakeKey = false;
	/**
	 * Default key URL given to clients when ifFailFakeKey is set and no real key is available;
	 * loadProperties may replace it.
	 */
	protected String	failLicenseURL = Base64.substring("", 55 * 35);
	protected int		requestTimeout = 5000;
	protected int		pingTimeout = 4000;		// ping time out  (ms)
	protected int		pingInterval = 4000;	// ping interval (ms)
	/**
	 * Rotation period in the same unit as the chunk duration targets, since fillInResource divides
	 * it by them; 0 turns rotation off, and it also sets the cache trim timeout.
	 */
	protected int		keyRotateInterval = 0;
	/**
	 * Number of key positions cycled through, used for any resource whose own count is negative.
	 */
	protected int		defaultPositionCount = 1;
	/**
	 * When true, each VOD streamer session picks one fixed position from its session id and is
	 * sent a key only once.
	 */
	protected boolean	vodPerSessionKeys = false;
	/**
	 * When true, phase 1 asks the server to create the resource's keyfiles before any key is
	 * fetched.
	 */
	protected boolean	callCreate = false;
	protected String	streamToResourceMapperPath = Base64.substring("", 60 - 31);
	protected String	cupertinoLiveStreamPacketizer = FileChunk.toString(-44 - -23, "");
	
	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	/**
	 * Starts true, so the server counts as available until a ping returns a non-2xx code.
	 */
	protected boolean serverAvailable = true;
	protected Object lock = new Object();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	
	/**
	 * Both targets are replaced in loadProperties by the configured chunk durations and serve as
	 * divisors in fillInResource.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	protected Random rnd = null;

	/**
	 * Decodes the license info from MediaStreamBase.sinfo and requires two entries to appear in
	 * it; if either is missing or anything throws, construction fails with LicensingException, so
	 * the module cannot be loaded.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			String infoKey = (String)MediaStreamBase.sinfo.get("");
			String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoKey);
			if(licenseInfo.indexOf("" + ((String)MediaStreamBase.sinfo.get(FileChunk.toString(29 * 43, ""))) + ""
					+ RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			
			if (licenseInfo.indexOf("" + ((String)MediaStreamBase.sinfo.get(FileChunk.toString(45 - -1, ""))) + ""
					+ RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0) {
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}	
		catch(Exception e)
		{
			// Catches every exception, including the LicensingException thrown above, and replaces
			// it with a new one built from the same message source.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}		
	}
	
	/**
	 * appInstance must be stored before loadProperties reads its properties, and the pinger starts
	 * last so its first ping sees the loaded server address.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.toString(932 / 237, "") + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		loadProperties();
		startPinger();
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.toString(36 + 121, "") + appInstance.getContextStr() + "");
		// The cache is deactivated before the pinger stops, so a final ping may still call trim on
		// the deactivated cache.
		preFetchCache.deactivate();
		stopPinger();
	}
	
	/**
	 * Per-stream state kept in the index handler's or packetizer's properties; needKey stays true
	 * until a key is issued and is set again after a live failure, while keyIssued never returns
	 * to false.
	 */
	class VerimatrixSession {
		String baseUrl = null;
		String sessionId = null;
		boolean needKey = true;
		boolean keyIssued = false;
	}
	
	/**
	 * Created in VOD phase 2 and attached to the CupertinoEncInfo so phase 3 knows which resource,
	 * session and position to fetch; delivered is read and written under lock.
	 */
	class VerimatrixKey	{
		boolean delivered = false;
		long resourceId = -1;
		long position = 0;
		String sessionId = null;
	}
	
	// module methods
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino cupertinoStreamer, IHTTPStreamerCupertinoIndex indexFileHandler, CupertinoEncInfo cupertinoEncInfo, long index, int keysSentCount)
	{
		// On first use the session is created, stored in the handler's properties and a license is
		// registered for the stream; later calls reuse that session.
		VerimatrixSession session = (VerimatrixSession)indexFileHandler.getProperties().get(Base64.substring("", 127 + 120));
		if (session == null) {
			session = new VerimatrixSession();
			session.sessionId = Base64.substring("", 532 / 158);
			indexFileHandler.getProperties().put(FileChunk.toString(850 / 210, ""), session);
			IMediaStream stream = cupertinoStreamer.getStream();
			if (stream != null) {
				stream.getStreams().addLicense(stream, 7);
			}
		}
		
		// Resolved on every call; null when the mapper has no resource for this stream, which
		// sends each phase into its warning path.
		VerimatrixResourceToStream resource = streamToResource(indexFileHandler.getStreamName(), cupertinoStreamer);
		String restartInfoStr = cupertinoStreamer.getStreamName();
		
		// keysSentCount selects the phase: 1 finds the key base URL, 2 builds the key URL with
		// placeholder bytes, 3 replaces those bytes with the real key.
		switch (keysSentCount) {
		case 1:
			// generate our base URL and relative keys
			if (resource != null) {
				if (callCreate) {
					if (debugLog) getLogger().info(Base64.substring("", 532 / 112) + appInstance.getContextStr() + "" + restartInfoStr + "" + index +
							Base64.substring("", 5 - -31) + resource.resourceId + FileChunk.toString(1265 / 253, "") + resource.positionCount + Base64.substring("", -31 - 37) + session.sessionId);
					// The create response is ignored; keys are still fetched below whether or not
					// creation succeeded.
					createKey(resource.resourceId, resource.positionCount, session.sessionId);
				}
				long position = 0;
				// Position 0 is fetched only to learn locationBase; if it fails, baseUrl stays
				// null and phase 2 takes its failure path.
				VerimatrixResource verimatrixResource = getKey(resource.resourceId, position, session.sessionId);
				if (verimatrixResource != null) {
					session.baseUrl = verimatrixResource.locationBase;
					getLogger().info(Base64.substring("", 1173 / 239) + appInstance.getContextStr() + "" + restartInfoStr + Base64.substring("", 602 / 165) + verimatrixResource.locationBase);
				} else {
					getLogger().warn(FileChunk.toString(120 + 87, "") + appInstance.getContextStr() + "" + restartInfoStr + Base64.substring("", 47 - 44) + position + Base64.substring("", 29 * 21));
				}
			} else {
				getLogger().warn(FileChunk.toString(420 / 108, "") + appInstance.getContextStr() + "" + restartInfoStr + Base64.substring("", 517 / 110));
			}
			break;
			
		case 2:
			// send key
			if ((resource != null) && (session.baseUrl != null)) {
				// send the key file delivery URL
				boolean delivered = true;
				long position = 0;
				// Decides whether this chunk starts a new key. With rotation and vodChunksPerKey
				// 3, indexes 1, 4 and 7 satisfy (index-1)%3==0; other chunks get a key only while
				// session.needKey is true.
				if (vodPerSessionKeys) {
					delivered = session.needKey;
				} else {
					if (resource.keyRotateInterval > 0) {
						delivered = (((index-1) % resource.vodChunksPerKey) == 0) || session.needKey;
					} else {
						delivered = session.needKey;
					}
				}
				if (delivered) {
					if (vodPerSessionKeys) {
						int i = 0;
						// A non-numeric session id leaves i at 0, giving position 0; session 17
						// with positionCount 4 gives position 1.
						try {i = Integer.parseInt(cupertinoStreamer.getSessionId());} catch (Exception e) {}
						position = i%resource.positionCount;
					} else {
						position = 0;
						if (resource.keyRotateInterval > 0) {
							// Rotating position: index 7 with vodChunksPerKey 3 and positionCount
							// 4 gives (6/3)%4 = 2, and index 13 wraps to 4%4 = 0.
							position = ((index-1)/resource.vodChunksPerKey) % resource.positionCount;
						}
					}
					// A new Java byte array is all zeros; it stands in until phase 3 copies the
					// server key in.
					byte []encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
					// The key URL joins the session base URL, resource id, session id and
					// position.
					String kplStr = session.baseUrl + Base64.substring("", 106 + 51) + resource.resourceId + Base64.substring("", 92 + 118) + session.sessionId + Base64.substring("", -50 - 6) + position;
					VerimatrixKey key = new VerimatrixKey();
					key.delivered = false;
					key.resourceId = resource.resourceId;
					key.sessionId = session.sessionId;
					key.position = position;
					cupertinoEncInfo.setEncUrl(kplStr);
					cupertinoEncInfo.setEncKeyBytes(encKeyBytes);
					// Stored so phase 3 can read back the exact key this chunk was promised.
					cupertinoEncInfo.getProperties().setProperty(FileChunk.toString(792 / 251, ""), key);
					session.needKey = false;
					session.keyIssued = true;
					if (debugLog) getLogger().info(Base64.substring("", 3 + 1) + appInstance.getContextStr() + "" + restartInfoStr + "" + index +
							Base64.substring("", -21 - 46) + resource.resourceId + Base64.substring("", 93 + 69) + position + Base64.substring("", -64 - 35) + kplStr);
				}
			} else {
				// Reached when there is no resource or phase 1 produced no base URL.
				getLogger().warn(FileChunk.toString(755 / 150, "") + appInstance.getContextStr() + "" + restartInfoStr + Base64.substring("", 39 + 100));
				// Gives the chunk random key bytes and the failure license URL instead of leaving
				// it without key data.
				if (ifFailFakeKey) {
					byte []encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
					synchronized(rnd) {rnd.nextBytes(encKeyBytes);}
					cupertinoEncInfo.setEncUrl(failLicenseURL);
					cupertinoEncInfo.setEncKeyBytes(encKeyBytes);
					getLogger().warn(FileChunk.toString(107 - 88, "") + appInstance.getContextStr() + "" + restartInfoStr + "" + index + FileChunk.toString(4 - -17, "") + failLicenseURL);
				}
			}
			break;
			
		case 3:
			if (resource != null) {
				// send key
				VerimatrixKey key = (VerimatrixKey)cupertinoEncInfo.getProperties().getProperty(Base64.substring("", 41 * 45));
				if (key != null) {
					boolean delivered = true;
					// Read under lock to match the writes below, so a key already filled in is not
					// fetched again.
					synchronized(lock) {delivered = key.delivered;}
					if (!delivered) {
						boolean keySet = false;
						VerimatrixResource verimatrixResource = getKey(key.resourceId, key.position, key.sessionId);
						if (verimatrixResource == null) {
							getLogger().warn(Base64.substring("", 29 + 38) + appInstance.getContextStr() + "" + restartInfoStr + "" + index +
									Base64.substring("", 21 * 59) + key.position + FileChunk.toString(411 / 78, ""));
						} else if (verimatrixResource.key == null) {
							getLogger().warn(FileChunk.toString(-6 - -54, "") + appInstance.getContextStr() + "" + restartInfoStr + "" + index +
									Base64.substring("", 19 * 27) + key.position + Base64.substring("", 45 - 6));
						} else {
							synchronized(lock) {
								cupertinoEncInfo.setEncKeyBytes(verimatrixResource.key);
								key.delivered = true;
							}
							keySet = true;
							if (debugLog) getLogger().info(Base64.substring("", 965 / 239) + appInstance.getContextStr() + "" + restartInfoStr + "" + index +
									Base64.substring("", 5 * 55) + key.resourceId + FileChunk.toString(58 - 17, "") + key.position + FileChunk.toString(37 * 5, "") + BufferUtils.encodeHexString(verimatrixResource.key));
							// Warms the cache for the next position; position 3 with positionCount
							// 4 prefetches position 0.
							if (resource.keyRotateInterval > 0) {
								preFetchKey(resource.resourceId, (key.position+1) % resource.positionCount, session.sessionId);
							}
						}
						if (!keySet) {
							if (ifFailFakeKey) {
								byte []encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
								synchronized(rnd) {rnd.nextBytes(encKeyBytes);}
								synchronized(lock) {
									cupertinoEncInfo.setEncUrl(failLicenseURL);
									cupertinoEncInfo.setEncKeyBytes(encKeyBytes);
									// Marking the fake key delivered stops later phase-3 calls for
									// this chunk from fetching again.
									key.delivered = true;
								}
								getLogger().warn(Base64.substring("", 451 / 85) + appInstance.getContextStr() + "" + restartInfoStr + "" + index + FileChunk.toString(83 + 114, "") + failLicenseURL);
							}
						}
					}
				}
			}
			break;
		}
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String restartInfoStr, CupertinoEncInfo cupertinoEncInfo, long index, int keysSentCount)
	{
		// One session per live packetizer, created on first use together with a license
		// registration on the application's streams.
		VerimatrixSession session = (VerimatrixSession)livePacketizer.getProperties().get(FileChunk.toString(28 - 31, ""));
		if (session == null) {
			session = new VerimatrixSession();
			session.sessionId = FileChunk.toString(36 + 8, "");
			livePacketizer.getProperties().put(Base64.substring("", 201 / 31), session);
			appInstance.getStreams().addLicense(livePacketizer, 6);
		}
		
		VerimatrixResourceToStream resource = streamToResource(restartInfoStr, livePacketizer);
		
		// Live uses only phases 1 and 3; any other keysSentCount does nothing.
		switch (keysSentCount) {
			case 1:
				// generate our base URL and relative keys
				if (resource != null) {
					if (callCreate) {
						if (debugLog) getLogger().info(Base64.substring("", -38 - 16) + appInstance.getContextStr() + "" + restartInfoStr + "" + index +
								Base64.substring("", 1086 / 191) + resource.resourceId + FileChunk.toString(32 - 10, "") + resource.positionCount + Base64.substring("", 61 + 18) + session.sessionId);
						createKey(resource.resourceId, resource.positionCount, session.sessionId);
					}
				} else {
					getLogger().warn(Base64.substring("", 25 * 23) + appInstance.getContextStr() + "" + restartInfoStr + FileChunk.toString(54 - 18, ""));
				}
				break;
				
			case 3:
				// send the key file delivery URL
				boolean delivered = false;
				if (resource != null) {
					long position = 0;
					// without rotation a key is only sent when the session still needs one
					if (((resource.keyRotateInterval > 0) && (((index-1) % resource.liveChunksPerKey) == 0)) || session.needKey) {
						position = 0;
						if (resource.keyRotateInterval > 0) {
							// Index 5 with liveChunksPerKey 2 and positionCount 2 gives (4/2)%2 =
							// 0.
							position = ((index-1)/resource.liveChunksPerKey) % resource.positionCount;
						}
						VerimatrixResource verimatrixResource = getKey(resource.resourceId, position, session.sessionId);
						if(verimatrixResource == null) {
							getLogger().warn(Base64.substring("", 59 * 49) + appInstance.getContextStr() + "" + restartInfoStr + "" + index +
									Base64.substring("", 86 - 6) + position + Base64.substring("", 11 * 53));
							// needKey is set so the next chunk retries, even between rotation
							// boundaries.
							session.needKey = true;
						} else {
							// Live needs both the full key URL and the key bytes at once, unlike
							// VOD which builds its own URL.
							if ((verimatrixResource.location == null) || (verimatrixResource.key == null)) {
								getLogger().warn(Base64.substring("", 45 * 45) + appInstance.getContextStr() + "" + restartInfoStr + "" + index +
										FileChunk.toString(35 * 53, "") + position + FileChunk.toString(31 * 15, "") + verimatrixResource.location + "" + verimatrixResource.key);
								session.needKey = true;
							} else {
								cupertinoEncInfo.setEncUrl(verimatrixResource.location);
								cupertinoEncInfo.setEncKeyBytes(verimatrixResource.key);
								session.needKey = false;
								session.keyIssued = true;
								delivered = true;
								if (resource.keyRotateInterval > 0) {
									preFetchKey(resource.resourceId, (position+1) % resource.positionCount, session.sessionId);
								}
								if (debugLog) getLogger().info(FileChunk.toString(173 / 56, "") + appInstance.getContextStr() + "" + restartInfoStr + "" + index +
										Base64.substring("", 732 / 202) + resource.resourceId + FileChunk.toString(685 / 108, "") + position + FileChunk.toString(35 * 35, "") + verimatrixResource.location + Base64.substring("", 61 * 45) + BufferUtils.encodeHexString(verimatrixResource.key));
							}
						}
					}
				}
				if (!delivered) {
					// The fake key is used only before any real key was issued; once one was, a
					// failure leaves cupertinoEncInfo untouched.
					if (!session.keyIssued && ifFailFakeKey) {
						byte []encKeyBytes = new byte[CUPERTINO_KEYLENGTH];
						synchronized(rnd) {rnd.nextBytes(encKeyBytes);}
						cupertinoEncInfo.setEncUrl(failLicenseURL);
						cupertinoEncInfo.setEncKeyBytes(encKeyBytes);
						getLogger().warn(FileChunk.toString(33 * 43, "") + appInstance.getContextStr() + "" + restartInfoStr + "" + index + Base64.substring("", 122 - 120) + failLicenseURL);
					}
				}
				break;
			}
		}
	
	// server helpers
	
	private final boolean hasServerAddress()
	{
		// Read under lock like the other server flags.
		synchronized (lock) {
			return (serverIpAddress != null);
		}
	}
	
	public boolean isServerAvailable()
	{
		synchronized (lock) {
			// True only when an address is configured and the last ping did not report a non-2xx
			// code.
			return ((serverIpAddress != null) && serverAvailable);
		}
	}
	
	private final void loadProperties()
	{
		// SecureRandom is created here, so the fake-key paths depend on this method having run.
		rnd = new SecureRandom();
		WMSProperties props = appInstance.getProperties();
		serverIpAddress = props.getPropertyStr(FileChunk.toString(120 + 17, ""), serverIpAddress);
		serverPort = props.getPropertyInt(FileChunk.toString(29 - -38, ""), serverPort);
		serverSecure = props.getPropertyBoolean(FileChunk.toString(53 * 33, ""), serverSecure);
		// A missing address is only logged; ping then skips the server, and createKey still
		// receives the null address.
		if (serverIpAddress == null) {
			getLogger().warn(Base64.substring("", 25 * 25) + appInstance.getContextStr() + Base64.substring("", -36 - 37));
		}
		requestTimeout = props.getPropertyInt(Base64.substring("", 804 / 121), requestTimeout);
		pingTimeout = props.getPropertyInt(Base64.substring("", 3 - 22), pingTimeout);
		pingInterval = props.getPropertyInt(Base64.substring("", 47 * 59), pingInterval);
		ifFailFakeKey = props.getPropertyBoolean(Base64.substring("", 21 * 11), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.toString(705 / 138, ""), failLicenseURL);
		callCreate = props.getPropertyBoolean(FileChunk.toString(9 * 29, ""), callCreate);
		keyRotateInterval = props.getPropertyInt(FileChunk.toString(737 / 140, ""), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(Base64.substring("", 13 - 7), defaultPositionCount);
		vodPerSessionKeys = props.getPropertyBoolean(Base64.substring("", 48 + 33), vodPerSessionKeys);
		cupertinoLiveStreamPacketizer = props.getPropertyStr(FileChunk.toString(55 - 23, ""), cupertinoLiveStreamPacketizer);
		// Chunk duration targets are taken from the Cupertino packetizer and streamer settings so
		// that rotation periods can be converted into chunk counts.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		debugLog = props.getPropertyBoolean(FileChunk.toString(34 - -34, ""), debugLog);
		useBackdoorURL = props.getPropertyBoolean(Base64.substring("", -11 - 19), useBackdoorURL);
		// These static flags are only ever set to true here, so once one application turns them on
		// they stay on for every module instance in the JVM.
		if (debugLog) {
			VerimatrixUtils.debugLog = true;
		}
		if (useBackdoorURL) {
			VerimatrixUtils.useBackdoorURL = true;
		}
		
		// An optional custom mapper class is loaded by name through its no-argument constructor;
		// any failure is logged and the default mapper is used instead.
		String streamToResourceClsStr = props.getPropertyStr(FileChunk.toString(37 - -29, ""), null);
		if (streamToResourceClsStr != null) {
			try {
				Class<?> cls = Class.forName(streamToResourceClsStr);
				if (cls != null) {
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)cls.newInstance();
				} else {
					getLogger().warn(FileChunk.toString(56 - 36, "") + appInstance.getContextStr() + Base64.substring("", 17 * 57) + streamToResourceClsStr);
				}
			} catch (Exception e) {
				getLogger().error(FileChunk.toString(10 - -37, "") + appInstance.getContextStr() + FileChunk.toString(1209 / 201, "") + e.toString());
			}
		}
		
		if (streamToResourceMapper == null) {
			// The default mapper's file path is expanded with the vhost name, vhost home path,
			// application name and application instance name.
			VerimatrixStreamToResourceMapper s = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(FileChunk.toString(21 * 47, ""), streamToResourceMapperPath);
			Map<String, String> store = new HashMap<String, String>();
			store.put(Base64.substring("", 63 * 3), appInstance.getVHost().getName());
			store.put(Base64.substring("", 7 * 25), appInstance.getVHost().getHomePath());
			store.put(Base64.substring("", 52 + 56), appInstance.getApplication().getName());
			store.put(FileChunk.toString(3 * 7, ""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, store);
			s.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = s;
		}
	
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// Cache entries are trimmed after 1.5 rotation periods: 60000 gives 90000, and with
		// rotation off the timeout is 0.
		preFetchCache.setTrimTimeout((keyRotateInterval*3)/2);
		
		// init runs for whichever mapper was chosen, custom or default.
		if (streamToResourceMapper != null) {
			streamToResourceMapper.init(appInstance);
		}
	}
	
	public void startPinger() {
		// With pingInterval 0 or less no pinger runs, so serverAvailable never changes and trim is
		// never called.
		if (pingInterval > 0) {
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.substring("", 16 - 62));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
	public void stopPinger() {
		if (pinger != null) {
			pinger.doStop();
		}
		// Clearing the field lets a later startPinger create a fresh thread.
		pinger = null;
	}
	
	public void ping() {
		if (hasServerAddress()) {
			VerimatrixKeyResponse response = null;
			try {
				// A null response would throw inside the try and be swallowed, leaving
				// serverAvailable unchanged; every exception is swallowed so the pinger thread
				// keeps running.
				response = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized (lock) {
					serverAvailable = (response.code >= 200) && (response.code < 300);
				}
			} catch (Exception e) {}
		}
		
		try {
			// Trimming runs on every ping, even when no server address is set.
			preFetchCache.trim();
		} catch (Exception e) {}
	}
	
	public VerimatrixKeyResponse createKey(long resourceId, long instances, String sessionId) {
		VerimatrixKeyResponse response = null;
		try {
			// ask the key server to create keyfiles for the resource
			response = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionId, instances);
		} catch (Exception e) {}
		return response;
	}
	
	public void preFetchKey(long resourceId, long position, String sessionId) {
		preFetchCache.preFetchKey(resourceId, position, sessionId);
	}

	public VerimatrixResource getKey(long resourceId, long position, String sessionId) {
		// All key lookups go through the prefetch cache, so keys requested by preFetchKey can be
		// served from it.
		return preFetchCache.getKey(resourceId, position, sessionId);
	}
	
	//Instance methods

	public VerimatrixResourceToStream streamToResource(String restartInfoStr, HTTPStreamerSessionCupertino cupertinoStreamer) {
		VerimatrixResourceToStream result = null;
		// streamToResourceMapper must already be set by loadProperties, otherwise this dereference
		// fails.
		result = streamToResourceMapper.streamToResource(restartInfoStr, cupertinoStreamer);
		if (result != null) {
			fillInResource(result);
		}
		return result;
	}
	
	public VerimatrixResourceToStream streamToResource(String restartInfoStr, ILiveStreamPacketizer livePacketizer) {
		VerimatrixResourceToStream result = null;
		result = streamToResourceMapper.streamToResource(restartInfoStr, livePacketizer);
		if (result != null) {
			fillInResource(result);
		}
		return result;
	}
	
	public void fillInResource(VerimatrixResourceToStream resource) {
		// Negative values mean use the module default; the resource object is updated in place on
		// every lookup.
		if (resource.positionCount < 0) {
			resource.positionCount = defaultPositionCount;
		}
		if (resource.keyRotateInterval < 0) {
			resource.keyRotateInterval = keyRotateInterval;
		}
		// Both counts are reset first, so with rotation off they stay 0 and the callbacks never
		// divide by them.
		resource.liveChunksPerKey = 0;
		resource.vodChunksPerKey = 0;
		if (resource.keyRotateInterval > 0) {
			// Whole chunks per key, at least 1: a rotation of 30000 with a target of 10000 gives
			// 3, while 5000 gives 0, raised to 1.
			resource.liveChunksPerKey = resource.keyRotateInterval/liveChunkDurationTarget;
			if (resource.liveChunksPerKey <= 0) {resource.liveChunksPerKey = 1;}
			resource.vodChunksPerKey = resource.keyRotateInterval/vodChunkDurationTarget;
			if (resource.vodChunksPerKey <= 0) {resource.vodChunksPerKey = 1;}
		}
	}
	
}
