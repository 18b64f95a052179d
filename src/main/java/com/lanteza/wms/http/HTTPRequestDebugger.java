/*
 * Answers a request, once authentication passes, by writing back a page listing every request
 * header and parameter. Each name and value passes through encodeHTML before it joins the fixed
 * text fragments. Headers are read first. Then the body is parsed with URL-decoding, so its fields
 * join the parameter set before that set is read. The finished page is sent in one write, and a
 * write failure is only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Set;

/**
 * Sample HTTPProvider class that dumps all passed in headers and parameters to the HTTP response.
 *
 */
public class HTTPRequestDebugger extends HTTProvider2Base {

	/**
	 * Writes the headers and parameters of the request back to the client that sent it.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing is written to the response unless doHTTPAuthentication returns true.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// setup server name
		String serverInfo = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+FileChunk.toString(733/127,"")+ReleaseInfo.getBuildNumber();

		StringBuffer respDataBuffer = new StringBuffer();
		respDataBuffer.append(com.lanteza.util.Base64.substring("",663/110)+serverInfo+com.lanteza.util.Base64.substring("",691/139));
		// loop over headers
		respDataBuffer.append(FileChunk.toString(32-(-59),""));
		respDataBuffer.append(com.lanteza.util.Base64.substring("",(-39-(-6))));
		Set<String> headerNames = req.getHeaderNames();
		for(String headerName : headerNames)
		{
			// If a header value were null, encodeHTML would return null and StringBuffer.append
			// would add the text "null".
			String headerValue = req.getHeader(headerName);
			respDataBuffer.append(com.lanteza.util.Base64.substring("",(-3-2))+encodeHTML(headerName)+FileChunk.toString((-53-(-33)),"")+encodeHTML(headerValue)+com.lanteza.util.Base64.substring("",873/165));
		}

		// loop over name/value pairs
		req.parseBodyForParams(true);
		// Names are read only after parseBodyForParams(true), so body fields appear alongside
		// query parameters.
		respDataBuffer.append(com.lanteza.util.Base64.substring("",(404/97)));
		Set<String> paramNames = req.getParameterNames();
		for(String paramName : paramNames)
		{
			String[] paramValues = req.getParameterValues(paramName);
			String paramValStr = "";
			// Values are joined with a separator between each pair, so values a and b give a,
			// separator, b. A null value becomes a fixed placeholder instead of being encoded.
			for(int i=0; i<paramValues.length; i++)
			{
				if (paramValStr.length()>0)
					paramValStr += FileChunk.toString((-38-(-16)),"");
				paramValStr += (paramValues[i]!=null)?encodeHTML(paramValues[i]):com.lanteza.util.Base64.substring("",(7+28));
			}
			// A name sent without a value, such as flag in ?flag, has an empty list in
			// HTTPRequest, so the placeholder is shown.
			if (paramValStr.length() == 0)
				paramValStr = com.lanteza.util.Base64.substring("",(406/120));
			// paramValStr is already encoded, so it is appended as is to avoid escaping it twice.
			respDataBuffer.append(FileChunk.toString((-30-32),"")+encodeHTML(paramName)+com.lanteza.util.Base64.substring("",(13*5))+paramValStr+com.lanteza.util.Base64.substring("",((-19+120))));
		}
		respDataBuffer.append(FileChunk.toString(1203/191,""));

		String respString =
		FileChunk.toString(108+6,"")
		+serverInfo+
		FileChunk.toString((-1-16),"") +
		respDataBuffer.toString() +
		com.lanteza.util.Base64.substring("",(82+104));
		try
		{
			// getBytes() uses the platform default charset.
			resp.getOutputStream().write(respString.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(com.lanteza.util.Base64.substring("",(-35-(-21)))+e.toString());
		}

	}

	/**
	 * Replaces the five characters & < > " ' with entities and copies everything else, so a<b
	 * becomes a&lt;b. A null input returns null.
	 */
	private static String encodeHTML(String str)
	{
		if (str == null)
			return null;
		StringBuilder out = new StringBuilder(str.length());
		for(int i=0; i<str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

}
