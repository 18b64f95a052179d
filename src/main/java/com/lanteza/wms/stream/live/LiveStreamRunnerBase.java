/*
 * Packets and timecode resets share one queue guarded by a lock. The first queued entry puts this
 * runner on the thread pool, and the scheduled flag keeps a single run delivering at a time, which
 * preserves order. run delivers at most maxCycleCount entries per pool task, then resubmits itself
 * if any remain. An exception from one item is logged without stopping delivery to the rest.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// hands the packets of a live stream, in order and on the thread pool, to each item named for it
public abstract class LiveStreamRunnerBase<T> implements Runnable
{
	protected ThreadPool threadPool = null;
	protected IMediaStream stream = null;
	protected Map<String, T> items = null;
	private List<AMFPacket> packetQueue = new ArrayList<AMFPacket>();
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;

	public LiveStreamRunnerBase(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	// a null packet stands for a reset of the stream's timecodes
	protected abstract void deliver(Map.Entry<String, T> entry, AMFPacket packet);

	public void handlePacket(AMFPacket packet)
	{
		queue(packet);
	}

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
				// With 25 queued, the 21st pass fails the count check after 20 deliveries, so the
				// task resubmits and the next one delivers the last 5.
				if (packetQueue.size() == 0 || ++cycleCount > maxCycleCount)
				{
					scheduled = packetQueue.size() > 0;
					if (scheduled)
						threadPool.execute(this);
					return;
				}
				packet = packetQueue.remove(0);
			}
			for (Map.Entry<String, T> entry : items.entrySet())
			{
				try
				{
					deliver(entry, packet);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(getClass()).error(getClass().getSimpleName() + ".run[" + entry.getKey() + "]: " + e.toString());
				}
			}
		}
	}
}
