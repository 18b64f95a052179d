/*
 * Holds the header values of a DVR chunk: a version, four start positions, a duration, a bitrate
 * and an optional encryption holder. All numeric fields default to 0.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

public class UUIDDvrHeaderData
{
	public int version = 0;
	public long dvrStart = 0;
	public long realStart = 0;
	public long packetStart = 0;
	public long packetStart90 = 0;
	public int duration = 0;
	public int bitrate = 0;
	public DvrEncryptionInfoHolder encrypts;
	
	public UUIDDvrHeaderData(int version, long dvrStart, long realStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts)
	{
		this.version = version;
		this.dvrStart = dvrStart;
		this.realStart = realStart;
		this.packetStart = packetStart;
		this.packetStart90 = packetStart90;
		this.duration = duration;
		this.bitrate = bitrate;
		this.encrypts = encrypts;
	}

	
	public String toString()
	{
		// Prints all eight fields in declaration order. encrypts appears through its own toString,
		// or as "null".
		return String.format(Base64.substring("", 19*41), new Object[] {version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts});
	}
}
