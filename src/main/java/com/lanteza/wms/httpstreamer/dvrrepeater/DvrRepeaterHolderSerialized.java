package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A serialized DvrRepeaterHolder as sent to a repeater: a header part and a data part, with its timecode and packet type.
 */
public class DvrRepeaterHolderSerialized
{
	/**
	 * serialize fills only header, hoffset and hlen. data, doffset and dlen stay at null and 0
	 * there.
	 */
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
	public long timecode = 0;
	public int type = 0;

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}
