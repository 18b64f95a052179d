/*
 * A per-track packet handler. init() hands it its context and configuration item, canHandle() says
 * whether it takes a track, and startup() and shutdown() bracket a track. Each packet arrives as a
 * buffer slice with its sender address.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.net.SocketAddress;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public boolean canHandle(RTPTrack rtpTrack);
	public void startup(RTPTrack rtpTrack);
	public void shutdown(RTPTrack rtpTrack);
	public void handleRTPPacket(SocketAddress sockAddress, RTPTrack rtpTrack, byte[] rtpPacketBuf, int offset, int rtpPacketLen);
	public void handleRTCPPacket(SocketAddress sockAddress, RTPTrack rtpTrack, byte[] rtpPacketBuf, int offset, int rtpPacketLen);
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	/**
	 * Returns the handler that keeps this de-packetizer's reception statistics.
	 */
	public RTPReceiverReportHandler getReceiverReportHandler();
}
