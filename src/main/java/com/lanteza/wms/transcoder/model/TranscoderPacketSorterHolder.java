/*
 * Carries one packet's fragments, with its type and timecode, through the sorter session until the
 * session hands it back to the sender that queued it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragmentList;

public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int type = 0;
	public long packetTimecode = 0;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int type, long packetTimecode)
	{
		this.sender = sender;
		this.type = type;
		this.packetTimecode = packetTimecode;
	}

	/**
	 * The range is copied first, so the caller may reuse or overwrite its own buffer as soon as
	 * this returns.
	 */
	public void addFragment(byte[] buffer, int offset, int len)
	{
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		fragmentList.add(copy, 0, len);
	}
}
