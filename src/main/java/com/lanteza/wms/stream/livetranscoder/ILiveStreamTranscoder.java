/*
 * Contract for a live stream transcoder. init binds it to a stream name, an alias, the application
 * instance and its definition. handlePacket and handleOnMetadata pass it packets, and metadata
 * with a timecode and a modified flag. resetStream, close and shutdown each take the stream.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	public void init(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem streamingItem);

	public boolean isTemplateLoaded();

	public LicenseHolder getLicenseHolder();

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);

	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long timecode, boolean isModified);

	public void resetStream(IMediaStream stream);

	public void close(IMediaStream stream);

	public void shutdown(IMediaStream stream);
}
