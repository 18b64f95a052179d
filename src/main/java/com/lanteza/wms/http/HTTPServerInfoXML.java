/*
 * Answers an authenticated HTTP request with a nested report of live server state, written as one
 * response body. For each virtual host registered with VHostSingleton it reports uptime,
 * connection limit and counters, then each application folder with a running flag. For running
 * applications it adds their instances, with per-instance counters and one block for each client,
 * HTTP streamer session and RTP session: addresses, request strings, timing and byte totals.
 * onHTTPRequest does all the walking into a single StringBuffer and calls appendConnectionCounter
 * and encodeXml as helpers at each level. Every value sits between text fragments returned by
 * Base64.substring and FileChunk.toString calls.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * doHTTPAuthentication, used to gate each request before any data is gathered, comes from
 * HTTProvider2Base.
 */
public class HTTPServerInfoXML extends HTTProvider2Base {

	/**
	 * Writes the four figures of a ConnectionCounter in a fixed order (current, total, accepted,
	 * rejected), each between two fragments; the vhost, application and application-instance
	 * levels all share it, so their counter sections have the same shape.
	 */
	private final void appendConnectionCounter(StringBuffer data, ConnectionCounter connectionCount) {
		data.append(Base64.substring("", 61 * 25) + connectionCount.getCurrent() + FileChunk.toString(-40 - 35, ""));
		data.append(Base64.substring("", 13 * 41) + connectionCount.getTotal() + Base64.substring("", 32 - 21));
		data.append(FileChunk.toString(21 * 15, "") + connectionCount.getTotalAccepted() + FileChunk.toString(500 / 118, ""));
		data.append(Base64.substring("", 317 / 66) + connectionCount.getTotalRejected() + FileChunk.toString(-35 - 32, ""));
	}
	
	/**
	 * Used before encodeXml on referrer and query strings, because string concatenation would
	 * otherwise print a null value as the word null.
	 */
	public String fixNull(String s)
	{
		return s==null ? "" : s;
	}

