package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// hands the packets of a live stream, in order, to the DVR recorders named for it; each recorder is started on its first packet
public class LiveStreamDvrRunner implements Runnable
{
	private ThreadPool threadPool = null;
	private IMediaStream stream = null;
	private Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = null;
	private Set<ILiveStreamDvrRecorder> started = new HashSet<ILiveStreamDvrRecorder>();
	private List<AMFPacket> packetQueue = new ArrayList<AMFPacket>();
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> liveStreamDvrs)
	{
		this.liveStreamDvrs = liveStreamDvrs;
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
			for (Map.Entry<String, ILiveStreamDvrRecorder> entry : liveStreamDvrs.entrySet())
			{
				try
				{
					ILiveStreamDvrRecorder recorder = entry.getValue();
					if (recorder == null)
						continue;
					if (started.add(recorder))
						recorder.startStream(stream);
					if (packet == null)
						recorder.resetStream(stream);
					else
						recorder.handlePacket(stream, packet);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("LiveStreamDvrRunner.run[" + entry.getKey() + "]: " + e.toString());
				}
			}
		}
	}
}
