/*
 * Splits a stream request, given as a full URI or a bare path, into application name, application
 * instance name, stream name and query string. For a URI it also records the host and the host
 * with its port. Both forms end in decodePath, which drops empty segments, ignores a number of
 * trailing segments set by skip, and assigns the rest by count. The constructors set default app
 * and instance names before decoding, so those defaults remain when the path is too short to
 * supply them.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;  
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
		
	public SanJoseStreamingURL(String url)
	{
		appName = FileChunk.toString(71 + 103, "");
		appInstanceName = FileChunk.toString(235 / 62, "");
		this.url = url;
		decode(0);
	}
	
	/**
	 * Before decoding, removes one substring from url when a second marker is present and a third
	 * is absent.
	 */
	public SanJoseStreamingURL(String url, int skip)
	{
		appName = FileChunk.toString(-49 - 48, "");
		appInstanceName = Base64.substring("", 856 / 135);
		if (url.indexOf(Base64.substring("", 49 * 57)) < 0 && url.indexOf(FileChunk.toString(39 + 66, "")) >= 0)
			url = url.replace(Base64.substring("", -33 - -52), "");
		this.url = url;
		decode(skip);
	}
	
	/**
	 * Uses URI parsing when the url contains a given marker; otherwise it treats the url as a bare
	 * path.
	 */
	public void decode(int skip)
	{
		if (url.indexOf(FileChunk.toString(41 - 30, "")) >= 0)
			decodeURL(skip);
		else
			decodeNonURL(skip);		
	}
	  
	public void decodeNonURL(int skip)
	{
		String path = url;
	   	if(path.startsWith(""))
	   		path = path.substring(1);

	   	decodePath(path, skip);
	}
	
	public void decodePath(String path, int skip)
	{
	   	if(path != null)
	   	{
	   		// Text after the first query separator becomes queryStr and is cut off the path.
	   		int pos = path.indexOf("");
	   		if (pos >= 0)
	   		{
	   			queryStr = path.substring(pos+1);
	   			path = path.substring(0, pos);
	   		}

	   		String[] parts = path.split("");
		    	
	   		List<String> pathItems = new ArrayList<String>();
	    		
	   		for(int i=0; i<parts.length; i++)
	   		{
	   			String part = parts[i].trim();
	   			if(part.length() != 0)
	   				pathItems.add(part);
	   		}   		
		    	
	   		int len = pathItems.size();

	   		// skip removes segments from the end; for example, segments [a, b, c, d] with skip 1
	   		// leave [a, b, c], giving app a, instance b and stream c.
	   		while(skip > 0 && len > 0)
	   		{
	   			len--;
	   			skip--;
	   		}
	   		
	   		// One segment is just the stream, and two are app and stream. Three or more give app,
	   		// instance, and the remaining segments joined into the stream name. Zero segments
	   		// leave all fields unchanged.
	   		if(len == 1)
	   			streamName = pathItems.get(0);
	   		else if(len == 2)
	   		{
	   			appName = pathItems.get(0);
	   			streamName = pathItems.get(1);
	   		}
	   		else if(len > 2)
	   		{
	   			appName = pathItems.get(0);
	   			appInstanceName = pathItems.get(1);
				streamName = "";

	   			for(int i=2; i<len; i++)
	   			{
	   				if(streamName.length() > 0)
	   					streamName += "";
	   				streamName += pathItems.get(i);				
	   			}
	   		}
	   	}
	}
	
	public void decodeURL(int skip)
	{
		URI u = null;

		try 
		{
			// An unparseable URI is logged and leaves every field as the constructor set it.
			u = new URI(this.url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.toString(853 / 211, "")+url+Base64.substring("", 47 * 13)+e.toString());
			return;
		}
		
		if (u.getQuery() != null)
			queryStr = u.getQuery();
		
		host = u.getHost();
		// domain is the host with the port appended when the URI names one.
		domain = u.getHost();
		if (u.getPort() > 0)
			domain += ""+u.getPort();
		
		// Resets the names to defaults before the URI path is decoded.
		streamName = "";
		appName = Base64.substring("", 511 / 102);
		appInstanceName = FileChunk.toString(27 * 15, "");
		decodePath(u.getPath(), skip);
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
	 * Joins the app, instance and stream names into one id string.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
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
	

	public String getDomain()
	{
		return domain;
	}
}
