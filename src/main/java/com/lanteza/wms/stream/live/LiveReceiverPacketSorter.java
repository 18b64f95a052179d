package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Puts packets that arrive out of order back into timecode order. Each packet is held for the
 * sort window (measured on the time given when it was added) and is then released in absolute
 * timecode order; packets with equal timecodes keep their arrival order.
 */
public class LiveReceiverPacketSorter
{
	/**
	 * Kept in timecode order. Index i of addTimes is the add time of packet i, so both lists must
	 * always be changed together at the same index.
	 */
	private LinkedList<AMFPacket> packets = new LinkedList<AMFPacket>();
	private LinkedList<Long> addTimes = new LinkedList<Long>();

	public synchronized void addPacket(AMFPacket packet, long addTime)
	{
		long timecode = packet.getAbsTimecode();
		// Scans back from the tail to find the last packet with a timecode not above the new one.
		// The new packet goes right after it, so equal timecodes keep arrival order. If none is
		// found it goes to the front.
		ListIterator<AMFPacket> iter = packets.listIterator(packets.size());
		while (iter.hasPrevious())
		{
			if (iter.previous().getAbsTimecode() <= timecode)
			{
				iter.next();
				break;
			}
		}
		int index = iter.nextIndex();
		packets.add(index, packet);
		addTimes.add(index, new Long(addTime));
	}

	public void addAudio(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addVideo(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addData(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	/**
	 * Returns, in timecode order, the packets from the front that have been held for at least
	 * sortWindow; a younger packet at the front holds back the ones behind it.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends AMFPacket> List<T> getPackets(long currentTime, int sortWindow)
	{
		List<T> ret = new ArrayList<T>();
		// Only the front is checked. A packet added at 100 with sortWindow 500 leaves once
		// currentTime reaches 600.
		while (!addTimes.isEmpty() && addTimes.getFirst().longValue() + sortWindow <= currentTime)
		{
			addTimes.removeFirst();
			ret.add((T)packets.removeFirst());
		}
		return ret;
	}
}
