package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * The HTTP streamers' response: the same hand-over to the response message as HTTPResponse.
 */
public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		// Only forwards the message; this subclass keeps no fields of its own.
		super(rtmpResponse);
	}
}
