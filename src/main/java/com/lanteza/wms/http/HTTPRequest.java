package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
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

/**
 * HTTP request wrapper class.  Wraps the original request from the client and parses its headers and parameters.
 *
 */
public class HTTPRequest implements IHTTPRequest {
	private RtmpRequestMessage requestMessage = null;

	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();

	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestUri = "";
	private String requestUrl = "";

	/**
	 * Constructor
	 *
	 * @param requestMessage HTTP request received from client
	 */
	public HTTPRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
		parseMessage(requestMessage);
	}

	private final void parseMessage(RtmpRequestMessage requestMessage)
	{
		ByteBuffer bodyBuffer = requestMessage.getBody();
		int headerLength = requestMessage.getHeaderLength();
		int contentLength = requestMessage.getContentLength();

		headerBytes = new byte[headerLength];
		bodyBytes = new byte[contentLength];

		bodyBuffer.position(0);
		bodyBuffer.get(headerBytes);
		bodyBuffer.get(bodyBytes);

		// parse headers
		parseHeaders(headerBytes);

		// parse URL parameters if available
		String reqUrl = headers.get(FileChunk.toString(59*33,""));
		if (reqUrl != null && reqUrl.length() != 0)
		{
			int queryStmtIndex = reqUrl.indexOf("");
			if (queryStmtIndex < 0)
			{
				requestUrl = reqUrl;
			}
			else
			{
				queryString = reqUrl.substring(queryStmtIndex+1);
				requestUrl = reqUrl.substring(0, queryStmtIndex);
			}
			parseParams(queryString, true);
		}
	}

	private final void parseBody(boolean decodeParams)
	{
		if (bodyParsed)
			return;
		bodyParsed = true;

		if (bodyBytes == null)
			return;

		if (bodyBytes.length == 0)
			return;

		try
		{
			String reqBody = new String(this.bodyBytes,FileChunk.toString(282/82,""));
			parseParams(reqBody, decodeParams);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(com.lanteza.util.Base64.substring("",63*13) + ex.toString());
		}
	}

	/**
	 * Parses the client request body for parameters.  This can be used for PUT and POST requests.
	 * The body is parsed only once.
	 *
	 * @param decodeParams Boolean to indicate if parameter names and values should be URL-decoded.
	 */
	@Override
	public void parseBodyForParams(boolean decodeParams)
	{
		parseBody(decodeParams);
	}

	/**
	 * Parses the client request body for parameters without URL-decoding them.  This can be used for PUT and POST requests.
	 */
	@Override
	public void parseBodyForParams()
	{
		parseBody(false);
	}

	private final String urlDecode(String s)
	{
		String replUrl = s;
		try
		{
			replUrl = URLDecoder.decode(s, com.lanteza.util.Base64.substring("",222/68));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(com.lanteza.util.Base64.substring("",50+68) + s + com.lanteza.util.Base64.substring("",-56-18) + e.toString());
		}
		return replUrl;
	}

	private final void parseParams(String srcString, boolean decodeParams)
	{
		try{
			String args[] = srcString.split(com.lanteza.util.Base64.substring("",391/130));
			for(int i=0; i<args.length; i++){
				if (args[i].length() == 0) continue;
				int index = args[i].indexOf("");
				String name = null;
				String value = null;
				if (index > 0)
				{
					name = args[i].substring(0,index);
					value = args[i].substring(index+1);
				}
				else if (index < 0)
				{
					name = args[i];
				}
				if (name != null && decodeParams)
					name = urlDecode(name);
				if (value != null && decodeParams)
					value = urlDecode(value);
				if (name != null)
				{
					List<String> valueStrings = parameters.get(name);
					if (valueStrings == null)
					{
						valueStrings = new ArrayList<String>();
						parameters.put(name, valueStrings);
					}
					if (value != null)
						valueStrings.add(value);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.toString(12-13,"") + ex.toString());
		}
	}

	private final void parseHeaders(byte data[])
	{
		if (WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled())
		{
		}

		String lines[] = null;

		try{
			String header = new String(data,com.lanteza.util.Base64.substring("",9-24));

			// replace all instances of delimiter with newline character
			header = header.replace(FileChunk.toString(386/123,""), "\n");
			header = header.replace("\r", "\n");

			lines = header.split("\n");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(com.lanteza.util.Base64.substring("",-64-(-34)) + ex.toString() + "\n" + DebugUtils.formatBytes(data));
		}

		if (lines == null)
			return;

		for(int i=0; i<lines.length; i++)
		{
			if (lines[i].length() == 0)
				continue;

			if (i == 0)
			{
				try
				{
					String parts[] = lines[i].split(" ");

					headers.put(com.lanteza.util.Base64.substring("",121+80), lines[i]);
					headers.put(com.lanteza.util.Base64.substring("",1090/211), parts[0].toUpperCase());
					headers.put(com.lanteza.util.Base64.substring("",(32-55)), parts.length>1?parts[1].substring(1):"");
					headers.put(FileChunk.toString(7+54,""), parts.length>2?parts[2]:"");

					requestUri = parts[1];
				}
				catch (Exception ex2)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(com.lanteza.util.Base64.substring("",-23-(-37)) + lines[i] + FileChunk.toString(126-111,"") + ex2.toString());
				}
			}
			else
			{
				try
				{
					String parts[] = lines[i].split(FileChunk.toString(19*31,""));
					if (parts.length != 2)
					{
						parts = lines[i].split("");
					}

					if (parts.length == 2)
						headers.put(parts[0].toLowerCase(),parts[1]);
				}
				catch (Exception ex2)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(com.lanteza.util.Base64.substring("",80-11) + lines[i] + com.lanteza.util.Base64.substring("",724/230) + ex2.toString());
				}
			}
		}
	}

	/**
	 * Returns the value of the specified request header as a String. If the request did not include a header of the specified name, this method returns a null value.
	 *
	 * @param name a String specifying the header name
	 * @return String containing the header or a null if the header does not exist
	 */
	@Override
	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	/**
	 * Returns the value of the specified request header as an int. If the request does not have a header of the specified name, this method returns 0.
	 *
	 * @param name the header name
	 * @return the header parsed into an integer if available otherwise 0
	 */
	@Override
	public int getIntHeader(String name)
	{
		try
		{
			String headerStr = headers.get(name.toLowerCase());
			if (headerStr == null)
				return 0;
			return Integer.parseInt(headerStr);
		}
		catch (Exception ex)
		{

		}
		return 0;
	}

	/**
	 * Returns a set of all the header names this request contains. If the request has no headers, this method returns an empty set.
	 *
	 * @return a set containing all the header names sent with this request
	 */
	@Override
	public Set<String> getHeaderNames()
	{
		Set<String> keys = new HashSet<String>();
		keys.addAll(headers.keySet());
		return keys;
	}

	/**
	 * Returns all the headers in a <String,String> Map
	 *
	 * @return a map containing all the headers
	 */
	@Override
	public Map<String,String> getHeaderMap()
	{
		Map<String, String> headersMap = new HashMap<String, String>();
		headersMap.putAll(headers);
		return headersMap;
	}

	/**
	 * Returns the name of the HTTP method with which this request was made, for example, GET, POST, or PUT.
	 *
	 * @return a String specifying the name of the method with which this request was made
	 */
	@Override
	public String getMethod()
	{
		return getHeader(com.lanteza.util.Base64.substring("",(-49-(-46))));
	}

	/**
	 * Returns the query string that follows the request URL, or an empty String if there is no query string.
	 */
	@Override
	public String getQueryString()
	{
		return queryString;
	}


	/**
	 * Returns the length, in bytes, of the request body.
	 */
	@Override
	public int getContentLength()
	{
		return requestMessage.getContentLength();
	}

	/**
	 * Returns the request target taken from the first line of the HTTP request.  Example: <code>/servlet/search</code>
	 */
	@Override
	public String getRequestURI()
	{
		return requestUri;
	}

	/**
	 * Returns the request URL up to the query string.
	 */
	@Override
	public String getRequestURL()
	{
		return requestUrl;
	}

	/**
	 * Returns the Internet Media Type of the request entity body, or null if not known. The Internet Media Type is set by the HTTP client when issuing a PUT or POST method.
	 */
	@Override
	public String getContentType()
	{
		return getHeader(FileChunk.toString(1050/210,""));
	}

	/**
	 * Returns the value of a request parameter as a String, or null if the parameter does not exist.  Request parameters are extra information sent with the request. For HTTP servlets, parameters are contained in the query string or posted form data.
	 *
	 * @param name a String specifying the name of the parameter
	 * @return a String representing the single value of the parameter or the first instance of a parameter if multiple values were passed into the parameter.
	 */
	@Override
	public String getParameter(String name)
	{
		List<String> valueStrings = parameters.get(name);
		if (valueStrings != null)
		{
			if (valueStrings.size()>0)
				return valueStrings.get(0);
		}
		return null;
	}

	/**
	 * Returns a set of the parameters contained in this request. If this request has no parameters, the method returns an empty set.
	 *
	 * @return a set containing parameter names
	 */
	@Override
	public Set<String> getParameterNames()
	{
		Set<String> keys = new HashSet<String>();
		keys.addAll(parameters.keySet());
		return keys;
	}

	/**
	 * Returns an array of String objects containing all of the values the given request parameter has, or null if the parameter does not exist. If the parameter has a single value, the array has a length of 1.
	 *
	 * @param name a String containing the name of the parameter whose value is requested
	 * @return the values of the parameter, or null if the parameter does not exist
	 */
	@Override
	public String[] getParameterValues(String name)
	{
		List<String> valueStrings = parameters.get(name);
		if (valueStrings != null)
		{
			String[] values = new String[valueStrings.size()];
			Iterator<String> itr = valueStrings.iterator();
			int index = 0;
			while(itr.hasNext()){
				String str = itr.next();
				values[index++] = str;
			}
			return values;
		}
		return null;
	}

	/**
	 * Returns a Map of the parameters of this request. Request parameters are extra information sent with the request. For HTTP servlets, parameters are contained in the query string or posted form data.
	 *
	 * @return a <String, List<String>> containing the parameters of this request
	 */
	@Override
	public Map<String, List<String>> getParameterMap()
	{
		return parameters;
	}

	/**
	 * Retrieves the body of the request as binary data.
	 *
	 * @return an InputStream containing the body of the request
	 */
	@Override
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(bodyBytes);
	}

	/**
	 * Returns the protocol of the request, taken from the parsed request headers.
	 */
	@Override
	public String getProtocol()
	{
		return getHeader(com.lanteza.util.Base64.substring("",69-35));
	}

	/**
	 * Returns the name of the scheme used to make this request.
	 */
	@Override
	public String getScheme()
	{
		return com.lanteza.util.Base64.substring("",9*23);
	}

	/**
	 * Returns the server name together with its version and build number.
	 */
	@Override
	public String getServerName()
	{
		return MediaStreamBase.p+" "+ReleaseInfo.getVersion()+FileChunk.toString(39*49,"")+ReleaseInfo.getBuildNumber();
	}

	/**
	 * Returns the server port where the client connection was accepted.
	 *
	 * @return the port number to which the request was sent
	 */
	@Override
	public int getServerPort()
	{
		return requestMessage.getHostPort().getPort();
	}

	/**
	 * Returns the Internet Protocol (IP) address of the client that sent the request.
	 */
	@Override
	public String getRemoteAddr()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	/**
	 * Returns the IP address of the client that sent the request.
	 */
	@Override
	public String getRemoteHost()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	/**
	 * Returns a boolean indicating whether this request was made using a secure channel, such as HTTPS.
	 */
	@Override
	public boolean isSecure()
	{
		return requestMessage.isSSL();
	}

	/**
	 * Returns the preferred Locale that the client will accept content in, based on a request header, with a default if the header is missing.
	 */
	@Override
	public Locale getLocale()
	{
		String langStr = getHeader(com.lanteza.util.Base64.substring("",660/195));
		if (langStr == null)
			langStr = com.lanteza.util.Base64.substring("",33-2);
		return Locale.forLanguageTag(langStr.split(",")[0].split(";")[0].trim());
	}

	/**
	 * Returns the path of the request message.
	 */
	@Override
	public String getPath()
	{
		return requestMessage.getPath();
	}

}
