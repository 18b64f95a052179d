package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the RTMPT "fcs" requests (such as the ident request a client sends before opening a tunnel):
 * this server has no identity to report, so the answer is 404 Not Found and the client goes on to open.
 */
public class FCSRequestAdapter
{
	/**
	 * The request and its body are ignored; only the status code is set.
	 */
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		response.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
