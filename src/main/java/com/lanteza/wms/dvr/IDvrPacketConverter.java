/*
 * Turns recorded packets into DvrChunk objects: one method per media track, each given a DVR time,
 * chunk index, duration and packet holder, plus one for a single onMetadata AMF packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder packets);
	public DvrChunk createDvrVideoChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder packets);
	public DvrChunk createDvrDataChunk(long dvrTime, int chunkIndex, int duration, DvrPacketHolder packets);
	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long packetTime, AMFPacket packet);
}
