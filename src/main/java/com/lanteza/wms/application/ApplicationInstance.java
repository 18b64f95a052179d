/*
 * Holds the runtime state of one application instance: settings read from a config file at
 * construction, registries of clients, RTP sessions, HTTP streamer sessions and publishers,
 * listener sets for many event kinds, and I/O and connection counters. The constructor builds the
 * stream and media-caster maps, copies timeouts from the virtual host, loads the config and only
 * then attaches the connection validator; init() must run afterwards to load persistent shared
 * objects. Clients enter through initClient and leave through shutdownClient, which notifies
 * modules and listeners, detaches shared objects, folds the client's I/O into the instance totals
 * and releases its connection-counter entry. One read/write lock, clientsLock, guards every
 * client, session and publisher collection plus the touch time. Each listener set is guarded by
 * synchronizing on the set itself, and it is copied before dispatch so callbacks run without
 * holding that monitor.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * By default the instance is its own stream-name alias provider and its own packetizer, transcoder
 * and DVR recorder control. The fields streamNameAliasProvider, liveStreamPacketizerControl,
 * liveStreamTranscoderControl and liveStreamDvrRecorderControl start as this and can be swapped
 * through their setters, so the default decisions below apply only until a replacement is
 * installed.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * Set through fixName in the constructor, so it is never empty after construction; setName
	 * assigns directly with no such substitution.
	 */
	private String appName = "";
	private MediaStreamMap streamMap = null;
	private IApplication application = null;
	/**
	 * Copied onto each client in initClient. Changing it later through setStreamType affects only
	 * clients that join afterwards.
	 */
	private String streamType = FileChunk.toString(9-30, "");
	/**
	 * One property bag per subsystem. Each getter returns the live object, so callers that change
	 * it change what every later reader of this instance sees.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	/**
	 * Copied into each client once, in initClient; setAcceptConnection does not reach clients that
	 * are already connected.
	 */
	private boolean acceptConnection = true;
	/**
	 * An empty value means no directory was configured, and getStreamStoragePath derives a default
	 * under the application path. The rso and key directories below follow the same rule with
	 * their own get*Path methods.
	 */
	private String streamStorageDir = "";
    private String rsoStorageDir = ""; 
    private String streamKeyDir = "";
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative count that grows for every client added in initClient and every RTP or HTTP
	 * streamer session added; no method in this class decrements it, so it differs from
	 * getClientCount, which reports the live list size.
	 */
	private int clientCountTotal = 0;
	/**
	 * Guards clients, clientCountTotal, rtpSessions, rtpSessionsByName, both HTTP streamer session
	 * arrays, httpStreamerSessions, publishers and lastTouchTime. getClientsLockObj exposes it so
	 * outside code can share the same guard.
	 */
	private ReadWriteLock clientsLock = new ReentrantReadWriteLock();
	/**
	 * The constructor flag chooses the non-persistent set here and the persistent set below;
	 * getSharedObjects(boolean) and the shared-object listener methods pick between the two with
	 * the same flag.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	/**
	 * Running total that clients and sessions add their traffic into, both during
	 * updateIOPerformance and once more when each of them is removed.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Eight counters. updateIOPerformance(int) fills index 0 from clients, 1 from RTP sessions,
	 * and 2, 3 and 4 from HTTP streamer sessions of protocols 1, 0 and 2; the other indexes are
	 * allocated but no update path here feeds them.
	 */
	private IOPerformanceCounter ioPerformanceByIndex[] = new IOPerformanceCounter[8];
	/**
	 * Snapshot taken by the last addIOPerformance call, used as the base for the next difference;
	 * it is null until the first call, and the array below holds the same thing per index.
	 */
	private IOPerformanceCounter previousIOPerformance = null;
	private IOPerformanceCounter previousIOPerformanceByIndex[] = new IOPerformanceCounter[8];
	/**
	 * Receives the ConnectionNotifier listener in the constructor and the ConnectionValidator
	 * after loadConfig; shutdownClient releases each client's holder from it.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, each built with its own index as id and wired to licenseValidator in the
	 * constructor; getLicenseCounter returns null for ids from 20 upward.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by ConnectionHolder.getConnectionType(); ConnectionNotifier increments and
	 * decrements these as connectionCounter reports accepts, rejects and disconnects.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Time in milliseconds of the most recent removal of a client, RTP session or HTTP streamer
	 * session; 0 until the first removal.
	 */
	private long clientRemoveTime = 0;
	/**
	 * Two indexes kept in step under the monitor of playStreamsByName: a name maps to its play
	 * streams, and each stream maps back to the single name it is filed under.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	
	// MediaCaster stuff
	private MediaCasterStreamMap mediaCasterStreams = null;
	
	/**
	 * Holds both IMediaCasterNotify and IMediaCasterNotify2 listeners; the connect and stream
	 * start/stop events go only to members that implement IMediaCasterNotify2.
	 */
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	// Module related
	private ModuleFunctions moduleFunctions = new ModuleFunctions();
	/**
	 * Module items keyed by name; notifyModuleLoadAll, notifyModuleUnloadAll and getModuleInstance
	 * all read from it.
	 */
	private ModuleList moduleList = new ModuleList(); 
	
	/**
	 * Defaults used only when the application has no virtual host; otherwise the constructor
	 * overwrites them from the vhost before loadConfig runs.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 0x80000 is 524288 bytes.
	 */
	private int maximumPendingReadBytes = 0x80000;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String allowDomains[] = null;
	/**
	 * -1 means unset: initClient passes the value to a client only when it is greater than zero.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback returned by the RTP publish and play getters whenever their own method field is
	 * null.
	 */
	private String defaultRtpAuthenticationMethod = FileChunk.toString(460/76, "");
	private String rtpPublishAuthenticationMethod = null; // null uses default
	private String rtpPlayAuthenticationMethod = null; // null uses default
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	/**
	 * All RTP sessions, plus a per-stream-name index that only registerPlayRTPSession fills;
	 * removeRTPSession drops a name once its list empties.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();;
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Six lists indexed by the session protocol number; the constructor fills every slot, so code
	 * here can call methods on any entry without a null check.
	 */
	@SuppressWarnings("unchecked")
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];
	/**
	 * For each of the six protocols, a map from stream name to the HTTP streamer sessions playing
	 * it; a name is removed when its list becomes empty.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[6];
	/**
	 * Guarded by clientsLock like the client list; getPublishers hands out a copy.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();
	/**
	 * Limit on how many missing directory levels createStorageDirs will walk up through; zero or
	 * below turns directory creation off entirely.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	/**
	 * The raw configured list string is kept next to the parsed, trimmed names; the raw form is
	 * what initClient copies to clients.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>(); 
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Lazily created contexts keyed by HTTP streamer name, built and cached by
	 * getHTTPStreamerApplicationContext.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Stays null until a range is added, and while it is null isRTPIncomingDatagramPortValid
	 * rejects every port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;
	
	// liveStreamPacketizer settings
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	
	// liveStreamTranscoder settings
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * -1 until touch() first runs; read and written under clientsLock.
	 */
	private long lastTouchTime = -1;
	
	private int applicationInstanceTouchTimeout = 5000;
	private String rtspBindIpAddress = null;
	/**
	 * These RTSP address defaults come from fixed strings and can be replaced through the matching
	 * setters.
	 */
	private String rtspConnectionIpAddress = Base64.substring("", 1430/216);
	private String rtspConnectionAddressType = FileChunk.toString(353/69, "");
	private String rtspOriginIpAddress = FileChunk.toString(52+84, "");
	private String rtspOriginAddressType = FileChunk.toString(49*25, "");
	private boolean validateFMLEConnections = false;

	// livedvr settings
	protected WMSProperties dvrProperties = new WMSProperties();
	/**
	 * Starts as this, so shouldDvrRecord below decides recording until another control is set.
	 */
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	
	private IMediaListProvider mediaListProvider = null;
	
	/**
	 * Initial transport mode for RTP/RTSP media casters, taken from the RTPMediaCaster UDP
	 * constant.
	 */
	private int mediacasterRtpRtspTransportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP;
	
	/**
	 * Construction order matters: the maps and contexts need this, the per-index arrays must exist
	 * before any session arrives, vhost defaults are copied before loadConfig so settings applied
	 * while loading override them, and the connection validator is attached only once
	 * configuration is in place.
	 */
	ApplicationInstance(String appType, IApplication application)
	{
		appName = fixName(appType);
		this.application = application;

		// Both maps receive this instance, so they exist before any stream, media caster or
		// listener registration can reach them.
		streamMap = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);
		
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);

		// Wires per-type connection statistics: each accept, reject or disconnect reported by
		// connectionCounter updates the matching connectionCounters entry.
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotifier);
		
		for(int i=0;i<httpStreamerSessionsByProtocolAndName.length;i++)
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// One loop fills both eight-slot arrays, which works only while ioPerformanceByIndex and
		// connectionCounters keep the same length.
		for(int i=0;i<ioPerformanceByIndex.length;i++)
		{
			ioPerformanceByIndex[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// Each license counter gets its index as id and the shared licenseValidator, so validation
		// calls route through LicenseValidator.validateLicense.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Without a vhost the field defaults stay in force for timeouts, ping, validation
		// frequency, pending write bytes, buffer time and RTP idle frequency.
		IVHost vhost = application.getVHost();
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}
		
		// loadConfig hands this instance to ApplicationUtils.loadConfigFile; in this class
		// liveStreamPacketizerNames is filled only by setLiveStreamPacketizerList, so the check
		// below sees whatever that setter received during loading.
		loadConfig();
		
		connectionCounter.setConnectionValidator(connectionValidator);
		
		// When packetizers are configured, the instance's stream type definition is looked up on
		// the vhost and a warning is logged if a boolean property of that definition is false or
		// absent (the default passed is false); nothing is changed, only logged.
		if (liveStreamPacketizerNames.size()>0)
		{
			String appStreamType = getStreamType();
			StreamItem streamItem = getVHost().getStreamTypes().getStreamDef(appStreamType);
			if (streamItem != null && !streamItem.getProperties().getPropertyBoolean(Base64.substring("", 562/110), false))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(5*31, "")+getContextStr()+FileChunk.toString(186/35, "") + appStreamType + FileChunk.toString(412/67, "") + liveStreamPacketizerList+FileChunk.toString(3+79, ""));
			}
		}
	}

	/**
	 * Must run after construction. getRsoStoragePath may create the default directories first, and
	 * the persistent shared objects then load from that path.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance's access and stream settings onto the client, adds it to the live list
	 * and the cumulative total under the write lock, then tells client listeners. Settings changed
	 * later on this instance do not reach the client.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);

		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);

		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		// The default of -1 leaves the client's own idle frequency untouched.
		if (getClientIdleFrequency()>0)
			client.setIdleFrequency(getClientIdleFrequency());

		
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(53*7, "")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		// Listeners are called after the write lock is released, so their callbacks run without
		// holding up other access to the client list.
		notifyClientConnect(client);
	}

	// Exits the server when the bytes do not match the key derived from the license info.
	private static void checkLicenseBytes(byte[] licenseBytes) {
		// Builds the expected key from a copy of ModuleConnect.keyBytes, XORing byte i with byte
		// (i+11) of one BigInteger and byte (i+8) of another, both read from
		// MediaStreamBase.sinfo; indexes wrap with %, so with a 4-byte array i=0 uses byte 3. The
		// first byte that differs is logged and ends the process through System.exit(1).
		// licenseBytes must be at least as long as keyBytes.
		byte[] key = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
		
		BigInteger n = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(247/49, ""));
		BigInteger e = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(59-28, ""));

		byte[] nba = n.toByteArray();
		byte[] eba = e.toByteArray();

		for(int i=0; i<ModuleConnect.keyBytes.length; i++)
		{
			key[i] ^= nba[(i+11) % nba.length];
			key[i] ^= eba[(i+8) % eba.length];
			if (licenseBytes[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.substring("", 792/170)+licenseBytes[i]+""+key[i]);
				System.exit(1);
			}	
		}
	}

	/**
	 * Each step has its own try so a failure in one still lets the rest run: module disconnect
	 * hook, client listeners, shared-object detach, removal from the list, I/O folding, connection
	 * release. clientRemoveTime is set at the end whatever failed along the way.
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			ModuleFunctions modFunctions = getModFunctions();
			if (modFunctions != null)
				modFunctions.onDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(1020/217, "")+e.toString());
		}
		try
		{
			notifyClientDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(11*33, "")+e.toString());
		}
		try
		{
			// The client is removed from both the temporary and the persistent shared-object sets,
			// since it may have joined objects in either one.
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(93+6, "")+e.toString());
		}
		
		// The client leaves the live list, but clientCountTotal is left as is because it counts
		// every client ever added.
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", -7-(-25))+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// The client's traffic is added to the instance total and to counter 0, the client counter
		// that updateIOPerformance(0) also feeds; the casts to Client throw for other IClient
		// types, and that is caught and logged below.
		try
		{
			((Client)client).addIOPerformance(ioPerformance);
			((Client)client).addIOPerformance2(ioPerformanceByIndex[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(25-28, "")+e.toString());
		}
		
		try	
		{
	        Object amflock = null;
			// The byte array passed to connectionCounter.disconnect is a copy of
			// ModuleConnect.keyBytes with each byte XORed with byte (i+11) of a BigInteger from
			// MediaStreamBase.sinfo.
			byte[] keybytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0, keybytes, 0, ModuleConnect.keyBytes.length);
			BigInteger n = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 31*59));
			byte[] nba = n.toByteArray();
			for(int i=0; i<keybytes.length; i++)
				keybytes[i] ^= nba[(i+11) % nba.length];
			
			// The vhost-wide application write lock is held only around the counter release, so
			// disconnects from all instances on that vhost are serialized there.
			ReadWriteLock lock = getVHost().getApplicationLock();
			
			lock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), keybytes);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 1296/201)+e.toString());
			}
			finally 
			{
				lock.writeLock().unlock();
			}
			
            // The check runs after disconnect returns, so it compares the array as disconnect left
            // it, including any change made to it in place.
            checkLicenseBytes(keybytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(1110/235, "")+e.toString());
		}
		
		
		this.clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Holds the vhost application write lock for the whole pass, takes a snapshot of the clients
	 * under the read lock, then kills each one through the vhost by id. A failure on one client is
	 * logged and the loop continues; the finally block releases the vhost lock even on the early
	 * return.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
		ReadWriteLock lock = vhost.getApplicationLock();
		
		lock.writeLock().lock();
		try
		{
			List<IClient> clientsCopy = new ArrayList<IClient>(); 
			clientsLock.readLock().lock();
			try
			{
				clientsCopy.addAll(clients);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 1107/230)+e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}

			for (IClient ii : clientsCopy)
			{
				if (ii == null)
					continue;
				try
				{
					vhost.killClient(ii.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(14+9, "")+ii.getClientId()+FileChunk.toString(7*63, "")+e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.toString(1067/227, "")+ e.toString());
			return;
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Stops media casters, removes DVR recorders for every stream, runs the modules' onAppStop
	 * hook and finally sends unload notices for every module, in that order.
	 */
	public void shutdown(boolean removeLicenseManager, boolean startAppsAutomatic)
	{
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();

		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}

	/**
	 * Removes the DVR recorder registered under each current stream's name in streamMap.
	 */
	protected void shutdownDvrRecorders()
	{
		for(IMediaStream stream : streamMap.getStreams())
		{
			String streamName = stream.getName();
			streamMap.removeDvrRecorder(streamName);
		}
	}
	
	/**
	 * An empty name is replaced by a fixed default string; a null name throws NullPointerException
	 * from length().
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			return FileChunk.toString(21+113, "");
		return name;
	}

	/**
	 * Three cases in turn: a config file that exists at the application's config path is loaded by
	 * file URL; otherwise, if Bootstrap has a config URL, query parameters carrying the encoded
	 * vhost name, a fixed value and the application name are appended to it and that URL is
	 * loaded; otherwise an error is logged and every field keeps its default.
	 */
	private final void loadConfig()
	{
		String configFileStr = application.getConfigPath();
		File file = new File(configFileStr);
		if (file.exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFileStr));
		}
		else if (Bootstrap.getConfigURL() != null)
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.substring("", 51 - -63) + URLUtils.encodeValue(getVHost().getName()) + Base64.substring("", 33+57) + URLUtils.encodeValue(FileChunk.toString(32 - -4, "")) + Base64.substring("", -30-40)+getApplication().getName()));
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", -3-9)+configFileStr);
		}
	}

	/**
	 * Iterates the key set and looks each key up again, sending one load notice per module item to
	 * every module listener.
	 */
	public void notifyModuleLoadAll()
	{
		for(String key : moduleList.getModuleItems().keySet())
			notifyModuleLoad(moduleList.getModuleItem(key));
	}

	public void notifyModuleUnloadAll()
	{
		for(String key : moduleList.getModuleItems().keySet())
			notifyModuleUnload(moduleList.getModuleItem(key));
	}

	public IApplication getApplication()
	{
		return application;
	}

	public String getName()
	{
		return appName;
	}

	public void setName(String name)
	{
		appName = name;
	}
	
	public MediaStreamMap getStreams()
	{
		return streamMap;
	}

	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * A configured directory is returned as-is, and nothing is created for it here. With none
	 * configured, the path is the application path, a fixed subfolder name and then appName, and
	 * each of the two levels is created with a single mkdir if missing.
	 */
	public String getStreamStoragePath()
	{
		String streamPath=streamStorageDir;
		
		if (streamPath.length() == 0)
		{
			streamPath = application.getApplicationPath() + File.separatorChar + FileChunk.toString(-52-12, "");
	
			Object amflock = null;
	
			File path = null;
			try
			{
				path = new File(streamPath);
				// File.mkdir creates one level and returns false rather than throwing when it
				// cannot, so if the application path itself is missing both levels silently stay
				// uncreated.
				if (!path.exists())
					path.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 9+118) + e.toString());
			}
	
			streamPath += File.separatorChar + appName;
	
			try
			{
				path = new File(streamPath);
				if (!path.exists())
					path.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(122+92, "") + e.toString());
			}
		}
		return streamPath;
	}

	/**
	 * Same scheme as getStreamStoragePath but for stream keys: a configured streamKeyDir is
	 * returned unchanged, otherwise a fixed subfolder plus appName is built under the application
	 * path and created level by level.
	 */
	public String getStreamKeyPath()
	{
		String streamPath=streamKeyDir;
		
		if (streamPath.length() == 0)
		{
			streamPath = application.getApplicationPath() + File.separatorChar + Base64.substring("", 613/121);
	
			File path = null;
			
			try
			{
				path = new File(streamPath);
				if (!path.exists())
					path.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(15*5, "")+e.toString());
			}
	
			streamPath += File.separatorChar + appName;
	
			try
			{
				path = new File(streamPath);
				if (!path.exists())
					path.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 747/245)+e.toString());
			}
		}
		return streamPath;
	}

	/**
	 * Same derivation for persistent shared-object storage; init() passes the result to
	 * persistentSharedObjects before loading them.
	 */
	public String getRsoStoragePath()
	{
		String rsoPath=rsoStorageDir;
		
		if (rsoPath.length() == 0)
		{
			rsoPath = application.getApplicationPath() + File.separatorChar + Base64.substring("", -29 - -41);

			Object amflock = null;

			File path = null;
			try
			{
				path = new File(rsoPath);
				if (!path.exists())
					path.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 51*55) + e.toString());
			}

			rsoPath += File.separatorChar + appName;

			try
			{
				path = new File(rsoPath);
				if (!path.exists())
					path.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(59*53, "") + e.toString());
			}
		}
		return rsoPath;
	}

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
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	public ReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Size of the live client list, which shrinks when clients leave; compare getClientCountTotal,
	 * which only grows.
	 */
	public int getClientCount()
	{
		int ii = 0;
		clientsLock.readLock().lock();
		try
		{
			ii = clients.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 80-24) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ii;
	}

	public int getClientCountTotal()
	{
		int ii = 0;
		clientsLock.readLock().lock();
		try
		{
			ii = clientCountTotal;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(49*19, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return ii;
	}

	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(80+28, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a snapshot, so callers can iterate or change it freely without holding clientsLock
	 * and without affecting the instance's list.
	 */
	public List<IClient> getClients()
	{
		List<IClient> clientsCopy = new ArrayList<IClient>(); 
		clientsLock.readLock().lock();
		try
		{
			clientsCopy.addAll(clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(27*63, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return clientsCopy;
	}

	public IClient getClient(int index)
	{
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(45+12, ""));
		return client;
	}

	/**
	 * Looks the id up through the vhost rather than in this instance's own client list.
	 */
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
	}

	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	public ISharedObjects getSharedObjects(boolean persistent)
	{
		// true selects the persistent set, loaded from disk in init(); false selects the temporary
		// set.
		return (persistent) ? persistentSharedObjects : sharedObjects;
	}

	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.remove(listener);
		}
	}

	/**
	 * Packetizers that are also IDvrStreamManager are announced to DVR stream manager listeners
	 * only and never reach packetizer listeners. For the rest, the listener set is copied under
	 * its monitor and listeners run outside it, so a listener may add or remove listeners during
	 * the callback.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		Object single = null;
		ArrayList<ILiveStreamPacketizerActionNotify> listenerList;
		synchronized(liveStreamPacketizerListeners)
		{
			listenerList = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for(ILiveStreamPacketizerActionNotify listener : listenerList)
		{
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Destroy notices follow the same DVR diversion as create, so a DVR stream manager's whole
	 * lifecycle is reported on the DVR listener set.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		Object single = null;
		ArrayList<ILiveStreamPacketizerActionNotify> listenerList;
		synchronized(liveStreamPacketizerListeners)
		{
			listenerList = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for(ILiveStreamPacketizerActionNotify listener : listenerList)
		{
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}

	/**
	 * Init notices also divert IDvrStreamManager instances to notifyDvrStreamManagerInit; only the
	 * stream manager is passed there, and streamName is dropped.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		Object single = null;
		ArrayList<ILiveStreamPacketizerActionNotify> listenerList;
		synchronized(liveStreamPacketizerListeners)
		{
			listenerList = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for(ILiveStreamPacketizerActionNotify listener : listenerList)
		{
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}


	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.remove(listener);
		}
	}

	/**
	 * Transcoder events have no diversion; each registered transcoder listener receives the
	 * transcoder and the source stream.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		Object single = null;
		ArrayList<ILiveStreamTranscoderNotify> listenerList;
		synchronized(liveStreamTranscoderListeners)
		{
			listenerList = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		for(ILiveStreamTranscoderNotify listener : listenerList)
		{
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		Object single = null;
		ArrayList<ILiveStreamTranscoderNotify> listenerList;
		synchronized(liveStreamTranscoderListeners)
		{
			listenerList = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		for(ILiveStreamTranscoderNotify listener : listenerList)
		{
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		Object single = null;
		ArrayList<ILiveStreamTranscoderNotify> listenerList;
		synchronized(liveStreamTranscoderListeners)
		{
			listenerList = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		for(ILiveStreamTranscoderNotify listener : listenerList)
		{
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}


	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * Media reader events use the copy-then-dispatch pattern; an exception from one listener stops
	 * the loop and propagates, so later listeners in the copy are skipped.
	 */
	public void notifyMediaReaderCreate(IMediaReader reader)
	{
		Object single = null;
		ArrayList<IMediaReaderActionNotify> listenerList;
		synchronized(mediaReaderListeners)
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for(IMediaReaderActionNotify listener : listenerList)
		{
			listener.onMediaReaderCreate(reader);
		}
	}

	public void notifyMediaReaderInit(IMediaReader reader, IMediaStream stream)
	{
		Object single = null;
		ArrayList<IMediaReaderActionNotify> listenerList;
		synchronized(mediaReaderListeners)
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for(IMediaReaderActionNotify listener : listenerList)
		{
			listener.onMediaReaderInit(reader, stream);
		}
	}

	public void notifyMediaReaderOpen(IMediaReader reader, IMediaStream stream)
	{
		Object single = null;
		ArrayList<IMediaReaderActionNotify> listenerList;
		synchronized(mediaReaderListeners)
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for(IMediaReaderActionNotify listener : listenerList)
		{
			listener.onMediaReaderOpen(reader, stream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader reader, IMediaStream stream)
	{
		Object single = null;
		ArrayList<IMediaReaderActionNotify> listenerList;
		synchronized(mediaReaderListeners)
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for(IMediaReaderActionNotify listener : listenerList)
		{
			listener.onMediaReaderExtractMetaData(reader, stream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader reader, IMediaStream stream)
	{
		Object single = null;
		ArrayList<IMediaReaderActionNotify> listenerList;
		synchronized(mediaReaderListeners)
		{
			listenerList = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for(IMediaReaderActionNotify listener : listenerList)
		{
			listener.onMediaReaderClose(reader, stream);
		}
	}


	/**
	 * Both overloads store into the one mediaCasterListeners set; a listener added through either
	 * stays a member of the same set and is removed by removeMediaCasterListener.
	 */
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Create, destroy, player register/unregister and source-stream events go to every media
	 * caster listener regardless of which interface it was added under.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		Object single = null;
		ArrayList<IMediaCasterNotify> listenerList;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenerList)
		{
			listener.onMediaCasterCreate(mediaCaster);
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		Object single = null;
		ArrayList<IMediaCasterNotify> listenerList;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenerList)
		{
			listener.onMediaCasterDestroy(mediaCaster);
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		Object single = null;
		ArrayList<IMediaCasterNotify> listenerList;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenerList)
		{
			listener.onRegisterPlayer(mediaCaster, player);
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		Object single = null;
		ArrayList<IMediaCasterNotify> listenerList;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenerList)
		{
			listener.onUnRegisterPlayer(mediaCaster, player);
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream mediaStream)
	{
		Object single = null;
		ArrayList<IMediaCasterNotify> listenerList;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenerList)
		{
			listener.onSetSourceStream(mediaCaster, mediaStream);
		}
	}

	/**
	 * Connect start, success and failure and stream start and stop reach only listeners
	 * implementing IMediaCasterNotify2; plain IMediaCasterNotify listeners are skipped.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		Object single = null;
		ArrayList<IMediaCasterNotify> listenerList;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenerList)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectStart(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		Object single = null;
		ArrayList<IMediaCasterNotify> listenerList;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenerList)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectSuccess(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		Object single = null;
		ArrayList<IMediaCasterNotify> listenerList;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenerList)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectFailure(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		Object single = null;
		ArrayList<IMediaCasterNotify> listenerList;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenerList)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStart(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		Object single = null;
		ArrayList<IMediaCasterNotify> listenerList;
		synchronized(mediaCasterListeners)
		{
			listenerList = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenerList)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStop(mediaCaster);
		}
	}



	public void addClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	public void removeClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.remove(listener);
		}
	}


	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}


	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}


	/**
	 * Tells each media writer listener which stream finished writing and the file produced.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		Object single = null;
		ArrayList<IMediaWriterActionNotify> listenerList;
		synchronized(mediaWriterListeners)
		{
			listenerList = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		
		for(IMediaWriterActionNotify listener : listenerList)
			listener.onWriteComplete(stream, file);
	}


	/**
	 * The metadata map is passed by reference to each listener in turn, so one listener's
	 * additions are visible to the ones after it.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metaDataMap)
	{
		Object single = null;
		ArrayList<IMediaWriterActionNotify> listenerList;
		synchronized(mediaWriterListeners)
		{
			listenerList = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		
		for(IMediaWriterActionNotify listener : listenerList)
			listener.onFLVAddMetadata(stream, metaDataMap);
	}


	public void addModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	/**
	 * Fired for each module by notifyModuleLoadAll; the unload counterpart runs from shutdown
	 * through notifyModuleUnloadAll.
	 */
	public void notifyModuleLoad(ModuleItem module)
	{
		Object single = null;
		ArrayList<IModuleNotify> listenerList;
		synchronized(moduleListeners)
		{
			listenerList = new ArrayList<IModuleNotify>(moduleListeners);
		}
		
		for(IModuleNotify listener : listenerList)
			listener.onModuleLoad(module);
	}

	public void notifyModuleUnload(ModuleItem module)
	{
		Object single = null;
		ArrayList<IModuleNotify> listenerList;
		synchronized(moduleListeners)
		{
			listenerList = new ArrayList<IModuleNotify>(moduleListeners);
		}
		
		for(IModuleNotify listener : listenerList)
			listener.onModuleUnload(module);
	}

	/**
	 * Called by initClient after the client is in the list; the disconnect counterpart runs from
	 * shutdownClient before the client is removed.
	 */
	public void notifyClientConnect(IClient client)
	{
		Object single = null;
		ArrayList<IClientNotify> listenerList;
		synchronized(clientListeners)
		{
			listenerList = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify listener : listenerList)
			listener.onClientConnect(client);
	}

	public void notifyClientDisconnect(IClient client)
	{
		Object single = null;
		ArrayList<IClientNotify> listenerList;
		synchronized(clientListeners)
		{
			listenerList = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify listener : listenerList)
			listener.onClientDisconnect(client);
	}

	/**
	 * Accept and reject notices are not sent by any method in this class; they are public so other
	 * code can report a connection decision to the same listeners.
	 */
	public void notifyClientAccept(IClient client)
	{
		Object single = null;
		ArrayList<IClientNotify> listenerList;
		synchronized(clientListeners)
		{
			listenerList = new ArrayList<IClientNotify>(clientListeners);
		}
		for(IClientNotify listener : listenerList)
			listener.onClientAccept(client);
	}

	public void notifyClientReject(IClient client)
	{
		Object single = null;
		ArrayList<IClientNotify> listenerList;
		synchronized(clientListeners)
		{
			listenerList = new ArrayList<IClientNotify>(clientListeners);
		}
		for(IClientNotify listener : listenerList)
			listener.onClientReject(client);
	}


	/**
	 * Stream listener storage and dispatch live in streamMap, not in this class.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		streamMap.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streamMap.removeMediaStreamListener(listener);
	}


	/**
	 * The persistent flag chooses which shared-object set the listener is attached to, matching
	 * getSharedObjects(boolean).
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		ISharedObjects sos = (persistent) ? persistentSharedObjects : sharedObjects;
		sos.addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		ISharedObjects sos = (persistent) ? persistentSharedObjects : sharedObjects;
		sos.removeSharedObjectListener(listener);
	}

	/**
	 * Lists are copied under the read lock only when non-empty, then each client and session adds
	 * into ioPerformance after the lock is released, so slow counters do not block the registries.
	 * The live counter is returned, not a copy; the cast requires every client to be a Client.
	 */
	public IOPerformanceCounter updateIOPerformance()
    {
    	List<IClient> clientList = null;
    	List<RTPSession> rtpSessionsCopy = null;
    	List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;

		clientsLock.readLock().lock();
		try
		{
			if(clients.size()>0) {
				clientList = new ArrayList<IClient>();
				clientList.addAll(clients);
			}
			if(rtpSessions.size()>0) {
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}
			if(httpStreamerSessions.size()>0) {
				httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessionsCopy.addAll(httpStreamerSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 85+59) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		if(clientList!=null)
		{
	        for(IClient client : clientList)
	        	((Client)client).addIOPerformance(ioPerformance);
		}

		if(httpStreamerSessionsCopy!=null)
		{
	        for(IHTTPStreamerSession session : httpStreamerSessionsCopy)
	        	session.addIOPerformance(ioPerformance);
		}

		if(rtpSessionsCopy!=null)
		{
	        for(RTPSession session : rtpSessionsCopy)
	        	session.addIOPerformance(ioPerformance);
		}
		return ioPerformance;
	}

	/**
	 * Reads the counter slot before taking the lock, so an index outside 0 to 7 throws
	 * ArrayIndexOutOfBoundsException. Index 0 gathers clients, 1 RTP sessions and 2 to 4 the HTTP
	 * protocol lists; indexes 5 to 7 gather nothing and the counter comes back unchanged.
	 */
	public IOPerformanceCounter updateIOPerformance(int index)
    {
		List<IClient> clientList = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;

		IOPerformanceCounter ioPerformanceCounter = ioPerformanceByIndex[index];
		
		clientsLock.readLock().lock();
		try
		{
			if (index == 0)
			{
				if(this.clients.size() > 0)
				{
					clientList = new ArrayList<IClient>();
					clientList.addAll(this.clients);
				}
			}
			else if (index == 1)
			{
				if(rtpSessions.size()>0) {
					rtpSessionsCopy = new ArrayList<RTPSession>();
					rtpSessionsCopy.addAll(rtpSessions);
				}
			}
			else if (index == 2 || index == 3 || index == 4)
			{
				// map the counter index to the HTTP session protocol
				int protocol = -1;
				switch(index)
				{
					// removeHTTPStreamerSession uses the same pairing (protocol 1 to counter 2, 0
					// to 3, 2 to 4), so live and removed sessions land in one counter; for example
					// index 3 reads httpStreamerSessionsByProtocol[0].
					case 2: protocol = 1; break;
					case 3: protocol = 0; break;
					case 4: protocol = 2; break;
				}
				if(protocol>=0 && protocol < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[protocol].size()>0)
				{
					httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
					httpStreamerSessionsCopy.addAll(httpStreamerSessionsByProtocol[protocol]);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(1058/251, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if(clientList!=null)
		{
	        for(IClient client : clientList)
	        	((Client)client).addIOPerformance2(ioPerformanceCounter);
	        clientList = null;
		}

		if(httpStreamerSessionsCopy!=null)
		{
			for(IHTTPStreamerSession session : httpStreamerSessionsCopy)
				session.addIOPerformance2(ioPerformanceCounter);
			httpStreamerSessionsCopy = null;
		}

		if(rtpSessionsCopy!=null)
		{
			for(RTPSession session : rtpSessionsCopy)
				session.addIOPerformance2(ioPerformanceCounter);
			rtpSessionsCopy = null;
		}

		return ioPerformanceCounter;
	}

	/**
	 * Refreshes the counter, clones it as the new snapshot and has ioPerformanceDiff take the
	 * difference against the previous snapshot, which is null on the first call; storing the new
	 * snapshot makes the next call measure only what happened after this one.
	 */
	public IOPerformanceCounter addIOPerformance(int index, IOPerformanceCounter ioPerformanceDiff)
	{
		updateIOPerformance(index);

		IOPerformanceCounter newPerformance = ioPerformanceByIndex[index].clone();
		ioPerformanceDiff.addDifference(newPerformance, previousIOPerformanceByIndex[index]);
		previousIOPerformanceByIndex[index] = newPerformance;
		
		return ioPerformanceByIndex[index];
	}

	/**
	 * Same delta scheme as the indexed overload, over the overall total and previousIOPerformance.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceDiff)
	{
		updateIOPerformance();

		IOPerformanceCounter newPerformance = ioPerformance.clone();
		ioPerformanceDiff.addDifference(newPerformance, previousIOPerformance);
		previousIOPerformance = newPerformance;
		
		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int index)
	{
		return ioPerformanceByIndex[index];
	}
	
	/**
	 * These getters read ioPerformance without refreshing it, so they reflect the last
	 * updateIOPerformance or removal, not live traffic.
	 */
	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}
	
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * index must be 0 to 7 and normally matches a ConnectionHolder connection type.
	 */
	public ConnectionCounterSimple getConnectionCounter(int index)
	{
		return connectionCounters[index];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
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

	/**
	 * Publishes running time as seconds under a fixed global log key, for example 90500 ms becomes
	 * 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(41*41, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}

	/**
	 * Written by shutdownClient, removeRTPSession and removeHTTPStreamerSession, and settable from
	 * outside through the setter below.
	 */
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
	public void broadcastMsg(List<IClient> clients, String handlerName)
	{
		// null here is passed as the entire varargs array, not as a single null argument, and
		// AMFUtils.convertParams receives it that way.
		broadcastMsg(clients, handlerName, null);
	}	

	/**
	 * Parameters are converted to AMF once and the same array is sent to each client; null entries
	 * are skipped, and every element must be a Client for the unchecked cast to hold.
	 */
	public void broadcastMsg(List<IClient> clients, String handlerName, Object... params)
	{
		AMFData args[] = AMFUtils.convertParams(params);
		
		for (Client client : (List<Client>)(List)clients)
		{
			if (client == null)
				continue;
			client.callInternal(handlerName, null, args);
		}
	}
	
	public void broadcastMsg(String handlerName)
	{
		broadcastMsg(handlerName, null);
	}
	
	/**
	 * Converts the parameters once, copies the client list under the read lock, then calls each
	 * client after releasing it so slow calls do not block joins or leaves.
	 */
	public void broadcastMsg(String handlerName, Object... params)
	{
		AMFData args[] = AMFUtils.convertParams(params);

		List<Client> clientsCopy = null; 
		clientsLock.readLock().lock();
		try
		{
			clientsCopy = new ArrayList<Client>((List<Client>)(List)clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-60-63, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		for(Client client : clientsCopy)
			client.callInternal(handlerName, null, args);
	}
	
	/**
	 * Any earlier registration of the stream is removed first, so a stream is filed under exactly
	 * one name; re-adding it under a new name moves it.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized(playStreamsByName)
		{
			removePlayStreamByName(stream);
			playStreamNames.put(stream, streamName);

			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
				streamList.add(stream);
			else
			{
				List<IMediaStream> playStreamsList = new ArrayList<IMediaStream>();
				playStreamsList.add(stream);
				playStreamsByName.put(streamName, playStreamsList);
			}
		}
	}
	
	/**
	 * A name whose list becomes empty is dropped from the map, so getPlayStreamCountsByName never
	 * reports a zero count.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(playStreamsByName)
		{
			String streamName = playStreamNames.get(stream);
			if (streamName != null)
			{
				playStreamNames.remove(stream);
			
				List<IMediaStream> streamList = playStreamsByName.get(streamName);
				if (streamList != null)
				{
					streamList.remove(stream);
					if (streamList.size()==0)
						playStreamsByName.remove(streamName);
				}
			}
		}
	}

	/**
	 * Counts are read under the monitor, giving a consistent snapshot of all names at one moment.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> result = new HashMap<String, Integer>();
		
		synchronized(playStreamsByName)
		{
			for(Iterator<String> iterator = playStreamsByName.keySet().iterator();iterator.hasNext();)
			{
				String streamName = iterator.next();
				List<IMediaStream> streamList = playStreamsByName.get(streamName);
				result.put(streamName, new Integer(streamList.size()));
			}
		}
		return result;
	}
	
	public int getPlayStreamCount(String streamName)
	{
		int result = 0;
		
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
				result = streamList.size();
		}
		return result;
	}


	/**
	 * Returns a copy, or null rather than an empty list when nobody plays the name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			if (streamList != null)
			{
				return new ArrayList<IMediaStream>(streamList);
			}
		}
		return null;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount()
	{
		return streamMap.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return this.moduleFunctions;
	}

	public ModuleList getModuleList()
	{
		return this.moduleList;
	}
	
	/**
	 * null when no module item is registered under that name.
	 */
	public Object getModuleInstance(String moduleName)
	{
		Object result = null;

		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
		{
			result = moduleItem.getInstance();
		}
	
		return result;
	}

	/**
	 * -1 when no published stream has that name; otherwise the stream's source id.
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream stream = streamMap.getStream(streamName);
		return (stream == null) ? -1 : stream.getSrc();
	}


	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int aTimeout)
	{
		applicationTimeout = aTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pTimeout)
	{
		pingTimeout = pTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int vFreq)
	{
		validationFrequency = vFreq;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int mpwBytes)
	{
		maximumPendingWriteBytes = mpwBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int msbTime)
	{
		maximumSetBufferTime = msbTime;
	}

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String url)
	{
		repeaterOriginUrl = url;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String qString)
	{
		repeaterQueryString = qString;
	}

	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] adomains)
	{
		allowDomains = adomains;
	}

	/**
	 * null clears the list; otherwise the string is split on a fixed separator, each piece trimmed
	 * and blank pieces dropped. Three pieces with a blank middle give two entries, and if every
	 * piece is blank allowDomains stays null rather than an empty array.
	 */
	public void parseAllowDomains(String str)
	{
		if(str==null)
		{
			allowDomains = null;
			return;
		}
		
		allowDomains = null;
		List<String> domainList = new ArrayList<String>();
        String[] tmpDomains = str.split(Base64.substring("", 57+30));
        for (int i=0;i<tmpDomains.length;i++)
        {
        	String domainStr = tmpDomains[i].trim();
        	if (domainStr.length()>0)
        		domainList.add(domainStr);
        }
        if (domainList.size()>0)
        {
        	allowDomains = domainList.toArray(new String[0]);
        }
	}
	
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFreq)
	{
		clientIdleFrequency = clientIdleFreq;
	}

	/**
	 * Builds a substitution map of the vhost name and home path (only when a vhost exists), the
	 * application name and this instance's name, then expands the given string through
	 * SystemUtils.expandEnvironmentVariables; the before and after values are logged at debug
	 * level.
	 */
	public String decodeStorageDir(String storageDir)
	{
		Map<String, String> ss = new HashMap<String, String>();

		if(getVHost() != null)
		{
			ss.put(Base64.substring("", 122+34), getVHost().getName());
			ss.put(Base64.substring("", 29*7), getVHost().getHomePath());
		}

		ss.put(Base64.substring("", 30+84), getApplication().getName());

		if (this != null)
			ss.put(Base64.substring("", 149/33), getName());

		String storageDir2 = SystemUtils.expandEnvironmentVariables(storageDir, ss);
		
		WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 23*13)+storageDir+""+storageDir2);
		return storageDir2;
	}

	/**
	 * Walks up from dirPath to the first existing ancestor, collecting each missing part, then
	 * creates the parts top-down. For "/a/b/c" where only "/a" exists, the list becomes "/b" then
	 * "/c" and mkdir runs on "/a/b" then "/a/b/c". Paths starting with a fixed prefix are left
	 * alone.
	 */
	private final void createStorageDirs(String dirPath)
	{
		if (maxStorageDirDepth <= 0)
			return;

		ArrayList<String> pathList = new ArrayList<String>();
		
		String fullPath = dirPath.replace("", "");
		File storagePath = new File(fullPath);
		
		WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 55+5)+storagePath);

		if (fullPath.startsWith(Base64.substring("", 50 - -52)))
			return;

		// walk up to the first existing parent, collecting the missing parts
		int depth = 0;
		// The walk also stops at the root, when getParent returns null; creation then starts from
		// that root path.
		while(!storagePath.exists())
		{
			String parentPath = storagePath.getParent();
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 580/172) + parentPath);
			if (parentPath == null)
				break;
			String deltaPath = storagePath.toString().substring(parentPath.length(), storagePath.toString().length());
			WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(13*41, "")+deltaPath);
			pathList.add(0, deltaPath);
			storagePath = new File(parentPath);

			depth++;
			if(depth>=maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.toString(118-77, "")+maxStorageDirDepth+FileChunk.toString(1430/243, "")+dirPath);
				break;
			}
		}
		
		// Reaching the depth limit aborts without creating anything: with the default of 25, a
		// path needing 25 or more missing levels is not built at all.
		if(depth >= maxStorageDirDepth)
				return;
		
		String pathStr = storagePath.getAbsolutePath();
		for(String deltaPath : pathList)
		{
			pathStr += deltaPath;

			File newPath = new File(pathStr);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.toString(188/33, "")+newPath);
				// mkdir reports failure by returning false, so only thrown exceptions reach the
				// catch that stops the remaining levels.
				newPath.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(1567/249, "") + pathStr + FileChunk.toString(56 - -56, "") + e.toString());
				break;
			}
		}
	}

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * The stored value is the expanded form, and being non-empty it makes getStreamStoragePath
	 * return it directly instead of the default.
	 */
	public void setStreamStorageDir(String storageDir)
	{
		streamStorageDir = decodeStorageDir(storageDir);
		
		createStorageDirs(streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String storageDir)
	{
		streamKeyDir = decodeStorageDir(storageDir);
		
		createStorageDirs(streamKeyDir);
	}
	    
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}
	    
	public void setRsoStorageDir(String storageDir)
	{
		rsoStorageDir = decodeStorageDir(storageDir);
		
		createStorageDirs(rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String users)
	{
		streamVideoSampleAccess = users;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String users)
	{
		streamAudioSampleAccess = users;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String users)
	{
		streamReadAccess = users;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String users)
	{
		streamWriteAccess = users;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String users)
	{
		sharedObjectReadAccess = users;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String users)
	{
		sharedObjectWriteAccess = users;
	}

	/**
	 * A null publish method falls back to the default method; set null again to go back to it.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return rtpPublishAuthenticationMethod!=null?rtpPublishAuthenticationMethod:defaultRtpAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String method)
	{
		rtpPublishAuthenticationMethod = method;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthenticationMethod!=null?rtpPlayAuthenticationMethod:defaultRtpAuthenticationMethod;
	}
	
	public void setRTPPlayAuthenticationMethod(String method)
	{
		rtpPlayAuthenticationMethod = method;
	}
	
	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}
	
	public void setRTPMaxRTCPWaitTime(int waitTime)
	{
		rtpMaxRTCPWaitTime = waitTime;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}
	
	public void setRTPAVSyncMethod(int avsyncMethod)
	{
		rtpAVSyncMethod = avsyncMethod;
	}
	
	/**
	 * Returns a copy, and an empty list when the name has no registered sessions; only sessions
	 * passed through registerPlayRTPSession appear here.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> result = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> streamList = rtpSessionsByName.get(streamName);
			if (streamList != null)
				result.addAll(streamList);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 603/117)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> result = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			result.addAll(rtpSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 694/135)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> result = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			for(Iterator<String> iterator = rtpSessionsByName.keySet().iterator();iterator.hasNext();)
			{
				String streamName = iterator.next();
				List<RTPSession> streamList = rtpSessionsByName.get(streamName);
				result.put(streamName, new Integer(streamList.size()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(379/106, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}
	
	public int getRTPSessionCount(String streamName)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> streamList = rtpSessionsByName.get(streamName);
			if (streamList != null)
				result = streamList.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(74+40, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public int getRTPSessionCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = rtpSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(56-15, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}
	
	
	/**
	 * Adds to the global list and the cumulative total with no duplicate check and no name index;
	 * registerPlayRTPSession is the path that indexes by stream name.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			rtpSessions.add(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(51*17, "")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session by its RTSP stream's name when both exist, then adds it to the global
	 * list and bumps the total only if it is not already there, so calling it twice for one
	 * session counts it once.
	 */
	public void registerPlayRTPSession(RTPSession rtspSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtspSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> streamList = rtpSessionsByName.get(streamName);
					if (streamList == null)
					{
						streamList = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, streamList);					
					}
					if (!streamList.contains(rtspSession))
						streamList.add(rtspSession);
				}
			}
			if (!rtpSessions.contains(rtspSession))
			{
				clientCountTotal++;
				rtpSessions.add(rtspSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(1113/190, "")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * The session's traffic is folded into the total and into counter 1 before it leaves the
	 * registries, matching what updateIOPerformance(1) gathered while it was live.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
        // add the IO performance
        rtpSession.addIOPerformance(ioPerformance);
        rtpSession.addIOPerformance2(ioPerformanceByIndex[1]);

		clientsLock.writeLock().lock();
		try
		{
			// The stream name is read again at removal, so the session is found in the name index
			// only if it still reports the name it was registered under.
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> streamList = rtpSessionsByName.get(streamName);
					if (streamList != null)
					{
						streamList.remove(rtpSession);
						if (streamList.size()<=0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}

			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 110-76)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A protocol outside 0 to 5 yields an empty list rather than an error.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
				result.addAll(httpStreamerSessionsByProtocol[protocol]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-23 - -20, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			result.addAll(httpStreamerSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(27*25, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> httpStreamerList = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (httpStreamerList != null)
					result.addAll(httpStreamerList);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 121+117)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Collects matching sessions across all six protocols.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> result = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			{
				List<IHTTPStreamerSession> httpStreamerList = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (httpStreamerList != null)
					result.addAll(httpStreamerList);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", -39-7)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> result = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if (protocol>=0 && protocol<httpStreamerSessionsByProtocolAndName.length)
			{
				for(Iterator<String> iterator = httpStreamerSessionsByProtocolAndName[protocol].keySet().iterator();iterator.hasNext();)
				{
					String streamName = iterator.next();
					List<IHTTPStreamerSession> httpStreamerList = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					result.put(streamName, new Integer(httpStreamerList.size()));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 33*45)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}
	
	/**
	 * Sums the per-name counts over every protocol map; for example 2 sessions on protocol 0 and 1
	 * on protocol 2 give 3.
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			for(int i=0;i<httpStreamerSessionsByProtocolAndName.length;i++)
			{
				List<IHTTPStreamerSession> httpStreamerList = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (httpStreamerList != null)
					result += httpStreamerList.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(286/60, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol>=0 && protocol<httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> httpStreamerList = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (httpStreamerList != null)
					result = httpStreamerList.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-63 - -59, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public int getHTTPStreamerSessionCount(int protocol)
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol>=0 && protocol<httpStreamerSessionsByProtocolAndName.length)
			{
				result = httpStreamerSessionsByProtocol[protocol].size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 106+85)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public int getHTTPStreamerSessionCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = httpStreamerSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 12+78)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	/**
	 * Every session joins httpStreamerSessions and the cumulative total. Only protocols 0 to 5 are
	 * indexed by protocol, and only non-null stream names by name, so a session with protocol 7 is
	 * counted and listed but never returned by the per-protocol getters.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			httpStreamerSessions.add(httpStreamerSession);

			int protocol = httpStreamerSession.getSessionProtocol();
			if (protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].add(httpStreamerSession);

				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> streamList = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (streamList == null)
					{
						streamList = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolAndName[protocol].put(streamName, streamList);					
					}
					if (!streamList.contains(httpStreamerSession))
						streamList.add(httpStreamerSession);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 835/199)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Traffic is folded into the total and into the counter that updateIOPerformance(int) uses for
	 * the session's protocol, before the session is unlinked.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{	
        // add the IO performance
        httpStreamerSession.addIOPerformance(ioPerformance);
        int sessionProtocol = httpStreamerSession.getSessionProtocol();
        if (sessionProtocol == 0)
        	httpStreamerSession.addIOPerformance2(ioPerformanceByIndex[3]);
        else if (sessionProtocol == 1)
        	httpStreamerSession.addIOPerformance2(ioPerformanceByIndex[2]);
        else if (sessionProtocol == 2)
        	httpStreamerSession.addIOPerformance2(ioPerformanceByIndex[4]);

		clientsLock.writeLock().lock();
		try
		{
			this.clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(httpStreamerSession);
			
			// The protocol and stream name are read again here and select which lists the session
			// is removed from, so they must match what the session reported when it was added.
			int protocol = httpStreamerSession.getSessionProtocol();
			if (protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].remove(httpStreamerSession);

				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> streamList = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (streamList != null)
					{
						streamList.remove(httpStreamerSession);
						if (streamList.size()<=0)
							httpStreamerSessionsByProtocolAndName[protocol].remove(streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-41 - -13, "")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a copy made under the read lock, so callers can iterate it without holding
	 * clientsLock.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> result = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			result.addAll(publishers);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 18-33)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public int getPublisherCount()
	{
		int result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = publishers.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(420/69, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return result;
	}

	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(-61-36, "")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", -26 - -64)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}
	
	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}
	
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}
	
	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}
	
	/**
	 * Read by createStorageDirs on every storage-directory setter; zero or below disables
	 * directory creation there.
	 */
	public void setMaxStorageDirDepth(int maxStrageDepth)
	{
		this.maxStorageDirDepth = maxStrageDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}
	
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * The raw string is kept as given, and the parsed names are rebuilt from scratch under the
	 * list's monitor: pieces are split on a fixed separator, trimmed and blanks dropped. A name
	 * missing from the vhost's definitions is logged but still added; null clears all names.
	 */
	public void setLiveStreamPacketizerList(String streamPacketizerList)
	{
		liveStreamPacketizerList = streamPacketizerList;

		String liveStreamPacketizerNameList[] = null;
		if (streamPacketizerList != null)
			liveStreamPacketizerNameList = streamPacketizerList.replace("", "").replace("", "").split(Base64.substring("", 61+90));
		
		IVHost vhost = getVHost();
		LiveStreamPacketizerList liveStreamPacketizerDefList = null;
		if (vhost != null)
			liveStreamPacketizerDefList = vhost.getLiveStreamPacketizerList();

		synchronized(liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
			if (liveStreamPacketizerNameList != null)
			{
				for(int i=0;i<liveStreamPacketizerNameList.length;i++)
				{
					String lspName = liveStreamPacketizerNameList[i].trim();
					if (lspName.length()>0)
					{
						if (liveStreamPacketizerDefList!=null && !liveStreamPacketizerDefList.containsLiveStreamPacketizerDef(lspName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(94+86, "")+getApplication().getName()+""+getName()+Base64.substring("", 21-1)+lspName);
						}
						liveStreamPacketizerNames.add(lspName);
					}
				}
			}
		}
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing as the packetizer list, checked against the vhost's transcoder definitions;
	 * unknown names are warned about and kept.
	 */
	public void setLiveStreamTranscoderList(String streamTranscoderList)
	{
		liveStreamTranscoderList = streamTranscoderList;

		String liveStreamTranscoderNameList[] = null;
		if (streamTranscoderList != null)
			liveStreamTranscoderNameList = streamTranscoderList.replace("", "").replace("", "").split(FileChunk.toString(43*15, ""));
		
		IVHost vhost = getVHost();
		LiveStreamTranscoderList liveStreamTranscoderDefList = null;
		if (vhost != null)
			liveStreamTranscoderDefList = vhost.getLiveStreamTranscoderList();

		synchronized(liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();
			if (liveStreamTranscoderNameList != null)
			{
				for(int i=0;i<liveStreamTranscoderNameList.length;i++)
				{
					String lstName = liveStreamTranscoderNameList[i].trim();
					if (lstName.length()>0)
					{
						if (liveStreamTranscoderDefList!=null && !liveStreamTranscoderDefList.containsLiveStreamTranscoderDef(lstName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("", 709/128)+getApplication().getName()+""+getName()+FileChunk.toString(1123/181, "")+lstName);
						}
						liveStreamTranscoderNames.add(lstName);
					}
				}
			}
		}
	}
	
	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing again for HTTP streamer names, which containsHTTPStreamer then consults.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;

		String httpStreamerNameList[] = null;
		if (httpStreamerList != null)
			httpStreamerNameList = httpStreamerList.replace("", "").replace("", "").split(FileChunk.toString(-22-18, ""));
		
		IVHost vhost = getVHost();
		HTTPStreamerList httpStreamerDefList = null;
		if (vhost != null)
			httpStreamerDefList = vhost.getHTTPStreamerList();

		synchronized(httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (httpStreamerNameList != null)
			{
				for(int i=0;i<httpStreamerNameList.length;i++)
				{
					String hsName = httpStreamerNameList[i].trim();
					if (hsName.length()>0)
					{
						if (httpStreamerDefList!=null && !httpStreamerDefList.containsHTTPStreamerDef(hsName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(1132/171, "")+getApplication().getName()+""+getName()+Base64.substring("", 4+24)+hsName);
						}
						httpStreamerNames.add(hsName);
					}
				}
			}
		}
	}
	
	
	/**
	 * Exact, case-sensitive match against the trimmed names from the last list setter.
	 */
	public boolean containsHTTPStreamer(String streamerName)
	{
		boolean result = false;		
		synchronized(httpStreamerNames)
		{
			 result = httpStreamerNames.contains(streamerName);
		}
		return result;
	}

	public boolean containsLiveStreamPacketizer(String packetizerName)
	{
		boolean result = false;		
		synchronized(liveStreamPacketizerNames)
		{
			 result = liveStreamPacketizerNames.contains(packetizerName);
		}
		return result;
	}

	public boolean containsDvrRecorder(String recorderName)
	{
		boolean result = false;		
		synchronized(dvrRecorderNames)
		{
			 result = dvrRecorderNames.contains(recorderName);
		}
		return result;
	}
	
	public boolean containsLiveStreamTranscoder(String transcoderName)
	{
		boolean result = false;		
		synchronized(liveStreamTranscoderNames)
		{
			 result = liveStreamTranscoderNames.contains(transcoderName);
		}
		return result;
	}
	
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}
	
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for a name; when none exists and create is true, the streamer
	 * definition is taken from the vhost, its context class is loaded by name and instantiated,
	 * and init is called with this instance and the definition. Each missing piece logs a warning
	 * and leaves the result null. The whole lookup runs inside the map's monitor, so concurrent
	 * callers for one name wait for a single creation attempt.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String streamerName, boolean create)
	{
		IHTTPStreamerApplicationContext result = null;		
		synchronized(httpStreamerApplicationContexts)
		{
			result = httpStreamerApplicationContexts.get(streamerName);
			if(result==null && create)
			{
				IVHost vhost = getVHost();
				if(vhost==null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("", -19 - -37));
				}
				else
				{
					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					if(httpStreamerList==null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("", 105-30));
					}
					else
					{
						HTTPStreamerItem httpStreamerItem = httpStreamerList.getHTTPStreamerDef(streamerName);
						if(httpStreamerItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("", 995/234)+streamerName);
						}
						else
						{
							String applicationContextClass = httpStreamerItem.getApplicationContextClass();
							if(applicationContextClass==null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(29*25, "")+streamerName);
							}
							else
							{
								try
								{
									Class<?> recordingContextClass = Class.forName(applicationContextClass);
									if (recordingContextClass != null)
									{
										result = (IHTTPStreamerApplicationContext)recordingContextClass.newInstance();
										result.init(this, httpStreamerItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("", 2+37)+streamerName+Base64.substring("", -25-21));
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("", -56-10)+streamerName+Base64.substring("", 5*7)+e.toString());
								}
								// A non-null result is stored so later calls with the same name
								// reuse it instead of loading the class again.
								if(result != null)
								{
									httpStreamerApplicationContexts.put(streamerName, result);
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * The list is created on first use; ranges only accumulate, and none can be removed.
	 */
	public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(startPort, endPort));
	}
	
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * No ranges means every port is rejected; otherwise a port is valid if any range accepts it.
	 * The one-range branch gives the same answer as the loop, without it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpIncomingDatagramPortRanges == null)
			return false;
		else if (rtpIncomingDatagramPortRanges.size() == 1)
		{
			return rtpIncomingDatagramPortRanges.get(0).isValid(port);
		}
		else
		{
			boolean portValid = false;
			for(DatagramPortRange portRange : rtpIncomingDatagramPortRanges)
			{
				if(portRange.isValid(port))
				{
					portValid = true;
					break;
				}
			}
			return portValid;
		}
	}
	
	/**
	 * The path is built from getStreamStoragePath, which may create the default storage
	 * directories as a side effect of reading.
	 */
	public String readAppInstConfig(String name)
	{
		return Server.readXMLConfig(this.getStreamStoragePath() + "" + name);
	}

	public boolean writeAppInstConfig(String name, String xmlConfig)
	{
		return Server.writeXMLConfig(this.getStreamStoragePath() + "" + name, xmlConfig);
	}

	/**
	 * Default packetizer control accepts every stream.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Streams that are themselves transcoder output are refused, so renditions a transcoder
	 * produced are not fed back into a transcoder.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}
	
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}
	
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}
	
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	/**
	 * Uses a fixed default stream name string for the second argument.
	 */
	public boolean resetMediaCasterStream(String mediaName)
	{
		return resetMediaCasterStream(mediaName, FileChunk.toString(31*27, ""));
	}
	
	/**
	 * For content type 2, the media list is parsed and every rendition of type 9 that is not
	 * audio-only is added once to a named group registered in streamMap; any other type yields one
	 * name joining streamName and mediaName. Each name with a running media caster is then
	 * force-reset. Returns true on every path; failures are reported only in the log.
	 */
	public boolean resetMediaCasterStream(String mediaName, String streamName)
	{
		IApplicationInstance appInstance = this;
		
		boolean isMediaListAdded = true;
		try
		{
			List<String> streamNames = new ArrayList<String>();
			int contentType = appInstance.getMediaReaderContentType(streamName);
			if (contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaName, streamName, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("", 401/62)+appInstance.getContextStr()+Base64.substring("", 762/119));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("", 63*19)+appInstance.getContextStr()+Base64.substring("", 336/57));
						}
						else
						{
							List<MediaListRendition> renditionList = segment.getRenditions();
							if (renditionList.size()<=0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(100+122, "")+appInstance.getContextStr()+Base64.substring("", 24+24));							
							}
							else
							{
								// The group's name is mediaName and it carries the parsed media
								// list, so streamMap can tie the rendition names back to one
								// source.
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(mediaName);
								group.setMediaList(mediaList);

								for(MediaListRendition rendition : renditionList)
								{
									String renditionName = rendition.getName();
									// Duplicate rendition names are skipped, so each name is reset
									// once even if the list repeats it.
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										if (!streamNames.contains(renditionName))
										{
											streamNames.add(renditionName);
											group.add(renditionName);
										}
									}
								}
								streamMap.addNameGroup(group);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 15*25)+appInstance.getContextStr()+FileChunk.toString(-60-(-26), "") + e.toString());
				}
			}
			else
				streamNames.add(streamName + "" + mediaName);
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			isMediaListAdded = true;
			for(String streamName2 : streamNames)
			{
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(streamName2);
				if (mediaCasterStreamItem != null)
				{
					IMediaCaster mediaCaster = mediaCasterStreamItem.getMediaCaster();
					mediaCaster.forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.substring("", 64-49)+appInstance.getContextStr()+Base64.substring("", 45*43)+streamName2);
				}
				else
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.toString(7*25, "")+appInstance.getContextStr()+Base64.substring("", 18-(-44))+streamName2);						
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(234/34, "")+appInstance.getContextStr()+Base64.substring("", 33*15) + e.toString());
		}
		
		return isMediaListAdded;
	}
	
	/**
	 * Splits the incoming name with ModuleUtils.decodeStreamExtension, using a fixed default
	 * caster name, and passes the two parts it returns on as media name and stream name.
	 */
	public boolean startMediaCasterStream(String streamName, String casterName)
	{
		String defaultCasterName = Base64.substring("", 9-37);
		String extraPath = "";
		String[] streams = ModuleUtils.decodeStreamExtension(streamName, defaultCasterName);
		String streamNameStr = streams[0];
		String extraPathStr = streams[1];
		
		boolean appLevelStream=streamNameStr.indexOf(Base64.substring("", 23-8)) >= 0;
		int slashIndex=streamNameStr.indexOf("");
		if(!appLevelStream && slashIndex>=0)
		{
			extraPath = streamNameStr.substring(slashIndex+1);
			streamNameStr = streamNameStr.substring(0, slashIndex);
		}
		return startMediaCasterStream(streamNameStr, extraPathStr, casterName);
	}
	
	/**
	 * Builds the stream names the same way as resetMediaCasterStream, then checks that the caster
	 * name has a definition on the vhost. An unknown caster logs a warning and returns false;
	 * otherwise each name is started and the result stays true only if every start succeeds. Names
	 * ["a", "b"] where only "a" starts give false, but "a" is left running.
	 */
	public boolean startMediaCasterStream(String mediaName, String streamName, String casterName)
	{
		IApplicationInstance appInstance = this;
		
		boolean isMediaListAdded = false;
		try
		{
			List<String> streamNames = new ArrayList<String>();
			int contentType = appInstance.getMediaReaderContentType(streamName);
			if (contentType == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaName, streamName, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("", 55*29)+appInstance.getContextStr()+Base64.substring("", 19*61));
					}
					else
					{
						MediaListSegment segment = mediaList.getFirstSegment();
						if (segment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(-47-41, "")+appInstance.getContextStr()+FileChunk.toString(57-62, ""));
						}
						else
						{
							List<MediaListRendition> renditionList = segment.getRenditions();
							if (renditionList.size()<=0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("", 18-(-49))+appInstance.getContextStr()+Base64.substring("", -28-(-22)));							
							}
							else
							{
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(mediaName);
								group.setMediaList(mediaList);

								for(MediaListRendition rendition : renditionList)
								{
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										String renditionName = rendition.getName();
										if (!streamNames.contains(renditionName))
										{
											streamNames.add(renditionName);
											group.add(renditionName);
										}
									}
								}
								streamMap.addNameGroup(group);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(23*63, "")+appInstance.getContextStr()+Base64.substring("", 962/200) + e.toString());
				}
			}
			else
				streamNames.add(streamName + "" + mediaName);
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
			if(vhost.getMediaCasterList().getMediaCasterDef(casterName)==null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(4-(-52), "")+appInstance.getContextStr()+FileChunk.toString(9*15, "")+casterName);
			}
			else
			{
				isMediaListAdded = true;
				try
				{
					for(String streamName2 : streamNames)
					{
						if(mediaCasterStreamManager.startStream(streamName2, casterName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.substring("", 46-22)+appInstance.getContextStr()+Base64.substring("", 49-22)+streamName2);
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("", 27*11)+appInstance.getContextStr()+FileChunk.toString(959/230, "")+streamName2);
							isMediaListAdded = false;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.substring("", 17*63)+appInstance.getContextStr()+FileChunk.toString(-56-(-20), "") + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", -52-38)+appInstance.getContextStr()+Base64.substring("", -59-33) + e.toString());
		}
		
		return isMediaListAdded;
	}

	/**
	 * Stops one media caster stream through the stream manager and logs whether the stop
	 * succeeded; exceptions are caught and logged, not thrown.
	 */
	public void stopMediaCasterStream(String mediaName)
	{
		MediaCasterStreamManager mediaCasterStreamManager = null;
		try
		{
			mediaCasterStreamManager = getMediaCasterStreams().getStreamManager();
			if(mediaCasterStreamManager.stopStream(mediaName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.toString(-32-53, "")+mediaName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.toString(3-(-38), "")+mediaName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(53*45, "")+ e.toString());
		}
	}

	/**
	 * Joins the application name and the instance name; used as the context prefix in log
	 * messages.
	 */
	public String getContextStr()
	{
		return application.getName() + "" + getName();
	}

	public List<String> getPublishStreamNames()
	{
		return streamMap.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int rtpIdleFreq)
	{
		this.rtpIdleFrequency = rtpIdleFreq;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return this.mediaCasterValidator;
	}
	
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * The write lock orders this update against getLastTouchTime, which returns -1 until the first
	 * touch.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(109-40, "")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}	
	}

	public long getLastTouchTime()
	{
		long result = 0;
		clientsLock.readLock().lock();
		try
		{
			result = lastTouchTime;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.toString(17*11, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}	
		return result;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int mpwBytes)
	{
		rtspMaximumPendingWriteBytes = mpwBytes;
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	public void setRTSPBindIpAddress(String RTSPBindIP)
	{
		rtspBindIpAddress = RTSPBindIP;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}
	
	public void setRTSPConnectionIpAddress(String RTSPConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = RTSPConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String RTSPConnectionAddressType)
	{
		this.rtspConnectionAddressType = RTSPConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String RTSPOriginIpAddress)
	{
		this.rtspOriginIpAddress = RTSPOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String RTSPOriginAddressType)
	{
		this.rtspOriginAddressType = RTSPOriginAddressType;
	}
	
	/**
	 * The default play-alias resolution, used while streamNameAliasProvider is still this, reads
	 * alias files through MediaCasterUtils; resolveStreamAlias below does the same for stream
	 * aliases.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}
	
	/**
	 * Routes through whichever alias provider is installed, so a replacement provider takes over
	 * every internal lookup.
	 */
	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * A provider implementing IMediaStreamNameAliasProvider2 also receives the caller (client,
	 * HTTP session, RTP session, packetizer or media caster); otherwise the two-argument form is
	 * used and that context is dropped. The overloads below follow the same rule.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpStreamerSession)
	{
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpStreamerSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		if(streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		else
			return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}
	
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}
	
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}
	
	// livedvr support
	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}
	
	/**
	 * Default DVR control records every stream.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}
	
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl dvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = dvrRecorderControl;
	}
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * The vhost's recorder definitions are fetched only when a list string was given; names
	 * missing from them are warned about but still added, and null clears all names.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;

		DvrRecorderList dvrRecorderDefList = null;
		
		String dvrRecorderNameList[] = null;
		if (dvrRecorderList != null)
		{
			dvrRecorderNameList = dvrRecorderList.replace("", "").replace("", "").split(Base64.substring("", 672/104));			
			IVHost vhost = getVHost();
			if (vhost != null)
			{
				dvrRecorderDefList = vhost.getDvrRecorderList();
			}
		}
		
		synchronized(dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (dvrRecorderNameList != null)
			{
				for(int i=0;i<dvrRecorderNameList.length;i++)
				{
					String rrName = dvrRecorderNameList[i].trim();
					if (rrName.length()>0)
					{
						if(dvrRecorderDefList!=null && !dvrRecorderDefList.containsDvrRecorderDef(rrName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("", 44+71)+getApplication().getName()+""+getName()+FileChunk.toString(12+100, "")+rrName);
						}
						dvrRecorderNames.add(rrName);
					}
				}
			}
		}
	}	

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}
	
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}
	
	/**
	 * DVR recorder listeners get create, init and destroy notices, with the usual
	 * copy-then-dispatch pattern.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		Object single = null;
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenerList;
		synchronized(dvrRecorderListeners)
		{
			listenerList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify listener : listenerList)
		{
			listener.onLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
		}
	}
	
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		Object single = null;
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenerList;
		synchronized(dvrRecorderListeners)
		{
			listenerList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify listener : listenerList)
		{
			listener.onLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
		}
	}
	
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		Object single = null;
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenerList;
		synchronized(dvrRecorderListeners)
		{
			listenerList = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify listener : listenerList)
		{
			listener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		}
	}
	
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Also reached from the packetizer notifications when the packetizer is an IDvrStreamManager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		Object single = null;
		ArrayList<IDvrStreamManagerActionNotify> listenerList;
		synchronized(dvrStreamManagerListeners)
		{
			listenerList = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for(IDvrStreamManagerActionNotify listener : listenerList)
		{
			listener.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}
	
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		Object single = null;
		ArrayList<IDvrStreamManagerActionNotify> listenerList;
		synchronized(dvrStreamManagerListeners)
		{
			listenerList = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for(IDvrStreamManagerActionNotify listener : listenerList)
		{
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}
	
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		Object single = null;
		ArrayList<IDvrStreamManagerActionNotify> listenerList;
		synchronized(dvrStreamManagerListeners)
		{
			listenerList = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for(IDvrStreamManagerActionNotify listener : listenerList)
		{
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}
	
	/**
	 * Calls application.getVHost() directly with no null check, and is the source of the content
	 * type the media caster methods compare with 2.
	 */
	public int getMediaReaderContentType(String streamName)
	{
		return application.getVHost().getMediaReaderContentType(streamName);
	}
	
	/**
	 * Forwards connection events to the per-type simple counter chosen by the holder's connection
	 * type, which must be 0 to 7 to index connectionCounters.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance applicationInstance = null;
		public ConnectionNotifier(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		@Override
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date startTime, long milliSecondsWaited)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, startTime, milliSecondsWaited);
		}

		@Override
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int returnCode, Date startTime, long milliSecondsWaited)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, returnCode, startTime, milliSecondsWaited);
		}

		@Override
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean wasAccepted, Date startTime, long milliSecondsConnected)
		{
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, wasAccepted, startTime, milliSecondsConnected);
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance applicationInstance = null;
		public ConnectionValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		/**
		 * XORs licenseBytes in place with byte (i+3), wrapping, of a BigInteger from
		 * MediaStreamBase.sinfo, so the caller's array is changed, then delegates to the owning
		 * Application's validator; the application must be an Application for the cast.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] licenseBytes)
		{
			byte[] eba = ((BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 54 - -36))).toByteArray();
			for(int i=0; i<licenseBytes.length; i++)
				licenseBytes[i] ^= eba[(i+3) % eba.length];
			  
			return ((Application)applicationInstance.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, licenseBytes);
		}
	}

	// license library support
	class LicenseValidator implements ILicenseValidator
	{
		/**
		 * Same scheme as ConnectionValidator for license counters: the bytes are XORed in place
		 * with another value from MediaStreamBase.sinfo, then validation is delegated to the
		 * Application's license validator.
		 */
		private ApplicationInstance applicationInstance = null;
		public LicenseValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] licenseBytes)
		{
			byte[] eba = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(119-60, ""))).toByteArray();
			for(int i=0; i<licenseBytes.length; i++)
				licenseBytes[i] ^= eba[(i+3) % eba.length];
			  
			return ((Application)applicationInstance.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, licenseBytes);
		}
	}

	/**
	 * Ids from 20 upward return null, but a negative id still passes the check and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int id)
	{
		if(id < licenseCounters.length)
		{
			return licenseCounters[id];
		}
		else
			return null;
	}
	

	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}
	
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}
	
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRtpRtspTransportMode;
	}
	
	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPTransportMode)
	{
		this.mediacasterRtpRtspTransportMode = mediacasterRTPRTSPTransportMode;
	}

	/**
	 * Eleven flags, all false initially and set by the overload below.
	 */
	public boolean[] getProtocolUsage()
	{
		boolean[] result = new boolean[11];
		getProtocolUsage(result);
		return result;
	}
	
	/**
	 * Sets flags for protocols in use and never clears any, so a caller-supplied array accumulates
	 * across calls. Protocol 1 clients set flag 2 for SSL, else 4 if encrypted, else 0; protocol 3
	 * uses 3, 5 and 1 the same way, so SSL wins over encryption. Any RTP session sets 6, and HTTP
	 * protocols 0, 1, 2 and 3 set 8, 7, 9 and 10.
	 */
	public void getProtocolUsage(boolean[] result)
	{
		try
		{
			// getClients returns a snapshot, so clients can be inspected here without holding
			// clientsLock; any exception in this loop is caught and ignored, leaving the flags set
			// so far.
			for(IClient client : getClients())
			{
				if (client == null)
					continue;
				
				int protocolId = client.getProtocol();
				boolean isEncrypted = client.isEncrypted();
				boolean isSSL = client.isSSL();
				
				if(protocolId == 1)
				{
					if(isSSL)
						result[2] = true;
					else
					{
						if(isEncrypted)
							result[4] = true;
						else
							result[0] = true;
					}
				}
				else if(protocolId == 3)
				{
					if(isSSL)
						result[3] = true;
					else
					{
						if(isEncrypted)
							result[5] = true;
						else
							result[1] = true;
					}
				}
			}
		}
		catch (Exception ex)
		{
		}

		try
		{
	    	clientsLock.readLock().lock();
	    	try
	    	{
	        	if(rtpSessions.size()>0) 
	        		result[6] = true;
	        	
	        	// Protocols 4 and 5 have lists but no matching flag, so their sessions do not show
	        	// in the result.
	        	for(int protocol=0;protocol<httpStreamerSessionsByProtocol.length;protocol++)
	        	{
	        		if(httpStreamerSessionsByProtocol[protocol]!=null && httpStreamerSessionsByProtocol[protocol].size()>0)
	        		{
	        			switch (protocol)
	        			{
	        				case 0: result[8] = true; break;
	        				case 1: result[7] = true; break;
	        				case 2: result[9] = true; break;
							case 3: result[10] = true; break;
	        			}
	        		}
	        	}
	    	}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("", 57*43)+ e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch (Exception ex)
		{
		}
	}
}
