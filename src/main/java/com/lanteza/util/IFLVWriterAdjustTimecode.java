/*
 * Hook given data, its type and a timecode, returning the buffer to use.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer data, int type, long timecode);
}
