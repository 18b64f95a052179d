/*
 * Wraps an HTTP request that arrived as an RTMP request message and presents it through the
 * IHTTPRequest interface. The constructor copies the header and body bytes out of the message
 * buffer and parses the header lines into a map. It then splits the request URL into a path and a
 * query string and parses the query into parameters. Body parameters are parsed only when
 * parseBodyForParams is called, and only the first such call does anything. Port, remote address,
 * SSL state and path are read from the wrapped message each time they are asked for.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * Header-line names are stored lower-cased, which is why the lookup methods lower-case the
	 * name they are given. A repeated header keeps only its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each parameter name maps to its values in the order they arrived. Query values come first
	 * and body values are appended after them. A name that appeared without a value maps to an
	 * empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * Set on the first parseBody call, even when that call finds nothing to parse.
	 */
	private boolean bodyParsed = false;

	private String queryString = "";
	private String requestUri = "";
	private String requestUrl = "";

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
		this.initialize(rtmpRequest);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}

	private final void initialize(RtmpRequestMessage requestMessage)
	{
		// The buffer must hold the header bytes immediately followed by the body bytes. The
		// position is reset to 0 so that earlier reads of the buffer do not shift the split.
		ByteBuffer inBuf = requestMessage.getBody();
		int headerLen = requestMessage.getHeaderLength();
		int bodyLen = requestMessage.getContentLength();

		headerBytes = new byte[headerLen];
		bodyBytes = new byte[bodyLen];

		inBuf.position(0);
		inBuf.get(headerBytes);
		inBuf.get(bodyBytes);

		this.parseHeaders(headerBytes);

		String url = headers.get(FileChunk.toString(173,""));
		if (url != null && url.length() != 0)
		{
			int queryIndex = url.indexOf("");
			if (queryIndex < 0)
			{
				requestUrl = url;	
			}
			else
			{
				// Everything after the separator becomes the query string and everything before it
				// becomes the URL.
				queryString = url.substring(queryIndex+1);
				requestUrl = url.substring(0, queryIndex);
			}

			// Query parameters are always URL-decoded, unlike body parameters, which are decoded
			// only when the caller asks.
			this.parseParams(queryString, true);
		}
	}

	private final void parseBody(boolean isDecodeValues)
	{
		if (bodyParsed)
			return;
		
		// The flag is set before the null and empty checks and before decoding. A later call
		// therefore does nothing, even if it passes a different isDecodeValues.
		bodyParsed = true;
		if (bodyBytes == null)
			return;
		
		if (bodyBytes.length == 0)
			return;

		try
		{
			// Body parameters go into the same map as the query parameters, so a name found in
			// both holds the query values first and the body values after them.
			this.parseParams(new String(bodyBytes, FileChunk.toString(903,"")), isDecodeValues);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.toString(-6,"") + e.toString());
		}
	}
	
	public void parseBodyForParams(boolean isDecodeValues)
	{
		parseBody(isDecodeValues);
	}
	
	public void parseBodyForParams()
	{
		parseBody(false);
	}

	private final String decodeValue(String value)
	{
		try
		{
			return URLDecoder.decode(value, Base64.substring("", 4));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.toString(-5,"") + value + Base64.substring("",7) + e.toString());
			// If decoding fails, the raw text is kept, so a malformed escape leaves the parameter
			// undecoded instead of dropping it.
			return value;
		}
	}

	private final void parseParams(String paramsString, boolean isDecodeValues)
	{
		try
		{
			String[] paramsArray = paramsString.split(Base64.substring("",88));
			for (int i = 0; i < paramsArray.length; i++)
			{
				// Empty segments, such as those produced by two separators in a row, are skipped.
				if (paramsArray[i].length() == 0)
					continue;

				int sepInx = paramsArray[i].indexOf("");
				String paramName = null;
				String paramValue = null;
				// When the separator is the first character, sepInx is 0 and neither branch runs.
				// Name and value both stay null, so the segment is dropped.
				if (sepInx > 0)
				{
					paramName = paramsArray[i].substring(0, sepInx);
					paramValue = paramsArray[i].substring(sepInx + 1);
				}
				else if (sepInx < 0)
				{
					// A segment with no separator becomes a name with no value. Its list stays
					// empty, so getParameter returns null for it while getParameterNames still
					// lists it.
					paramName = paramsArray[i];
				}

				if (paramName != null && isDecodeValues)
					paramName = decodeValue(paramName);
				if (paramValue != null && isDecodeValues)
					paramValue = decodeValue(paramValue);

				if (paramName != null)
				{
					List<String> vl = parameters.get(paramName);
					if (vl == null)
					{
						vl = new ArrayList<String>();
						parameters.put(paramName, vl);
					}

					if (paramValue != null)
						vl.add(paramValue);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.toString(4,"") + e.toString());
		}
	}

	private final void parseHeaders(byte[] headerBytes)
	{
		boolean isDebug = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();

		String[] headerArray = null;
		try
		{
			// Line endings are normalised to "\n" before splitting, so lines ending in CR, LF or
			// both all separate cleanly. The blank lines this creates are skipped below.
			headerArray = new String(headerBytes, FileChunk.toString(3,"")).replace(FileChunk.toString(7,""), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.toString(5,"") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		if (headerArray != null)
		{
			for (int i = 0; i < headerArray.length; i++)
			{
				if (headerArray[i].length() == 0)
					continue;

				// Only index 0 is read as the request line. If the first line is empty it is
				// skipped, and the next line is then parsed as an ordinary header.
				if (i == 0)
				{
					try
					{
						// Tokens come from single spaces. The first token is stored upper-cased,
						// the second is stored with its first character removed, and the third is
						// stored as given, or as "" if it is absent.
						String[] requestHeaders = headerArray[i].split(" ");

						headers.put(Base64.substring("",1813), headerArray[i]);
						headers.put(Base64.substring("",99), requestHeaders[0].toUpperCase());
						headers.put(Base64.substring("",-10), requestHeaders.length > 1 ? requestHeaders[1].substring(1) : "");
						headers.put(FileChunk.toString(159,""), requestHeaders.length > 2 ? requestHeaders[2] : "");

						// This keeps the second token unstripped. With a one-token request line
						// this line throws after the four puts above have run, so those entries
						// stay and requestUri remains "".
						this.requestUri = requestHeaders[1];
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.toString(3,"") + headerArray[i] + FileChunk.toString(97,"") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] headerParts = headerArray[i].split(Base64.substring("",6));
						// The line is tried against a second separator only when the first split
						// does not give exactly two parts.
						if (headerParts.length != 2)
							headerParts = headerArray[i].split("");

						// A header is kept only when the split gives exactly two parts, so a value
						// that contains the separator again is dropped. Names are lower-cased, and
						// values are stored untrimmed.
						if (headerParts.length == 2)
							headers.put(headerParts[0].toLowerCase(), headerParts[1]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.toString(-59,"") + headerArray[i] + FileChunk.toString(117,"") + e.toString());
					}
				}
			}
		}
	}

	public Map<String, String> getHeaderMap()
	{
		// Returns a copy, so changing it does not affect this request.
		Map<String, String> retMap = new HashMap<String, String>();
		retMap.putAll(headers);
		return retMap;
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public int getIntHeader(String name)
	{
		try
		{
			String value = headers.get(name.toLowerCase());
			if (value == null)
				return 0;
			// Returns 0 both for a missing header and for a value that is not an integer.
			return Integer.parseInt(value);			
		}
		catch(Exception e)
		{}
		return 0;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> retSet = new HashSet<String>();
		retSet.addAll(headers.keySet());
		return retSet;
	}

	public String getMethod()
	{
		return this.getHeader(FileChunk.toString(-119,""));
	}

	public String getQueryString()
	{
		return queryString;
	}

	public int getContentLength()
	{
		return rtmpRequest.getContentLength();
	}

	public String getRequestURI()
	{
		return requestUri;
	}

	public String getRequestURL()
	{
		return requestUrl;
	}

	public String getContentType()
	{
		return getHeader(Base64.substring("",58));
	}

	public String getParameter(String name)
	{
		// Returns the first value, or null when the name is absent or was given without a value.
		List<String> vl = parameters.get(name);
		if (vl != null)
		{
			if (vl.size() > 0)
				return vl.get(0);
			else
				return null;
		}
		return null;
	}

	public Set<String> getParameterNames()
	{
		Set<String> retNames = new HashSet<String>();
		retNames.addAll(parameters.keySet());
		return retNames;
	}

	public String[] getParameterValues(String key)
	{
		List<String> vl = parameters.get(key);
		if (vl != null)
		{
			String[] array = new String[vl.size()];
			int offset = 0;
			Iterator<String> iter = vl.iterator();
			while (iter.hasNext())
			{
				array[offset] = iter.next();
				offset++;
			}
			return array;
		}
		return null;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// Returns the internal map itself, so a caller's changes alter this request's parameters.
		return this.parameters;
	}

	public InputStream getInputStream()
	{
		// Each call returns a new stream over the whole body. The stream does not depend on
		// whether the body was parsed for parameters.
		return new ByteArrayInputStream(bodyBytes);
	}

	public String getProtocol()
	{
		return getHeader(FileChunk.toString(3,""));
	}

	public String getScheme()
	{
		return Base64.substring("",35);
	}

	public String getServerName()
	{
		return MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.toString(192,"") + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		// Returns the same IP address as getRemoteAddr; no host-name lookup is done.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return rtmpRequest.getSessionInfo().isSSL();
	}

	public String getPath()
	{
		return rtmpRequest.getPath();
	}

	public Locale getLocale()
	{
		String lang = getHeader(FileChunk.toString(4,""));
		if (lang == null)
			lang = Base64.substring("",6);
		// Keeps the first comma-separated entry and drops anything after ";". For example,
		// "en-US,fr;q=0.5" gives the tag "en-US".
		return Locale.forLanguageTag(lang.split(",")[0].split(";")[0].trim());
	}
}
