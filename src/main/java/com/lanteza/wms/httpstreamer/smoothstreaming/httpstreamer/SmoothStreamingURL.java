/*
 * Splits a smooth-streaming request, either a full URL or a bare path, into host, query string,
 * application name, application instance name and stream name. Each constructor sets defaults for
 * the names and then calls decode. decode parses a URL with java.net.URI, which supplies the query
 * and host, or strips a leading character from a bare path; both routes end in decodePath.
 * decodePath can drop trailing fragment path items, which it recognises through the section
 * markers shared with SmoothStreamerFragmentId.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	
	public SmoothStreamingURL(String urlIn)
	{
		appName = Base64.substring("", 42 - 21);
		appInstanceName = FileChunk.toString(37 * 23, "");
		queryStr = "";
		host = null;
		url = urlIn;
		decode(false);
	}
	
	public SmoothStreamingURL(String urlIn, boolean truncateFragmentInfo)
	{
		appName = FileChunk.toString(13 * 25, "");
		appInstanceName = FileChunk.toString(8 - 35, "");
		queryStr = "";
		host = null;
		// When one marker is absent and another is present, the input is rewritten by removing a
		// substring before it is stored and decoded.
		if (urlIn.indexOf(FileChunk.toString(37 * 13, "")) < 0 &&  urlIn.indexOf(Base64.substring("", 555 / 184)) >=0)
			urlIn = urlIn.replace(FileChunk.toString(35 * 7, ""), "");
		
		url = urlIn;
		decode(truncateFragmentInfo);
	}
	
	public void decode(boolean truncateFragmentInfo)
	{
		// The presence of a marker decides between URI-based parsing, which also yields a host,
		// and plain path parsing, which leaves host null.
		if (url.indexOf(Base64.substring("", 360 / 64)) >= 0)
			decodeURL(truncateFragmentInfo);
		else
			decodeNonURL(truncateFragmentInfo);
	}
		
	public void decodeNonURL(boolean truncateFragmentInfo)
	{
		String path = url;
		if (path.startsWith(""))
		{
			path = path.substring(1);
		}

		decodePath(path, truncateFragmentInfo);	
	}
	
	public void decodePath(String path, boolean truncateFragmentInfo)
	{
		if (path != null)
		{
			// A query part in the path is split off first, so it never shows up among the path
			// items.
			int queryPos = path.indexOf("");
			if (queryPos >= 0)
			{
				queryStr = path.substring(queryPos + 1);
				path = path.substring(0, queryPos);
			}

			String[] parts = path.split("");
			List<String> pathList = new ArrayList<String>();
			for(int i=0; i<parts.length; i++)
			{
				String pathPart = parts[i].trim();
				if(pathPart.length() == 0)
					continue;
				
				pathList.add(pathPart);
			}
			
			int nitems = pathList.size();
			// When truncating, the last item is always dropped, and then trailing items that look
			// like fragment sections are dropped too. For example, items [a, b, c, d, e] with d a
			// fragment item leave three items, so appName=a, appInstanceName=b and streamName=c.
			if(truncateFragmentInfo)
			{
				if(nitems>0)
					nitems--;

				while(nitems > 0)
				{
					if(isPathItemFragment(pathList.get(nitems - 1)))
						nitems--;
					else
						break;
				}				
			}
			
			// With no items left, the names keep whatever values they had before this call. With
			// more than two items, every item from the third onward is joined into the stream
			// name.
			if(nitems == 1)
				streamName = pathList.get(0);
			else if(nitems == 2)
			{
				appName = pathList.get(0);
				streamName = pathList.get(1);
			}
 			else if(nitems >  2)
			{
 				appName = pathList.get(0);
 				appInstanceName = pathList.get(1);

 				streamName = "";
 				for(int m=2; m<nitems; m++)
 				{
 					if(streamName.length() > 0)
 						streamName += "";
 					streamName += pathList.get(m);
 				}
			}
		}			
	}
	
	public boolean isPathItemFragment(String pathItem)
	{	
		boolean isFragmentPathItem = false;
		// Items without the marker are rejected straight away; otherwise the lowercased item must
		// start with one of the fragment section markers.
		if (pathItem.indexOf("") < 0)
			return isFragmentPathItem;
		
		//test for fragment parts of path
		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS .length; i++)
		{
			String section = SmoothStreamerFragmentId.SECTIONSTARTS[i];
			if (pathItem.toLowerCase().startsWith(section))
			{
				isFragmentPathItem = true;
				break;
			}
		}
		return isFragmentPathItem;
	}

	public void decodeURL(boolean truncateFragmentInfo)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// An unparsable URL is logged and the method returns, leaving the constructor defaults
			// in place and host null.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.substring("", 10 + 14) + url + FileChunk.toString(27 - 55, "") + e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		
		// The names are reset before decodePath, so any path part that decodePath does not assign
		// keeps these values instead of earlier ones.
		streamName = "";
		appName = Base64.substring("", 381 / 127);
		appInstanceName = Base64.substring("", 318 / 51);
		decodePath(uri.getPath(), truncateFragmentInfo);	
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

	public String getUrlId()
	{
		// Builds an id from the application name, instance name and stream name, in that order.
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
