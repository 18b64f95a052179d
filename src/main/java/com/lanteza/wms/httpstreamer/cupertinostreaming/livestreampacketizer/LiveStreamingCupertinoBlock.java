package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

// a run of bytes of a live chunk
public class LiveStreamingCupertinoBlock extends PacketFragment
{
	/**
	 * This adds nothing to PacketFragment; the type marks fragments held in a chunk's block list.
	 */
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
