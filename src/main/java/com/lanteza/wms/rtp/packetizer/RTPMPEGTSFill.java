package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * Stuffing bytes (0xFF) for the adaptation field of a transport stream packet, as long as a whole packet.
 */
public class RTPMPEGTSFill
{
	/**
	 * Callers here only copy slices from this array, so a write into it would corrupt every later
	 * stuffing run.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}
