package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

/**
 * An adaption class that interfaces with the HTTPProviders.
 * Wraps the request and response and passes them to the first
 * IHTTPProvider in the host port's list that can handle the request.
 *
 */
public class HTTPRequestAdapter {
	/**
	 * Delivers HTTP requests to the HTTP request providers.
	 *
	 * @param requestMessage The data for the incoming request, including the URL, headers and parameters.
	 * @param responseMessage The data for the response that will be written back to the client
	 */
    public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
        HostPort hostPort = requestMessage.getHostPort();
        List<IHTTPProvider> httpProviders = hostPort != null ? hostPort.getHttpProviders() : null;

        if (httpProviders == null)
            return;

        HTTPRequest request = new HTTPRequest(requestMessage);
        HTTPResponse response = new HTTPResponse(responseMessage);

        String path = requestMessage.getPath();
        Iterator<IHTTPProvider> httpProviderItr = httpProviders.iterator();
        while (httpProviderItr.hasNext()) {
            try {
                IHTTPProvider httpProvider = httpProviderItr.next();
                if (httpProvider != null) {
                    // if this is an instance of IHTTPProvider2 then ask whether it can handle this path
                    boolean canHandle = true;
                    if (httpProvider instanceof IHTTPProvider2) {
                        IHTTPProvider2 httpProvider2 = (IHTTPProvider2)httpProvider;
                        canHandle = httpProvider2.canHandle(path);
                    }

                    if (canHandle) {
                        // if we can handle this request then invoke the callback and then we are done
                        httpProvider.onHTTPRequest(requestMessage.getVHost(), request, response);
                        return;
                    }
                }
            } catch (Exception ex) {
                WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(FileChunk.toString(1481/225,"") + ex.toString());
                ex.printStackTrace();
            }
        }
    }
}
