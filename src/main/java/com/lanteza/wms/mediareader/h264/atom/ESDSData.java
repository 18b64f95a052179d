package com.lanteza.wms.mediareader.h264.atom;

/**
 * An esds box: the MPEG-4 decoder config descriptor and its decoder specific info.
 */
public class ESDSData
{
	/**
	 * All fields are public and start at zero; specData stays null until assigned.
	 */
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
