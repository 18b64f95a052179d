/*
 * Wraps a raw metadata payload and shows its length and a short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data;
	
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}

	public String toString()
	{
		// A null payload is reported as length 0.
		return String.format(FileChunk.toString(45*11, ""), new Object[] {data == null ? 0 : data.length, DebugUtils.formatBytesShort(data)});
	}
	
}
