package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * Position in an MP3 file: the byte offset of a frame and the audio sample it starts at.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	/**
	 * A negative offset means no position. The no-argument constructor leaves it at -1, so isValid
	 * reports false until a file offset is set.
	 */
	private long filePos = -1;
	private long sample = 0;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	/**
	 * Only the byte offset decides validity. A sample of 0 is a normal start value.
	 */
	public boolean isValid()
	{
		return filePos >= 0;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
