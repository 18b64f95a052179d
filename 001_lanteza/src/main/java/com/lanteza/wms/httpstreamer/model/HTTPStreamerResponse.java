package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage rtmpResponse = null;

	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
	}

	public void setHeader(String key, String value)
	{
		rtmpResponse.setHeader(key, value);
	}

	public void setResponseCode(int responseCode)
	{
		rtmpResponse.setResponseCode(responseCode);
	}

	public OutputStream getOutputStream()
	{
		return rtmpResponse.getOutputStream();
	}

	public int getHeaderSize()
	{
		return rtmpResponse.getHeaderSize();
	}
}
