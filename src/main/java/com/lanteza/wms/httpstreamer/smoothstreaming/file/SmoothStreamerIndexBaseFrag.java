package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// one fragment of a file track: start and end timecode (end < 0 when not known)
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	/**
	 * Defaults to -1, so a fragment built without an end reads as having no known end.
	 */
	public long endTimecode = -1;

	/**
	 * Both values are stored as given; nothing checks that the end follows the start.
	 */
	public SmoothStreamerIndexBaseFrag(long timecode, long endTimecode)
	{
		this.timecode = timecode;
		this.endTimecode = endTimecode;
	}
}
