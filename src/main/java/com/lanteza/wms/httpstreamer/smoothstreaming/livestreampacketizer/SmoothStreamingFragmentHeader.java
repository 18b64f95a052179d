/*
 * Wraps a single PacketFragment of header bytes, which stays null until setHeaderData is called.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

public class SmoothStreamingFragmentHeader 
{
	private PacketFragment headerData = null;
	
	public SmoothStreamingFragmentHeader()
	{
	}
	
	public PacketFragment getHeaderData()
	{
		return headerData;
	}
	
	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
