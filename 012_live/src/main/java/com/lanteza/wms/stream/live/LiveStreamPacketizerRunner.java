package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// hands the packets of a live stream, in order, to the live stream packetizers named for it; each packetizer is created on the first packet
public class LiveStreamPacketizerRunner implements Runnable
{
	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	private Map<String, ILiveStreamPacketizer> liveStreamPacketizers = null;
	private List<AMFPacket> packetQueue = new ArrayList<AMFPacket>();
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> liveStreamPacketizers)
	{
		this.liveStreamPacketizers = liveStreamPacketizers;
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(packet);
	}

	// a null entry in the queue stands for a reset of the stream's timecodes
	public void resetTimecodes()
	{
		queue(null);
	}

	private void queue(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetQueue.add(packet);
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			AMFPacket packet = null;
			synchronized (lock)
			{
				if (packetQueue.size() == 0 || ++cycleCount > maxCycleCount)
				{
					scheduled = packetQueue.size() > 0;
					if (scheduled)
						threadPool.execute(this);
					return;
				}
				packet = packetQueue.remove(0);
			}
			for (Map.Entry<String, ILiveStreamPacketizer> entry : liveStreamPacketizers.entrySet())
			{
				try
				{
					ILiveStreamPacketizer packetizer = entry.getValue();
					if (packetizer == null)
					{
						if (packet == null)
							continue;
						packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), entry.getKey(), true);
						if (packetizer == null)
							continue;
						entry.setValue(packetizer);
						packetizer.startStream(stream);
					}
					if (packet == null)
						packetizer.resetStream(stream);
					else
						packetizer.handlePacket(stream, packet);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("LiveStreamPacketizerRunner.run[" + entry.getKey() + "]: " + e.toString());
				}
			}
		}
	}
}
