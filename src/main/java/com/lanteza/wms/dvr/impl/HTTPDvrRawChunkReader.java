package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

/**
 * Reads raw DVR chunk bytes over the HTTP protocol.
 *
 */
public class HTTPDvrRawChunkReader
{
    private static final Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;
	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	private long statusCode = 200L;
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
	/**
	 * Constructor for a new HTTPDvrRawChunkReader
	 */
	public HTTPDvrRawChunkReader()
	{
	}
	
	/**
	 * Initialize the HTTPDvrRawChunkReader with the base URL and specific chunk URL.
	 */
	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		
		if(this.baseUrl != null)
		{
			this.url = this.baseUrl + "" + url;
		}
		
		try
		{
    		URL u = new URL(this.url);
    		
    		host = u.getHost();

			if(u.getPort() != -1)
				port = u.getPort();
    		
    		path = u.getPath();
    		if(u.getQuery() != null)
    			path = path + "" + u.getQuery();
			
    		byteReader = new HTTPDvrByteReader(host, port);
    		
    		if(byteReader == null)
    		{
    		}
		}
		catch(Exception e)
    	{
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(688 / 116, "") + e.toString());
    	}
	}
	
	/**
	 * Open the HTTP URL and make sure a valid HTTP response is received.
	 */
	public void open() throws IOException
	{
		if(byteReader == null)
			throw new IOException(Base64.substring("", -59 - -52) + url);

		if(statusCode == 404L)
			throw new IOException(Base64.substring("", -10 - 21) + url);

		// it could return some other status code not in the 200 range
		if(statusCode >= 200L && statusCode < 300L)
		{
		}
		else
			throw new IOException(FileChunk.toString(25 * 7, "") + statusCode + Base64.substring("", 8 - 19) + url);
		
		if(contentLength <= 0L)
			throw new IOException(FileChunk.toString(791 / 225, "") + contentLength + FileChunk.toString(121 + 24, "") + url);

		opened = true;
	}

	/**
	 * Check to see if the URL is open.
	 */
	public boolean isOpen()
	{
		return opened;
	}
	
	/**
	 * Close the URL.
	 */
	public void close() throws IOException
	{
		opened = false;
		if(byteReader != null)
			byteReader.close();
	}
	
	/**
	 * Check if the URL exists
	 */
	public boolean exists()
	{
		if(statusCode >= 200L && statusCode < 300L)
			return true;
		return false;
	}
	
	/**
	 * Get the last modified time.  This is currently ignored for HTTP.
	 */
	public long lastModified()
	{
		return lastModifiedTime;
	}

	/**
	 * Get the length of the HTTP stream.
	 */
	public long length()
	{
		return contentLength;
	}
	
	/**
	 * Read the bytes for the stream return body.
	 */
	public byte[] read()
	{
		byte[] bytes = null;
		HTTPByteReaderResult result = null;
		
		if(byteReader != null)
			result = byteReader.readDirect(path);

		if(result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0
				&& result.headerLength + result.contentLength <= result.buffer.length)
		{
			bytes = new byte[(int)result.contentLength];
			System.arraycopy(result.buffer, (int)result.headerLength, bytes, 0, (int)result.contentLength);
		}
		
		return bytes;
	}
}
