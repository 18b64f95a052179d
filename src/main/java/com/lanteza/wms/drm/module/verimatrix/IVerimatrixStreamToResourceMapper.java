/*
 * Maps a stream name to the resource and key rotation settings to use, either for an HTTP
 * streaming session or for a live packetizer, after init is given the application instance.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);

	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino cupertinoSession);

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer streamPacketizer);
}
