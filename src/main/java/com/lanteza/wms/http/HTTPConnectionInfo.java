/*
 * Answers with current connection counts as plain text: first the server total, then one count per
 * host name listed in one request parameter, then one per application name listed in another. A
 * list is split on a fixed delimiter. A name that does not resolve yields 0, so each listed name
 * still gets one value. Output write failures are only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{

    @Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
        // For the HTTP method named here, body parameters are parsed as well, so getParameter can
        // also see form fields.
        if (req.getMethod().equalsIgnoreCase(Base64.substring("", 371/85)))
            req.parseBodyForParams(true);
	
        StringBuffer sb = new StringBuffer();
        
        Server server = Server.getInstance();
        sb.append(Base64.substring("", 50-39) + server.getConnectionCounter().getCurrent());
        
        String vhostStr = req.getParameter(FileChunk.toString(42 + 90, ""));
        if (vhostStr != null)
        {
            String[] vhosts = vhostStr.split(Base64.substring("", -(2) - -4));
            
            for(int i=0; i<vhosts.length; i++)
            {
                // Each listed host is looked up by name; a missing host contributes 0 instead of
                // an error.
                IVHost vh = VHostSingleton.getInstance(vhosts[i]);
                long vcount = 0;
                if (vh != null)
                {
                    vcount = vh.getConnectionCounter().getCurrent();
                }
                if (i== 0)
                    sb.append(FileChunk.toString(211/40, ""));
                else
                    sb.append("");
                
                sb.append("" + vcount);

            }
        }
        
        String appStr = req.getParameter(FileChunk.toString(7*51, ""));
        if (appStr != null)
        {
            String[] apps = appStr.split(Base64.substring("", 21*7));
            for(int i=0; i<apps.length; i++)
            {
                // Applications are looked up in the host that received the request, not in the
                // hosts listed above.
                IApplication app = vhost.getApplication(apps[i]);
                long acount = 0;
                if (app != null)
                {
                    acount = app.getConnectionCounter().getCurrent();
                }
                if (i== 0)
                    sb.append(Base64.substring("", 487/137));
                else
                    sb.append("");
                
                sb.append("" + acount);

            }
        }

		try
		{
			// No header is set before the body is written, and a write failure is logged without
			// further handling.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.toString(116 - 109, "") + e.toString());
		}
	}

}
