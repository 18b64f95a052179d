/*
 * Holds one run of samples: its version, its flags, an optional data offset and first-sample flags
 * (-1 when absent), and one record per sample.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// Copies the given records into this object's own list, so records must not be null.
		this.records.addAll(records);
	}
	
	
	public String toString()
	{
		int numRecords = this.records.size();
		String ret = String.format(Base64.substring("", 1272/242), new Object[] {version, flags, numRecords, 
				(dataOffset == -1 ? "" : (Base64.substring("", 43*49)+dataOffset+" ")),
				(firstSampleFlags == -1 ? "" : (String.format(Base64.substring("", 32+63), firstSampleFlags)))});
		// After the header line, each record's text is appended followed by a separator string.
		for (int i = 0; i < numRecords; i++)
		{
			ret = ret+records.get(i).toString()+Base64.substring("", 10 - -10);			
		}
		return ret;
	}

}
