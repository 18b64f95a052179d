package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one fragment write: the start offsets of the boxes that are still open, whose sizes
 * are written when they close.
 */
public class MP4FragmentWriterContext
{
	/**
	 * Used as a stack: the last offset pushed is the first popped, so nested boxes close innermost
	 * first.
	 */
	private List<Integer> startLocs = new ArrayList<Integer>();

	public void pushStartLoc(int loc)
	{
		startLocs.add(Integer.valueOf(loc));
	}

	public int popStartLoc()
	{
		// Throws if nothing was pushed, so every pop must match an earlier push.
		return startLocs.remove(startLocs.size() - 1).intValue();
	}
}
