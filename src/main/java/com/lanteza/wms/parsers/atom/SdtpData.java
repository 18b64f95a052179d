/*
 * Pairs a version number with a raw byte payload for debug display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public int version = -1;
	public byte[] data;
	
	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}
	
	public String toString()
	{
		// data must not be null here, because its length is read directly.
		return String.format(Base64.substring("", 29*61), new Object[] {version, data.length, DebugUtils.formatBytesShort(data).replaceAll("\n","")});
	}
}
