/*
 * Holds one sequence number and formats it as text for debugging.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{
	public int sequence = 0;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}

	public String toString()
	{
		return String.format(Base64.substring("", 40-46), new Object[] {sequence});
	}
}
