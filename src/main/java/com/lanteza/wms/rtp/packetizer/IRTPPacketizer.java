/*
 * Contract for a packetizer that turns a stream's AMF packets into RTP output for one track. init
 * binds it to an application instance and RTP session. extractStreamInfo and getDescribeInfo read
 * codec data from a packet and its codec config packet. handleAMFPacket and flushPackets write to
 * an output stream and return an int, and getNextSequence hands out sequence numbers.
 */
package com.lanteza.wms.rtp.packetizer;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket codecConfigPacket);
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet, AMFPacket codecConfigPacket, int defaultId, int defaultTimescale);
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long absTimecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);
	public void setRTPWrapped(boolean isRTPWrapped);
	public int getNextSequence();
}
