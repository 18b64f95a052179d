package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Map;

// hands the packets of a live stream, in order, to the live stream packetizers named for it; each packetizer is created on the first packet
public class LiveStreamPacketizerRunner extends LiveStreamRunnerBase<ILiveStreamPacketizer>
{
	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> liveStreamPacketizers)
	{
		this.items = liveStreamPacketizers;
	}

	protected void deliver(Map.Entry<String, ILiveStreamPacketizer> entry, AMFPacket packet)
	{
		ILiveStreamPacketizer packetizer = entry.getValue();
		if (packetizer == null)
		{
			// A null packet never creates a packetizer; with none present there is nothing to
			// reset.
			if (packet == null)
				return;
			// If this returns null the packet is dropped, and the next packet tries again.
			packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), entry.getKey(), true);
			if (packetizer == null)
				return;
			// Written back into the map entry so later packets reuse this packetizer and
			// startStream runs only once.
			entry.setValue(packetizer);
			packetizer.startStream(stream);
		}
		if (packet == null)
			packetizer.resetStream(stream);
		else
			packetizer.handlePacket(stream, packet);
	}
}
