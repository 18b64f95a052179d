/*
 * Splits a stream address into host, domain, application name, instance name, stream name and
 * query string. Both constructors set default names and then call decode, which sends strings
 * containing a marker to decodeURL and all others to decodeNonURL. decodeURL parses with
 * java.net.URI to take the host, port and query, then hands the path to decodePath, and
 * decodeNonURL also ends in decodePath. decodePath assigns the names from the path segments, so
 * every route sets the names there.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL {
	
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
	
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	private String domain;

	public DvrStreamingURL(String url) 
	{
		this.appName = Base64.substring("", 4);
		this.appInstanceName = Base64.substring("", 3);
		this.queryStr = "";
		this.host = null;
		this.domain = null;
		
		this.url = url;
		decode(0);
	}
	
	public DvrStreamingURL(String url, int basePathSegments) 
	{
		this.appName = FileChunk.toString(2565, "");
		this.appInstanceName = FileChunk.toString(118, "");
		this.queryStr = "";
		this.host = null;
		this.domain = null;
		
		// A url without the protocol marker is treated as relative:
		// strip the prefix from it, then decode
		if (url.indexOf(FileChunk.toString(1107, "")) < 0) {
			if (url.indexOf(Base64.substring("", 6)) >= 0) {
				url = url.replace(Base64.substring("", 2109), "");
			}
		}
		// The stored url is the possibly shortened one, so getUrl returns it rather than the
		// argument as given.
		this.url = url;
		decode(basePathSegments);
	}
	
	public void decode(int basePathSegments)
	{
		if (!(this.url.indexOf(FileChunk.toString(3339, "")) < 0)) {
			// Full URL
			decodeURL(basePathSegments);
		} else {
			decodeNonURL(basePathSegments);
		}
	}
	
	// Drop the first character if the path starts with the prefix
	public void decodeNonURL(int pathSegments)
	{
		String path = this.url;
		if (path.startsWith(""))
			path = path.substring(1);	
		
		decodePath(path, pathSegments);
	}
	
	public void decodePath(String path, int pathSegments)
	{
		
		if (path != null) {

			int pos = path.indexOf("");
			if (pos >= 0) {
				this.queryStr = path.substring(pos + 1);
				path = path.substring(0, pos);
			}

			String [] urlSegments = path.split("");
			List<String> filteredSegments = new ArrayList<String>();
			
			// Segments are trimmed and blank ones dropped, so empty pieces and spaces do not count
			// toward the segment count.
			for(int i=0; i < urlSegments.length; i++) {
				String segment = urlSegments[i];
				segment = segment.trim();
				if (segment.length() == 0)
					continue;
				filteredSegments.add(segment);
			}
			
			// Trailing segments are dropped only by lowering segCount; for segments a, b, c, d
			// with pathSegments 1, segCount becomes 3 and the names become app a, instance b,
			// stream c. If pathSegments reaches or exceeds the count, segCount is 0 and no name
			// changes.
			int segCount = filteredSegments.size();
			
			// Ignore the given number of trailing segments
			while (pathSegments > 0 && segCount > 0 ) {
				segCount--;
				pathSegments--;
			}

			String appStream = "";
			
			if (segCount == 1){
				// Assume just a streamname and will use defaults
				this.streamName = filteredSegments.get(0);
			} else if (segCount == 2) {
				// Assume that the first is an appname
				this.appName = filteredSegments.get(0);
				this.streamName = filteredSegments.get(1);
			} else if (segCount > 2) {
				// Assume first is appname, and sec is instance name
				this.appName = filteredSegments.get(0);
				this.appInstanceName = filteredSegments.get(1);
				// Segments from the third up to segCount are joined back into the stream name, so
				// a stream name can span several segments.
				appStream = ""; 
				// Get the rest of the segments
				for (int j = 2; j < segCount; j++) {
					if (appStream.length() > 0)
						appStream += "";
					appStream += filteredSegments.get(j);
				}
				this.streamName = appStream;
			}
			
		}
	}
	
	
	public void decodeURL(int basePathSegments) 
	{
		URI uri = null;

		try {
			uri = new URI(this.url);
		} catch (Exception exn) {
			// A URL that URI rejects is logged and left undecoded; the names keep whatever values
			// they had.
			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.toString(5, "") + this.url + Base64.substring("", 45) + exn.toString());
			return;
		}
		if (uri.getQuery() != null) {
			this.queryStr = uri.getQuery();
		}
		this.host = uri.getHost();
		this.domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so the domain then equals the host.
		if (uri.getPort() > 0)
			this.domain += "" + uri.getPort();
		
		// Names are reset to defaults here because decodePath only overwrites those its segment
		// count reaches.
		this.streamName = "";
		this.appName = Base64.substring("", 527);
		this.appInstanceName = Base64.substring("", 5);
		
		String path = uri.getPath();
		decodePath(path, basePathSegments);
	}
	
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * @return the streamName
	 */
	public String getStreamName() {
		return streamName;
	}
	
	/**
	 * @param streamName the streamName to set
	 */
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}
	
	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	/**
	 * @return the appInstanceName
	 */
	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}
	
	/**
	 * The id is built from the current names on each call, so the setters change it.
	 */
	public String getUrlId()
	{
		return this.getAppName() + "" + this.getAppInstanceName() + "" + this.streamName;
	}
	
	synchronized public String getQueryStr() {
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}


	public String getDomain() {
		return domain;
	}




	@Override
	public String toString()
	{
		String ret = String.format(FileChunk.toString(817, ""), host, domain, appName, appInstanceName, streamName, queryStr, url);
		return ret;
	}
	
	
}
