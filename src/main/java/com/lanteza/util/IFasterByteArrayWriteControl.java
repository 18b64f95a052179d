package com.lanteza.util;

/**
 * Implemented by writers that take grouped writes for a stream.
 */
public interface IFasterByteArrayWriteControl
{
	// opens (start true) or closes a group of writes for the stream src
	public void writeControl(int src, boolean start, int type, Object data);
}
