/*
 * Turns a data track sample's bytes, given as array, offset and size, into a returned byte array.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(QTAtomtrak dataTrack, byte[] packetDataBytes, int packetDataOffset, int packetDataSize);
}
