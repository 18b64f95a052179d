/*
 * The packet queue and the frame counters have no locking of their own; the encode map instead
 * synchronizes on itself. decoderSentFrames counts the frames handed to the decoder.
 * decoderCurrentFrame is the oldest frame not yet freed. Their difference is the number of ring
 * buffers in use.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * What the audio and video sessions share: the queue of source packets waiting to be decoded, and the ring
 * of decoder buffers. Frame n goes into buffer n % decoderTotalFrames; a buffer is free again once every
 * encoder that takes the frame has marked it done.
 */
public class TranscoderSessionMediaBase<E extends TranscoderSessionEncodeBase>
{
	protected Object lock = new Object();
	protected LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	protected Map<String, E> encodes = new HashMap<String, E>();
	protected Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	protected int decoderTotalFrames = 1;
	protected long decoderSentFrames = 0;
	protected long decoderCurrentFrame = 0;
	protected int decoderFilter = 0;
	protected int encoderCount = 0;
	protected int passThroughCount = 0;

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		packets.add(packetHolder);
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		return packets.peek();
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		return packets.poll();
	}

	public long getDecoderNextFrame()
	{
		// Example: with 4 buffers, 10 sent and current 6, all 4 are in use, so -1 means none is
		// free; once current reaches 7, frame 10 goes into buffer 10 % 4 = 2.
		if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
			return -1;
		return decoderSentFrames;
	}

	public boolean isDecoderWorkWaiting()
	{
		return packets.size() > 0 && getDecoderNextFrame() >= 0;
	}

	public void incDecoderSentFrames()
	{
		decoderSentFrames++;
	}

	public void incDecoderCurrentFrame()
	{
		// Never moves past the sent count, so the number of buffers in use cannot go negative.
		if (decoderCurrentFrame < decoderSentFrames)
			decoderCurrentFrame++;
	}

	public void addEncoderFrameCounter(long decoderFrame, int count)
	{
		// The count is how many encoders must mark this frame done before its buffer is freed.
		encoderFrameCounters.put(new Long(decoderFrame), new Integer(count));
	}

	public void markEncoderFrameDone(long decoderFrame)
	{
		Long key = new Long(decoderFrame);
		Integer count = encoderFrameCounters.get(key);
		// While more than one encoder is still outstanding, only the count drops.
		if (count != null && count.intValue() > 1)
		{
			encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
			return;
		}
		// The last mark removes the counter. current then moves past every frame that has no
		// counter left, so frames finished out of order are freed together. Example: with 5 and 6
		// pending, finishing 6 first leaves current at 5. Finishing 5 then moves it on to 7.
		encoderFrameCounters.remove(key);
		while (decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(new Long(decoderCurrentFrame)))
			decoderCurrentFrame++;
	}

	public void markEncoderAllFramesDone()
	{
		// Drops every counter and frees every buffer at once.
		encoderFrameCounters.clear();
		decoderCurrentFrame = decoderSentFrames;
	}

	public int getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		// Clamped to at least 1, so the buffer index modulus and the in-use limit are never zero.
		this.decoderTotalFrames = Math.max(1, decoderTotalFrames);
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	protected E putEncode(E encode)
	{
		synchronized(encodes)
		{
			encodes.put(encode.getName(), encode);
		}
		return encode;
	}

	public E getEncode(String name)
	{
		synchronized(encodes)
		{
			return encodes.get(name);
		}
	}

	public List<E> getEncodes()
	{
		synchronized(encodes)
		{
			// Returns a copy, so callers can iterate without holding the map's lock.
			return new ArrayList<E>(encodes.values());
		}
	}
}
