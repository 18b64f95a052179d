package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

/**
 * HTTP response wrapper class.  Hands the provider's headers, status and body to the response written back to the client.
 */
public class HTTPResponse implements IHTTPResponse
{
	/**
	 * Every method forwards straight to this message, so it must be non-null before any call.
	 */
	private RtmpResponseMessage responseMessage = null;

	public HTTPResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setHeader(String key, String value)
	{
		responseMessage.setHeader(key, value);
	}

	public void setResponseCode(int responseCode)
	{
		responseMessage.setResponseCode(responseCode);
	}

	public OutputStream getOutputStream()
	{
		return responseMessage.getOutputStream();
	}

	/**
	 * Delegates to the wrapped message; this wrapper adds no logic of its own.
	 */
	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}
}
