/*
 * Maps a timecode to its chunk group's identifier and start time, under a settable group duration.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long timecode);
	public long calculateChunkGroupTime(long timecode);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
}
