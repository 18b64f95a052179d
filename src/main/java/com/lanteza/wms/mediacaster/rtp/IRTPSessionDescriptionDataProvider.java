/*
 * Supplies session description data to a caster. init binds it to a MediaCaster.
 * getSessionDescriptionData takes an application instance, a path, an index, a disconnect handler
 * and the caster. doIdle takes the caster and returns a boolean, and RTP session start and stop
 * are reported to it.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String path, int idx, IRTPSessionDescriptionSessionHandler listener, IMediaCaster mediaCaster);
	public boolean doIdle(MediaCaster mediaCaster);
	public void sessionStart(RTPSession rtpSession);
	public void sessionStop(RTPSession rtpSession);
}
