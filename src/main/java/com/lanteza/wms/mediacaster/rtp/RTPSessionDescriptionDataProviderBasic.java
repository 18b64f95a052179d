/*
 * Supplies the session description text for a media caster from one of four sources, chosen by
 * marker strings in the resolved stream alias: a description built from a URI's host, port and
 * query; an RTSP worker polled until it reports one; an HTTP fetch; or a file under the
 * application's stream storage path. getSessionDescriptionData remembers the HTTP URL with a CRC32
 * checksum, or the file path with its modification time and length. doIdle later compares these
 * against the source and calls forceReset on the caster when the source changed. HTTP rechecks run
 * on the virtual host's thread pool through SDPHTTPCheck, which reports back through fields
 * guarded by lock. init should run first so that timeouts and intervals come from the caster's
 * properties, and sessionStop clears all tracked state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * Used only as the final argument of the first HTTP fetch in getSessionDescriptionData; the
	 * later recheck in SDPHTTPCheck calls a different overload without it.
	 */
	public static final long MAXSDPFILESIZE = 25600;

	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards rtspWorker and every file and HTTP tracking field, because SDPHTTPCheck.run writes
	 * httpContentChanged and httpCheckPending from a pool thread while doIdle and the session
	 * callbacks read them.
	 */
	private Object lock = new Object();
	/**
	 * Both timeouts are milliseconds; sdpTimeout is compared against System.currentTimeMillis
	 * differences in the RTSP polling loop.
	 */
	private int sdpTimeout = 8000;
	private int connectTimeout = 8000;
	/**
	 * An interval of 0 (the default) disables periodic checking of that source in doIdle.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;
	/**
	 * The -1 values mean nothing is tracked yet; sessionStop restores them.
	 */
	private long lastHttpCheckTime = -1;
	private String httpUrl = null;
	private Checksum httpChecksum = null;
	private boolean httpCheckPending = false;
	private boolean httpContentChanged = false;
	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	private MediaCaster mediaCaster = null;
	
	public RTPSessionDescriptionDataProviderBasic()
	{
	}
	
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		
		// Each lookup passes the current field as its default, so a missing property keeps the
		// built-in value.
		sdpTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.toString(1 - 61, ""), sdpTimeout);
		connectTimeout = mediaCaster.getProperties().getPropertyInt(Base64.substring("", 645 / 103), connectTimeout);
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.toString(918 / 159, ""), fileCheckInterval);
		// This second lookup takes the first one's result as its default, so when both properties
		// are set this one wins; the HTTP interval below follows the same pattern.
		fileCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.toString(37 * 13, ""), fileCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.toString(75 + 77, ""), httpCheckInterval);
		httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.toString(-2 - 15, ""), httpCheckInterval);
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.toString(-26 - 42, "")+sdpTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.substring("", 36 + 21)+connectTimeout);
	}
	
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String path, int idx, IRTPSessionDescriptionSessionHandler listener, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData sdpData = new RTPSessionDescriptionData();
		
		String sdpDataStr = null;
		boolean isPortNegotiation = false;
		boolean isSinglePort = false;
		byte[] data = null;
		
		// The cast means appInstance must be an ApplicationInstance, or a ClassCastException is
		// thrown. A null result skips every branch and leaves the description null.
		String resolvedSource = ((ApplicationInstance)appInstance).internalResolveStreamAlias(path, mediaCaster);
		if (resolvedSource != null)
		{
	        if (resolvedSource.indexOf(FileChunk.toString(-23 - -26, ""))>=0)
	        {
	        	// The single-port flag and the port-negotiation flag are set on separate branches,
	        	// so at most one of them is true in the returned data.
	        	isSinglePort = true;

				// Logging gated on idx being 0 keeps repeated calls for other idx values from
				// repeating the message.
				if (idx == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.substring("", 543 / 103) + appInstance.getContextStr() + Base64.substring("", 11 * 5)+resolvedSource);
				
				String sourceStr = resolvedSource;

				String embededHost = null;
				String embededQuery = null;
				int embededPort = -1;
				// A malformed URI is logged, and the host stays null, which sends control to the
				// warning branch below.
				try
				{
					URI embededUri = new URI(sourceStr);
					if (embededUri != null)
					{
						embededHost = embededUri.getHost();
						embededPort = embededUri.getPort();
						embededQuery = embededUri.getQuery();
					}
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.substring("", 103 - 82)+e.toString());
				}
				
				if (embededHost != null)
				{
					String sdpMessage = sdpDataStr = "";
			        // The id is seeded from the current time and written twice into the same
			        // generated line.
			        int id = (new Random(System.currentTimeMillis())).nextInt();
					sdpMessage += Base64.substring("", 29 * 29);
					sdpMessage += FileChunk.toString(233 / 56, "")+id+" "+id+Base64.substring("", 5 - 21);
					sdpMessage += FileChunk.toString(9 + 71, "");
					sdpMessage += FileChunk.toString(36 - 11, "");
					sdpMessage += Base64.substring("", 48 - 42);
					// The generated text is built from fixed lines plus the URI's host and port; a
					// URI without a port contributes -1 here.
					sdpMessage += FileChunk.toString(20 - 1, "") + embededHost + "\n";
					sdpMessage += FileChunk.toString(15 * 45, "") + embededPort + Base64.substring("", 478 / 145);
					sdpMessage += FileChunk.toString(-3 + 127, "");
					sdpMessage += FileChunk.toString(-12 - 63, "");
			        sdpDataStr = sdpMessage;
			        
			        String cliendId = null;
			        String prefix = null;
			        String payload = null;
			        String desc = null;
			        // The query is split into pairs and trimmed, and empty pairs are skipped. Up
			        // to four recognised keys, compared without regard to case, each add one extra
			        // line after the fixed description, in a fixed order. A repeated key keeps its
			        // last value.
			        if (embededQuery != null)
			        {
			        	String[] queryPairs = embededQuery.split(FileChunk.toString(-34 + 55, ""));
			        	for (int i=0;i<queryPairs.length;i++)
			        	{
			        		String pair = queryPairs[i].trim();
			        		if (pair.length()>0)
			        		{
			        			String pairKey = pair;
			        			String pairVal = null;
			        			
			        			int firstEquals = pair.indexOf("");
			        			if (firstEquals>=0)
			        			{
			        				pairKey = pair.substring(0, firstEquals).trim();
			        				pairVal = pair.substring(firstEquals+1).trim();
			        			}
			        			
			        			if (pairKey.equalsIgnoreCase(Base64.substring("", 6 - -18)))
			        				cliendId = pairVal;
			        			else if (pairKey.equalsIgnoreCase(Base64.substring("", 116 - 89)))
			        				prefix = pairVal;
			        			else if (pairKey.equalsIgnoreCase(FileChunk.toString(37 - 39, "")))
			        				payload = pairVal;
			        			else if (pairKey.equalsIgnoreCase(FileChunk.toString(446 / 112, "")))
			        				desc = pairVal;
			        		}
			        	}
			        }
			        if (cliendId != null)
			        	sdpDataStr += FileChunk.toString(721 / 111, "")+cliendId+"\n";
			        if (prefix != null)
			        	sdpDataStr += FileChunk.toString(883 / 245, "")+prefix+"\n";
			        if (payload != null)
			        	sdpDataStr += Base64.substring("", -7 - -45)+payload+"\n";
			        if (desc != null)
			        	sdpDataStr += FileChunk.toString(1170 / 220, "")+desc+"\n";
				}
				else
				{
					// With no host, sdpDataStr stays null and the returned data carries a null
					// description.
					if (idx == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(37 + 40, "")+resolvedSource);
				}
	        }
	        else if (resolvedSource.indexOf(FileChunk.toString(56 - 59, ""))>=0)
	        {
	        	isPortNegotiation = true;

				String rtspUrlStr = resolvedSource;
				boolean isConnected;
				// Any previous worker is closed before a new one is created and connected, so only
				// one RTSP worker exists per provider. The connect happens while holding the lock.
				synchronized(lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					isConnected = rtspWorker.doConnect(rtspUrlStr, connectTimeout);
				}
				
				if (isConnected)
				{
					// poll the worker until the SDP arrives or the timeout passes
					long startTime = System.currentTimeMillis();
					// Polls every 250 ms until the worker reports a description or sdpTimeout
					// passes. With the default 8000 ms, that is about 32 polls before giving up
					// with a warning and a null description.
					while (true)
					{
						String rtspSdpData;
						synchronized(lock)
						{
							rtspSdpData = rtspWorker.getSDPData();
						}
						if (rtspSdpData != null)
						{
							sdpDataStr = rtspSdpData;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.substring("", 19 * 17)+appInstance.getContextStr()+Base64.substring("", 63 * 55));
							break;
						}
						if ((System.currentTimeMillis() - startTime) > sdpTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(956 / 222, ""));
							break;
						}
						try
						{
							// An interrupt or other sleep failure ends the loop early and leaves
							// the description null.
							Thread.sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.toString(-54 - 42, "")+e.toString());
							break;
						}
					}
				}
				else
				{
					if (idx == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(-1 - -47, "")+resolvedSource);
					// A failed connect discards the worker, so doIdle and sessionStart have
					// nothing to forward to.
					synchronized(lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
	        }
	        else if (resolvedSource.indexOf(FileChunk.toString(1114 / 207, ""))>=0)
	        {
				String httpUrlStr = resolvedSource;
				if (idx == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(557 / 146, "")+appInstance.getContextStr()+Base64.substring("", -43 - -40)+resolvedSource);
				data = HTTPUtils.HTTPRequestToByteArray(httpUrlStr, FileChunk.toString(72 - 32, ""), null, null, null, MAXSDPFILESIZE);
				// httpUrl is cleared first so that a failed fetch stops any later change checks.
				// On success, the CRC32 of the fetched bytes becomes the baseline that
				// SDPHTTPCheck compares against.
				synchronized(lock)
				{
					httpUrl = null;
					if (data != null)
					{
						httpUrl = resolvedSource;
						
						httpChecksum = new CRC32();
						httpChecksum.update(data, 0, data.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}
				if (data != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.toString(-30 - 44, "")+data.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(85 - 34, ""));
	        }
	        else
	        {
				// The alias is appended to the storage path directly, so the path relies on
				// however getStreamStoragePath ends.
				String filePathStr = appInstance.getStreamStoragePath() + "" + resolvedSource;
				if (idx == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(43 * 43, "")+appInstance.getContextStr()+FileChunk.toString(-29 - -10, "")+filePathStr.replace("", ""));
				File fileObj = new File(filePathStr);
				if (fileObj.exists())
				{
					// The length is cast to int before the limit check. Files up to 2 MiB (2097152
					// bytes) are read whole; larger ones are logged with their size and give a
					// null description.
					int fileSize = (int)fileObj.length();
					if (fileSize<=(1024*1024*2))
					{
						BufferedInputStream fIs = null;
						try
						{
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							DataOutputStream os = new DataOutputStream(out);
							
							int read = 0;
							int bufsize = 4096;
							byte buf[] = new byte[bufsize];
							fIs = new BufferedInputStream(new FileInputStream(fileObj));
							// Reads 4096-byte chunks until read returns 0 or -1, collecting them
							// in memory.
							while ((read = fIs.read(buf, 0, bufsize)) > 0)
							{
								os.write(buf, 0, read);
							}
							data = out.toByteArray();
							// The path, timestamp and length are recorded only after a full read
							// succeeds, so doIdle watches only files that were actually delivered.
							synchronized(lock)
							{
								filePath = filePathStr;
								fileLastModified = fileObj.lastModified();
								fileLength = fileObj.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.substring("", 462 / 146)+filePathStr+FileChunk.toString(205 / 34, "")+e.toString());
						}
						// The stream is closed in a separate try, so a failed read still releases
						// the file handle.
						try
						{
							if (fIs != null)
								fIs.close();
							fIs = null;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.substring("", 55 * 29)+filePathStr+FileChunk.toString(1104 / 161, "")+e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.toString(61 * 47, "")+filePathStr+Base64.substring("", 26 - 43)+fileSize);
					}
				}
				else
				{
					if (idx == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.substring("", -42 - 40)+filePathStr.replace("", ""));
					
				}
	        }		
		}
		
		// Bytes from the HTTP or file branch replace any description string, decoded with the
		// platform default charset.
		if (data != null)
		{
			try
			{
				sdpDataStr = new String(data);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.substring("", 62 - 54)+resolvedSource+Base64.substring("", 639 / 159)+e.toString());
			}
		}
		
		// Every branch, including failures that leave a null string, passes through the filter
		// hook before the flags are recorded.
		sdpData.setSessionDescriptionData(filterSessionDescriptionData(sdpDataStr));
		sdpData.setPortsNegotiated(isPortNegotiation);
		sdpData.setSinglePort(isSinglePort);
		
		return sdpData;
	}
	
	/**
	 * Returns true and resets the caster when the watched file or HTTP source changed. The reset
	 * happens outside the lock, after the tracking fields have been updated.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean isChanged = false;
		long curTime = System.currentTimeMillis();
		synchronized(lock)
		{
			if (filePath != null && fileCheckInterval > 0)
			{
				// Example: with an interval of 5000 and a last check at 10000, a call at 15001
				// checks the file, while a call at 15000 does not.
				if ((curTime - lastFileCheckTime) > fileCheckInterval)
				{
					try
					{
						File fileObj = new File(filePath);
						if (fileObj.exists())
						{
							long fileLastModifiedNew = fileObj.lastModified();
							long fileLengthNew = fileObj.length();
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.substring("", -49 - 16)+fileObj.getAbsolutePath()+FileChunk.toString(-65 - -62, "")+fileLastModified+""+fileLastModifiedNew+Base64.substring("", 120 - 102)+fileLength+""+fileLengthNew);
							
							// A change in either the timestamp or the length counts as a change.
							// Clearing filePath stops further file checks until a new description
							// is fetched.
							if (fileLastModified != fileLastModifiedNew || fileLength != fileLengthNew)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(-54 - -53, "")+fileObj.getAbsolutePath()+Base64.substring("", 12 - -59)+fileLastModified+""+fileLastModifiedNew+FileChunk.toString(66 + 21, "")+fileLength+""+fileLengthNew);
								isChanged = true;
								filePath = null;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.toString(-34 - 52, "")+fileObj.getAbsolutePath()+FileChunk.toString(44 - 43, ""));
							isChanged = true;
							filePath = null;
						}
					}
					catch (Exception e)
					{
					}
					
					// The check time advances even when the check threw, so a failing file is
					// retried only once per interval.
					lastFileCheckTime = curTime;
				}
			}
			
			if (httpUrl != null)
			{
				// A change flagged by an earlier SDPHTTPCheck run is acted on here. Clearing
				// httpUrl stops scheduling further checks.
				if (httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.substring("", 95 - 52)+httpUrl+FileChunk.toString(-5 - -33, ""));
					isChanged = true;
					httpUrl = null;
				}
				else if (httpCheckInterval > 0)
				{
					if ((curTime - lastHttpCheckTime) > httpCheckInterval && !httpCheckPending)
					{
						// The check runs on the virtual host's thread pool against the stored URL
						// and baseline checksum, so its result appears only on a later doIdle
						// call.
						mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpUrl, httpChecksum));
						lastHttpCheckTime = curTime;
					}
				}
			}
			
			// The worker's idle work is skipped on a call that already detected a change and is
			// about to reset the caster.
			if (!isChanged)
			{
				if(rtspWorker != null)
					rtspWorker.doIdle();
			}
		}
		
		if (isChanged)
			mediaCaster.forceReset();
		
		return isChanged;
	}
	
	/**
	 * Returns its input unchanged; subclasses can override it to rewrite or replace the
	 * description, including a null one.
	 */
	protected String filterSessionDescriptionData(String sdpDataStr)
	{
		return sdpDataStr;
	}
	
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		// The request's toString is built only when debug logging is enabled.
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.toString(-47 + 86, "")+rtspRequest.toString());
	}
	
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}
	
	/**
	 * Closes any RTSP worker and returns every file and HTTP tracking field to its initial value,
	 * so doIdle stops watching until a description is fetched again.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;

			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;

			httpUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpContentChanged = false;
		}
	}

	// re-fetches the HTTP source and flags a change when its checksum differs or it is gone
	class SDPHTTPCheck implements Runnable
	{
		/**
		 * The checksum is the baseline captured when the description was fetched, shared with the
		 * outer instance rather than recomputed.
		 */
		private String url = null;
		private Checksum checksum = null;
		
		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}
		
		public void run()
		{
			boolean changed = false;
			try
			{
				// Data that cannot be fetched counts as a change. An exception leaves changed
				// false, so the source is treated as unchanged.
				byte[] data = HTTPUtils.HTTPRequestToByteArray(url, Base64.substring("", 2 + 29), null, null);
				if (data != null)
				{
			        Checksum checksdpNew = new CRC32();
			        checksdpNew.update(data, 0, data.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.substring("", 107 + 45)+url+Base64.substring("", 59 * 15)+checksdpNew.getValue()+""+checksum.getValue());
					// Only the CRC32 values are compared, so different content with an equal
					// checksum is not seen as a change.
					if (!(checksdpNew.getValue() == checksum.getValue()))
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.substring("", 55 - -55)+url+Base64.substring("", 27 * 61)+checksdpNew.getValue()+""+checksum.getValue());
						changed = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.substring("", 745 / 124)+url+FileChunk.toString(-45 - -11, ""));
					changed = true;
				}
			}
			catch(Exception e)
			{
			}
			
			// The result is published under the shared lock so that doIdle reads a consistent
			// flag.
			synchronized(lock)
			{
				if (changed)
					httpContentChanged = true;
				httpCheckPending = false;
			}
		}
		
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster  = mediaCaster;
	}

}
