package com.lanteza.util;

/**
 * Takes bytes that may be kept by reference instead of copied.
 */
public interface IFasterByteArrayWriteReference
{
	// isReference: the caller leaves the bytes unchanged, so they need not be copied
	public void write(byte[] buf, int offset, int len, boolean isReference);
}
