/*
 * Plain mutable per-parse state with no synchronization: a client id (-1 until set), an index
 * buffer size, the reader for the index file, a reference counter, and audio and video parse flags
 * (both on by default). It also keeps a running track index that parses hand out.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and counters for one parse of an MP4 file.
 */
public class QTParseContext
{
	private int clientId = -1;
	private int indexBufferSize = 0;
	private IRandomAccessReader indexFilePtr = null;
	private int indexRefCount = 0;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private int trackIndex = 0;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	/**
	 * Sample tables read lazily from the file count here; the file stays open while any does.
	 */
	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	/**
	 * Returns the current index and then advances it, so successive calls give 0, 1, 2 and so on.
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}
}
