/*
 * Holds a DRM system id and extra data for a track.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	// the system id as a GUID string: 8-4-4-4-12 upper case hex digits
	public String getSystemIdAsString()
	{
		// Anything but exactly 16 bytes yields null; e.g. the bytes 0x01 to 0x10 give
		// 01020304-0506-0708-090A-0B0C0D0E0F10.
		if (systemId == null || systemId.length != 16)
			return null;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < systemId.length; i++)
		{
			if (i == 4 || i == 6 || i == 8 || i == 10)
				buf.append('-');
			// Masking keeps negative bytes at two digits, e.g. -1 prints FF.
			buf.append(String.format("%02X", systemId[i] & 0xff));
		}
		return buf.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
