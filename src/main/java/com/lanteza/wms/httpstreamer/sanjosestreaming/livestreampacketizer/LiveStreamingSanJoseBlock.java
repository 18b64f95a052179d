package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

// a run of bytes of a live chunk
public class LiveStreamingSanJoseBlock extends PacketFragment
{
	/**
	 * Only hands buffer, offset and len on to PacketFragment; adds no state of its own.
	 */
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
