/*
 * MediaStreamRecordWriter queues batches of packet lists and passes them, oldest first, to an
 * IMediaWriter on whatever thread runs it. add packs a batch's nine arguments into a map under
 * fixed keys and appends it to pending. run repeatedly takes the head of the queue under the
 * object lock, writes it after releasing the lock, and returns once the queue is empty, clearing
 * running and notifying one waiter. When a batch is flagged updateDuration, the writer's duration
 * is copied into the duration field.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	boolean running= false;
	private IMediaStream stream = null;
	/**
	 * Holds one map per batch, in the order add was called.
	 */
	private List pending = null;
	private long duration = 0;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		this.pending = new ArrayList();
		this.writer = writer;
	}
	
    public void run()
    {
        try
		{
			while (true)
			{
				List listAudioPackets = null;
				List listAudioTimecodes = null;
				
				List listVideoPackets = null;
				List listVideoTimecodes = null;
				
				List listDataPackets = null;
				List listDataTimecodes = null;
				
				List listBufferLengths = null;
				
				boolean newSegment = false;

				boolean updateDuration = false;

				synchronized (this)
				{
					// An empty queue ends the thread. running becomes false, and notify wakes one
					// thread waiting on this object's monitor.
					if (pending.size() <= 0)
					{
						running = false;
						notify();
						return;
					}
				
					Map map = (Map)pending.get(0);
					listAudioPackets = (List)map.get(Base64.substring("", 29 * 59));
					listAudioTimecodes = (List)map.get(FileChunk.toString(1297 / 233, ""));
					listVideoPackets = (List)map.get(FileChunk.toString(-29 - -46, ""));
					listVideoTimecodes = (List)map.get(FileChunk.toString(-18 - -46, ""));
					listDataPackets = (List)map.get(Base64.substring("", 13 * 7));
					listDataTimecodes = (List)map.get(Base64.substring("", 71 + 86));
					listBufferLengths = (List)map.get(Base64.substring("", -36 - -2));
					newSegment = (Boolean)map.get(FileChunk.toString(828 / 130, ""));
					updateDuration = (Boolean)map.get(FileChunk.toString(-58 - -3, ""));
					// The head is removed only after all of its entries have been read, so batches
					// are written in the order they were added.
					pending.remove(0);
				}	
				
				// The write happens after the lock is released, so other code synchronizing on
				// this object is not held up by it.
				writer.writePackets(listAudioPackets, listAudioTimecodes, listVideoPackets, listVideoTimecodes, listDataPackets,
						listDataTimecodes, listBufferLengths, newSegment, updateDuration);
					
				// Only batches flagged updateDuration refresh duration; any other batch leaves the
				// last value in place.
				if (updateDuration)
					duration = writer.getDuration();
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop after it is logged, and the batches still in pending are
			// not written.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.substring("", -19 - 58) +e.toString());
			e.printStackTrace();
		}
    }
    
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}
	
	public void add(List listAudioPackets, List listAudioTimecodes, List listVideoPackets, List listVideoTimecodes, List listDataPackets, List listDataTimecodes, 
									List listBufferLengths, boolean newSegment, boolean updateDuration)
	{
		// Each batch gets its own map. The keys here must match the ones read in run, because a
		// missing flag would unbox from null there and throw.
		Map map = new HashMap();
		
		map.put(FileChunk.toString(358 / 69, ""), listAudioPackets);
		map.put(FileChunk.toString(97 + 47, ""), listAudioTimecodes);
		
		map.put(FileChunk.toString(8 - -42, ""), listVideoPackets);
		map.put(Base64.substring("", 103 + 11), listVideoTimecodes);
		
		map.put(FileChunk.toString(18 + 31, ""), listDataPackets);
		map.put(FileChunk.toString(247 / 48, ""), listDataTimecodes);
		
		map.put(Base64.substring("", 16 + 66), listBufferLengths);

		map.put(FileChunk.toString(5 * 35, ""), new Boolean(newSegment));

		map.put(Base64.substring("", 40 + 73), new Boolean(updateDuration));
		pending.add(map);
	}
	
}
