/*
 * Holds an inclusive range of integer indexes; a negative start or a start past the end marks it
 * empty, so the default -1..-1 range is empty.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class IndexRange {
	private static final Class<IndexRange> logClass = IndexRange.class;

	private int startIndex = -1; // Set first to -1
	private int endIndex = -1;
	
	public int getStartIndex() {
		return startIndex;
	}
	
	public IndexRange() {
		startIndex = -1;
		endIndex = -1;
	}

	public int getEndIndex() {
		return endIndex;
	}
	
	/**
	 * Both ends are inclusive: 3..7 contains 3 and 7 but not 8.
	 */
	public boolean isInRange(int index) {
		if (isEmpty())
			return false;
		
		if (index < startIndex || index > endIndex)
			return false;
		
		return true;
	}
	
	/**
	 * An end below the start is raised to the start, so (5, 3) becomes the single-index range
	 * 5..5.
	 */
	public IndexRange(int _startIndex, int _endIndex) {
		startIndex = _startIndex;
		
		if (_endIndex < _startIndex)
			_endIndex = _startIndex;
		
		endIndex = _endIndex;
	}

	/**
	 * Takes the larger start and the smaller end, e.g. 2..10 with 5..20 gives 5..10; an empty
	 * input gives an empty range.
	 */
	public static IndexRange intersection(IndexRange rangeA, IndexRange rangeB )
	{
		if (rangeA.isEmpty() || rangeB.isEmpty())
			return new IndexRange();
		
		int _startIndex = Math.max(rangeA.getStartIndex(), rangeB.getStartIndex());
		int _endIndex = Math.min(rangeA.getEndIndex(), rangeB.getEndIndex());
		
		return new IndexRange(_startIndex, _endIndex);
	}
	
	public boolean isEmpty() {
		if (startIndex < 0 || startIndex > endIndex)
			return true;

		return false;
	}

	public String toString() {
		return String.format(FileChunk.toString(2109, ""), Base64.substring("", 4), startIndex, endIndex);
	} 

}
