/*
 * Checks, through its assertions, that LiveReceiverPacketSorter takes audio, video and data
 * packets with their arrival times and returns them ordered by absolute timecode, holding all of
 * them back until the given window has passed.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	/**
	 * Builds a packet with no body; only its type and absolute timecode are checked here.
	 */
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 0);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/**
	 * Renders packets as "type@timecode" joined by spaces, so an empty list gives "".
	 */
	private static String timecodes(List<AMFPacket> packets)
	{
		StringBuilder ret = new StringBuilder();
		for (AMFPacket packet : packets)
			ret.append(packet.getType()).append('@').append(packet.getAbsTimecode()).append(' ');
		return ret.toString().trim();
	}

	@Test
	public void releasesPacketsInTimecodeOrderOnceTheWindowHasPassed()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addVideo(packet(9, 40), 1000);
		sorter.addAudio(packet(8, 23), 1010);
		sorter.addData(packet(18, 40), 1020);
		sorter.addVideo(packet(9, 0), 1100);

		// the late packet with timecode 0 sorts first and holds back the others until its window passes
		assertEquals("", timecodes(sorter.<AMFPacket>getPackets(1300, 250)));
		// At 1350 the packet added at 1100 is 250 past, so all four come out; on the tie at 40
		// video precedes data.
		assertEquals("9@0 8@23 9@40 18@40", timecodes(sorter.<AMFPacket>getPackets(1350, 250)));
		// Packets already returned do not come back, however late the call.
		assertEquals("", timecodes(sorter.<AMFPacket>getPackets(5000, 250)));
	}
}