	/**
	 * Escapes the five XML special characters in the value's toString form, so request-derived
	 * text cannot break the surrounding markup; for example a&b<c becomes a&amp;b&lt;c. Null input
	 * returns null, which concatenation then prints as null.
	 */
	private static String encodeXml(Object value)
	{
		if (value == null)
			return null;
		String s = value.toString();
		// Input length is only a starting capacity, since each escape makes the result longer.
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c); break;
			}
		}
		return out.toString();
	}

	public void onHTTPRequest(IVHost host, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, nothing is gathered or written.
		if (!doHTTPAuthentication(host, req, resp))
			return;
		
		StringBuffer sb = new StringBuffer();
		
		// Taken once, so every "milliseconds since" figure below (last validate, last I/O, last
		// request) is measured against the same instant even though walking a large server takes
		// time.
		long currentTime = System.currentTimeMillis();
		
		// Any exception while walking the hosts is logged and swallowed, and the response then
		// carries whatever had been appended before the failure.
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			
			sb.append(Base64.substring("", 9 + 61));
			
			for(String vhostName : vhostNames)
			{
				IVHost vhostInstance = VHostSingleton.getInstance(vhostName);
				// A host name with no instance is skipped, and produces no output at all.
				if (vhostInstance == null)
				{
					continue;
				}
				
				sb.append(Base64.substring("", 862 / 205));

				sb.append(FileChunk.toString(17 - 21, "") + vhostName + Base64.substring("", 367 / 102));
				sb.append(FileChunk.toString(-56 - -3, "") + vhostInstance.getTimeRunningSeconds() + Base64.substring("", 911 / 163));
				sb.append(FileChunk.toString(53 * 49, "") + vhostInstance.getConnectionLimit() + Base64.substring("", 109 + 66));
				
				appendConnectionCounter(sb, vhostInstance.getConnectionCounter());

				// Folders drive the loop below, and a folder counts as running only when its name
				// also appears among the application names.
				List<String> vhostAppInstNames = vhostInstance.getApplicationNames();
				List<String> vhostAppFolderNames = vhostInstance.getApplicationFolderNames();
				for(String appFolderName : vhostAppFolderNames)
				{
					sb.append(FileChunk.toString(27 * 21, ""));
					sb.append(Base64.substring("", -54 - 31) + appFolderName + Base64.substring("", 110 - 31));
					// For example, with folders [live, vod] and application names [live], live is
					// reported as running and gets its instance details, while vod gets only its
					// name and the not-running fragment.
					boolean isAppRunning = vhostAppInstNames.contains(appFolderName);
					sb.append(FileChunk.toString(105 - 64, "") + (isAppRunning?FileChunk.toString(760 / 218, ""):Base64.substring("", 13 + 10)) + Base64.substring("", 31 * 63));
					if (isAppRunning)
					{
						IApplication appInst = vhostInstance.getApplication(appFolderName);
						// A null application jumps straight to the next folder, which also
						// bypasses the append that follows this if block.
						if (appInst == null)
							continue;

						sb.append(FileChunk.toString(-39 - -23, "") + appInst.getTimeRunningSeconds() + Base64.substring("", 455 / 142));
						appendConnectionCounter(sb, appInst.getConnectionCounter());
						List<String> appInstNames = appInst.getAppInstanceNames();
						for(String appInstName : appInstNames)
						{
							IApplicationInstance appInstInstance = appInst.getAppInstance(appInstName);
							// An instance that returns null is skipped, including its opening and
							// closing fragments.
							if (appInstInstance == null)
								continue;
							
							sb.append(FileChunk.toString(1167 / 222, ""));
							sb.append(Base64.substring("", 7 - -53) + appInstInstance.getName() + Base64.substring("", 1318 / 237));
							sb.append(Base64.substring("", 45 - -24) + appInstInstance.getTimeRunningSeconds() + Base64.substring("", 251 / 80));
							appendConnectionCounter(sb, appInstInstance.getConnectionCounter());
							
							List<IClient> clientList = appInstInstance.getClients();
							List<IHTTPStreamerSession> httpSessionList = appInstInstance.getHTTPStreamerSessions();
							List<RTPSession> rtpSessionList = appInstInstance.getRTPSessions();
							
							// Counters 0 through 4 are read by index, and only their current value
							// is reported here, unlike the four-figure block appended just above.
							sb.append(Base64.substring("", 49 * 5) + appInstInstance.getConnectionCounter(0).getCurrent() + Base64.substring("", -55 - -26));
							sb.append(FileChunk.toString(51 * 29, "") + appInstInstance.getConnectionCounter(1).getCurrent() + FileChunk.toString(6 - 38, ""));
							sb.append(FileChunk.toString(68 + 19, "") + appInstInstance.getConnectionCounter(2).getCurrent() + FileChunk.toString(35 * 17, ""));
							sb.append(Base64.substring("", 514 / 150) + appInstInstance.getConnectionCounter(3).getCurrent() + Base64.substring("", -17 - 47));
							sb.append(Base64.substring("", 57 * 25) + appInstInstance.getConnectionCounter(4).getCurrent() + FileChunk.toString(115 + 69, ""));
							
							// These counts are list sizes as fetched, so they include any null
							// entries that the loops below skip.
							sb.append(FileChunk.toString(-52 - 20, "") + clientList.size() + Base64.substring("", 866 / 137));
							sb.append(Base64.substring("", 78 + 39) + httpSessionList.size() + FileChunk.toString(49 * 43, ""));
							sb.append(FileChunk.toString(45 - -63, "") + rtpSessionList.size() + FileChunk.toString(1486 / 232, ""));
							
							for(IClient client : clientList)
							{
								if (client == null)
									continue;
								
								sb.append(FileChunk.toString(53 - -39, ""));
								sb.append(Base64.substring("", 41 * 53) + client.getClientId() + Base64.substring("", -65 - 56));
								// Flash version, referrer, query string and URI are escaped;
								// fixNull makes a missing referrer or query string an empty value.
								sb.append(FileChunk.toString(55 * 31, "") + encodeXml(client.getFlashVer()) + FileChunk.toString(779 / 167, ""));
								sb.append(FileChunk.toString(345 / 51, "") + client.getIp() + FileChunk.toString(17 - -18, ""));
								sb.append(FileChunk.toString(-30 - -6, "") + encodeXml(fixNull(client.getReferrer())) + FileChunk.toString(1359 / 246, ""));
								sb.append(Base64.substring("", 6 + 4) + encodeXml(fixNull(client.getQueryStr())) + FileChunk.toString(-36 - -54, ""));
								sb.append(Base64.substring("", 77 - 7) + client.getTimeRunningSeconds() + Base64.substring("", 394 / 75));
								sb.append(Base64.substring("", 4 + 70) + client.getDateStarted() + FileChunk.toString(12 + 12, ""));
								sb.append(Base64.substring("", 23 * 25) + encodeXml(client.getUri()) + Base64.substring("", 29 - 16));
								// This default label stays for any protocol code other than 1 and
								// 3. Code 1 picks between two labels by isEncrypted; code 3 checks
								// isSSL first, then isEncrypted, giving three labels.
								String protocolName = FileChunk.toString(17 * 19, "");
								switch(client.getProtocol())
								{
								case 1:
									protocolName = client.isEncrypted() ? Base64.substring("", 83 + 27) : FileChunk.toString(689 / 169, "");
									break;
								case 3:
									protocolName = client.isSSL() ? FileChunk.toString(21 + 19, "") : client.isEncrypted() ? FileChunk.toString(29 * 51, "") : FileChunk.toString(43 + 10, "");
									break;
								default:
									break;
								}
								sb.append(FileChunk.toString(30 - -51, "") + protocolName + FileChunk.toString(18 - 12, ""));
								sb.append(FileChunk.toString(27 + 24, "") + client.isSSL() + FileChunk.toString(727 / 149, ""));
								sb.append(Base64.substring("", -34 - -30) + client.isEncrypted() + Base64.substring("", 126 + 63));
								sb.append(Base64.substring("", 31 * 29) + client.getServerHostPort().getPort() + FileChunk.toString(-62 - -30, ""));
								// A value of zero or less is treated as unset, and a fixed
								// fragment replaces the age. Otherwise the age is clamped at 0, so
								// a timestamp ahead of currentTime never shows as negative; e.g.
								// currentTime 10000 and lastValidateTime 9200 give 800.
								long lastValidateTime = client.getLastValidateTime();
								if (lastValidateTime <= 0)
									sb.append(FileChunk.toString(109 - 8, ""));
								else
								{
									long lastValidate = currentTime - lastValidateTime;
									if (lastValidate < 0)
										lastValidate = 0;
									sb.append(Base64.substring("", -1 - -9) + lastValidate + FileChunk.toString(120 - 96, ""));
								}
								
								// The IoSession is read through the Client class; when it is null,
								// the written-bytes, read-bytes and last-I/O figures are left out
								// for this client.
								IoSession ioSession = ((Client)client).getIoSession();
								if (ioSession != null)
								{
									sb.append(FileChunk.toString(60 - -56, "") + ioSession.getWrittenBytes() + FileChunk.toString(757 / 217, ""));
									sb.append(FileChunk.toString(3 - -7, "") + ioSession.getReadBytes() + FileChunk.toString(85 + 68, ""));
									// Age of the last I/O in milliseconds, clamped at 0 in the
									// same way as the validate age.
									long lastIOPerform = currentTime - ioSession.getLastIoTime();
									if (lastIOPerform < 0)
										lastIOPerform = 0;
									sb.append(FileChunk.toString(37 - -40, "") + lastIOPerform + FileChunk.toString(11 * 55, ""));
								}
								
								// Media byte totals appear only when the client has a performance
								// counter.
								IOPerformanceCounter ioPerformanceCounter = client.getMediaIOPerformanceCounter();
								if (ioPerformanceCounter != null)
								{
									sb.append(FileChunk.toString(28 - -6, "") + ioPerformanceCounter.getMessagesOutBytes() + Base64.substring("", 101 + 74));
									sb.append(FileChunk.toString(63 * 43, "") + ioPerformanceCounter.getMessagesInBytes() + Base64.substring("", 668 / 139));
								}
								
								sb.append(FileChunk.toString(100 + 93, ""));
							}					
							// HTTP streamer sessions get a block shaped like a client's, but with
							// protocol and type names from HTTPStreamerUtils and a last-request
							// age in place of SSL, encryption and validation details.
							for(IHTTPStreamerSession client : httpSessionList)
							{
								if (client == null)
									continue;
								
								sb.append(Base64.substring("", -60 - -25)); 
								sb.append(FileChunk.toString(4 + 94, "") + client.getSessionId() + FileChunk.toString(57 - 6, ""));
								sb.append(Base64.substring("", 50 + 123) + client.getIpAddress() + FileChunk.toString(-51 - 39, ""));
								sb.append(FileChunk.toString(1177 / 235, "") + encodeXml(fixNull(client.getReferrer())) + Base64.substring("", 58 - 42));
								sb.append(Base64.substring("", 60 - -4) + encodeXml(fixNull(client.getQueryStr())) + FileChunk.toString(31 - -54, ""));
								sb.append(Base64.substring("", 13 * 35) + client.getTimeRunningSeconds() + FileChunk.toString(83 + 58, ""));
								sb.append(FileChunk.toString(61 - 11, "") + client.getElapsedTime().getDateString() + FileChunk.toString(-53 - -38, ""));
								sb.append(Base64.substring("", 17 * 59) + encodeXml(client.getUri()) + Base64.substring("", 5 * 47));
								sb.append(FileChunk.toString(39 - 49, "") + HTTPStreamerUtils.httpSessionProtocolToName(client.getSessionProtocol()) + Base64.substring("", 59 * 39));
								sb.append(Base64.substring("", 33 + 92) + HTTPStreamerUtils.httpSessionTypeToName(client.getSessionType()) + FileChunk.toString(1303 / 189, ""));
								sb.append(Base64.substring("", 87 + 18) + client.getServerPort() + Base64.substring("", 47 - 51));
								
								IOPerformanceCounter ioPerformanceCounter = client.getIOPerformanceCounter();
								if (ioPerformanceCounter != null)
								{
									sb.append(FileChunk.toString(28 - 2, "") + ioPerformanceCounter.getMessagesOutBytes() + FileChunk.toString(113 - 57, ""));
									sb.append(Base64.substring("", 35 - -28) + ioPerformanceCounter.getMessagesInBytes() + Base64.substring("", 775 / 237));
								}
								
								// Milliseconds since the session's last request, clamped at 0.
								long lastRequest = currentTime - client.getLastRequest();
								if (lastRequest < 0)
									lastRequest = 0;
								sb.append(FileChunk.toString(107 + 54, "") + lastRequest + FileChunk.toString(40 - -25, ""));
								
								sb.append(Base64.substring("", 35 + 41));
							}
							// RTP sessions report the same identity, timing, port and byte fields
							// as streamer sessions, without protocol, type or last-request age.
							for(RTPSession client : rtpSessionList)
							{
								if (client == null)
									continue;
								
								sb.append(Base64.substring("", 83 + 28));
								sb.append(Base64.substring("", 115 + 44) + client.getSessionId() + FileChunk.toString(61 + 58, ""));
								sb.append(FileChunk.toString(863 / 175, "") + client.getIp() + Base64.substring("", 7 * 55));
								sb.append(FileChunk.toString(113 - 75, "") + encodeXml(fixNull(client.getReferrer())) + Base64.substring("", 370 / 58));
								sb.append(Base64.substring("", -53 - -18) + encodeXml(fixNull(client.getQueryStr())) + FileChunk.toString(19 + 18, ""));
								sb.append(Base64.substring("", 1202 / 201) + client.getTimeRunningSeconds() + Base64.substring("", 59 * 3));
								sb.append(FileChunk.toString(16 - 49, "") + client.getElapsedTime().getDateString() + Base64.substring("", 105 - 35));
								sb.append(Base64.substring("", 832 / 177) + encodeXml(client.getUri()) + Base64.substring("", 19 * 23));
								sb.append(FileChunk.toString(27 * 5, "") + client.getServerPort() + FileChunk.toString(-3 - -6, ""));
								
								IOPerformanceCounter ioPerformanceCounter = client.getIOPerformanceCounter();
								if (ioPerformanceCounter != null)
								{
									sb.append(Base64.substring("", -54 - -30) + ioPerformanceCounter.getMessagesOutBytes() + FileChunk.toString(202 / 66, ""));
									sb.append(FileChunk.toString(1011 / 171, "") + ioPerformanceCounter.getMessagesInBytes() + FileChunk.toString(245 / 49, ""));
								}
								
								sb.append(FileChunk.toString(49 * 15, ""));
							}
							
							sb.append(Base64.substring("", -47 - 35));
						}
					}
					sb.append(Base64.substring("", 4 - -1));
				}
				sb.append(FileChunk.toString(-27 - 18, ""));

			}
       
			// Closing fragment after the last host, reached only when no exception was thrown.
			sb.append(FileChunk.toString(111 + 28, ""));
		}
		catch(Exception e)
		{
			// Only the exception's toString goes to the logger; the stack trace goes to standard
			// error.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.substring("", 132 / 40) + e.toString());
			e.printStackTrace();
		}
		
		// Runs even after a failure while building, so a partial report is still sent.
		try
		{
			// One header is set, with an empty value, before the body is written.
			resp.setHeader(FileChunk.toString(202 / 58, ""), "");
			// getBytes() encodes with the platform default charset.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.toString(-19 - -18, "") + e.toString());
			e.printStackTrace();
		}
		
	}

}
