package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// bytes a null terminated string takes in a bootstrap (abst) box
	public static int getABSTStringLength(String str)
	{
		// The +1 is the terminating zero byte, so a null or empty string still takes 1 byte.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// the FLV tag of a packet: tag header (type, size, timestamp, stream id), data, previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		int size = packet.getSize();
		long timecode = holder.getTimecode();
		byte[] tag = new byte[11 + size + 4];
		tag[0] = (byte)holder.getType();
		tag[1] = (byte)(size >> 16);
		tag[2] = (byte)(size >> 8);
		tag[3] = (byte)size;
		// The timestamp is written as its low 24 bits, then its top 8 bits in byte 7. Bytes 8 to
		// 10 stay zero.
		tag[4] = (byte)(timecode >> 16);
		tag[5] = (byte)(timecode >> 8);
		tag[6] = (byte)timecode;
		tag[7] = (byte)(timecode >> 24);
		System.arraycopy(packet.getData(), 0, tag, 11, size);
		// The trailing tag size counts the 11-byte header plus the data. For example, 100 data
		// bytes give 111.
		int tagSize = 11 + size;
		tag[tag.length - 4] = (byte)(tagSize >> 24);
		tag[tag.length - 3] = (byte)(tagSize >> 16);
		tag[tag.length - 2] = (byte)(tagSize >> 8);
		tag[tag.length - 1] = (byte)tagSize;
		return tag;
	}
}
