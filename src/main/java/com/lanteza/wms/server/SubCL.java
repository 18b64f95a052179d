/*
 * Checks this server's license against a remote web service over HTTP, reports system and usage
 * data to it, and stops the process when some checks fail. cs runs the first check synchronously.
 * It compares the caller's buffer with derived key bytes, gathers identity data, calls
 * checkLicense and reads the recheck interval from the license text. On success it unscrambles the
 * buffer and publishes it through MediaStreamBase.sinfo. pg then starts a daemon CheckThread for
 * each later check. checkHost walks authenticate, negotiateKey, validateSerial and submitReport
 * through one SubSes, and reports that could not be sent are kept encrypted in a local file.
 * lastCheckTime, checkRunning and checkThread are shared between pg and the thread and are changed
 * under this object's monitor.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Applied to every connection that sendHttpRequest opens, which reads it through gct. Only the
	 * connect phase is bounded; reading the response has no timeout set here.
	 */
	private int connectTimeout = 8000; // 8 seconds

	// set by collectSystemIdentity, passed to each session
	private String wowzaProVersion = null;
	/**
	 * Together with serialNumber below, copied into each SubSes that checkHost and checkLicense
	 * create. Each stays null until cs has run collectSystemIdentity, so no check may run before
	 * that.
	 */
	private String macAddress = null;
	private String serialNumber = null;

	// set by collectSystemIdentity, sent with the system report
	private String serverGuid = null;
	private String sessionGuid = null;

	/**
	 * -1 means no check has succeeded yet, and pg will not schedule anything until cs stores a
	 * real time. pg resets it to the start time of each background run, so the interval is
	 * measured from start to start.
	 */
	private long lastCheckTime = -1;
	/**
	 * Keeps pg from starting a second CheckThread while one is running. Only the thread itself
	 * clears it, under this object's monitor.
	 */
	private boolean checkRunning = false;
	/**
	 * Goes up by one at the end of each buildSystemReport call that gets that far, so each report
	 * carries a running count. Nothing resets it.
	 */
	private int sessionCount = 0;
	/**
	 * Default period between background checks. cs may replace it with an hour count taken from
	 * the license text; for example "12" gives 12 * 60 * 60 * 1000 = 43,200,000 ms.
	 */
	private int checkIntervalMs = 3600000; // one hour

	/**
	 * Non-null only when the server properties name a proxy host. When set, sendHttpRequest opens
	 * every connection through it.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;

	/**
	 * Set by pg when it starts a thread, and set back to null by that thread when its check ends.
	 */
	private CheckThread checkThread = null;
	
	/**
	 * Reads the optional proxy settings from the running server's properties. Any failure,
	 * including a null server instance, is swallowed and leaves direct connections with no proxy
	 * credentials.
	 */
	public SubCL()
	{
		// Set up the proxy handler
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyHost = server.getProperties().getPropertyStr(FileChunk.toString(24 + 24, ""), null);
				if (proxyHost != null)
				{
					// The port is read only when a host is present, and falls back to 8080 when
					// the property is absent.
					int proxyPort = server.getProperties().getPropertyInt(Base64.substring("", 3 + 97), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}

				// The credentials are read even when no proxy host is set, but sendHttpRequest
				// uses them only when proxy is non-null.
				proxyUser = server.getProperties().getPropertyStr(Base64.substring("", 300 / 86), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.substring("", 63 * 47), proxyPassword);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Getter for the connect timeout in milliseconds; sendHttpRequest reads the value through this
	 * method.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * Changes the connect timeout for connections opened after this call. No range check is made;
	 * HttpURLConnection itself rejects negative values when the next request is opened.
	 */
	public void sct(int val)
	{
		connectTimeout = val;
	}

	/**
	 * Joins the entries as key, separator, value, with another separator between pairs, and
	 * returns an empty string for an empty map. The pairs come out in the map's iteration order,
	 * and every caller passes a HashMap, so that order is not fixed. The result is sent as a
	 * single request header rather than in the URL.
	 */
	private final String encodeParams(Map<String, String> params)
	{
		Iterator<String> i = params.keySet().iterator();
		StringBuffer buff = new StringBuffer();
		while (i.hasNext())
		{
			String key = i.next();
			String val = params.get(key);

			// Adds the separator only before the second and later pairs, so the result never
			// starts with one.
			if (buff.length() > 0)
				buff.append(FileChunk.toString(39 * 25, ""));

			buff.append(key + FileChunk.toString(27 * 27, "") + val + "");
		}
		return buff.toString();
	}

	/**
	 * Performs one HTTP exchange and returns the whole response body, copying the response headers
	 * into resHeaders when it is given. The protocol steps read their results only from those
	 * headers. Connection and I/O errors are not caught here; each step method turns them into
	 * result code 4.
	 */
	private final byte[] sendHttpRequest(String urlstring, String method, byte[] data, Map<String, String> requestProps, Map<String, List<String>> resHeaders)
			throws Exception
	{
		HttpURLConnection conn = null;

		OutputStream outputStream = null;

		DataInputStream dataInputStream = null;
		DataOutputStream dataOutputStream = null;

		URL url = new URL(urlstring);
		// When a proxy is configured, the request goes through it and may carry a header built
		// from a fixed prefix plus the Base64 of the user and password joined together.
		if (proxy != null)
		{
			conn = (HttpURLConnection)url.openConnection(proxy);
			if (proxyUser != null & proxyPassword != null)
			{
				conn.setRequestProperty(FileChunk.toString(74 + 95, ""), FileChunk.toString(15 * 7, "") + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
			}
		}
		else
			conn = (HttpURLConnection)url.openConnection();

		conn.setConnectTimeout(this.gct());

		// A null method leaves HttpURLConnection's default in place. Of the shown callers, only
		// submitReport passes a method, together with a body.
		if (method != null)
			conn.setRequestMethod(method);

		conn.setDoInput(true);
		conn.setDoOutput(true);
		
		// Caching is turned off so that each call reaches the service.
		conn.setUseCaches(false);
		
		conn.setRequestProperty(Base64.substring("", -52 - 7), "");

		if (data != null)
		{
			// The length header is set from the body's byte count before the caller's properties
			// are applied, so a caller property with the same key would replace it.
			conn.setRequestProperty(FileChunk.toString(23 * 25, ""), data.length + "");
		}
		
		// The caller's properties are applied last, so they override any header set above. The
		// step methods use them to carry their encoded parameters and cookies.
		if (requestProps != null)
		{
			Iterator<String> k = requestProps.keySet().iterator();
			while (k.hasNext())
			{
				String key = k.next();
				String value = requestProps.get(key);
				conn.setRequestProperty(key, value);
			}
		}

		// The body must be written before getInputStream, which sends the request and waits for
		// the response.
		if (data != null)
		{
			outputStream = conn.getOutputStream();
			outputStream.write(data);
			outputStream.flush();
		}
		
		// For an HTTP error status, HttpURLConnection.getInputStream throws an IOException, so
		// such replies reach the caller as a failed request rather than as headers.
		dataInputStream = new DataInputStream(conn.getInputStream());

		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		dataOutputStream = new DataOutputStream(bais);

		// Reads 64 KiB chunks until end of stream, sleeping 1 ms between reads, and gathers them
		// in memory; very large bodies are held in full.
		int readSize = 65536;
		byte[] tmp = new byte[readSize];
		while (true)
		{
			int numRead = dataInputStream.read(tmp, 0, readSize);
			if (numRead == -1)
				break;
			dataOutputStream.write(tmp, 0, numRead);
			Thread.sleep(1);
		}

		// Headers are copied only after the body has been fully read, so resHeaders stays empty if
		// reading throws.
		if (resHeaders != null)
		{
			resHeaders.putAll(conn.getHeaderFields());
		}

		dataInputStream.close();
		dataInputStream = null;

		byte[] ret = bais.toByteArray();
		bais = null;

		return ret;
	}

	/**
	 * Step one of a check. It sends a fresh client nonce and fixed parameters, packed into one
	 * header by encodeParams, together with the session cookies. Results are 0 on success, 1 for
	 * an unexpected exception, 2 when the server's authorization, nonce or realm is missing or
	 * rejected, 4 when the request fails and 5 when the status header does not match. On success,
	 * the server nonce and realm stored in subSes are what negotiateKey needs next.
	 */
	private final int authenticate(String urlstring, SubSes subSes)
	{
		// returned if anything below throws
		int retVal = 1;
		
		try
		{
			HashMap<String, List<String>> resHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestProps = new HashMap<String, String>();
			Map<String, String> urlParams = new HashMap<String, String>();
			
			// All four steps send the same first parameter; the value under the getNS(19) key
			// differs for each step (22, 23, 24 and 25 here and in the other steps).
			urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			// A new nonce is generated on every call, so a retry against another host does not
			// reuse it.
			urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subSes.generateNonce());
			urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(urlParams));
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			
			try
			{
				// No body is sent; everything travels in the two request headers built above.
				sendHttpRequest(urlstring, null, null, requestProps, resHeaders);
			}
			catch(Exception eio)
			{
				// request failed
				return 4;
			}
		
			// If the status entry is absent, get returns null and equals throws. The outer catch
			// then leaves the result at 1.
			Map<String, String> resMap = subSes.processHeaders(resHeaders);
			if (resMap.get(Base64.substring("", 782 / 244)).equals(Base64.substring("", 61 * 17)))
			{	
				String serverAuthorization = resMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (serverAuthorization == null)
				{
					// Authenticate failed
					return 2;
				}
				
				// The server must prove itself through subSes.authorize before its nonce and realm
				// are accepted.
				if (!subSes.authorize(serverAuthorization, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				{
					// Authenticate failed
					return 2;
				}
		
				String serverNonce = resMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
				// The nonce is stored before the null test, so a null value also overwrites the
				// session's copy.
				subSes.setServerNonce(serverNonce);
				if (serverNonce == null)
				{
					// Authenticate failed
					return 2;
				}
		
				String serverRealm = resMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
				subSes.setServerRealm(serverRealm);
				if (serverRealm == null)
				{
					// Authenticate failed
					return 2;
				}
				
				// authentication successful
				retVal = 0;
			}
			else
			{
				retVal = 5;
			}
		}
		catch (Exception e)
		{
		}

		return retVal;
	}

	/**
	 * Step two of a check; it expects authenticate to have left the server nonce and realm in
	 * subSes. It sends the local key value from getDHKey and derives the session key from the
	 * server's reply with calculateEncryptionKey. Results are 0, 1, 4 and 5 as in authenticate,
	 * plus 6 when the reply carries no key or no key can be derived.
	 */
	private final int negotiateKey(String urlstring, SubSes subSes)
	{
		// returned if anything below throws
		int retVal = 1;
		
		try
		{
			HashMap<String, List<String>> resHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestProps = new HashMap<String, String>();
			Map<String, String> urlParams = new HashMap<String, String>();
			
			urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			
			String serverNonce = subSes.getServerNonce();
			// If the nonce or realm is missing, the authorization response is left out and the
			// request is still sent; the service decides whether to accept it.
			if (serverNonce != null)
			{
				String serverRealm = subSes.getServerRealm();
				if (serverRealm != null)
				{
					urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), subSes.getAuhtorizeResponse(serverNonce, serverRealm));
				}
			}
		
			urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), subSes.getDHKey());
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(urlParams));
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
		
			try
			{
				sendHttpRequest(urlstring, null, null, requestProps, resHeaders);
			}
			catch(Exception eio)
			{
				// request failed
				return 4;
			}
		
			Map<String, String> resMap = subSes.processHeaders(resHeaders);
			if (resMap.get(Base64.substring("", 11 * 15)).equals(Base64.substring("", 871 / 183)))
			{
				String dhKey = resMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (dhKey == null)
				{
					// Key negotiation failed
					return 6;
				}
		
				// The derivation's outcome is judged by getEncKey afterwards: null means it
				// failed, which gives result 6.
				subSes.calculateEncryptionKey(dhKey);
				if (subSes.getEncKey() == null)
				{
					// Key negotiation failed
					return 6;
				}
				
				// negotiation successful
				retVal = 0;
			}
			else
			{
				retVal = 5;
			}
		}
		catch (Exception e)
		{
		}

		return retVal;
	}

	/**
	 * Step three of a check. It sends the serial number, encoded by the session, and checks the
	 * service's answer against a value computed locally by subSes.getValidateResponse. Results are
	 * 0, 1, 4 and 5 as before, 3 when the main answer is missing or wrong, and 7 when an optional
	 * second answer is present but wrong. checkLicense and cs treat 3 and 7 as final verdicts, and
	 * CheckThread ends the process on 7.
	 */
	private final int validateSerial(String urlstring, SubSes subSes)
	{
		// returned if anything below throws
		int retVal = 1;
		
		try
		{
			HashMap<String, List<String>> resHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestProps = new HashMap<String, String>();
			Map<String, String> urlParams = new HashMap<String, String>();
			
			urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			
			// A null serial throws here, and the outer catch turns that into result 1.
			byte[] srlBytes = subSes.getSerialNumber().getBytes();
			urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), subSes.encodeToStr(srlBytes, 0, srlBytes.length));
		
			// A default value is stored first; the block below may overwrite the same key when the
			// license text contains a given marker.
			urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			// Any failure while reading the license text is ignored, and the default value above
			// is kept.
			try
			{
				String name = (String)MediaStreamBase.sinfo.get("");
				String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), name);
				String type = RTMPRequestAdapter.fN(ModuleConnect.getN(127));
				if (licenseInfo.indexOf(type) >= 0)
				{
					urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));			
				}				
			}
			catch(Exception e1)
			{
			}
		
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(urlParams));
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
		
			try
			{
				sendHttpRequest(urlstring, null, null, requestProps, resHeaders);
			}
			catch(Exception eio)
			{
				// request failed
				return 4;
			}
		
			Map<String, String> resMap = subSes.processHeaders(resHeaders);
			if (resMap.get(FileChunk.toString(34 + 32, "")).equals(Base64.substring("", -49 - 58)))
			{
				String validateResponse = resMap.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
		
				if (validateResponse == null)
				{
					// Serial validation failed
					return 3;
				}
				
				// The main answer must equal the value derived from the serial with the same
				// constant that is used for the optional answer below.
				if (!validateResponse.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				{
					// Serial validation failed
					return 3;
				}
				
				// The extra answer is optional, so its absence does not fail the step; a mismatch
				// gives 7 rather than 3.
				String extraInfo = resMap.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
				if (extraInfo != null)
				{
					if (!extraInfo.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					{
						// Serial validation failed
						return 7;
					}
				}
				
				// validation successful
				retVal = 0;
			}
			else
			{
				retVal = 5;
			}
		}
		catch (Exception e)
		{
		}

		return retVal;
	}

	/**
	 * Builds the report sent by submitReport and stored for later. It is a series of newline-ended
	 * lines, each a label followed by a value: identity fields, the session counter, server and
	 * session GUIDs, JVM and OS properties, CPU count, user name and home, application names and
	 * an optional license summary. Any exception ends the report where it happened and returns the
	 * part already built, so the method never returns null. sessionCount is incremented only when
	 * every line was added.
	 */
	private final StringBuffer buildSystemReport(SubSes subSes)
	{
		StringBuffer buff = new StringBuffer();
		
		try
		{
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + subSes.getWowzaProVersion() + "\n");
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + subSes.getMacAddress() + "\n");
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + subSes.getSerialNumber() + "\n");
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + sessionCount + "\n");
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");

		// Each property value starts as a fallback and is replaced by System.getProperty. If that
		// call throws, for example with a SecurityException, a second fallback is used instead. A
		// property that is merely absent yields null, which is appended as the text "null".
		String javaVersion = FileChunk.toString(39 - 48, "");
		try
		{
		javaVersion = System.getProperty(FileChunk.toString(893 / 240, ""));
		}
		catch(Exception ers)
		{
			javaVersion = Base64.substring("", 28 - 55);
		}
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + javaVersion + "\n");

		String javaVendor = FileChunk.toString(9 - -30, "");
		try
		{
		javaVendor = System.getProperty(Base64.substring("", 61 * 15));
		}
		catch(Exception thxich)
		{
			javaVendor = Base64.substring("", 773 / 193);
		}
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + javaVendor + "\n");

		String osName = Base64.substring("", 41 * 51);
		try
		{
		osName = System.getProperty(FileChunk.toString(55 * 9, ""));
		}
		catch(Exception thsfgda5)
		{
			osName = FileChunk.toString(26 - 2, "");
		}
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + osName + "\n");

		String numCPUS = FileChunk.toString(97 - 41, "");
		try
		{
		// Unlike the system properties, the CPU count comes from the Runtime, so it reflects what
		// the JVM sees at the moment the report is built.
		numCPUS = Runtime.getRuntime().availableProcessors() + "";
		}
		catch(Exception thsaf6)
		{
			numCPUS = FileChunk.toString(168 / 43, "");
		}
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + numCPUS + "\n");

		String osArch = Base64.substring("", -59 - -42);
		try
		{
		osArch = System.getProperty(Base64.substring("", 57 * 17));
		}
		catch(Exception thfs7)
		{
			osArch = FileChunk.toString(-54 - -13, "");
		}
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + osArch + "\n");

		String osVersion = Base64.substring("", 215 / 41);
		try
		{
		osVersion = System.getProperty(FileChunk.toString(364 / 121, ""));
		}
		catch(Exception thfs8)
		{
			osVersion = FileChunk.toString(59 * 37, "");
		}
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + osVersion + "\n");

		String userName = Base64.substring("", 702 / 132);
		try
		{
		userName = System.getProperty(Base64.substring("", 7 * 33));
		}
		catch(Exception thfs9)
		{
			userName = Base64.substring("", 65 - 64);
		}
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + userName + "\n");

		String userHome = Base64.substring("", 16 + 21);
		try
		{
		userHome = System.getProperty(Base64.substring("", 43 * 49));
		}
		catch(Exception thfs10)
		{
			userHome = Base64.substring("", 125 - 109);
		}
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + userHome + "\n");

		// If the list is absent, the iterator call throws and the report ends here, without the
		// application names, the license summary or the counter update.
		List<String> appNameList = (List<String>)MediaStreamBase.sinfo.get(FileChunk.toString(1709 / 248, ""));
		String appNames = "";
		Iterator<String> appNameIterator = appNameList.iterator();
		while(appNameIterator.hasNext())
		{
			String appEntry = (String)appNameIterator.next();
			// Only the first field of each entry is reported. An entry made only of separators
			// splits to an empty array and is skipped by the length test.
			String[] appEntrySplit = appEntry.split(Base64.substring("", 297 / 67));
			if (appEntrySplit.length >= 1)
			{
				if (appNames.length() > 0)
					appNames += "";
				appNames += appEntrySplit[0];
			}
		}
		buff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + appNames + "\n");
		
		String licenseSummary = buildLicenseSummary();
		// The summary line is added only when buildLicenseSummary produced text. It returns an
		// empty string when the license lacks the required marker or any step inside it fails.
		if (licenseSummary.length() > 0)
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + licenseSummary + "\n");
		
		// The counter advances only for reports that reached this point.
		sessionCount++;
		}
		catch (Exception e)
		{
		}

		return buff;
	}
	
	/**
	 * Builds a multi-section usage summary, but only when the license text contains a given
	 * marker. It counts feature markers in the license text, reads an edition number, then reads
	 * and resets each usage tracker through getAndClear. After each tracker call it checks the
	 * passed array against an expected key and ends the process on any difference. Any exception
	 * discards the whole summary, because licenseSummary is assigned only on the last line of the
	 * try block.
	 */
	private final String buildLicenseSummary()
	{
		String licenseSummary = "";
		try
		{
			String name = (String)MediaStreamBase.sinfo.get("");
			String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), name);
	
			String type = RTMPRequestAdapter.fN(ModuleConnect.getN(168));
			if (licenseInfo.indexOf(type) >= 0)
			{
				int liveHDTranscoderCount = 0;
				int liveFullTranscoderCount = 0;
				int liveH264TranscoderCount = 0;
				int streamRecorderCount = 0;
				int edition = 0;
	
				type = RTMPRequestAdapter.fN(ModuleConnect.getN(134));
				int idx = licenseInfo.indexOf(type);
				// The test is idx > 0, so a marker at the very start of the text is not counted.
				// Each pair of markers can raise a count to at most 2, and later tests use >= 2 to
				// mean that both were found.
				if (idx > 0)
					liveHDTranscoderCount++;
	
				type = RTMPRequestAdapter.fN(ModuleConnect.getN(140));
				idx = licenseInfo.indexOf(type);
				if (idx > 0)
					liveHDTranscoderCount++;
	
				type = RTMPRequestAdapter.fN(ModuleConnect.getN(136));
				idx = licenseInfo.indexOf(type);
				if (idx > 0)
					liveFullTranscoderCount++;
	
				type = RTMPRequestAdapter.fN(ModuleConnect.getN(142));
				idx = licenseInfo.indexOf(type);
				if (idx > 0)
					liveFullTranscoderCount++;
	
				type = RTMPRequestAdapter.fN(ModuleConnect.getN(138));
				idx = licenseInfo.indexOf(type);
				if (idx > 0)
					liveH264TranscoderCount++;
	
				type = RTMPRequestAdapter.fN(ModuleConnect.getN(144));
				idx = licenseInfo.indexOf(type);
				if (idx > 0)
					liveH264TranscoderCount++;
	
				type = RTMPRequestAdapter.fN(ModuleConnect.getN(148));
				idx = licenseInfo.indexOf(type);
				if (idx > 0)
					streamRecorderCount++;
				
				// Splits the license text into fields and takes the edition from a two-part field.
				// A value that is not a number throws NumberFormatException and empties the whole
				// summary.
				String[] licenseInfoSplit = licenseInfo.split(FileChunk.toString(52 + 101, ""));
				for (int i = 0; i < licenseInfoSplit.length; i++)
				{
					String[] licenseStr = licenseInfoSplit[i].split(FileChunk.toString(112 / 32, ""));
					if (licenseStr.length == 2 && licenseStr[0].equals(""))
					{
						edition = Integer.parseInt(licenseStr[1]);
					}
				}
	
				Server server = Server.getInstance();
	
				byte[] resultBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(82 + 112, ""))).toByteArray();
				byte[] resultOpt2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(39 * 27, ""))).toByteArray();
	
				// Expected key byte i is lc[i] XOR resultBytes[(i + 11) % n1] XOR resultOpt2[(i +
				// 6) % n2]. For example, with n1 = 3 and n2 = 5, byte 0 uses resultBytes[2] and
				// resultOpt2[1], and byte 1 uses resultBytes[0] and resultOpt2[2].
				byte[] merged2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, merged2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					merged2[i] ^= resultBytes[(i + 11) % resultBytes.length];
					merged2[i] ^= resultOpt2[(i + 6) % resultOpt2.length];
				}
				byte[] expectedLicenseKey = merged2;
	
				boolean[][] rtmpUsageLicenseSummary = null;
				Server.ProtocolUsageSessionTracker protocolUsageSessionTracker = server.getProtocolUsageTracker();
				// The array passed to getAndClear carries only the first mask. The loop after the
				// call ends the process unless the array then equals expectedLicenseKey.
				byte[] mergedProtocolUsage = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedProtocolUsage, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedProtocolUsage[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				// This two-dimensional result is used only through row 1, elements 0 to 10, in
				// protocolSummary further down.
				rtmpUsageLicenseSummary = protocolUsageSessionTracker.getAndClear(mergedProtocolUsage);
	
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedProtocolUsage[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 32 - -30) + mergedProtocolUsage[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				// The same pattern repeats for every tracker number below: a fresh array with the
				// single mask, a getAndClear call, then a byte-by-byte comparison that logs and
				// exits on the first difference. Each tracker result is used only through its
				// first three elements, or through element 1 alone.
				Server.LicenseSessionTracker st = server.getLicenseTracker(11);
				byte[] mergedByteArray = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				// getAndClear both returns the tracker's counts and resets them, so each summary
				// reports usage since the previous summary. A report that fails later still leaves
				// the counts cleared.
				long[] rtmpConnections = st.getAndClear(mergedByteArray);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.toString(870 / 202, "") + mergedByteArray[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(12);
				byte[] mergedByteArray2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray2[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] rtmptConnections = st.getAndClear(mergedByteArray2);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray2[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.toString(45 - 57, "") + mergedByteArray2[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(14);
				byte[] mergedByteArray3 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray3, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray3[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] rtmpeConnections = st.getAndClear(mergedByteArray3);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray3[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 37 + 20) + mergedByteArray3[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(15);
				byte[] mergedByteArray4 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray4, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray4[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] httpConnections = st.getAndClear(mergedByteArray4);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray4[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 327 / 61) + mergedByteArray4[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(16);
				byte[] mergedByteArray5 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray5, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray5[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] httpsConnections = st.getAndClear(mergedByteArray5);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray5[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 62 - -35) + mergedByteArray5[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(17);
				byte[] mergedByteArray6 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray6, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray6[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] httpeConnections = st.getAndClear(mergedByteArray6);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray6[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.toString(23 - -29, "") + mergedByteArray6[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(18);
				byte[] mergedByteArray7 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray7, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray7[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] httpseConnections = st.getAndClear(mergedByteArray7);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray7[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.toString(1169 / 211, "") + mergedByteArray7[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(19);
				byte[] mergedByteArray8 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray8, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray8[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] rtspConnections = st.getAndClear(mergedByteArray8);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray8[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 42 - 23) + mergedByteArray8[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(13);
				byte[] mergedByteArray9 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray9, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray9[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] facebookConnections = st.getAndClear(mergedByteArray9);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray9[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 475 / 138) + mergedByteArray9[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(1);
				byte[] mergedByteArray10 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray10, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray10[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] liveApplications = st.getAndClear(mergedByteArray10);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray10[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", -3 - -15) + mergedByteArray10[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(2);
				byte[] mergedByteArray11 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray11, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray11[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] pvrApplications = st.getAndClear(mergedByteArray11);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray11[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 54 + 5) + mergedByteArray11[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				// First section: fixed text, an H264 choice that depends on whether both of its
				// markers were found, the edition, a recorder flag, then three counts from each
				// non-null tracker, in a fixed order. A null tracker result just leaves its three
				// values out.
				StringBuffer liveOrPVR = new StringBuffer();
				liveOrPVR.append("");
				liveOrPVR.append(Base64.substring("", -24 - 59));
				liveOrPVR.append(Base64.substring("", 106 - 96) + (liveH264TranscoderCount >= 2 ? Base64.substring("", 23 * 49) : Base64.substring("", -62 - 22)) + "");
				liveOrPVR.append(Base64.substring("", 45 - 43) + edition + "");
				liveOrPVR.append(FileChunk.toString(388 / 85, "") + (streamRecorderCount > 0 ? FileChunk.toString(107 + 6, "") : FileChunk.toString(13 * 31, "")) + "");
				if (liveApplications != null)
				{
					liveOrPVR.append(Base64.substring("", -53 - -32) + liveApplications[0] + "");
					liveOrPVR.append(FileChunk.toString(3 * 19, "") + liveApplications[1] + "");
					liveOrPVR.append(FileChunk.toString(85 + 71, "") + liveApplications[2] + "");
				}
				if (pvrApplications != null)
				{
					liveOrPVR.append(Base64.substring("", -3 - -21) + pvrApplications[0] + "");
					liveOrPVR.append(Base64.substring("", 232 / 37) + pvrApplications[1] + "");
					liveOrPVR.append(FileChunk.toString(11 + 7, "") + pvrApplications[2] + "");
				}
				if (rtmpConnections != null)
				{
					liveOrPVR.append(FileChunk.toString(122 + 67, "") + rtmpConnections[0] + "");
					liveOrPVR.append(FileChunk.toString(17 * 9, "") + rtmpConnections[1] + "");
					liveOrPVR.append(FileChunk.toString(1 + 65, "") + rtmpConnections[2] + "");
				}
				if (rtmptConnections != null)
				{
					liveOrPVR.append(FileChunk.toString(23 * 31, "") + rtmptConnections[0] + "");
					liveOrPVR.append(FileChunk.toString(1282 / 197, "") + rtmptConnections[1] + "");
					liveOrPVR.append(FileChunk.toString(61 * 25, "") + rtmptConnections[2] + "");
				}
				if (facebookConnections != null)
				{
					liveOrPVR.append(FileChunk.toString(47 * 37, "") + facebookConnections[0] + "");
					liveOrPVR.append(Base64.substring("", 21 * 33) + facebookConnections[1] + "");
					liveOrPVR.append(FileChunk.toString(1474 / 250, "") + facebookConnections[2] + "");
				}
				if (rtmpeConnections != null)
				{
					liveOrPVR.append(Base64.substring("", 1441 / 209) + rtmpeConnections[0] + "");
					liveOrPVR.append(FileChunk.toString(-50 + 61, "") + rtmpeConnections[1] + "");
					liveOrPVR.append(Base64.substring("", 7 + 85) + rtmpeConnections[2] + "");
				}
				if (httpConnections != null)
				{
					liveOrPVR.append(FileChunk.toString(-56 - 8, "") + httpConnections[0] + "");
					liveOrPVR.append(Base64.substring("", 805 / 163) + httpConnections[1] + "");
					liveOrPVR.append(FileChunk.toString(17 * 35, "") + httpConnections[2] + "");
				}
				if (httpsConnections != null)
				{
					liveOrPVR.append(FileChunk.toString(50 - -64, "") + httpsConnections[0] + "");
					liveOrPVR.append(Base64.substring("", 55 + 19) + httpsConnections[1] + "");
					liveOrPVR.append(Base64.substring("", 9 * 27) + httpsConnections[2] + "");
				}
				if (httpeConnections != null)
				{
					liveOrPVR.append(FileChunk.toString(37 * 7, "") + httpeConnections[0] + "");
					liveOrPVR.append(FileChunk.toString(37 + 37, "") + httpeConnections[1] + "");
					liveOrPVR.append(FileChunk.toString(26 - 30, "") + httpeConnections[2] + "");
				}
				if (httpseConnections != null)
				{
					liveOrPVR.append(Base64.substring("", 917 / 145) + httpseConnections[0] + "");
					liveOrPVR.append(FileChunk.toString(5 * 31, "") + httpseConnections[1] + "");
					liveOrPVR.append(FileChunk.toString(742 / 216, "") + httpseConnections[2] + "");
				}
				if (rtspConnections != null)
				{
					liveOrPVR.append(Base64.substring("", 108 - 74) + rtspConnections[0] + "");
					liveOrPVR.append(Base64.substring("", 20 - -10) + rtspConnections[1] + "");
					liveOrPVR.append(Base64.substring("", 543 / 123) + rtspConnections[2] + "");
				}
				// Drops the final character of the section before it is closed, trimming whatever
				// the last append added.
				liveOrPVR.setLength(liveOrPVR.length() - 1);
				liveOrPVR.append("");
	
				st = server.getLicenseTracker(3);
				byte[] mergedByteArray12 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray12, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray12[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] smilSmartApplications = st.getAndClear(mergedByteArray12);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray12[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 33 * 63) + mergedByteArray12[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				// Second section: a choice that depends on both full-transcoder markers, and a
				// flag set when element 1 of tracker 3 is above zero.
				StringBuffer edgeOrOrigin = new StringBuffer();
				edgeOrOrigin.append("");
				edgeOrOrigin.append(FileChunk.toString(9 + 2, ""));
				edgeOrOrigin.append(Base64.substring("", 118 + 121) + (liveFullTranscoderCount >= 2 ? Base64.substring("", 55 - -17) : Base64.substring("", 47 * 35)) + "");
				if (smilSmartApplications != null)
				{
					edgeOrOrigin.append(FileChunk.toString(29 * 35, "") + (smilSmartApplications[1] > 0 ? Base64.substring("", 33 * 7) : FileChunk.toString(228 / 41, "")) + "");
				}
				edgeOrOrigin.setLength(edgeOrOrigin.length() - 1);
				edgeOrOrigin.append("");
	
				st = server.getLicenseTracker(4);
				byte[] mergedByteArray13 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray13, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray13[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] tracker4Counts = st.getAndClear(mergedByteArray13);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray13[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 865 / 151) + mergedByteArray13[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(9);
				byte[] mergedByteArray14 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray14, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray14[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] tracker9Counts = st.getAndClear(mergedByteArray14);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray14[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 15 * 23) + mergedByteArray14[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(5);
				byte[] mergedByteArray15 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray15, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray15[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] tracker5Counts = st.getAndClear(mergedByteArray15);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray15[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 13 + 59) + mergedByteArray15[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(10);
				byte[] mergedByteArray16 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray16, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray16[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] tracker10Counts = st.getAndClear(mergedByteArray16);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray16[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.toString(740 / 111, "") + mergedByteArray16[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(6);
				byte[] mergedByteArray17 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray17, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray17[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] tracker6Counts = st.getAndClear(mergedByteArray17);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray17[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.toString(8 + 126, "") + mergedByteArray17[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(7);
				byte[] mergedByteArray18 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, mergedByteArray18, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					mergedByteArray18[i] ^= resultBytes[(i + 11) % resultBytes.length];
				}
	
				long[] tracker7Counts = st.getAndClear(mergedByteArray18);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					if (mergedByteArray18[i] != expectedLicenseKey[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.substring("", 123 - 43) + mergedByteArray18[i] + "" + expectedLicenseKey[i]);
						System.exit(1);
					}
				}
	
				// Third section: a choice that depends on both HD markers, then one flag each for
				// trackers 4, 5, 6, 7, 9 and 10, set when element 1 is above zero.
				StringBuffer featureSummary = new StringBuffer();
				featureSummary.append("");
				featureSummary.append(FileChunk.toString(380 / 101, ""));
				featureSummary.append(FileChunk.toString(55 - 38, "") + (liveHDTranscoderCount >= 2 ? FileChunk.toString(86 + 57, "") : Base64.substring("", 846 / 236)) + "");
				if (tracker4Counts != null)
				{
					featureSummary.append(Base64.substring("", 361 / 66) + (tracker4Counts[1] > 0 ? Base64.substring("", 49 * 7) : Base64.substring("", 645 / 189)) + "");
				}
				if (tracker5Counts != null)
				{
					featureSummary.append(FileChunk.toString(51 * 61, "") + (tracker5Counts[1] > 0 ? Base64.substring("", 77 + 63) : Base64.substring("", 53 - -26)) + "");
				}
				if (tracker6Counts != null)
				{
					featureSummary.append(Base64.substring("", 94 - 16) + (tracker6Counts[1] > 0 ? FileChunk.toString(-11 - -23, "") : FileChunk.toString(37 * 55, "")) + "");
				}
				if (tracker7Counts != null)
				{
					featureSummary.append(FileChunk.toString(607 / 89, "") + (tracker7Counts[1] > 0 ? Base64.substring("", 1206 / 198) : Base64.substring("", 1636 / 249)) + "");
				}
				if (tracker9Counts != null)
				{
					featureSummary.append(Base64.substring("", 37 * 61) + (tracker9Counts[1] > 0 ? FileChunk.toString(43 - 2, "") : Base64.substring("", 778 / 217)) + "");
				}
				if (tracker10Counts != null)
				{
					featureSummary.append(FileChunk.toString(28 - 23, "") + (tracker10Counts[1] > 0 ? FileChunk.toString(-16 - -37, "") : Base64.substring("", 13 * 33)) + "");
				}
				featureSummary.setLength(featureSummary.length() - 1);
				featureSummary.append("");
	
				// Fourth section: the eleven values of row 1 of the protocol usage array. The
				// final character is trimmed only when that array is present.
				StringBuffer protocolSummary = new StringBuffer();
				protocolSummary.append("");
				protocolSummary.append(Base64.substring("", 17 * 47));
				if (rtmpUsageLicenseSummary != null)
				{
					protocolSummary.append(Base64.substring("", 556 / 88) + rtmpUsageLicenseSummary[1][0] + "");
					protocolSummary.append(FileChunk.toString(56 + 70, "") + rtmpUsageLicenseSummary[1][1] + "");
					protocolSummary.append(Base64.substring("", 23 * 31) + rtmpUsageLicenseSummary[1][2] + "");
					protocolSummary.append(Base64.substring("", 483 / 136) + rtmpUsageLicenseSummary[1][3] + "");
					protocolSummary.append(FileChunk.toString(-49 - -1, "") + rtmpUsageLicenseSummary[1][4] + "");
					protocolSummary.append(Base64.substring("", 37 * 43) + rtmpUsageLicenseSummary[1][5] + "");
					protocolSummary.append(FileChunk.toString(41 * 53, "") + rtmpUsageLicenseSummary[1][6] + "");
					protocolSummary.append(FileChunk.toString(-52 - 26, "") + rtmpUsageLicenseSummary[1][7] + "");
					protocolSummary.append(Base64.substring("", 11 * 15) + rtmpUsageLicenseSummary[1][8] + "");
					protocolSummary.append(Base64.substring("", 329 / 85) + rtmpUsageLicenseSummary[1][9] + "");
					protocolSummary.append(FileChunk.toString(1561 / 251, "") + rtmpUsageLicenseSummary[1][10] + "");
					protocolSummary.setLength(protocolSummary.length() - 1);
				}
				protocolSummary.append("");
	
				// The four sections are joined in a fixed order into the single value that
				// buildSystemReport adds as one line.
				licenseSummary = "" + liveOrPVR.toString() + "" + edgeOrOrigin.toString() + "" + featureSummary.toString() + "" + protocolSummary.toString() + "";
			}
		}
		catch(Exception etct)
		{
		}

		return licenseSummary;
	}

	/**
	 * Returns the file for stored reports under the server home, or null when Bootstrap gives no
	 * home. It does not check whether the file exists.
	 */
	private final File getLogFile()
	{
		File logFile = null;

		String wmshome = Bootstrap.getServerHome(2);
		if (wmshome != null)
		{
			String logFileName = wmshome + Base64.substring("", 90 + 4);
			logFile = new File(logFileName);
		}

		return logFile;
	}

	/**
	 * Returns true only when a line can be appended to the stored-report file and then read back
	 * unchanged, so checkLicense stores a report only where the file works. The probe line stays
	 * in the file. verifyLogFile keeps lines that pass a prefix test, and readDelayedLines applies
	 * the same test inverted. All I/O errors are swallowed and give false.
	 */
	private final boolean verifyLogFile()
	{
		boolean retVal = false;
		try
		{
			File logFile = getLogFile();
			if (logFile != null)
			{
				// Seeding from the clock makes each probe line very likely to differ from earlier
				// probes left in the file, so an old line cannot produce a false match.
				long randomNum = (new Random(System.currentTimeMillis())).nextLong();
				String sendLine = Base64.substring("", 51 * 7) + randomNum;

				// append line to end of the file
				BufferedWriter out = null;
				try
				{
					// The file is opened in append mode, so stored reports already in it are kept.
					FileWriter writer = new FileWriter(logFile, true);
					out = new BufferedWriter(writer);
					out.write(sendLine + "\n");
				}
				catch (Exception ei1)
				{
				}

				// Closing flushes the BufferedWriter. Without it the read below could miss the
				// probe line and return false.
				try
				{
					if (out != null)
						out.close();
					out = null;
				}
				catch (Exception ei2)
				{
				}

				// read the file back and look for the written line
				List<String> byteLines = new ArrayList<String>();
				BufferedReader in = null;
				try
				{
					in = new BufferedReader(new FileReader(logFile));
					String str = null;
					while ((str = in.readLine()) != null)
					{
						str = str.trim();
						if (str.length() > 0 && str.startsWith(""))
							byteLines.add(str);
					}
				}
				catch (Exception ei1)
				{
				}

				try
				{
					if (in != null)
						in.close();
				}
				catch (Exception ei2)
				{
				}

				// match found
				if (byteLines.contains(sendLine))
				{
					retVal = true;
				}
			}
		}
		catch(Exception ev)
		{
		}

		return retVal;
	}
	
	/**
	 * One stored report. timestamp and message must both be set for writeDelayedLines to save it;
	 * displayTime is filled only when a line is read back, and submitReport sends it as the
	 * report's original time.
	 */
	class DelayedLogLine
	{
		Date timestamp = null;
		String displayTime = null;
		String message = null;
	};
	
	/**
	 * Loads all stored reports and then deletes the file, so the caller owns the returned lines
	 * and must write back any it still needs. Each line is hex-decoded and passed through a fresh
	 * RC4 instance keyed with the first 16 bytes of an MD5 hash of the admin GUID plus a constant.
	 * It must then pass start and end marker tests and split into at least four fields, with field
	 * 2 holding epoch milliseconds and field 3 a Base64 message. The result is never null.
	 */
	private final List<DelayedLogLine> readDelayedLines()
	{
		List<DelayedLogLine> byteLines = new ArrayList<DelayedLogLine>();

		try
		{
			File logFile = getLogFile();
			if (logFile != null && logFile.exists())
			{
				// go to beginning of the file and read the file
				List<String> encLines = new ArrayList<String>();
				BufferedReader in = null;
				try
				{
					in = new BufferedReader(new FileReader(logFile));
					String str = null;
					while ((str = in.readLine()) != null)
					{
						str = str.trim();
						if (str.length() > 0 && !str.startsWith(""))
							encLines.add(str);
					}
				}
				catch (Exception ei1)
				{
				}

				try
				{
					if (in != null)
						in.close();
				}
				catch (Exception ei2)
				{
				}

				try
				{
					// The file is deleted before any line is decoded, so undecodable lines are
					// lost. When the admin GUID is null, nothing is returned but the file is still
					// gone.
					logFile.delete();
				}
				catch(Exception el4)
				{
				}

				if (encLines.size() > 0)
				{
					String adminGUID = Server.getInstance().getAdminGUID();
					if (adminGUID != null)
					{
						byte[] rcKey = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						Iterator<String> i = encLines.iterator();
						while(i.hasNext())
						{
							String encLine = i.next();
							
							try
							{
							    byte[] byteDecLine = null;
								RC4 rc4_1 = new RC4();
								// Each line gets a freshly keyed cipher, matching
								// writeDelayedLines, which also keys a new instance per line;
								// sharing one instance would shift the keystream between lines.
								rc4_1.setKey(rcKey, 0, 16);
								
							    // decode the hex string and decrypt it with RC4
								byteDecLine = BufferUtils.decodeHexString(encLine);
								rc4_1.encrypt(byteDecLine, 0, byteDecLine.length);
								// If decoding or decryption throws, encLine keeps its raw text and
								// goes through the same marker tests below.
								encLine = new String(byteDecLine);
							}
							catch (Exception e)
							{
							}

							if (encLine != null)
							{
								if (encLine.startsWith(FileChunk.toString(35 * 23, "")) && encLine.endsWith(FileChunk.toString(64 - 35, "")))
								{
									String[] encLineSplit = encLine.split(FileChunk.toString(34 + 43, ""));
									if (encLineSplit.length >= 4)
									{
										long iTimestamp = 0;
										try
										{
											// A timestamp that cannot be parsed stays 0, so the
											// line is kept with the epoch as its time rather than
											// dropped.
											iTimestamp = Long.parseLong(encLineSplit[2]);
										}
										catch (Exception eni)
										{
										}

										Date timestamp = null;
										String msg = null;
										try
										{
											timestamp = new Date(iTimestamp);

											byte[] byteDecLine2 = Base64.decode(encLineSplit[3]);
											msg = new String(byteDecLine2);
										}
										catch (Exception ev)
										{
										}

										if (timestamp != null && msg != null)
										{
											DelayedLogLine logLine = new DelayedLogLine();

											// The display time is always formatted in GMT,
											// whatever the server's time zone, and a fixed suffix
											// is appended.
											FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.substring("", 1659 / 249), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
											
											logLine.timestamp = timestamp;
											logLine.displayTime = dateFormat.format(timestamp) + FileChunk.toString(89 + 32, "");
											logLine.message = msg;

											byteLines.add(logLine);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return byteLines;
	}

	/**
	 * Adds new lines to the stored reports and rewrites the file, keeping at most the 10 newest.
	 * readDelayedLines both supplies the existing lines and deletes the file, so the append-mode
	 * writer then starts an empty file. For example, 8 stored lines plus 4 new ones make 12, and
	 * the first two stored lines are dropped. Lines without a message or timestamp are silently
	 * skipped, and nothing is written when the admin GUID is null.
	 */
	private final void writeDelayedLines(List<DelayedLogLine> byteLines)
	{
		try
		{
			File logFile = getLogFile();
			if (logFile != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				if (adminGUID != null)
				{
					List<DelayedLogLine> logLineList = this.readDelayedLines();
					if(logLineList != null)
					{
						logLineList.addAll(byteLines);
						// Removing from index 0 drops the oldest lines, because the new lines were
						// added at the end.
						while(logLineList.size() > 10)
							logLineList.remove(0);

						byte[] rcKey = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						BufferedWriter out = null;
						try
						{
							FileWriter writer = new FileWriter(logFile, true);
							out = new BufferedWriter(writer);

							Iterator<DelayedLogLine> i = logLineList.iterator();
							while(i.hasNext())
							{
								DelayedLogLine logLine = i.next();
								
								if(logLine.message != null && logLine.timestamp != null)
								{
									String byteLine = Base64.encodeBytes(logLine.message.getBytes(), 8);
									// The timestamp is written as epoch milliseconds between
									// markers; readDelayedLines reads it back from field 2 and the
									// message from field 3.
									String sendLine = FileChunk.toString(28 - 47, "") + logLine.timestamp.getTime() + "" + byteLine + FileChunk.toString(250 / 51, "");

									RC4 rc4_1 = new RC4();
									rc4_1.setKey(rcKey, 0, 16);
									
									byte[] bytesB = sendLine.getBytes();
									rc4_1.encrypt(bytesB, 0, bytesB.length);
									// Hex-encoding the encrypted bytes keeps each record on one
									// text line for readLine.
									String encSendLine = BufferUtils.encodeHexString(bytesB);
									
									out.write(encSendLine + "\n");
								}
							}
						}
						catch (Exception ei1)
						{
						}

						try
						{
							if(out!=null)
								out.close();
							out = null;
						}
						catch (Exception ei2)
						{
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Final step: sends a report as the request body after negotiation, so the session can encode
	 * it. It first appends a line saying whether the report is a stored one and, if so, its
	 * original display time. The caller's buffer is changed by these appends. Results are 0 when
	 * the status header matches, 1 for an unexpected exception, 4 when the request fails and 5
	 * otherwise.
	 */
	private final int submitReport(String urlstring, SubSes subSes, StringBuffer buff, boolean inHistory, String displayTime)
	{
		// returned if anything below throws
		int retVal = 1;
		
		try
		{
			HashMap<String, List<String>> resHeaders = new HashMap<String, List<String>>();
			Map<String, String> requestProps = new HashMap<String, String>();
			Map<String, String> urlParams = new HashMap<String, String>();
			
			urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			urlParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(urlParams));
			requestProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());			
	
			buff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (inHistory ? FileChunk.toString(1209 / 188, "") : FileChunk.toString(-27 - 16, "")) + "\n");
			if(inHistory)
			{
				buff.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + displayTime + "\n");
			}
			
			byte[] data = buff.toString().getBytes();
			// The whole report is encoded with the session's encodeToStr, so it can only be sent
			// after negotiateKey and validateSerial have succeeded on the same SubSes.
			String encData = subSes.encodeToStr(data, 0, data.length);

			try
			{
				sendHttpRequest(urlstring, FileChunk.toString(7 * 55, ""), encData.getBytes(), requestProps, resHeaders);
			}
			catch(Exception eio)
			{
				// request failed
				return 4;
			}
		
			Map<String, String> resMap = subSes.processHeaders(resHeaders);
	
			// A missing status entry makes get return null and equals throw, so the result stays
			// at 1.
			if (resMap.get(Base64.substring("", -64 - 14)).equals(Base64.substring("", 701 / 125)))
			{
				// report accepted
				retVal = 0;
			}
			else
			{
				retVal = 5;
			}
		}
		catch (Exception e)
		{
		}
		
		return retVal;
	}

	/**
	 * Compares the first lc.length bytes of the caller's buffer with lc XOR sinfo bytes at offset
	 * (i + 11). Each mismatching byte logs the first group of messages, and the process ends
	 * unless the license text holds a given marker. When it does not end, the loop goes on, so the
	 * message is logged once for every mismatching byte. A buffer shorter than lc throws an index
	 * exception to the caller of cs.
	 */
	private final void verifyChecksum(byte[] buffer)
	{
		byte[] merged = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, merged, 0, ModuleConnect.lc.length);

		byte[] resultStreaming = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 47 * 3))).toByteArray();		
		for (int i = 0; i < merged.length; i++)
		{
			merged[i] ^= resultStreaming[(i + 11) % resultStreaming.length];
		}

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			if (buffer[i] != merged[i])
			{
				logErrorGroupOne();								

				String name = (String)MediaStreamBase.sinfo.get("");
				String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), name);
				String type = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
				if (licenseInfo.indexOf(type) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.toString(93 + 115, ""));
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Cheap hook that schedules a background recheck when it is due. It does nothing until cs has
	 * completed a successful check, while a thread is running, or before checkIntervalMs has
	 * passed since the last start. Any exception is swallowed.
	 */
	public void pg()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			synchronized(this)
			{
				if(lastCheckTime != -1 && (!checkRunning && (currentTime - lastCheckTime) >= checkIntervalMs))
				{
					// The time and the flag are set before the thread starts, and under the
					// monitor, so concurrent callers cannot start two threads.
					lastCheckTime = currentTime;
					checkRunning = true;
					
					checkThread = new CheckThread(this);
					// A daemon thread does not keep the JVM alive at shutdown.
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
		}
		catch(Exception ex)
		{
			
		}	
	}
	
	/**
	 * Builds one error line from message pieces 67 to 76. Each non-blank piece is printed to
	 * standard output and then joined with single spaces. The line is prefixed with either
	 * errorCode or oPrefix plus a separator, loses one trailing space and is logged at error
	 * level. All shown callers pass a null oPrefix.
	 */
	private final void logErrorWithPrefix(int errorCode, String oPrefix)
	{
		String error = "";
		for (int i=67; i<=76; i++)
		{
			String str = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!str.trim().equals(""))
			{
				System.out.println(str);
				
				if (!str.endsWith(" "))
					str += " ";
				error += str;
			}
		}

		String prefix;
		if (oPrefix == null)
			prefix = "" + errorCode + Base64.substring("", 117 + 19) + error;
		else
			prefix = "" + oPrefix + FileChunk.toString(61 * 41, "") + error;
			
		if (prefix.endsWith(" "))
			prefix = prefix.substring(0, prefix.length()-1);
		WMSLoggerFactory.getLogger(null).error(prefix);
	}

	/**
	 * Same joining as logErrorWithPrefix but over pieces 86 to 94 and with no prefix. It is used
	 * for serial failures (3 and 7) and checksum mismatches.
	 */
	private final void logErrorGroupOne()
	{
		String errMessage = "";
		for (int i=86; i<=94; i++)
		{
			String str = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!str.trim().equals(""))
			{
				System.out.println(str);
				
				if (!str.endsWith(" "))
					str += " ";
				errMessage += str;
			}
		}
		
		if (errMessage.endsWith(" "))
			errMessage = errMessage.substring(0, errMessage.length()-1);
		WMSLoggerFactory.getLogger(null).error(errMessage);	
	}

	/**
	 * Same joining over pieces 77 to 85; cs uses it for every failure other than 3 and 7.
	 */
	private final void logErrorGroupTwo()
	{
		String errMessage = "";
		for (int i=77; i<=85; i++)
		{
			String str = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!str.trim().equals(""))
			{
				System.out.println(str);
				
				if (!str.endsWith(" "))
					str += " ";
				errMessage += str;
			}
		}

		if (errMessage.endsWith(" "))
			errMessage = errMessage.substring(0, errMessage.length()-1);
		WMSLoggerFactory.getLogger(null).error(errMessage);	
	}
	
	/**
	 * Entry point for the first check, and the order of calls matters. verifyChecksum must see the
	 * buffer before it is unscrambled, and collectSystemIdentity must fill the identity fields
	 * before checkLicense copies them into sessions. A license marker can turn a failed result
	 * into success, though never 3 or 7. On success the buffer is unscrambled in place and
	 * published, and lastCheckTime is set, which lets pg schedule later checks.
	 */
	public void cs(byte[] buffer)
	{
		verifyChecksum(buffer);
		collectSystemIdentity();
		
		int requestType = 0;

		int errorCode = checkLicense();
		if (errorCode != 0)
		{
			try
			{
				// Serial verdicts 3 and 7 are never overridden; other failures, such as every host
				// being unreachable, count as success when the license text contains the marker.
				if (errorCode != 3 && errorCode != 7)
				{
					String name = (String)MediaStreamBase.sinfo.get("");
					String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), name);
					String type = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
					if (licenseInfo.indexOf(type) >= 0)
							errorCode = 0;
				}
			}
			catch(Exception exn)
			{
			}
		}
		
		try
		{
			String name = (String)MediaStreamBase.sinfo.get("");
			String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), name);
			String type = RTMPRequestAdapter.fN(ModuleConnect.getN(128));
			if (licenseInfo.indexOf(type) >= 0)
			{
				int idx = licenseInfo.indexOf(type);
				// The two characters 8 and 9 places after the marker give the interval in hours;
				// for example "24" gives 86,400,000 ms. Text too short for the substring throws
				// and leaves the interval unchanged, while a value that is not a number falls back
				// to 1 hour.
				String timeCheckStr = licenseInfo.substring(idx+8, idx+10);
				int timeCheckIntervalHours = 1;
				try
				{
					timeCheckIntervalHours = Integer.parseInt(timeCheckStr);
				}
				catch(Exception nfe)
				{
				}
				checkIntervalMs = timeCheckIntervalHours * 60 * 60 * 1000;
			}
		}
		catch(Exception ev)
		{
			
		}
		
		if (errorCode != 0)
		{
			switch(errorCode)
			{
			case 3:
			case 7:
				logErrorGroupOne();
				break;

			default:
				logErrorGroupTwo();
				break;
			}

			requestType = 1;
		}
		else
		{
			byte[] resultStreaming = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 41 * 39))).toByteArray();
			// unscramble the data
			for (int i = 0; i < buffer.length; i++)
			{
				// Unscrambles the caller's array in place, XORing byte i with sinfo byte (i + 8) %
				// length. The offset differs from the (i + 11) used by verifyChecksum.
				buffer[i] ^= resultStreaming[(i + 8) % resultStreaming.length];
			}

			Map<String, List<Object>> thisContentTypes = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(Base64.substring("", 229 / 38));
			if(thisContentTypes != null)
			{
				Set<String> contentTypes = thisContentTypes.keySet();
				Iterator<String> i = contentTypes.iterator();
				while(i.hasNext())
				{
					String contentType = (String)i.next();
					if (contentType.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> list = thisContentTypes.get(contentType);
						// Each matching list gets its own copy, so later changes to the caller's
						// buffer do not reach it. The list is locked while the copy and this
						// object are added as a pair.
						byte[] copyBytes = new byte[buffer.length];
						System.arraycopy(buffer, 0, copyBytes, 0, buffer.length);
						synchronized(list)
						{
							list.add(copyBytes);
							list.add(this);
						}
					}
				}
			}

			synchronized(this)
			{
				// This is the only place that sets a real lastCheckTime outside pg, so a failed
				// first check leaves background checks disabled.
				lastCheckTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Collects the identity data sent with every check. The version combines MediaStreamBase.p
	 * with the release version and build number. The MAC text comes from every network interface
	 * through a reflected method looked up by name; each non-null, not-all-zero address becomes
	 * upper-case hex. A TreeSet removes duplicates and sorts the addresses, so the result does not
	 * depend on interface order. A failing interface is skipped, and failing to enumerate
	 * interfaces logs code 6 and may end the process.
	 */
	private final void collectSystemIdentity()
	{
		String version = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.toString(626 / 97, "") + ReleaseInfo.getBuildNumber();		

		String macAddress = null;
		String serialNumber = (String)MediaStreamBase.sinfo.get(Base64.substring("", 51 * 7));

		try
		{
			SortedSet<String> macAddresses = new TreeSet<String>();

			for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();)
			{
				try
				{
					NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
					if (iface == null)
					{
						logErrorWithPrefix(1, null);
						
						String name = (String)MediaStreamBase.sinfo.get("");
						String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), name);
						String type = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
						if (licenseInfo.indexOf(type) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.toString(9 * 17, ""));
							System.exit(1);
						}
					}
					// Each null check below logs its own code (1, 2 or 3) and ends the process
					// unless the license marker is present. Otherwise the next call throws and the
					// catch below skips that interface.
					Class clz = iface.getClass();
					if (clz == null)
					{
						logErrorWithPrefix(2, null);

						String name = (String)MediaStreamBase.sinfo.get("");
						String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), name);
						String type = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
						if (licenseInfo.indexOf(type) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.toString(33 + 107, ""));
							System.exit(1);
						}
					}
					Method mth = clz.getMethod(Base64.substring("", -23 - 51));
					if (mth == null)
					{
						logErrorWithPrefix(3, null);

						String name = (String)MediaStreamBase.sinfo.get("");
						String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), name);
						String type = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
						if (licenseInfo.indexOf(type) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.substring("", 120 + 80));
							System.exit(1);
						}
					}
					byte []mac = (byte[])mth.invoke(iface);
					// Interfaces with no hardware address, such as loopback, are skipped.
					if (mac == null)
					{
						// skip interfaces without a hardware address
						continue;
					}

					boolean allZeros = true;
					String eui = null;

					for (int i = 0; i < mac.length; i++)
					{
						// Masking with 0xFF gives an unsigned value from 0 to 255 before hex
						// conversion; for example byte -16 becomes 240 and then "F0".
						int b = mac[i] & 0xFF;
						if (b > 0)
							allZeros = false;

						String macb = Integer.toHexString(b).toUpperCase();
						if (macb.length() < 2)
							macb = "" + macb;
						eui = (i > 0) ? eui + "" + macb : macb;
					}
					if (!allZeros)
						macAddresses.add(eui);
				}
				catch (Exception e5)
				{
				}
			}
			
			String firstMACAddress = null;
			Iterator<String> i = macAddresses.iterator();
			while (i.hasNext())
			{
				String eui = (String) i.next();
				if (firstMACAddress == null)
					firstMACAddress = "";
				else
					firstMACAddress += "";
				firstMACAddress += eui;
			}
			
			// When no usable interface was found, a fixed fallback text is reported instead of
			// null.
			if (firstMACAddress != null)
				macAddress = firstMACAddress;
			else
				macAddress = Base64.substring("", 47 * 13);
		}
		catch (Exception e)
		{
			logErrorWithPrefix(6, null);
			
			String name = (String)MediaStreamBase.sinfo.get("");
			String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), name);
			String type = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
			if (licenseInfo.indexOf(type) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.substring("", -48 - -55));
				System.exit(1);
			}
		}

		wowzaProVersion = version;
		this.macAddress = macAddress;
		this.serialNumber = serialNumber;

		// The GUIDs are fetched again on every call, so each check reports the current values.
		serverGuid = Server.getInstance().getServerGUID();
		sessionGuid = Server.getInstance().getSessionGUID();
	}


	/**
	 * Tries each service host in turn and returns the last checkHost result. A system property can
	 * switch to a second pair of host and address lists. Each host name is resolved with
	 * getByName, and the address at the same index is the fallback, so the address list needs at
	 * least as many entries as the host list. The loop stops on 0 or on a serial verdict (3 or 7).
	 * If every host was tried, each failed at authentication or key negotiation, and the
	 * stored-report file works, the current report is stored so that a later check can send it.
	 */
	private final int checkLicense()
	{
		int retVal = 1;

		String httpProtocolTypeStr = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String hostsStr = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String addresessStr = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		
		if (httpProtocolTypeStr != null && httpProtocolTypeStr.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			hostsStr = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			addresessStr = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}

		String[] hosts = hostsStr.split(FileChunk.toString(60 + 97, ""));
		String[] addresses = addresessStr.split(FileChunk.toString(1443 / 216, ""));
		
		boolean canSendLogInfo = true;
		int i = 0;
		for (i = 0; i < hosts.length; i++)
		{
			String addressStr = null;
			try
			{
				// Example: if hosts[1] cannot be resolved, addresses[1] is used for the second
				// attempt.
				addressStr = Inet4Address.getByName(hosts[i]).getHostAddress();
			}
			catch (Exception e)
			{
				addressStr = null;			
			}
			// on failure use the fallback address at the same index
			if (addressStr == null)
				addressStr = addresses[i];

			CSIResults csiResults = new CSIResults();
			retVal = checkHost(addressStr, csiResults);
			
			// A host that failed at validation or at sending, or that reached no failing step,
			// clears the flag. The loop then ends without storing a second copy, since checkHost
			// already stores reports that could not be sent.
			if (csiResults.resultCode <= 0 || csiResults.resultCode > 2)
				canSendLogInfo = false;
			
			// 3 and 7 are the service's verdict on the serial, so asking another host would not
			// change it.
			if (retVal == 0 || retVal == 3 || retVal == 7)
				break;
		}
		
		// no host gave a final answer: store the report for a later check
		if (i == hosts.length && canSendLogInfo && verifyLogFile())
		{
			SubSes subSes = new SubSes();
			subSes.setSerialNumber(serialNumber);
			subSes.setMacAddress(macAddress);
			subSes.setWowzaProVersion(wowzaProVersion);
			
			// Building this report also advances sessionCount, just as a sent report does.
			StringBuffer histBuff = buildSystemReport(subSes);	
			if (histBuff != null)
			{
				List<DelayedLogLine> logLineList = new ArrayList<DelayedLogLine>();
				DelayedLogLine logLine = new DelayedLogLine();
				logLine.message = histBuff.toString();
				logLine.timestamp = new Date();
				logLineList.add(logLine);
				writeDelayedLines(logLineList);
			}			
		}

		return retVal;
	}
	
	class CSIResults
	{
		int resultCode = 0; // 0 = no step failed, else the failed step: 1 = authenticate, 2 = key negotiation, 3 = serial validation, 4 = report
	};

	/**
	 * Runs the full exchange against one address. Each step runs only if the previous one returned
	 * 0, and csiResults records the step that failed. After validation, stored reports are sent
	 * oldest first; after the first failure the rest are kept, and the current report is either
	 * sent or kept as well. Kept lines are written back, and lines that were sent are gone because
	 * readDelayedLines deleted the file. Finally a date range may be checked against the last
	 * response header whatever the steps returned, and the process ends with status 0 when the
	 * date falls outside it.
	 */
	private final int checkHost(String hostName, CSIResults csiResults)
	{
		int retVal = 1;
		
		SubSes subSes = new SubSes();
		subSes.setSerialNumber(serialNumber);
		subSes.setMacAddress(macAddress);
		subSes.setWowzaProVersion(wowzaProVersion);

		// The URL is a fixed prefix, the host or address, and a fixed path.
		String urlStr = FileChunk.toString(852 / 143, "") + hostName + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		
		int resultCode = 0;
		
		try
		{
			// Connect to the server and authenticate with the web service
			retVal = authenticate(urlStr, subSes);
			if (retVal != 0)
			{
				resultCode = 1;
			}
			else
			{
				// Connect to the server and negotiate the encryption key with the web service
				retVal = negotiateKey(urlStr, subSes);
				if (retVal != 0)
				{
					resultCode = 2;
				}
				else
				{
					// Validate the serial number
					retVal = validateSerial(urlStr, subSes);
					if (retVal != 0)
					{
						resultCode = 3;
					}
					else
					{					
						List<DelayedLogLine> historyLines = readDelayedLines();
						List<DelayedLogLine> failedLogLineList = new ArrayList<DelayedLogLine>();
						
						// send stored reports first - keep the rest after the first failure
						Iterator<DelayedLogLine> i = historyLines.iterator();
						while(i.hasNext())
						{
							DelayedLogLine logLine = i.next();
							// Each stored message is wrapped in a new buffer, so the history lines
							// that submitReport appends do not go into the kept copy.
							StringBuffer buff = new StringBuffer(logLine.message);
							if (retVal == 0)
								retVal = submitReport(urlStr, subSes, buff, true, logLine.displayTime);
							else
								failedLogLineList.add(logLine);
						}
						
						// The current report is built even when sending stored reports failed, so
						// that it can be kept for next time; this also advances sessionCount.
						StringBuffer buff = buildSystemReport(subSes);
						
						if (retVal == 0)
							retVal = submitReport(urlStr, subSes, buff, false, null);
						else
						{
							DelayedLogLine logLine = new DelayedLogLine();
							logLine.message = buff.toString();
							logLine.timestamp = new Date();
							failedLogLineList.add(logLine);
						}
						
						if(failedLogLineList.size() > 0)
							writeDelayedLines(failedLogLineList);

						if (retVal != 0)
						{
							resultCode = 4;
						}
						else
						{
							// At this point retVal is already 0; this only sets it again.
							retVal = 0;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
		
		// The outcome is passed back to checkLicense before the date check, which may end the
		// process.
		csiResults.resultCode = resultCode;

		// check the date of the response headers
		String name = (String)MediaStreamBase.sinfo.get("");
		String licenseInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), name);
		String type = Base64.substring("", 189 / 35);
		int idx = licenseInfo.indexOf(type);
		if (idx >= 0)
		{
			int startDate = 0;
			int endDate = 0;
			String[] licenseInfoSplit = licenseInfo.split(FileChunk.toString(25 * 19, ""));
			for (int i = 0; i < licenseInfoSplit.length; i++)
			{
				String[] licenseStr = licenseInfoSplit[i].split(Base64.substring("", 11 * 25));
				if (licenseStr.length == 2)
				{
					if (licenseStr[0].equals(""))
					{
						String[] dates = licenseStr[1].split(FileChunk.toString(1092 / 201, ""));
						if (dates.length == 2)
						{
							// Start and end dates are prefixed and parsed as integers. A parse
							// failure here is not caught inside checkHost and propagates to its
							// caller.
							startDate = Integer.parseInt(FileChunk.toString(44 + 93, "") + dates[0]);
							endDate = Integer.parseInt(FileChunk.toString(841 / 154, "") + dates[1]);
						}
					}
				}
			}
			
			Date lastHeaderDate = subSes.getLastHeaderDate();
			if (lastHeaderDate != null)
			{
				FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.toString(42 - 23, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String headerDate = dateFormat.format(lastHeaderDate);
				
				// The formatted header date is compared as a plain integer with both bounds, and
				// the check is skipped when no header date was recorded.
				int headerDateInt = Integer.parseInt(headerDate);

				if(headerDateInt < startDate || headerDateInt > endDate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// This exit uses status 0, unlike the other forced exits in this class, which
					// use 1.
					System.exit(0);
				}
			}
		}
		
		return retVal;
	}		
	
	// Runs a license check in the background
	class CheckThread extends Thread 
	{
		/**
		 * SubCL instance whose check runs on this thread and whose flags it clears afterwards.
		 */
		SubCL subClObj = null;

		public CheckThread(SubCL subClObj)
		{
			this.subClObj = subClObj;
		}
		
		/**
		 * Runs a check off the caller's thread, reusing the identity data that cs collected; it
		 * repeats neither the checksum, nor the marker override, nor the buffer publishing. It
		 * does not touch lastCheckTime, which pg already set when it started the thread. Result 7
		 * ends the process; other failures are left to the next scheduled check.
		 */
		@Override
		public void run()
		{
			int errCode = subClObj.checkLicense();
			synchronized(subClObj)
			{
				// Cleared under the SubCL monitor whatever the result, so pg can start the next
				// check once the interval has passed again.
				subClObj.checkRunning = false;
				subClObj.checkThread = null;
			}
			
			if(errCode == 7)
			{
                WMSLoggerFactory.getLogger(null).error(Base64.substring("", 487 / 80));
                System.exit(1);
			}
		}
	}
}
