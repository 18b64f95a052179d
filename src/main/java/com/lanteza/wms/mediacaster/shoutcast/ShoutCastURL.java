/*
 * Holds a stream source's host, port, path and optional query, and renders them as one location
 * string.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;

public class ShoutCastURL
{
	private String ip = null;
	/**
	 * -1 until a port is set.
	 */
	private int port = -1;
	private String path = null;
	private String query = null;
	
	public ShoutCastURL(String ip, int port, String path)
	{
		this.ip = ip;
		this.port = port;
		this.path = path;
	}

	public String getIp() 
	{
		return ip;
	}

	public void setIp(String ip) 
	{
		this.ip = ip;
	}

	public String getPath() 
	{
		return path;
	}

	public String getPathWithQuery() 
	{
		// The '?' separator is added only when a query exists, so a null query leaves the path
		// unchanged.
		return path + ((query == null) ? "" : ("?" + query));
	}

	public void setPath(String path) 
	{
		this.path = path;
	}

	public int getPort() 
	{
		return port;
	}

	public void setPort(int port) 
	{
		this.port = port;
	}
	
	public String toString()
	{
		return FileChunk.toString(258 / 83, "") + ip + ":" + port + path + ((query == null) ? "" : ("?" + query));
	}

	public String getQuery() 
	{
		return query;
	}

	public void setQuery(String query) 
	{
		this.query = query;
	}
}
