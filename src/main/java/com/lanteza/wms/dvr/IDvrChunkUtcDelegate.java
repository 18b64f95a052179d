/*
 * Chooses a UTC time for a chunk from its reference timecode and from the first audio and video
 * packets with their times.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public long determineUtcTime(long referenceTimecode, long firstAudioUtc, long firstAudioPacketUtc, AMFPacket firstAudioPacket, long firstVideoUtc, long firstVideoPacketUtc, AMFPacket firstVideoPacket);
}
