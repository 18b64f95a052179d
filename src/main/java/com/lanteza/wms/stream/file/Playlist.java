/*
 * Ordered list of playlist nodes, appended at the end, removed by name and read by index, with
 * null for an index outside the list.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public void remove(String name)
	{
		// Walks backward so removing an entry doesn't shift the ones still to check; every node
		// with the name goes.
		for (int i = nodes.size() - 1; i >= 0; i--)
		{
			if (nodes.get(i).getName().equals(name))
				nodes.remove(i);
		}
	}

	public void clear()
	{
		nodes.clear();
	}

	public PlaylistNode get(int index)
	{
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public int size()
	{
		return nodes.size();
	}
}
