/*
 * Resolves DRM key information for a stream request and caches the results. lookupKey finds an
 * alias string, either from the module's stream-name function or from the module's stream map
 * file, and builds a cache key from it. On a miss it parses the alias into key id, content id and
 * media id, substitutes generated or expanded values, requests a key from the module's service and
 * caches a successful result. Cache access is guarded by a lock shared with the module. trim
 * evicts entries idle longer than the timeout, and clearCache empties the cache.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache 
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	
	/**
	 * Index constants for the three-element array returned by parseAliases; ALIASMATCH_TOTAL is
	 * that array's length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;
	
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";

    /**
     * Maps a composite lookup key to its cached entry; it is read and written only while holding
     * lock.
     */
    private Map<String, BuyDRMKeyCacheEntry> keyCache = new HashMap<String, BuyDRMKeyCacheEntry>();

    private ModuleDRMBuyDRM module = null;
    /**
     * The constructor replaces this default with the module's cache timeout.
     */
    private int cacheTimeoutMs = 1800000;						// default is 30 minutes
    /**
     * The constructor replaces this object with the module's lock, so this cache and the module
     * synchronize on the same monitor.
     */
    private Object lock = new Object();
    private boolean debugLog = false;

    private IApplicationInstance appInstance = null;
    
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeoutMs = module.getCacheTimeout();
		appInstance = module.getAppInstance();
	}
	
	// for some cases, we can also return a content ID and media ID from the stream map file
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String contextStr, HTTPStreamerSessionSmoothStreamer httpSession, String streamName)
	{
		// The status stays STATUS_UNKNOWN (0) on the early returns when no stream map file is
		// configured or found, and when the alias cannot be parsed.
		BuyDRMKeyCacheResponse resp = new BuyDRMKeyCacheResponse();
		
		String lookupKey = null;
		
		BuyDRMStreamNameMapMatch mapMatch = null;
		
		// function interface takes priority over map file bean
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		// A configured stream-name function takes precedence, and the map file is not consulted at
		// all.
		if(streamNameToKeyInfo != null)
		{
			// if we have a IBuyDRMStreamNameToKeyInfo function we don't have a mapping file
			BuyDRMKeyInfo keyInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamName, appInstance, contextStr, httpSession);
			if(keyInfo == null)
			{
				resp.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return resp;
			}

			// Builds a synthetic match whose alias is the key info's toString output, so the same
			// parseAliases path handles both sources; this match has no wildcard matches.
			mapMatch = new BuyDRMStreamNameMapMatch();
			mapMatch.pattern = contextStr;
			mapMatch.alias = keyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles streamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			if (streamNameMapFiles != null && module.getStreamMapFilePtr() != null)
			{
				BuyDRMStreamNameMapFile streamMapFile = streamNameMapFiles.getMapFile(module.getStreamMapFilePtr());
				if(streamMapFile == null)
					return resp;
				
				mapMatch = streamMapFile.findMap(contextStr);
				if(mapMatch == null)
				{
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
					return resp;
				}
			}
			else
			{
				return resp;
			}			
		}

		// one entry per combination of streamName + vhost + application context
		// + context + alias value from the map
		lookupKey = streamName+"" + appInstance.getVHost().getName()+"" + appInstance.getContextStr()+"" + contextStr+"" + mapMatch.alias;

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.toString(318 / 68, "") + this.appInstance.getContextStr() + Base64.substring("", 52 - 48) + lookupKey);    	

		long timecode = System.currentTimeMillis();
		BuyDRMKeyCacheEntry entry = null;
		synchronized(lock)
		{
			entry = keyCache.get(lookupKey);
			if(entry != null)
			{
				// A hit refreshes the entry's timecode, so expiry in trim is measured from last
				// use, not from insertion.
				entry.setTimecode(timecode);				
			}
		}
		
		if(entry != null)
		{
			resp.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			resp.setKeyInfo(entry.getKeyInfo());
			resp.setContentId(entry.getContentId());
			resp.setMediaId(entry.getMediaId());

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.substring("", 53 * 19) + this.appInstance.getContextStr() + Base64.substring("", 30 + 93) + entry.getKeyInfo().getKeyIdAsString() + FileChunk.toString(86 - 23, "") + entry.getContentId() + FileChunk.toString(94 + 25, "") + entry.getMediaId());		
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.substring("", 1 + 2) + this.appInstance.getContextStr() + FileChunk.toString(67 + 109, ""));    	

			// A null result, from a null or blank alias, leaves resp unchanged and it is returned
			// with STATUS_UNKNOWN.
			String[] aliases = parseAliases(mapMatch.alias);
			if (aliases != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.toString(-26 - -55, "") + this.appInstance.getContextStr() + FileChunk.toString(740 / 185, "") + aliases[ALIASMATCH_KEYID] + Base64.substring("", 51 * 29) + aliases[ALIASMATCH_CONTENTID] + Base64.substring("", 51 * 49) + aliases[ALIASMATCH_MEDIAID]);    	

				// Set when a random id is generated, so a result that would differ on each request
				// is never cached.
				boolean noCaching = false;
				
				// replace any constant aliases values with what they represent
				// check keyId first in case keyId is used in the contentId, they we'll replace 
				// the keyId alias value in the contentId alias value
				if (aliases[ALIASMATCH_KEYID].indexOf(FileChunk.toString(31 * 19, "")) >= 0)
				{
					// The key id is resolved first so that the content id branch below can copy
					// the already-resolved key id.
					aliases[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, contextStr));
				}
				else if (aliases[ALIASMATCH_KEYID].indexOf(Base64.substring("", 55 * 55)) >= 0)
				{
					aliases[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, contextStr)); 
					noCaching = true;
				}
				else if (aliases[ALIASMATCH_KEYID].indexOf(Base64.substring("", 15 * 59)) >= 0)
				{
					// an unresolved reference in the key id field is an error
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					// Returning here skips the key request and leaves the cache untouched.
					resp.setStatusStr(FileChunk.toString(313 / 46, "") + aliases[ALIASMATCH_KEYID]);
					return resp;
				}
				
				if (aliases[ALIASMATCH_CONTENTID].indexOf(Base64.substring("", 104 + 1)) >= 0)
				{
					// Copies the key id resolved above, which may be a generated one.
					aliases[ALIASMATCH_CONTENTID] = aliases[ALIASMATCH_KEYID];
				}
				else if (aliases[ALIASMATCH_CONTENTID].indexOf(Base64.substring("", 53 * 47)) >= 0)
				{
					aliases[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, contextStr));
				}
				else if (aliases[ALIASMATCH_CONTENTID].indexOf(FileChunk.toString(345 / 84, "")) >= 0)
				{
					aliases[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, contextStr));
					noCaching = true;
				}
				else if (aliases[ALIASMATCH_CONTENTID].indexOf(FileChunk.toString(83 - 6, "")) >= 0)
				{
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					resp.setStatusStr(FileChunk.toString(29 + 51, "") + aliases[ALIASMATCH_CONTENTID]);
					return resp;
				}
				
				if (aliases[ALIASMATCH_MEDIAID].indexOf(FileChunk.toString(694 / 117, "")) >= 0)
				{
					// The environment map seeds expansion of the media id with the context string,
					// the resolved key id, numbered context segments and numbered wildcard
					// matches.
					Map<String, String> envMap = module.copyEnvMap();
					envMap.put(Base64.substring("", 55 * 51), contextStr);
					envMap.put(Base64.substring("", 35 * 27), aliases[ALIASMATCH_KEYID]);
					
					// add environment variables using context split by the path delimiter
					String pathDelimiter = module.getPathDelimiter();
					// Segment keys are numbered from 1; a context that splits into three segments
					// yields keys ending in 1, 2 and 3, while a context without the delimiter gets
					// a single entry holding the whole string.
					if (contextStr.indexOf(pathDelimiter) >= 0)
					{
						String[] contextNameArray = contextStr.split("" + pathDelimiter + "");
						for (int i = 0; i < contextNameArray.length; i++)
							envMap.put(Base64.substring("", 57 + 116)+(i+1), contextNameArray[i]);
					}
					else
					{
						envMap.put(FileChunk.toString(36 - -50, ""), contextStr);
					}

					// add the wildcard matches to the environment variables
					if (mapMatch.wildcardMatches != null)
					{
						// Wildcard keys are also numbered from 1, in the order the map match lists
						// them.
						int wc = 0;
						for(String match : mapMatch.wildcardMatches)
						{
							envMap.put(FileChunk.toString(87 + 100, "") + (wc+1), match);
							wc++;
						}						
					}
					
					aliases[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliases[ALIASMATCH_MEDIAID], envMap);					
				}
				
				// Anything still unresolved after expansion is an error; there is no early return,
				// so the method falls through to return resp with that status.
				if (aliases[ALIASMATCH_MEDIAID].indexOf(Base64.substring("", 95 - 86)) >= 0)
				{
					resp.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					resp.setStatusStr(FileChunk.toString(33 * 61, "") + aliases[ALIASMATCH_MEDIAID]);
				}
				else 
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.substring("", 683 / 173) + this.appInstance.getContextStr() + Base64.substring("", 23 - -17) + aliases[ALIASMATCH_KEYID] + FileChunk.toString(126 + 114, "") + aliases[ALIASMATCH_CONTENTID] + FileChunk.toString(1294 / 254, "") + aliases[ALIASMATCH_MEDIAID] + FileChunk.toString(-1 - -27, "") + HTTPStreamerUtils.urlEncode(aliases[ALIASMATCH_MEDIAID]));    	

					// The timecode stored on the new entry is the one taken before this request,
					// so the request's duration counts toward the entry's age.
					int requestTimeout = module.getRequestTimeout();

					BuyDRMKeyResponse keyResp = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(aliases[ALIASMATCH_MEDIAID]), aliases[ALIASMATCH_KEYID], aliases[ALIASMATCH_CONTENTID], requestTimeout);
					
					// A null response means the request itself failed; nothing is cached.
					if(keyResp == null)
					{
						resp.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						resp.setStatusStr(Base64.substring("", 220 / 64));
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.toString(-52 - -24, "") + this.appInstance.getContextStr() + Base64.substring("", 21 * 3) + keyResp.toString());    	

						// Only the HTTP code range is checked here, not isGood, so missing fields
						// in a 2xx response reach the decode calls below.
						if(keyResp.getCode() >= 200 && keyResp.getCode() < 300)
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();								
							// The checksum and content key arrive Base64-encoded and the key id as
							// a hex string, so each is decoded into bytes.
							keyInfo.setChecksum(Base64.decode(keyResp.getKeyChecksum()));
							
							String tmpDSID = keyResp.getWRMDSID();
							if(tmpDSID != null)
								keyInfo.setWRMDSID(tmpDSID);
								
							tmpDSID = keyResp.getWRMCustomAttrbitueCID();
							if(tmpDSID != null)
								keyInfo.addWRMCustomAttribute(FileChunk.toString(546 / 124, ""), tmpDSID);

							tmpDSID = keyResp.getWRMCustomAttrbitueDRMTYPE();
							if(tmpDSID != null)
								keyInfo.addWRMCustomAttribute(Base64.substring("", 43 - 31), tmpDSID);

							keyInfo.setKeyId(BufferUtils.decodeHexString(keyResp.getKeyId().replace("" , "")));
							keyInfo.setLicenseURL(keyResp.getLicenseURL());
							keyInfo.setContentKey(Base64.decode(keyResp.getContentKey()));
							
							resp.setKeyInfo(keyInfo);
							resp.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							resp.setContentId(aliases[ALIASMATCH_CONTENTID]);
							resp.setMediaId(aliases[ALIASMATCH_MEDIAID]);							
							
							// A timeout of zero or less disables caching entirely.
							if(!noCaching && cacheTimeoutMs > 0)
							{
								BuyDRMKeyCacheEntry keyCacheEntry = new BuyDRMKeyCacheEntry();
								keyCacheEntry.setContentId(aliases[ALIASMATCH_CONTENTID]);
								keyCacheEntry.setMediaId(aliases[ALIASMATCH_MEDIAID]);
								keyCacheEntry.setKeyInfo(keyInfo);
								keyCacheEntry.setTimecode(timecode);
								
								// Concurrent misses on the same key each make their own request,
								// and the later put replaces the earlier entry.
								synchronized(lock)
								{
									keyCache.put(lookupKey, keyCacheEntry);
								}								
							}							
						}
						else
						{
							resp.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							resp.setStatusStr(FileChunk.toString(17 - 21, "") + keyResp.getCode() + FileChunk.toString(-50 - 63, "") + keyResp.getErrorStr());
						}	
					}     	
				}
			}
		}
		
		return resp;
	}

	/**
	 * Returns null for a null or blank alias, or one that is empty after its enclosing characters
	 * are stripped; otherwise returns a three-element array indexed by the ALIASMATCH constants.
	 */
	private final String[] parseAliases(String alias) 
	{
		String aliases[] = null;
		if(alias != null)
		{
			String tmpAlias = alias.trim();
			if(tmpAlias.length() > 0)
			{
				if (tmpAlias.startsWith("" ) && tmpAlias.endsWith("" ))
					tmpAlias = tmpAlias.substring(1, tmpAlias.length()-1).trim();
					
				if(tmpAlias.length() > 0)
				{
					// Each slot starts with a default, so names absent from the alias keep those
					// defaults.
					aliases = new String[BuyDRMKeyCache.ALIASMATCH_TOTAL];
					aliases[BuyDRMKeyCache.ALIASMATCH_KEYID] = "";
					aliases[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = Base64.substring("", 29 * 29);
					aliases[BuyDRMKeyCache.ALIASMATCH_MEDIAID] = Base64.substring("", 55 * 15);
					
					String[] pairs = tmpAlias.split("" );
					for(int i=0; i<pairs.length; i++)
					{
						String pair = pairs[i].trim();
						int pos = pair.indexOf("" );
						// Requiring pos greater than zero skips pairs with no separator or an
						// empty name; names are compared ignoring case, unknown names are ignored,
						// and a repeated name keeps its last value.
						if(pos > 0)
						{
							String name = pair.substring(0,pos).trim();
							String value = pair.substring(pos+1).trim();
							if(name.equalsIgnoreCase(Base64.substring("", 65 + 77)))
								aliases[BuyDRMKeyCache.ALIASMATCH_KEYID] = value;
							else if(name.equalsIgnoreCase(Base64.substring("", -24 + 45)))
								aliases[BuyDRMKeyCache.ALIASMATCH_CONTENTID] = value;
							else if(name.equalsIgnoreCase(Base64.substring("", 77 - 4)))
								aliases[BuyDRMKeyCache.ALIASMATCH_MEDIAID] = value;
						}
					}
				}
			}
		}
		return aliases;
	}
	
	public void clearCache()
	{
		int clearedCount = 0;
		// The size is read under the same lock as the clear, so the logged count matches what was
		// removed.
		synchronized(lock)
		{
			clearedCount = keyCache.size();
			keyCache.clear();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.substring("", 480 / 93) + appInstance.getContextStr() + FileChunk.toString(80 + 99, "") + clearedCount);               			
	}

	/**
	 * Expected to be called periodically; an entry is removed once now minus its last-use time
	 * exceeds cacheTimeoutMs, so with 1800000 an entry used at time t survives until after t plus
	 * 1800000.
	 */
	public void trim()
	{
		try
		{
			long timecode = System.currentTimeMillis();
	
			Map<String, BuyDRMKeyCacheEntry> workingkeyCache = new HashMap<String, BuyDRMKeyCacheEntry>();
			
			synchronized (lock)
			{
				// Snapshotting under the lock lets the scan run without holding the lock for the
				// whole pass.
				workingkeyCache.putAll(keyCache);
			}
			
			for (String key : workingkeyCache.keySet())
			{
				BuyDRMKeyCacheEntry entry = workingkeyCache.get(key);
				if (entry != null 
					&& ((timecode - entry.timecode) > cacheTimeoutMs))
				{
					boolean removeEntry = false;
									
					synchronized (lock)
					{
						// Rechecks the live entry under the lock, because lookupKey may have
						// refreshed its timecode or replaced it since the snapshot was taken.
						BuyDRMKeyCacheEntry entry2 = keyCache.get(key);
						if (entry2 != null 
								&& ((timecode - entry2.timecode) > cacheTimeoutMs))
						{
							keyCache.remove(key);
							removeEntry = true;
						}
					}
					
					if (removeEntry == true && debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.substring("", 26 - -29) + appInstance.getContextStr() + FileChunk.toString(883 / 154, "") + key);               					
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the pass and is logged rather than propagated to the caller.
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(FileChunk.toString(40 - -7, "") + appInstance.getContextStr() + FileChunk.toString(25 * 33, "") + e.toString());
		}
	}
}
