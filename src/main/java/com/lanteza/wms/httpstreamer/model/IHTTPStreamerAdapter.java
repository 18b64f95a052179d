/*
 * Declares an HTTP streaming adapter. It is configured through its setters and init, matched to
 * request paths by canHandle, and given each request and response with its MINA IoSession. It can
 * also shut down one session of an application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void setProperties(WMSProperties properties);
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public void setVHost(IVHost vhost);
	public void init();
	public String getID();
	public void setID(String iD);
	public boolean canHandle(String httpPath);
	public int getIdleFrequency();
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
}
