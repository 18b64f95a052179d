/*
 * Holds one sample's duration, size, flags and composition offset.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TrunDataRecord
{
	public int duration;
	public int size;
	public int ctts;
	public int sampleFlags;
	
	/**
	 * The arguments take sampleFlags before ctts, unlike the order the fields are declared in.
	 */
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}
	
	public String toString()
	{
		return String.format(Base64.substring("", 4 - -26), new Object[] {duration, size, sampleFlags, ctts});
	}
}
