/*
 * Supplies PlayReady content keys to Smooth Streaming sessions, for VOD and live. The constructor
 * runs a license check and builds the SecureRandom. onAppStart reads settings from the application
 * properties, loads listener classes and either a stream-name-to-key-info class or a stream map
 * file, fills envMap, builds the key cache and starts a daemon BuyDRMWorker. Each create handler
 * checks isSetupGood, asks keyCache.lookupKey for a response, and on success notifies listeners,
 * copies the key fields into the caller's PlayReadyKeyInfo and adds a license on the stream.
 * onAppStop stops the worker; doWork trims the cache.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String CR = "\n";
	public static final String BUYDRM_SERVICEURL = "";

	/**
	 * Passed as the fallback when onAppStart reads the matching property; isSetupGood needs it
	 * non-null.
	 */
	private String serviceUrl = Base64.substring("", 21 * 43);	
	/**
	 * Stays null unless configured or set; a null value makes onAppStart log an error and
	 * isSetupGood return false.
	 */
	private String userKey = null;
	private String serverKey = Base64.substring("", -62 - -47);
	/**
	 * Prefixes the MD5 source in keyIdGenSharedSecret; if still null, Java string concatenation
	 * puts the text "null" there instead.
	 */
	private String keyIdGenSharedSecret = null;
	
	private IApplicationInstance appInstance = null;
	/**
	 * Holds the vhost, application and instance names set in onAppStart; copyEnvMap hands out a
	 * copy, getEnvMap the live map.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * Set only when no stream-name-to-key-info class is configured and a map file property exists.
	 */
	private File streamMapFilePtr = null;
	private boolean debugLog = false;

	private String pathDelimiter = "";
	private String nameDelimiter = "";
	
	// worker
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Passed to worker.setInterval once at start, so later setWorkInterval calls do not reach a
	 * running worker.
	 */
	private int workInterval = 250;
	
	/**
	 * 1000 * 60 * 30 = 1,800,000; exposed through getCacheTimeout.
	 */
	private int cacheTimeout = 1000 * 60 * 30;
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, the key request failure and error statuses fill keyInfo with random bytes through
	 * setFakeKey.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = Base64.substring("", 169 / 52);

	private int requestTimeout = 5000;
	private int connectTimeout = 5000;

	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Created in the constructor only after the license check passes; used by keyIdGenRandom.
	 */
	private Random random = null;
	
	/**
	 * A HashSet, so the same listener object added twice is held once; every access synchronizes
	 * on the set itself.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifies = new HashSet<IBuyDRMStreamActionNotify>();
	
	private boolean logKeyDetails = true;
	
	/**
	 * Any exception in the check, including a ClassCastException or a NullPointerException from a
	 * missing map value, is turned into a LicensingException, so the module cannot be constructed.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		// enforce the license
		try
		{
			String enc = (String)MediaStreamBase.sinfo.get("");
			BigInteger ivb = (BigInteger)MediaStreamBase.sinfo.get("");
			
			// The two values read from MediaStreamBase.sinfo are combined through
			// RTMPRequestAdapter.fS into the string that the checks below search.
			String licStr = RTMPRequestAdapter.fS(ivb.toByteArray(), enc);
			// Each check throws if the derived string does not contain the concatenation built
			// from another sinfo entry and a fixed text.
			if (licStr.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.toString(-15 - -38, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (licStr.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.substring("", 809/172))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception ex)
		{
			// The catch also wraps the exceptions thrown just above, so every failure ends with
			// the same message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
		random = new SecureRandom();
	}
		
	public void onAppStart(IApplicationInstance appInstance)
	{	
		// Stored first, because addActionListener(String), called further down, logs with
		// this.appInstance.getContextStr().
		this.appInstance = appInstance;
		
		getLogger().info(FileChunk.toString(740 / 186, "") + appInstance.getContextStr() + "");
		
		WMSProperties properties = appInstance.getProperties();

		// Each property read passes the current field value as its fallback, so the field
		// initializers stand when a property is absent.
		this.serviceUrl = properties.getPropertyStr(FileChunk.toString(37, ""), this.serviceUrl);			
		this.userKey = properties.getPropertyStr(Base64.substring("", 17*5), this.userKey);
		this.serverKey = properties.getPropertyStr(FileChunk.toString(31, ""), this.serverKey);
		
		this.debugLog = properties.getPropertyBoolean(FileChunk.toString(108, ""), this.debugLog);
		this.logKeyDetails = properties.getPropertyBoolean(Base64.substring("", -10+9), this.logKeyDetails);
		
		this.pathDelimiter = properties.getPropertyStr(Base64.substring("", -1+7), this.pathDelimiter);
		this.nameDelimiter = properties.getPropertyStr(Base64.substring("", 515/76), this.nameDelimiter);			
		
		this.workInterval = properties.getPropertyInt(Base64.substring("", 187/45), this.workInterval);
		this.cacheTimeout = properties.getPropertyInt(Base64.substring("", 31*55), this.cacheTimeout);
		
		this.ifFailFakeKey = properties.getPropertyBoolean(Base64.substring("", -28 - -12), this.ifFailFakeKey);
		this.failLicenseURL = properties.getPropertyStr(FileChunk.toString(2475, ""), this.failLicenseURL);
		
		this.requestTimeout = properties.getPropertyInt(Base64.substring("", 83-26), this.requestTimeout);
		
		this.connectTimeout = properties.getPropertyInt(Base64.substring("", 100+64), this.connectTimeout);
		
		this.keyIdGenSharedSecret = properties.getPropertyStr(Base64.substring("", 104-58), this.keyIdGenSharedSecret);
		
		// The listener setting is split into class names; entries that are blank after trimming
		// are skipped, and each other entry is loaded through addActionListener(String).
		String actionsStr = properties.getPropertyStr(FileChunk.toString(315/68, ""), null);
		if (actionsStr != null)
		{
			String actionArray[] = actionsStr.split("");
			for(int i = 0; i < actionArray.length; i++)
			{
				String actionClass = actionArray[i].trim();
				if (actionClass.length() > 0)
					addActionListener(actionClass);
			}
		}
		
		// Called statically on BuyDRMStreamNameMapFiles, so the delimiter is not scoped to this
		// application instance.
		BuyDRMStreamNameMapFiles.setNameDelimeter(this.nameDelimiter);
		
	    // Start continues with a null user key; the create handlers then bail out because
	    // isSetupGood is false.
	    if (this.userKey == null)
	    	getLogger().error(FileChunk.toString(9*63, ""));
	    
		BuyDRMStreamNameMapFiles.setNameDelimeter(this.nameDelimiter);

		// Used only to expand variables in the stream map file path.
		Map<String, String> actionHash = new HashMap<String, String>();
		actionHash.put(FileChunk.toString(53*9, ""), appInstance.getVHost().getName());
		actionHash.put(Base64.substring("", 11*3), appInstance.getVHost().getHomePath());
		actionHash.put(Base64.substring("", 18+21), appInstance.getApplication().getName());
		actionHash.put(FileChunk.toString(33*49, ""), appInstance.getName());
		
		// A configured class takes priority, and then no stream map file is read.
		String streamNameToKeyInfoSource = properties.getPropertyStr(FileChunk.toString(90+23, ""));
		if (streamNameToKeyInfoSource != null)
		{
		    try
		    {
				Class<?> streamNameToKeyInfoClass = Class.forName(streamNameToKeyInfoSource);
				if (streamNameToKeyInfoClass != null)
				{
					// newInstance needs a public no-argument constructor; a class not implementing
					// the interface throws a ClassCastException, caught below, which leaves
					// streamNameToKeyInfo null.
					this.streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)streamNameToKeyInfoClass.newInstance();
			    	if (this.streamNameToKeyInfo != null)
			    		this.streamNameToKeyInfo.init(appInstance);
				}
				else
					getLogger().warn(FileChunk.toString(1190/197, "") + streamNameToKeyInfoSource);
		    }
		    catch (Exception e)
		    {
		    	// After a failure here no map file was read either, so isSetupGood returns false
		    	// for every request.
		    	getLogger().error(FileChunk.toString(119+6, "") + e.toString());
		    }
		}
		else
		{
		    String streamMapFile = properties.getPropertyStr(FileChunk.toString(50 - -42, ""));
		    if (streamMapFile == null)
		    {
		    	getLogger().warn(FileChunk.toString(1009/183, ""));
		    }
		    else
		    {
		    	// Expands variables in the configured path against actionHash before the File is
		    	// built.
		    	streamMapFile = SystemUtils.expandEnvironmentVariables(streamMapFile, actionHash);		
		    	this.streamMapFilePtr = new File(streamMapFile);
		    	if (this.debugLog)
		    		getLogger().info(FileChunk.toString(619/183, "") + this.streamMapFilePtr.getAbsolutePath());
		    }
		}

		// Loads the map file into the shared BuyDRMStreamNameMapFiles instance at start.
		if (this.streamMapFilePtr != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(this.streamMapFilePtr);
		
		// Both of the last two entries take appInstance.getName(), under different keys.
		this.envMap.put(FileChunk.toString(-57-52, ""), appInstance.getVHost().getName());
		this.envMap.put(FileChunk.toString(976/237, ""), appInstance.getApplication().getName());
		this.envMap.put(Base64.substring("", 16 - -3), appInstance.getName());
		this.envMap.put(Base64.substring("", 1394/205), appInstance.getName());
				
		// The cache is given this module, from which it can read the settings parsed above.
		this.keyCache = new BuyDRMKeyCache(this);
	
		this.worker = new BuyDRMWorker(this);
		this.worker.setInterval(this.workInterval);
		// A daemon thread, so it does not keep the JVM alive on its own; onAppStop stops it.
		this.worker.setDaemon(true);
		this.worker.setName(FileChunk.toString(5*11, ""));
		this.worker.start();
	}
	
	/*
	 * Use this method to customize the creation of the 16 byte shared secret key identifier (keyId).
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		// The secret, vhost name, context string and stream name are joined, so the same inputs
		// always give the same key id.
		String src = getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
		byte[] hash = MD5DigestUtils.generateHashBytes(src);
		
		// The first 16 bytes of the hash become the key id; a hash shorter than 16 bytes would
		// make arraycopy throw.
		byte[] keyIdBytes = new byte[16];
		System.arraycopy(hash, 0, keyIdBytes, 0, keyIdBytes.length);
		return keyIdBytes;
	}
	
	/*
	 * Use this method to customize the 16 byte shared secret key identifier with randomly generated bytes.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		// Unlike the shared-secret variant, each call gives a new, unrepeatable 16-byte key id
		// from the SecureRandom field.
		byte[] keyIdBytes = new byte[16];
		this.random.nextBytes(keyIdBytes);
		return keyIdBytes;
	}
	
	public boolean isSetupGood()
	{
		// Needs all three strings non-null plus at least one key source: a stream map file or a
		// name-to-key-info object.
		if (this.serviceUrl == null || this.userKey == null || this.serverKey == null || (this.streamMapFilePtr == null && this.streamNameToKeyInfo == null))
			return false;
		return true;
	}
	
	public Map<String, String> copyEnvMap()
	{
		// A fresh HashMap, so callers may change the result without touching envMap.
		Map<String, String> env = new HashMap<String, String>();				
		env.putAll(this.envMap);	
		return env;
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer smoothStreamer, PlayReadyKeyInfo keyInfo)
	{
		String streamName = smoothStreamer.getStreamName();		
		// A session without a stream name is ignored without a log entry.
		if (streamName == null)
		{
			return;
		}
		
		if (!isSetupGood())
		{
			getLogger().warn(FileChunk.toString(-46 - -31, "")+appInstance.getContextStr()+""+streamName+Base64.substring("", -35 - -42));
			return;
		}
		
		// The VOD lookup passes the streamer session; the live handler passes null there.
		BuyDRMKeyCacheResponse keyResponse = keyCache.lookupKey(appInstance, streamName,smoothStreamer, FileChunk.toString(32+19, ""));
		if (keyResponse == null)
		{
			getLogger().warn(Base64.substring("", 55*33)+appInstance.getContextStr()+""+streamName+Base64.substring("", 51-9));
			return;
		}

		// Set only in the success case, so a fake key never adds a stream license.
		boolean licenseAvailable = false;
		switch(keyResponse.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(FileChunk.toString(295/48, "")+appInstance.getContextStr()+""+streamName+FileChunk.toString(99+115, ""));
				break;
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				getLogger().warn(Base64.substring("", 31*37)+appInstance.getContextStr()+""+streamName+FileChunk.toString(6+60, "")+keyResponse.getStatusStr());
				if (this.ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}
				break;
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
				if (this.debugLog)
					getLogger().info(Base64.substring("", 3*37)+appInstance.getContextStr()+""+streamName+Base64.substring("", 53*43));
				
				// Built from the key id string, content id and media id for the log and the
				// listeners.
				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(keyResponse.getKeyInfo().getKeyIdAsString(), keyResponse.getContentId(), keyResponse.getMediaId());
				
				if (this.logKeyDetails)
				{
					StringBuffer debugStr = new StringBuffer();
					debugStr.append(Base64.substring("", 26 - -49));
					debugStr.append(Base64.substring("", 20 - -1)+appInstance.getVHost().getName()+Base64.substring("", 49*63));
					debugStr.append(Base64.substring("", 23+36)+appInstance.getContextStr()+Base64.substring("", 970/168));
					debugStr.append(Base64.substring("", 119-76)+streamName+FileChunk.toString(90-35, ""));
					debugStr.append(Base64.substring("", -37+93)+smoothStreamer.getSessionId()+FileChunk.toString(3*5, ""));
					debugStr.append(Base64.substring("", 793/118)+buyDRMKeyInfo.getKeyId()+FileChunk.toString(1275/233, ""));
					debugStr.append(Base64.substring("", 63*59)+buyDRMKeyInfo.getContentId()+Base64.substring("", 51-6));
					debugStr.append(FileChunk.toString(114+42, "")+buyDRMKeyInfo.getMediaId()+"");
					debugStr.append("");
					getLogger().info(debugStr.toString());
				}
				
				// Listeners run before copyKeyInfo fills the caller's keyInfo.
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, smoothStreamer, buyDRMKeyInfo);
				
				copyKeyInfo(keyInfo, keyResponse);
				licenseAvailable = true;
				break;
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (this.debugLog)
					getLogger().info(Base64.substring("", -41 - -30)+appInstance.getContextStr()+""+streamName+Base64.substring("", 97+96));
				break;
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				// A status matching none of these five cases leaves keyInfo untouched and logs
				// nothing.
				getLogger().warn(FileChunk.toString(91+110, "")+appInstance.getContextStr()+""+streamName+FileChunk.toString(37*59, "")+keyResponse.getStatusStr());
				if (this.ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}
				break;
		}
		
		if (licenseAvailable)
		{
			// The stream comes from the session here; the live handler looks it up by name.
			IMediaStream stream = smoothStreamer.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 10);
			}
		}		
	}
	
	private final void copyKeyInfo(PlayReadyKeyInfo keyInfo, BuyDRMKeyCacheResponse keyResponse)
	{
		// Copies checksum, key id, content key, license URL and WRMDSID, then adds the custom
		// attributes through addWRMCustomAttributes.
		keyInfo.setChecksum(keyResponse.getKeyInfo().getChecksum());
		keyInfo.setKeyId(keyResponse.getKeyInfo().getKeyId());
		keyInfo.setContentKey(keyResponse.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(keyResponse.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(keyResponse.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(keyResponse.getKeyInfo().getWRMCustomAttributes());				
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		if (!isSetupGood())
		{
			getLogger().warn(Base64.substring("", 71+90)+appInstance.getContextStr()+""+streamName+FileChunk.toString(962/249, ""));
			return;
		}
		
		// No session exists for live, so lookupKey gets null in its place.
		BuyDRMKeyCacheResponse keyResponse = keyCache.lookupKey(appInstance, streamName, null, FileChunk.toString(85+63, ""));				
		if (keyResponse == null)
		{
			getLogger().warn(Base64.substring("", -66 - -1)+appInstance.getContextStr()+""+streamName+FileChunk.toString(351, ""));
			return;
		}

		boolean licenseAvailable = false;
		switch(keyResponse.getStatus())
		{
			case BuyDRMKeyCacheResponse.STATUS_UNKNOWN:
				getLogger().warn(Base64.substring("", 116+90)+appInstance.getContextStr()+""+streamName+FileChunk.toString(85, ""));
				break;
			case BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE:
				getLogger().warn(Base64.substring("", 9*39)+appInstance.getContextStr()+""+streamName+FileChunk.toString(1758/253, "")+keyResponse.getStatusStr());
				if (this.ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}
				break;
			case BuyDRMKeyCacheResponse.STATUS_SUCCESS:
				if (this.debugLog)
					getLogger().info(Base64.substring("", 17+89)+appInstance.getContextStr()+""+streamName+FileChunk.toString(335/78, ""));
				
				BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo(keyResponse.getKeyInfo().getKeyIdAsString(), keyResponse.getContentId(), keyResponse.getMediaId());
				
				if (this.logKeyDetails)
				{
					StringBuffer debugStr = new StringBuffer();
					debugStr.append(FileChunk.toString(202/60, ""));
					debugStr.append(FileChunk.toString(17*41, "")+appInstance.getVHost().getName()+Base64.substring("", 861/153));
					debugStr.append(Base64.substring("", 109+48)+appInstance.getContextStr()+Base64.substring("", 341/86));
					debugStr.append(FileChunk.toString(-25-4, "")+streamName+FileChunk.toString(515/101, ""));
					debugStr.append(FileChunk.toString(7+17, "")+buyDRMKeyInfo.getKeyId()+Base64.substring("", 90+91));
					debugStr.append(FileChunk.toString(11+105, "")+buyDRMKeyInfo.getContentId()+FileChunk.toString(605/104, ""));
					debugStr.append(Base64.substring("", 840/219)+buyDRMKeyInfo.getMediaId()+"");
					debugStr.append("");
					getLogger().info(debugStr.toString());
				}
				
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
				
				copyKeyInfo(keyInfo, keyResponse);
				
				licenseAvailable = true;
				break;
			case BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY:
				if (this.debugLog)
					getLogger().info(Base64.substring("", 32+83)+appInstance.getContextStr()+""+streamName+Base64.substring("", 710/123));
				break;
			case BuyDRMKeyCacheResponse.STATUS_ERROR:
				getLogger().warn(FileChunk.toString(111+56, "")+appInstance.getContextStr()+""+streamName+Base64.substring("", 19*61)+keyResponse.getStatusStr());
				if (this.ifFailFakeKey)
				{
					setFakeKey(keyInfo);
				}
				break;
		}
		
		if (licenseAvailable)
		{
			// getStream(streamName) can yield null, in which case no license is added.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 9);
			}
		}		
	}
	
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		// Uses its own SecureRandom, not the field.
		SecureRandom random = new SecureRandom();
		byte[] keyIdBytes = new byte[16];
		byte[] contentKeyBytes = new byte[16];
		byte[] checksumBytes = new byte[8];
		random.nextBytes(keyIdBytes);
		random.nextBytes(contentKeyBytes);
		// Fills a 16-byte key id, a 16-byte content key and an 8-byte checksum, then points the
		// license URL at failLicenseURL; WRMDSID and custom attributes are not set.
		random.nextBytes(checksumBytes);
		
		keyInfo.setKeyId(keyIdBytes);
		keyInfo.setContentKey(contentKeyBytes);
		keyInfo.setChecksum(checksumBytes);
		keyInfo.setLicenseURL(this.failLicenseURL);
	}
	
	public void doWork()
	{
		// Delegates cache trimming to BuyDRMKeyCache.trim.
		keyCache.trim();
	}
	
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
        // Only the worker is stopped and cleared; keyCache and the listeners stay as they are.
        if (worker != null)
        {
			worker.stopWorker();
			worker = null;
        }
	}
	
	public boolean isServerAvailable()
	{
		// Waits for any thread holding the lock, then always returns true.
		synchronized (this.lock)
		{
		}
		
		return true;
	}
	
	public Object getLock()
	{
		return this.lock;
	}
	
	public String getServiceUrl()
	{
		return this.serviceUrl;
	}
	
	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}
	
	public String getServerKey()
	{
		return this.serverKey;
	}
	
	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}
	
	public String getKeyIdGenSharedSecret()
	{
		return this.keyIdGenSharedSecret;
	}
	
	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return this.pathDelimiter;
	}
	
	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return this.nameDelimiter;
	}
	
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}
	
	public int getWorkInterval()
	{
		return this.workInterval;
	}
	
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}
	
	public boolean isIfFailFakeKey()
	{
		return this.ifFailFakeKey;
	}
	
	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}
	
	public String getFailLicenseURL()
	{
		return this.failLicenseURL;
	}
	
	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}
	
	public int getRequestTimeout()
	{
		return this.requestTimeout;
	}
	
	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	public Map<String, String> getEnvMap()
	{
		return this.envMap;
	}
	
	public File getStreamMapFilePtr()
	{
		// Null when a stream-name-to-key-info class was configured.
		return streamMapFilePtr;
	}
	
	public boolean isDebugLog()
	{
		return this.debugLog;
	}
	
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	public String getUserKey()
	{
		return this.userKey;
	}
	
	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}
	
	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return this.streamNameToKeyInfo;
	}
	
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}
	
	public int getCacheTimeout()
	{
		return this.cacheTimeout;
	}
	
	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	public void addActionListener(String className)
    {
		try
		{
		    // Loads the class by name; any failure, including a class that does not implement the
		    // listener interface, is logged with the application context.
		    Class<?> listenerClass = Class.forName(className);
			if (listenerClass != null)
			{
				IBuyDRMStreamActionNotify actionNotify = (IBuyDRMStreamActionNotify)listenerClass.newInstance();
		    	if (actionNotify != null)
		    	{
		    		addActionListener(actionNotify);
		    	}
			}
			else
			{
				getLogger().warn(Base64.substring("", 5*3)+this.appInstance.getContextStr()+ Base64.substring("", -35-41) + className);
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.toString(85, "")+this.appInstance.getContextStr()+FileChunk.toString(-65-10, "") + className +Base64.substring("", 7 - -11)+ e.toString());
		}
    }
	
	public void addActionListener(IBuyDRMStreamActionNotify actionNotify)
	{
		synchronized(this.actionNotifies)
		{
			// Adding the same object again does not add a second entry.
			this.actionNotifies.add(actionNotify);
		}
	}
	
	public void removeActionListener(IBuyDRMStreamActionNotify actionNotify)
	{
		synchronized(this.actionNotifies)
		{
			this.actionNotifies.remove(actionNotify);
		}
	}
	
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, HTTPStreamerSessionSmoothStreamer smoothStreamer, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		// Listeners are copied under the lock and called outside it, so a callback may add or
		// remove listeners while the loop runs.
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionNotifies)
		{
			notifyList.addAll(this.actionNotifies);
		}

		for(IBuyDRMStreamActionNotify listener : notifyList)
		{
			try
			{
				// An exception from one listener is caught and ignored, so the rest are still
				// called.
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, smoothStreamer, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo)
	{
		List<IBuyDRMStreamActionNotify> notifyList = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionNotifies)
		{
			notifyList.addAll(this.actionNotifies);
		}
		
		for(IBuyDRMStreamActionNotify listener : notifyList)
		{
			try
			{
				// Same snapshot and catch as the VOD notifier, so one failing listener does not
				// stop the others.
				listener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buyDRMKeyInfo);
			}
			catch(Exception e)
			{
			}
		}
	}
}
