/*
 * Sends a DRM key request over HTTP and parses the XML reply into a BuyDRMKeyResponse, and can
 * also ping a server for its status code. keyRequestFast builds a POST body around the content id
 * and a joined info block, sends it through httpRequest, runs the reply through fixXML, then pulls
 * fields out with fastGetXMLValue, which scans for string markers instead of using an XML parser.
 * httpRequest is the shared transport: it reads the reply up to a byte cap and returns status,
 * headers and body in an HTTPInternalResponse. Exceptions are caught and logged, so callers learn
 * of failures only through status codes and error strings. The static debugLog switch makes both
 * public request methods log each URL and status.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END   = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START    = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END      = "";
	public static final String BUYDRM_XML_CDATA_START           = "";
	public static final String BUYDRM_XML_CDATA_END             = "";

	public static final String CR =  "\n";

	/**
	 * Shared mutable switch read by keyRequestFast and pingServer on every call; when true each
	 * call logs its URL and the resulting status code.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Applies four String.replace calls in sequence, each over the whole text: the first three
	 * delete every occurrence of their target and the fourth turns every occurrence into CR. A
	 * null argument throws NullPointerException.
	 */
	public static String fixXML(String s)
	{
		s = s.replace(FileChunk.toString(17 + 67, ""), "");
		s = s.replace(FileChunk.toString(29 * 23, ""), "");
		s = s.replace(FileChunk.toString(1329 / 241, ""), "");
		s = s.replace(FileChunk.toString(442 / 73, ""), CR);
		return s;		
	}
	
	// Returns the trimmed text between start2 and end2, found after start1 and not past end1
	public static String fastGetXMLValue(StringBuilder xmlstr, String start1, String end1,
			String start2, String end2)
	{
		// Stays null unless all four markers are found in order.
		String ret = null;
		int i1a = xmlstr.indexOf(start1);
		if (i1a < 0)
			return ret;
		// The outer end marker bounds the inner value: an inner end that lies past i1b counts as
		// not found. Example: with outer markers <a> and </a> around <b> x </b>, the result is x;
		// if </b> appears only after </a>, null is returned.
		int i1b = xmlstr.indexOf(end1, i1a + start1.length());
		if (i1b < 0)
			return ret;
		int i2a = xmlstr.indexOf(start2, i1a + start1.length());
		if (i2a < 0)
			return ret;
		int i2b = xmlstr.indexOf(end2, i2a + start2.length());
		
		if ((i2b < 0) || (i2b > i1b))
			return ret;
		
		// After trimming, a fixed leading piece and a fixed trailing piece are each stripped when
		// present, and the rest is trimmed again.
		ret = xmlstr.substring(i2a + start2.length(), i2b).trim();
		if (ret.startsWith(FileChunk.toString(78 - 13, "")))
		{
			ret = ret.substring(FileChunk.toString(-15 - -28, "").length()).trim();
		}
		
		if (ret.endsWith(FileChunk.toString(19 * 45, "")))
		{
			ret = ret.substring(0, ret.length() - Base64.substring("", -65 - -4).length()).trim();
		}
		
		return ret;
	}
	
	/**
	 * The returned object's code is the HTTP status, or 500 when a 2xx reply has no body, cannot
	 * be decoded or carries an error code. In those cases errorStr explains why.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String keyRequestURL, String encInfo, String content_id, String customData, String drmType, String encoderVer, int timeout)
	{
		BuyDRMKeyResponse ret = new BuyDRMKeyResponse();
		
		// Null optional inputs become empty so the concatenation below never inserts the text
		// null.
		if (customData == null)
			customData = "";
		if (drmType == null)
			drmType = "";
		if (encoderVer == null)
			encoderVer = "";
		
		try
		{
			// Joins encInfo, drmType, encoderVer and customData in that order, each between fixed
			// text pieces; the result goes into the request body below.
			String base64EncInfo = 
					FileChunk.toString(114 - 112, "") +
						encInfo +
					FileChunk.toString(558 / 160, "") +
						drmType +
					FileChunk.toString(-57 - 49, "") +
						encoderVer +
					Base64.substring("", 982 / 174) +
						customData +
					Base64.substring("", 99 - 36);
			
			// The body is built from fixed pieces, with content_id and the joined info block each
			// on their own line ending in CR.
			StringBuffer postBody = new StringBuffer();
			postBody.append(FileChunk.toString(55 * 9, ""));
			postBody.append(FileChunk.toString(171 / 56, ""));
			postBody.append(Base64.substring("", 582 / 167));
			postBody.append(FileChunk.toString(381 / 60, ""));
			postBody.append(FileChunk.toString(915 / 235, ""));
			postBody.append(FileChunk.toString(42 - 29, ""));
			postBody.append(FileChunk.toString(-54 - -40, ""));
			postBody.append(Base64.substring("", 19 * 9) + content_id + FileChunk.toString(43 * 41, "") + CR);
			postBody.append(FileChunk.toString(41 * 21, "") + base64EncInfo + FileChunk.toString(63 * 53, "") + CR);
			postBody.append(Base64.substring("", -34 - 19));
			postBody.append(FileChunk.toString(477 / 102, ""));
			postBody.append(Base64.substring("", 59 + 85));

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(FileChunk.toString(-15 - 1, ""), "");
			headers.put(Base64.substring("", 57 * 13), "");

			// The response read is capped at 1048576 bytes (1 MiB), and the caller's timeout is
			// used for both connecting and reading.
			HTTPInternalResponse resp = httpRequest(keyRequestURL, Base64.substring("", 7 * 25), timeout, postBody.toString(), headers, 1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.substring("", 35 - 19) + keyRequestURL + FileChunk.toString(745 / 215, "") + resp.statusCode);
			
			// The status is copied first, so a non-2xx reply comes back with that code and no
			// parsed fields.
			ret.code = resp.statusCode;
			if ((ret.code >= 200) && (ret.code < 300))
			{
				if (resp.body == null)
				{
					ret.code = 500;
					ret.errorStr = FileChunk.toString(-36 - 14, "");
				}
				else if (resp.body.length <= 0)
				{
					ret.code = 500;
					ret.errorStr = Base64.substring("", 339 / 75);
				}
				else
				{
					String respXML = null;
					try 
					{
						// A decoding failure is swallowed and leaves respXML null, which is then
						// reported as a 500.
						respXML = new String(resp.body, Base64.substring("", 938 / 148));
					}
					catch (Exception e) {}
					
					if (respXML == null)
					{
						ret.code = 500;
						ret.errorStr = FileChunk.toString(-28 + 119, "");
					}
					else
					{
						respXML = fixXML(respXML);
						
						StringBuilder sb = new StringBuilder(respXML);
						// A non-empty error code in the reply takes precedence: key fields are not
						// parsed, and the code becomes 500 with both error code and message in
						// errorStr.
						String errorCode = fastGetXMLValue(sb, FileChunk.toString(328 / 69, ""), "", Base64.substring("", 25 - -17), "");
						if (errorCode == null)	
							errorCode = "";
						if (!errorCode.equals(""))
						{
							String errorMsg = fastGetXMLValue(sb, FileChunk.toString(70 - 11, ""), "", Base64.substring("", 27 * 41), "");
							// A missing or empty message is replaced by fixed fallback text.
							if (errorMsg == null) 
								errorMsg = Base64.substring("", -38 - 46);
							if (errorMsg.length() <= 0)
								errorMsg = Base64.substring("", 644 / 117);
							ret.code = 500;
							ret.errorStr = FileChunk.toString(580 / 166, "") + errorCode + Base64.substring("", 2 - 26) + errorMsg;
						}
						else
						{
							// Each field is null when its markers are not found; only keyId is
							// normalised, to upper case.
							ret.keyChecksum = fastGetXMLValue(sb, Base64.substring("", -10 - 19), "", Base64.substring("", 17 * 25), "");
							ret.wrmDSID = fastGetXMLValue(sb, Base64.substring("", 27 - 6), "", Base64.substring("", 9 * 63), "");
							ret.wrmCustomAttrbitueCID = fastGetXMLValue(sb, FileChunk.toString(20 - -45, ""), "", FileChunk.toString(43 - 27, ""), "");
							ret.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(sb, Base64.substring("", 53 - 63), "", FileChunk.toString(15 * 13, ""), "");
							ret.contentKey = fastGetXMLValue(sb, FileChunk.toString(27 - 11, ""), "", FileChunk.toString(12 - 33, ""), "");
							ret.licenseURL = fastGetXMLValue(sb, FileChunk.toString(13 * 11, ""), "", FileChunk.toString(61 * 23, ""), "");
							ret.keyId = fastGetXMLValue(sb, FileChunk.toString(19 * 5, ""), "", Base64.substring("", -20 - -40), "");
							if (ret.keyId != null)
								ret.keyId = ret.keyId.toUpperCase();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is logged, and the response is returned as filled so far.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.substring("", 69 + 11) + e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Returns the status of a bodyless request with no extra headers, or 0 if an exception
	 * escapes; httpRequest itself also leaves the status at 0 when it cannot connect.
	 */
	public static int pingServer(String url, int timeout)
	{
		int ret = 0;
		
		try
		{
			HTTPInternalResponse resp = httpRequest(url, FileChunk.toString(49 + 74, ""), timeout, null, null, 1048576);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.substring("", 26 + 14) + url + Base64.substring("", 609 / 192) + resp.statusCode);
			ret = resp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.toString(-17 - 31, "") + e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Plain holder filled by httpRequest; statusCode stays 0 and body null when the request fails
	 * before those steps, while headers is never null.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	public static HTTPInternalResponse httpRequest(String urlstr, String method, int connectTimeout, String postBody, Map<String, String> headers, long maxSize)
	{
		HTTPInternalResponse ret = new HTTPInternalResponse();
		
		try 
		{
			URL url = null;
			HttpURLConnection connection = null;

			URLConnection urlconn = null;
			InputStream is = null;
			DataOutputStream dos = null;
			DataInputStream dis = null;
			url = new URL(urlstr);
			if (url != null)
				urlconn = url.openConnection();
			if (urlconn == null)
				return ret;
			// A URL that does not open an HTTP connection, such as a file: URL, yields an empty
			// response with status 0.
			if (!(urlconn instanceof HttpURLConnection))
				return ret;
			connection = (HttpURLConnection)urlconn;
			connection.setRequestMethod(method);
			// The same value, in milliseconds, limits both the connect and each read.
			urlconn.setConnectTimeout(connectTimeout);
			urlconn.setReadTimeout(connectTimeout);			
			urlconn.setDoInput(true);
			urlconn.setDoOutput(true);
			urlconn.setUseCaches(false);
			if (headers != null)
			{
				for(String key : headers.keySet())
				{
					String value = headers.get(key);
					urlconn.setRequestProperty(key, value);
				}
		    }
			
			boolean bSuccess = true;
			
			if (postBody != null)
			{
				try 
				{
					// A failed write is logged and skips reading the body, but the status is still
					// fetched below.
					byte[] postBytes = postBody.getBytes(FileChunk.toString(59 * 39, ""));
					dos = new DataOutputStream(urlconn.getOutputStream());
					dos.write(postBytes);
					dos.flush();
					dos.close();
					dos = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.substring("", 101 + 65) + e.toString());
					bSuccess = false;
				}
			}
			
			ByteArrayOutputStream baos = null;
			if (bSuccess)
			{
				if (is == null)
				{
					// getInputStream throws for error statuses, so the error stream is tried next;
					// this lets the body of a 4xx or 5xx reply be returned too.
					try { is = connection.getInputStream(); } catch (Exception e) { }
				}
	
				if (is == null)
				{
					try { is = connection.getErrorStream(); } catch (Exception e) { }
				}
				
				if (is != null)
				{
					dis = new DataInputStream(is);
					if (dis != null)
					{
						baos = new ByteArrayOutputStream();
						dos = new DataOutputStream(baos);
						
						try
						{
							// Reads 64 KiB chunks until end of stream, or until at least maxSize
							// bytes are stored; a maxSize of 0 or less means no cap. The cap is
							// checked after each write, so the body can overrun it by less than
							// one chunk. With maxSize 1048576 and full reads, reading stops after
							// exactly 16 chunks.
							int bufsize = 64*1024;
							
							byte[] buf = new byte[bufsize];
							long totalwritten = 0;
							int len = -1;
							while(true)
							{
								len = dis.read(buf, 0, bufsize);
								if (len == -1)
									break;
								totalwritten+=len;
								dos.write(buf, 0, len);
								// Pauses one millisecond per chunk, which slows large bodies.
								Thread.sleep(1);
								if ((maxSize > 0) && (totalwritten >= maxSize))
									break;
							}
						} catch(Exception e)
						{
							// A read error keeps the bytes copied so far.
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.substring("", 31 - 40) + e.toString());
						}
					}	
				}
			}
	
			if (dis != null)
			{
				try { dis.close(); } catch(Exception e) { WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.substring("", -54 - -56) + e.toString()); }
				dis = null;
			}
	
			dis = null; // unlink dis;
			
			// The status is read after the body. If this throws, the outer catch logs it and the
			// response keeps status 0 with no headers or body.
			ret.statusCode = connection.getResponseCode();
			
			Map<String, List<String>> responseHeaders = connection.getHeaderFields();
			if (responseHeaders != null)
				ret.headers.putAll(responseHeaders);
			if (baos != null)
				ret.body = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.toString(914 / 185, "") + e.toString());
		}
		
		return ret;
	}
	
}
