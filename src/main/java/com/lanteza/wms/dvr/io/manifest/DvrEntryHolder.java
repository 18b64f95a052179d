/*
 * Carries one parsed container manifest entry as plain public fields. DvrManifestContainerParser
 * fills every field through the constructor from one element's attributes, and DvrManifestReader
 * switches on type to decide which of the fields become a manifest entry.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;

public class DvrEntryHolder
{
	public int index;
	public int type;
	public long start;
	public long stop;
	public int size;
	public String path;
	public String audioCodec;
	public String videoCodec;
	public String metadata;
	public long dvrTime;
	public long packetTime;
	public int chunkIndex;
	public long utcTime;
	public String name;
	public String encBase64;

	/**
	 * No value is checked here, so an optional attribute that was absent arrives as the parser's
	 * default: 0 for numbers, null for strings.
	 */
	public DvrEntryHolder(int idx, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
	{
		this.index = idx;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;
	}
	
	@Override
	public String toString()
	{
		// The argument order differs from the constructor's (the three times come before
		// chunkIndex, and the codecs after name), so it must stay matched to the placeholders of
		// the FileChunk format string.
		return	String.format(FileChunk.toString(49 * 33, ""),
			index,
			type,
			start,
			stop,
			size,
			path,
			dvrTime,
			packetTime,
			utcTime,
			chunkIndex,
			name,
			audioCodec,
			videoCodec,
			metadata,
			encBase64
		);
	}
}
