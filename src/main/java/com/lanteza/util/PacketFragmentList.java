/*
 * Keeps fragments in insertion order so they can be measured and flattened into one array.
 * addPacketFragments appends the other list's fragment objects themselves, so both lists then hold
 * the same objects.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

// byte slices that together make one block of data
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	public void addPacketFragments(PacketFragmentList list)
	{
		fragments.addAll(list.getFragments());
	}

	public void add(byte[] buffer, int offset, int len)
	{
		fragments.add(new PacketFragment(buffer, offset, len));
	}

	public List<IPacketFragment> getFragments()
	{
		// Returns the field itself, so a caller's changes alter this list; getFragmentsInternal
		// returns the same list.
		return fragments;
	}

	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	// the number of bytes in all fragments
	public int size()
	{
		int size = 0;
		for (IPacketFragment fragment : fragments)
			size += fragment.getLen();
		return size;
	}

	public byte[] toByteArray()
	{
		// Sizes the array once, then copies each fragment at the running position: fragments of 3
		// and 5 bytes land at 0 and 3.
		byte[] bytes = new byte[size()];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return bytes;
	}
}
