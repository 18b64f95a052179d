/*
 * Contract for a media caster. init binds it to a stream item, a caster definition, an application
 * instance, an id and a stream extension. Players register and unregister against it, and MINA
 * sessions report when they open and close. A watchdog call and a forced reset act on it. Shutdown
 * takes a flag that marks a reset.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.IoSession;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String id, String streamExt);
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public void shutdown(boolean isReset);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public boolean doWatchdog();
	public void forceReset();
	public int getIdleTimeout();
	public MediaCasterItem getMediaCasterDef();
	public String getMediaCasterId();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public int getMediaCasterType();
	public IMediaStream getStream();
	public IVHost getVHost();
}
