/*
 * Answers an authenticated HTTP request with a short body that holds one version line twice inside
 * fixed fragments; the line joins the product name, release version and build number.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base {
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Built once and used in both places, so the two copies always match.
		String rtmpVersion = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.substring("", 11 - -25) + ReleaseInfo.getBuildNumber();
		
		String s =
		FileChunk.toString(970 / 147, "") + rtmpVersion +
		Base64.substring("", 39 - -8) + rtmpVersion +		
		FileChunk.toString(124 + 77, "");
		
    	try
		{
    		resp.getOutputStream().write(s.getBytes());
		}
    	catch(Exception e)
		{
			// A write failure is only logged, and nothing else is sent.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.substring("", 801 / 194) + e.toString());
		}	
	}

}
