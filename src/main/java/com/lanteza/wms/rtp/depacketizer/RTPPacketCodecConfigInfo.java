/*
 * Holds one sps array and a list of ppss arrays; both stay null until assigned.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
