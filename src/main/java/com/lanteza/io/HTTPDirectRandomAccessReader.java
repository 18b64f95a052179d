/*
 * Random-access reader for a file served over plain HTTP. init builds the URL from the name,
 * adding an optional prefix from the media reader properties and, conditionally, the extension. It
 * then parses host, port and path, creates an HTTPByteReader and issues one HEAD request, caching
 * status, length and last-modified time. open only checks those cached values and makes no
 * request. Each read issues one ranged request at the inherited pos and copies the body bytes out
 * of the result.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader reader = null;
	/**
	 * Stays 80 unless the URL names an explicit port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	
	private boolean opened = false;
	/**
	 * Defaults to 200. If head returns null, the status stays 200 but fileLength stays -1, so open
	 * still fails on the length check.
	 */
	private long httpStatus = 200;
	private long fileLength = -1;
	private long lastModifiedTime = -1;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String name, String fullExt, String extension)
	{
		super.init(appInstance, stream, name, fullExt, extension);

		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			urlPrefix = props.getPropertyStr(Base64.substring("", 41 * 57), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}

		int protocolIndex = fullExt.lastIndexOf("");
		int portIndex = fullExt.lastIndexOf("");
		boolean addExtension = false;
		// The extension is appended when portIndex is negative, or when it lies before a
		// non-negative protocolIndex.
		if (portIndex < 0)
			addExtension = true;
		else if (protocolIndex >= 0 && portIndex < protocolIndex)
			addExtension = true;
		
		if (addExtension)
			fullExt += ""+extension;
		
		url = fullExt;
		if (urlPrefix != null)
			url = urlPrefix + ""+ fullExt;
		
		try
		{
			URL u = new URL(url);
			if (u != null)
			{
				host = u.getHost();
				if (u.getPort() != -1)
					port = u.getPort();
				
				path = u.getPath();
				
				// The query is appended to the path so that it is sent with every HEAD and range
				// request.
				if (u.getQuery() != null)
					path += ""+u.getQuery();
				
				reader = new HTTPByteReader(host, port);
				if (reader != null)
				{
					// head returns an array indexed by the HEADINDEX_ constants; a null result
					// leaves the defaults in place.
					long[] httpHeaders = reader.head(path);
					if (httpHeaders != null)
					{
						httpStatus = httpHeaders[HTTPByteReader.HEADINDEX_STATUS];
						fileLength = httpHeaders[HTTPByteReader.HEADINDEX_CONTENTLENGTH];
						lastModifiedTime = httpHeaders[HTTPByteReader.HEADINDEX_LASTMODIFIED];				
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(Base64.substring("", 91 + 17)+e.toString());
		}
	}
	
	/**
	 * Checks run in order: no reader, then 404, then any other non-2xx status (for example 301),
	 * then a length of zero or less.
	 */
	public void open() throws IOException
	{
		if (reader == null)
			throw new IOException(Base64.substring("", 77 - 20)+url);
			
		if (httpStatus == 404)
			throw new IOException(Base64.substring("", 85 + 93)+url);
		
		if (httpStatus < 200 || httpStatus >= 300)
			throw new IOException(FileChunk.toString(41 - 29, "")+httpStatus+FileChunk.toString(1272 / 246, "")+url);	
		
		if (fileLength <= 0)
			throw new IOException(Base64.substring("", 48 - 31)+fileLength+Base64.substring("", 33 * 49)+url);
		
		opened = true;
	}

	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if (reader != null)
			reader.close();
	}

	/**
	 * Reflects only the status cached by init; nothing is re-queried.
	 */
	public boolean exists()
	{
		return (httpStatus >= 200 && httpStatus < 300);
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return fileLength;
	}

	public int read(byte[] data, int offset, int length)
	{
		int bytesRead = 0;
		
		if (opened && reader != null)
		{
			// Clamps the request to the bytes that remain: with fileLength 1000, pos 900 and
			// length 200, only 100 are requested.
			if (pos + length > fileLength)
				length = (int)(fileLength-pos);

			if (length > 0)
			{
				HTTPByteReaderResult result = reader.read(path, pos, length);
				if (result != null && result.buffer != null && result.contentLength > 0)
				{
					// The copy is limited by the body length reported, by the requested length,
					// and by the bytes actually in the buffer after the header.
					long copyLength = result.contentLength;
					if (copyLength > length)
						copyLength = length;
					long available = result.buffer.length - result.headerLength;
					if (copyLength > available)
						copyLength = available;
					if (copyLength > 0 && result.headerLength >= 0)
					{
						System.arraycopy(result.buffer, (int)result.headerLength, data, offset, (int)copyLength);
						// pos advances only by the bytes copied, so a short read leaves the next
						// read starting right after them.
						pos += (int)copyLength;
						bytesRead += copyLength;
					}
				}
			}
		}
				
		// Returns 0 when the reader is not open, at end of file, or when no body arrived.
		return bytesRead;
	}

}
