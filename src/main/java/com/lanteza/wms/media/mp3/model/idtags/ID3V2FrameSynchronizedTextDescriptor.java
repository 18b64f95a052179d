package com.lanteza.wms.media.mp3.model.idtags;

/**
 * One text of a synchronized text (SYLT) frame and the timecode it shows at.
 */
public class ID3V2FrameSynchronizedTextDescriptor
{
	/**
	 * Both fields are set only by the constructor, and no setters exist.
	 */
	private long timecode = 0;
	private String value = null;

	public ID3V2FrameSynchronizedTextDescriptor(long timecode, String value)
	{
		this.timecode = timecode;
		this.value = value;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getValue()
	{
		return value;
	}
}
