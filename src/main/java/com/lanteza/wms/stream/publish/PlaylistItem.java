/*
 * Holds one playlist entry. Name, start and length are fixed when the item is built, while the
 * position index can be changed later through setIndex. toString joins the index, name, start and
 * length with fixed text pieces into one line.
 */
package com.lanteza.wms.stream.publish;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	private int index = 0;

	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * This is the only mutator, so an item can be renumbered without being rebuilt.
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}

	public String toString()
	{
		StringBuffer outStr = new StringBuffer();
		outStr.append(com.lanteza.io.FileChunk.toString(16 - -36, ""));

		outStr.append(com.lanteza.io.FileChunk.toString(13 + 47, "")+this.index+"");
		outStr.append(com.lanteza.io.FileChunk.toString(29 - -20, "")+this.name+com.lanteza.util.Base64.substring("", -13 - -37));

		outStr.append(com.lanteza.util.Base64.substring("", 53 * 7)+this.start + "");
		outStr.append(com.lanteza.io.FileChunk.toString(1186 / 210, "")+this.length+"");

		outStr.append("");

		return outStr.toString();
	}
}
