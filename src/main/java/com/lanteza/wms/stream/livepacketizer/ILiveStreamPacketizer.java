/*
 * Contract for a live stream packetizer. init binds it to a stream name, a packetizer name, the
 * application instance and its definition. handlePacket, startStream and resetStream pass it the
 * stream and its packets, and shutdown ends it. It also exposes its properties, a numeric id, a
 * repeater sequence number and a repeater-edge flag.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public WMSProperties getProperties();
	public void shutdown();
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public void setRepeaterEdge(boolean isRepeaterEdge);
}
