/*
 * Holds the HTTP response for a Command Interface request, defaulting to status 200. It uses the
 * same case-insensitive header lookup as the request message: headers keeps the exact names, and
 * headerNameIndex maps lower-cased names to them.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{

	private String protocolStr = Base64.substring("", 53 * 33);
	private int responseCode = 200;
	private Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> headerNameIndex = new HashMap<String, String>();
	private byte[] body = null;
	
	private byte[] encryptionKey = null;

	public CommandInterfaceResponseMessage()
	{
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
		headerNameIndex.put(name.toLowerCase(), name);
	}

	public String getHeader(String name)
	{
		String value = null;
		String key = headerNameIndex.get(name.toLowerCase());
		if (key != null)
		{
			value = headers.get(key);
		}
		return value;
	}

	/**
	 * Returns a copy, so callers cannot change the header set through it.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(headers.keySet());
		return nameSet;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}
	
	/**
	 * Encodes the text with the charset named by the FileChunk lookup. If encoding fails, or body
	 * is null, the exception is swallowed and the previous body stays in place.
	 */
	public void setBody(String body)
	{
		try
		{
			this.body = body.getBytes(FileChunk.toString(509/(7*12),""));
		}
		catch(Exception e)
		{
		}
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
	

}
