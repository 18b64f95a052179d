/*
 * Splits a stream URL or path into application name, application instance name and stream name,
 * and keeps the query string and host. The constructors set default application and instance
 * names, then call decode. decode runs decodePath to fill the fields from path segments and then
 * decodeParts to URL-decode each of the three names. decodeURL is a separate route: it parses the
 * string as a java.net.URI, resets the names to defaults and calls decodePath on the URI path.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	/**
	 * The defaults set here stay in place when the path has too few segments to supply an
	 * application or instance name.
	 */
	public SIPUrl(String url)
	{
		this.appName = Base64.substring("", 188 / 31);
		this.appInstanceName = FileChunk.toString(91 - 90, "");
		this.url = url;
		this.decode(false);
	}
	
	public SIPUrl(String url, boolean isPeriodic)
	{
		this.appName = FileChunk.toString(842 / 164, "");
		this.appInstanceName = FileChunk.toString(114 - 69, "");
		this.url = url;
		this.decode(isPeriodic);
	}

	public void decode(boolean isPeriodic)
	{
		this.decodePath(url, isPeriodic);
		this.decodeParts();
	}
	
	/**
	 * Unlike decode, this route does not URL-decode the parts afterwards.
	 */
	public void decodeNonURL(boolean isPeriodic)
	{
		String newUrl = url;
		
		if (newUrl.startsWith(""))
			newUrl = newUrl.substring(1);
		
		this.decodePath(newUrl,isPeriodic);
	}
	
	/**
	 * A null path leaves every field unchanged. The number of non-blank segments decides which
	 * fields are filled: one segment sets only streamName; two set appName and streamName; three
	 * or more set appName and appInstanceName, and join every remaining segment into streamName.
	 * With zero segments nothing is changed.
	 */
	public void decodePath(String path, boolean isPeriodic)
	{
		if (path != null)
		{
			int p = 0;
			path = path.trim();
			// remove protocol prefix
			if (path.toLowerCase().startsWith(FileChunk.toString(1484 / 213, "")))
			{
				// The prefix is removed by a fixed length, so the characters dropped here and in
				// the branch below have to match the length of the prefix that was tested.
				path = path.substring(4);
			}
			else if (path.toLowerCase().startsWith(FileChunk.toString(938 / 224, "")))
			{
				path = path.substring(5);
			}
			
			p = path.indexOf("");
			if (p >= 0)
				path = path.substring(0, p);	
			
			path = path.replace("","");
			
			String appNameFields[] = null;
			appNameFields = path.split("");
	
			// skip empty fields
			List<String> pathList = new ArrayList<String>();
			for(int i=0; i < appNameFields.length; i++)
			{
				String appNameField = appNameFields[i].trim();
				if (appNameField.length() == 0)
					continue;
				pathList.add(appNameField);
			}

			int numFields = pathList.size();
			// When isPeriodic is true, the last segment is left out of the count and is therefore
			// never used. For example, with segments [a, b, c], numFields becomes 2, giving
			// appName a and streamName b.
			if (isPeriodic && numFields > 0)
				numFields--;
			
			if (numFields == 1)
			{
				 streamName = pathList.get(0);
			}
			else if (numFields == 2)
			{
				 appName = pathList.get(0);
				 streamName = pathList.get(1);
			}
			else if (numFields > 2)
			{
				 appName = pathList.get(0);
				 appInstanceName = pathList.get(1);
				 streamName = "";
				 // Segments from index 2 up to numFields are concatenated in order. For [a, b, c,
				 // d], streamName is built from c and d, with the join text placed before each
				 // piece after the first.
				 for(int i=2; i < numFields;i++)
				 {
					 if (streamName.length() > 0)
						 streamName += "";
					 streamName += pathList.get(i);
				 }
			}
		}
	}
	
	/**
	 * Null input is returned as null. If decoding throws, the error is logged and the undecoded
	 * string is returned, so callers always get a usable value.
	 */
	private final String urlDecode(String s)
	{
		String ns = s;
		if (ns != null)
		{
			try
			{
				ns = URLDecoder.decode(ns, FileChunk.toString(-59 - 34, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.toString(-63 - -34, "")+s+Base64.substring("", 29 * 11)+e.toString());
			}
		}
		
		return ns;
	}
	
	private final void decodeParts()
	{
		this.appName = urlDecode(this.appName);
		this.appInstanceName = urlDecode(this.appInstanceName);
		this.streamName = urlDecode(this.streamName);
	}
	
	/**
	 * If the URI cannot be parsed, a warning is logged and the method returns without touching any
	 * field. The query string is replaced only when the URI actually has one, so an earlier value
	 * survives a URL without a query. host is whatever URI.getHost() returns, which is null for a
	 * URI without an authority. URI.getPath() already percent-decodes the path, and decodeParts is
	 * not called on this route.
	 */
	public void decodeURL(boolean isPeriodic)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.substring("", 49 * 29)+url+FileChunk.toString(35 - 43, "")+e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		
		// host
		host = uri.getHost();
		// path
		streamName = "";
		appName = FileChunk.toString(61 * 35, "");
		appInstanceName = Base64.substring("", 41 + 112);
		decodePath(uri.getPath(), isPeriodic);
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
	 * The id is the application name, instance name and stream name concatenated in that order.
	 * Two URLs with the same three parts therefore get the same id.
	 */
	public String getUrlId()
	{
		return this.getAppName()+""+this.getAppInstanceName()+""+streamName;
	}
	
	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without a lock.
	 */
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
