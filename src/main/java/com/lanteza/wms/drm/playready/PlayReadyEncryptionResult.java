package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

// one encrypted sample: its IV, its data (clear and encrypted pieces) and, for video, the clear/encrypted byte counts of each NAL unit
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	private List<int[]> segments = new ArrayList<int[]>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * Each call records one NAL unit. Add them in sample order, because PlayReadySampleData writes
	 * them in list order.
	 */
	public void addSegment(int clearLen, int encryptedLen)
	{
		segments.add(new int[] {clearLen, encryptedLen});
	}

	public List<int[]> getSegments()
	{
		return segments;
	}
}
