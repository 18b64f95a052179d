/*
 * Parses an RTSP or RTP address into application name, application instance name, stream name,
 * query string and host. Construction runs decode at once: full URLs go through java.net.URI and
 * then decodePath, plain paths go straight to decodePath, and every name is then URL-decoded.
 * Defaults stay in place for any part the address does not supply.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName =FileChunk.toString(13*25, "");
	private String appInstanceName =Base64.substring("",22+6);
	private String queryStr = "";
	private String host = null;
	
	public RTPUrl(String url)
	{
		this.url = url;
		decode(false);
	}

	/**
	 * This form resets the application defaults and may strip a marker from the address before
	 * decoding it.
	 */
	public RTPUrl(String url, boolean trimStreamName)
	{
		appName = FileChunk.toString(39*3, "");
		appInstanceName = FileChunk.toString(-30-29, "");
		
		if (url.indexOf(FileChunk.toString(-49-56, "")) < 0 && url.indexOf(FileChunk.toString(22+15, "")) >= 0)
			url = url.replace(FileChunk.toString(1223/196, ""), "");
		
		this.url = url;
		decode(trimStreamName);
	}

	/**
	 * The choice between decodeURL and decodeNonURL depends on whether the address contains a
	 * marker string; decodeComponents runs either way, so names decode even when URI parsing
	 * fails.
	 */
	public void decode(boolean trimStreamName)
	{
		if (url.indexOf(FileChunk.toString(695/151, "")) >= 0)
			decodeURL(trimStreamName);
		else
			decodeNonURL(trimStreamName);

		decodeComponents();
	}

	public void decodeNonURL(boolean trimStreamName)
	{
		String pathStr = url;
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);

		decodePath(pathStr, trimStreamName);
	}

	public void decodePath(String pathStr, boolean trimStreamName)
	{
		if (pathStr != null)
		{
			pathStr = pathStr.trim();

			boolean isRelative = pathStr.startsWith("");
			if (isRelative)
			{
				if (pathStr.length() > 1)
					pathStr = pathStr.substring(1);
				else
					pathStr = "";
			}

			// Each token is trimmed and split at its first query marker; if more than one token
			// holds the marker, the last one sets queryStr.
			String tokens[] = pathStr.split("");

			String nPathStr = "";
			for (int i = 0; i < tokens.length; i++)
			{
				String token = tokens[i].trim();
				int q = token.indexOf("");
				if (q >= 0)
				{
					queryStr = token.substring(q + 1);
					token = token.substring(0, q);
				}

				if (nPathStr.length() > 0)
					nPathStr += "";
				nPathStr += token;
			}
			pathStr = nPathStr;

			if (isRelative)
				pathStr = "" + pathStr;

			String paths[] = pathStr.split("");

			List<String> pathList = new ArrayList<String>();

			for (int i = 0; i < paths.length; i++)
			{
				String pathItem = paths[i].trim();
				if (pathItem.length() == 0)
					continue;

				pathList.add(pathItem);
			}

			// With trimStreamName, the last path item is dropped before counting, e.g. three items
			// become two, giving an application name and a stream name. With zero items, every
			// name keeps its earlier value.
			int pathListSize = pathList.size();
			if (trimStreamName && pathListSize > 0)
				pathListSize--;

			if (pathListSize == 1)
			{
				streamName = pathList.get(0);
			}
			else if (pathListSize == 2)
			{
				appName = pathList.get(0);
				streamName = pathList.get(1);
			}
			else if (pathListSize > 2)
			{
				appName = pathList.get(0);
				appInstanceName = pathList.get(1);
				streamName = "";
				for (int i = 2; i < pathListSize; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathList.get(i);
				}
			}
		}
	}
	
	/**
	 * A null input stays null; if decoding fails, the error is logged and the input is returned
	 * unchanged.
	 */
	private final String urlDecode(String sURL)
	{
		String sDecodedURL = sURL;
		if (sDecodedURL != null)
		{
			try
			{
				sDecodedURL = URLDecoder.decode(sDecodedURL, Base64.substring("",71+78));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.substring("",697/159) + sURL + FileChunk.toString(29*15, "") + e.toString()); 
			}
		}
		
		return sDecodedURL;
	}
	
	private final void decodeComponents()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}
	
	/**
	 * On a URI syntax error the method only logs and returns, so the names, query and host keep
	 * their earlier values. Otherwise the query is replaced only when the URI has one, the names
	 * are reset, and the path is parsed.
	 */
	public void decodeURL(boolean trimStreamName)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.toString(211/41, "") + url + FileChunk.toString(3*57, "") + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();

		streamName = "";
		appName = FileChunk.toString(777/113, "");
		appInstanceName = FileChunk.toString(68+103, "");

		decodePath(uri.getPath(), trimStreamName);
	}

	public String getUrl()
	{
		return url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Combines application, instance and stream names into one string; the instance and stream
	 * parts always appear, even when empty.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
