/*
 * Holds the shared state of an IRandomAccessReader and leaves opening, reading and file metadata
 * to subclasses. init only records the names, seek and getFilePointer store and return pos without
 * touching any file, and getPath joins basePath and mediaName.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

// keeps the names, the position and the direction of a reader
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected long pos = 0;
	/**
	 * Starts at 1; setDirecton stores any value without checking it.
	 */
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long position)
	{
		// Only records the position; nothing here moves a file handle.
		this.pos = position;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getPath()
	{
		// With basePath "/media" and mediaName "a.mp4" this gives "/media/a.mp4" where the
		// separator is "/"; mediaExtension is never appended.
		return basePath == null ? mediaName : new java.io.File(basePath, mediaName).getPath();
	}
}
