/*
 * Builds key-server request URLs for ping, key-file create, delete and fetch calls, and sends each
 * one through a shared HTTP helper. The status, body and location header that come back are copied
 * into a VerimatrixKeyResponse. Each public call builds its URL from a scheme prefix chosen by
 * useSSL, the host, the port and call-specific path parts, then passes it to httpRequest with a 1
 * MiB body cap. httpRequest opens the connection, optionally writes a body, reads the reply and
 * gathers the status and headers, logging failures rather than throwing them. Two static flags,
 * debugLog and useBackdoorURL, are shared by all callers and change the logging and the returned
 * location.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public final static String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public final static String VERIMATRIX_KEYFILE_TYPE_LIVE = "";

	public final static String VERIMATRIX_REQ_HTTP = "";
	public final static String VERIMATRIX_REQ_HTTPS = "";
	
	/**
	 * When true, each of the four request methods logs its URL and the resulting status code at
	 * info level.
	 */
	static public boolean debugLog = false;
	
	/**
	 * When true, vermatrixKeyFileRequest discards the location base returned by the server and
	 * rebuilds it from the configured host and port.
	 */
	static public boolean useBackdoorURL = false;
	
	/**
	 * Prints each header name on its own line after a fixed prefix, then each of its values after
	 * a second prefix; a name whose value list is null is printed with no values.
	 * HttpURLConnection reports the status line under a null key, which prints as the text null.
	 */
	static public void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for (String key : headers.keySet()) 
		{
			System.out.println(FileChunk.toString(18 + 82, "")+key);
			List<String> values = headers.get(key);
			if (values == null)
				continue;
			for (String value : values) 
				System.out.println(FileChunk.toString(48 - 6, "")+ value);
		}        	
	}	
	
	/**
	 * Holds what httpRequest gathered; if a step fails before a value is set, the status stays 0,
	 * the body stays null and the header map stays empty.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * Only the status code is kept; the reply body is read, up to 1 MiB, and then dropped. An
	 * exception leaves the response object as freshly constructed.
	 */
	static public VerimatrixKeyResponse vermatrixPingServer(String drmHostname, int drmPort, int drmPlayerTimeout, boolean useSSL)
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();

		try
		{        			
			String keyRequest = "";
			
			keyRequest += (useSSL ?	FileChunk.toString(8 + 95, "") : FileChunk.toString(930 / 200, "")) + drmHostname + "" + drmPort + "";
			
			HTTPInternalResponse internalResponse = httpRequest(keyRequest, FileChunk.toString(45 * 33, ""), drmPlayerTimeout, null, null, 1048576L);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.substring("", 13 * 51)+keyRequest+FileChunk.toString(95 - 89, "")+internalResponse.statusCode);
			
			response.code = internalResponse.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.substring("", -42 - -49)+e.toString());
		}
		return response;
	}
	
	/**
	 * The URL carries the thread ID and the player session ID after the host and port; only the
	 * status code is returned.
	 */
	static public VerimatrixKeyResponse vermatrixKeyFileDelete(String drmHostname, int drmPort, int drmPlayerTimeout, boolean useSSL,long threadID, String playerSessionID) 
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();

		try
		{        			
			String keyRequest = "";
			
			keyRequest += (useSSL ?	FileChunk.toString(886 / 143, "") : Base64.substring("", 769 / 166)) + drmHostname + "" + drmPort;
			keyRequest += Base64.substring("", 9 * 55)+threadID;
			keyRequest += Base64.substring("", -26 - 9)+playerSessionID;
						
			HTTPInternalResponse internalResponse = httpRequest(keyRequest, Base64.substring("", 619 / 114), drmPlayerTimeout, null, null, 1048576L);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.substring("", 30 - -35)+keyRequest+Base64.substring("", 62 + 99)+internalResponse.statusCode);

			response.code = internalResponse.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.toString(29 * 25, "")+e.toString());
		}
		return response;
	}

	/**
	 * Fetches key bytes for one media chunk. The URL is built from the thread ID, stream file name
	 * and chunk ID, the reply body becomes the key, and a location is derived from the reply
	 * headers when one is present.
	 */
	static public VerimatrixKeyResponse vermatrixKeyFileRequest(String drmHostname, int drmPort, int drmRequestTimeout, boolean useSSL,long streamThreadID, String streamFilename, long mediaChunkID) 
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();

		try
		{        			
			String keyRequest = "";
			
			keyRequest += (useSSL ?	Base64.substring("", 960 / 241) : FileChunk.toString(60 + 126, "")) + drmHostname + "" + drmPort;
			keyRequest += Base64.substring("", 5 * 63)+streamThreadID;
			keyRequest += Base64.substring("", -57 - 23);
			keyRequest += streamFilename;
			keyRequest += FileChunk.toString(804 / 126, "") + mediaChunkID;
			
			HTTPInternalResponse internalResponse = httpRequest(keyRequest, Base64.substring("", 206 / 59), drmRequestTimeout, null, null, 1048576L);

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.toString(27 + 91, "")+keyRequest+FileChunk.toString(108 / 31, "")+internalResponse.statusCode);
			
				response.code = internalResponse.statusCode;
				// The body is null if no reply could be read, and reading stops once at least 1
				// MiB has arrived.
				response.key = internalResponse.body;

				// the header is looked up under several spellings of its name
				List<String> locationHeader = internalResponse.headers.get(Base64.substring("", 844 / 151));
				if (locationHeader == null)
					locationHeader = internalResponse.headers.get(Base64.substring("", 37 * 15));
				if (locationHeader == null)
					locationHeader = internalResponse.headers.get(Base64.substring("", 127 - 105));
				// Only the first value of the matching header is used; an empty list leaves
				// locationBase and location unset.
				if (locationHeader != null && locationHeader.size() > 0)
				{
					response.locationBase = locationHeader.get(0);
					
					// replace the returned location base with one built from the configured server
					if (useBackdoorURL)
						response.locationBase = (useSSL ?	FileChunk.toString(655 / 95, "") : Base64.substring("", -56 - -40)) 
												+ drmHostname + "" + drmPort + FileChunk.toString(13 * 17, "");
					
					// The location repeats the request's thread ID, file name and chunk ID,
					// appended to whichever base was chosen above.
					response.location = response.locationBase + Base64.substring("", 9 * 27) + streamThreadID + Base64.substring("", 35 * 7) + streamFilename + FileChunk.toString(41 - 21, "") + mediaChunkID;
				}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.toString(63 * 21, "")+e.toString());
		}
		return response;
	}	

	/**
	 * Uses the same URL shape as the delete call, plus an optional expiry timestamp.
	 */
	static public VerimatrixKeyResponse vermatrixKeyFileCreate(String drmHostname, int drmPort, int drmPlayerTimeout, boolean useSSL,long threadID, String playerSessionID, long expTS) 
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();

		try
		{        			
			String keyRequest = "";
			
			keyRequest += (useSSL ?	Base64.substring("", 29 * 25) : Base64.substring("", 243 / 73)) + drmHostname + "" + drmPort;
			keyRequest += FileChunk.toString(-27 - -6, "")+threadID;
			keyRequest += Base64.substring("", 31 * 53)+playerSessionID;
			// The expiry part is added only when expTS is positive; 0 or a negative value omits it
			// entirely.
			keyRequest += (expTS > 0 ? FileChunk.toString(39 * 29, "") + expTS : "");
			
			// An empty body is passed, so httpRequest opens the output stream and writes zero
			// bytes, whereas the other calls pass null and skip writing.
			HTTPInternalResponse internalResponse = httpRequest(keyRequest, Base64.substring("", 43 * 11), drmPlayerTimeout, "", null, 1048576L);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.substring("", 37 - 62)+keyRequest+Base64.substring("", 39 * 5)+internalResponse.statusCode);
			
			response.code = internalResponse.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.substring("", -49 + 112)+e.toString());
		}
		return response;
	}	
	
	/**
	 * Returns a response object in every case, logging errors instead of throwing them; a maxBody
	 * of 0 or less means the body has no cap.
	 */
	static public HTTPInternalResponse httpRequest(String request, String method, int timeout, String body, Map<String,String> headers, long maxBody)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		
		try
		{
			DataOutputStream writer = null;
			DataInputStream reader = null;
			ByteArrayOutputStream baos = null;

			URLConnection urlConnection = new URL(request).openConnection();
			if (urlConnection == null)
				return response;
			
			// Connections that are not HTTP fall through and return the empty response.
			if (urlConnection instanceof HttpURLConnection)
			{
				HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
				
				httpConnection.setRequestMethod(method);
				// The same timeout, in milliseconds, bounds both the connect and each read.
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);

				if (headers != null)
					for (String header : headers.keySet())
						urlConnection.setRequestProperty(header, headers.get(header));
				
				boolean okSend = true;
				
				// A failed write sets okSend to false, so the reply is not read, but the status
				// and headers are still requested below.
				if (body != null)
				{
					try
					{
						byte[] bodyUTF8Bytes = body.getBytes(Base64.substring("", 639 / 187));
						writer = new DataOutputStream(urlConnection.getOutputStream());
						writer.write(bodyUTF8Bytes);
						writer.flush();
						writer.close();
						writer = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.toString(125 + 34, "")+e.toString());
						okSend = false;
					}
				}
		
				if (okSend)
				{
					try
					{
						baos = new ByteArrayOutputStream();
						DataOutputStream writerBAOS  = new DataOutputStream(baos);
						reader = new DataInputStream(urlConnection.getInputStream());

						int bufferSize = 64*1024;
						byte buffer[] = new byte[bufferSize];
						
						long readBytes = 0;
						while (true)
						{
							// Reads up to 64 KiB per pass; a return of -1 marks the end of the
							// stream.
							int readBufferLen = reader.read(buffer,0,bufferSize);
							if (readBufferLen == -1)
								break;
							
							readBytes += readBufferLen;
							writerBAOS.write(buffer,0,readBufferLen);
							
							// Pauses 1 ms after each chunk, so a 1 MiB reply read in full 64 KiB
							// chunks adds about 16 ms.
							Thread.sleep(1);
							
							// The cap is checked after the chunk is stored, so the body can run
							// past maxBody by less than one buffer; with 1048576 and full 64 KiB
							// reads it stops after exactly 16 reads.
							if (maxBody > 0 && readBytes >= maxBody)
								break;
						}
											
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.substring("", -19 - -24)+e.toString());
					}
				}
				
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.toString(598 / 177, "")+e.toString());
					}
					reader = null;
				}
				
				writer = null;
					
				// Called after the body is read; if that read failed, this call may throw, and the
				// outer catch then logs it with statusCode left at 0.
				response.statusCode = httpConnection.getResponseCode();
				
				Map<String, List<String>> headerFields = httpConnection.getHeaderFields();
				if (headerFields != null)
					response.headers.putAll(headerFields);
				
				// Any bytes read before an error are kept as the body.
				if (baos != null)
					response.body = baos.toByteArray();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.substring("", 11 + 54)+e.toString());
		}
		
		return response;
	}	
}
