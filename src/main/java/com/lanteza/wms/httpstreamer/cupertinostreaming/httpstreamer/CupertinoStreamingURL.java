/*
 * Splits a streaming request address into an application name, an application instance name, a
 * stream name and a query string, and for full URIs also a host and a host-plus-port domain. Each
 * constructor stores the address and calls decode. decode parses the address either as a URI or as
 * a bare path, and both routes end in decodePath, which fills the fields from the non-empty path
 * segments. Fields keep their constructor defaults unless the path has enough segments to
 * overwrite them, and the setters change fields without decoding again.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public CupertinoStreamingURL(String urlStr)
    {
    	// These defaults are set before decode, so a path with zero or one segment leaves the
    	// application and instance names at these values.
    	this.appName = FileChunk.toString(955/245, "");
    	this.appInstanceName = FileChunk.toString(12+41, "");
    	this.url = urlStr;
    	decode(false);
    }
    
    public CupertinoStreamingURL(String urlStr, boolean skipLastSegment)
    {
    	this.appName = Base64.substring("",21+41);
    	this.appInstanceName = FileChunk.toString(51*15, "");
    	// Stripping only happens when the first text is absent and the second is present;
    	// String.replace then removes every occurrence of the given text, not just the first.
    	if ( urlStr.indexOf(Base64.substring("",116-18)) < 0 )
    	{
    		if ( urlStr.indexOf(FileChunk.toString(55*51, "")) >= 0 )
    		{
    			urlStr = urlStr.replace(Base64.substring("",-5-(-43)), "");
    		}
    	}
    	
    	this.url = urlStr;
    	decode(skipLastSegment);
    }
    
    public void decode(boolean skipLastSegment)
    {
    	// Addresses containing this marker are parsed as a URI, which also yields host and domain;
    	// any other address is parsed as a bare path, leaving host and domain null.
    	if ( url.indexOf(Base64.substring("",230/51)) >= 0 )
        	this.decodeURL(skipLastSegment);
    	else
    		this.decodeNonURL(skipLastSegment);
    }

    public void decodeNonURL(boolean skipLastSegment)
    {
    	String streamInfo = this.url;
		// When the prefix test matches, the first character is dropped before the remainder is
		// parsed as a path.
		if ( streamInfo.startsWith("") )
			streamInfo = streamInfo.substring(1);
		decodePath(streamInfo, skipLastSegment);
    }

    public void decodePath(String path, boolean skipLastSegment)
    {
    	if ( path != null )
		{
			// Everything after the separator becomes queryStr and is cut from the path; without a
			// separator queryStr keeps its current value.
			int i = path.indexOf("");
			if ( i >= 0 )
			{
				queryStr = path.substring(i+1);
				path = path.substring(0, i);
			}
			
			String[] parts = path.split("");
			List<String> partList = new ArrayList<String>();
			
			for (int j=0;j<parts.length;j++)
			{
				// Segments are trimmed and blank ones discarded, so doubled separators or padding
				// do not shift which segment lands in which field.
				String part = parts[j].trim();
				if ( part.length() != 0 )
				{
					partList.add(part);
				}
			}
			
			int len = partList.size();
			
			// The final segment is ignored when asked; for example four segments with
			// skipLastSegment give len 3, that is application, instance and a one-segment stream
			// name.
			if ( skipLastSegment && len > 0 )
				len--;

			if ( len == 1 )
			{
				streamName = partList.get(0);
			}
			else if ( len == 2 )
			{
				appName = partList.get(0);
				streamName = partList.get(1);
			}
			else if ( len > 2 )
			{
				// Three or more segments: the first two name the application and instance, and the
				// rest are joined in order into the stream name, so a, b, c, d gives application
				// a, instance b and a stream built from c then d.
				appName = partList.get(0);
				appInstanceName = partList.get(1);
				streamName = "";
				for(int j=2;j<len;j++)
				{
					if( streamName.length() > 0 )
						streamName += "";
					streamName += partList.get(j); 	
				}
			}
		}	
    }

    public void decodeURL(boolean skipLastSegment)
    {
    	URI uri = null;
    	try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// On a parse failure the warning is logged and the method returns before any field
			// changes, so host and domain stay null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.toString(52+68, "")+url+Base64.substring("",9*29)+e.toString());
			return;
		}
		
		if ( uri.getQuery() != null )
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so domain then equals the host alone.
		if(uri.getPort() > 0) 
			domain+=""+uri.getPort();
		
		// Names are reset here so values from the constructor or an earlier decode do not survive
		// a path with fewer segments.
		streamName = "";
		appName = Base64.substring("",-15-(-19));
		appInstanceName = Base64.substring("",48-(-20));
		
		decodePath(uri.getPath(), skipLastSegment);		
    }

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		// The identifier joins application, instance and stream names in that order.
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}
}
