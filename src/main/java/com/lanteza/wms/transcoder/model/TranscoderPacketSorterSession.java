/*
 * Holders from any number of senders collect in one pending list guarded by a single lock. The
 * submit timecode only ever rises, and it sets how far release has got. The thread's run loop
 * flushes every flushInterval milliseconds. shutdown makes the loop end with one last flush that
 * releases everything still pending.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Puts the encoded audio and video packets of all destinations back into timecode order: a packet is
 * handed back to its encoder (addSorterPacket) once the source has moved bufferSize milliseconds past it.
 */
public class TranscoderPacketSorterSession extends Thread
{
	private Object lock = new Object();
	private List<TranscoderPacketSorterHolder> pending = new ArrayList<TranscoderPacketSorterHolder>();
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = null;
	/**
	 * Starting at -1 puts the release limit at -751 with the default buffer, so nothing is
	 * released by timecode until a submit timecode arrives.
	 */
	private long lastSubmitTimecode = -1;
	private boolean running = true;

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	private void addSubmitTimecode(long timecode)
	{
		synchronized(lock)
		{
			// Only the highest timecode is kept, so a late or out-of-order submit never moves the
			// release limit back.
			if (timecode > lastSubmitTimecode)
				lastSubmitTimecode = timecode;
		}
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	public void addDataSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	/**
	 * The destination name is not used here; audio and video holders share one pending list.
	 */
	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(holder);
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(holder);
	}

	private void addPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			pending.add(holder);
		}
	}

	public void flush(boolean all)
	{
		List<TranscoderPacketSorterHolder> ready = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized(lock)
		{
			for (TranscoderPacketSorterHolder holder : pending)
			{
				// Example: with lastSubmitTimecode 2000 and bufferSize 750, holders stamped 1250
				// or earlier are released and later ones wait for a later flush.
				if (all || holder.packetTimecode <= lastSubmitTimecode - bufferSize)
					ready.add(holder);
			}
			pending.removeAll(ready);
		}
		// The batch is sorted and delivered outside the lock, so senders adding packets or
		// timecodes are not held up while addSorterPacket runs.
		Collections.sort(ready, new Comparator<TranscoderPacketSorterHolder>()
		{
			public int compare(TranscoderPacketSorterHolder a, TranscoderPacketSorterHolder b)
			{
				return Long.compare(a.packetTimecode, b.packetTimecode);
			}
		});
		for (TranscoderPacketSorterHolder holder : ready)
			holder.sender.addSorterPacket(holder);
	}

	public void shutdown()
	{
		running = false;
		// The interrupt cuts the current sleep short, so the loop sees running is false and
		// reaches the final flush without waiting out the interval.
		interrupt();
	}

	public void run()
	{
		while (running)
		{
			flush(false);
			try
			{
				Thread.sleep(flushInterval);
			}
			catch (InterruptedException e)
			{
			}
		}
		// Once the loop stops, every pending holder is released whatever its timecode.
		flush(true);
	}
}
