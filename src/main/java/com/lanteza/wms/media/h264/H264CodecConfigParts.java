package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The sequence and picture parameter sets of an AVC decoder configuration record.
 */
public class H264CodecConfigParts
{
	/**
	 * Only the first SPS of a record is kept, while every PPS is kept in record order.
	 */
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	/**
	 * Profile, constraint flags and level of the SPS as six hex digits (SDP profile-level-id).
	 */
	public String getProfileLevelIdStr()
	{
		if (sps == null || sps.length < 4)
			return null;
		// These are bytes 1 to 3 after the NAL header byte. For example, 64 00 1f is High profile,
		// level 3.1.
		return String.format("%02x%02x%02x", sps[1] & 0xff, sps[2] & 0xff, sps[3] & 0xff);
	}

	/**
	 * The SPS and PPSs in base64, comma separated (SDP sprop-parameter-sets).
	 */
	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		StringBuffer sb = new StringBuffer(Base64.getEncoder().encodeToString(sps));
		for (byte[] pps : ppss)
			sb.append(",").append(Base64.getEncoder().encodeToString(pps));
		return sb.toString();
	}
}
