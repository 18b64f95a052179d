/*
 * Collects a fragment's per-sample encryption data: add writes each result's IV and any sub-sample
 * table into a pending buffer, then flushes it into a new fragment, while counting samples and
 * total bytes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// the sample encryption data of one fragment: per sample its IV and, for video, its sub-sample entries (2 bytes clear, 4 bytes encrypted)
public class PlayReadySampleData
{
	private int algorithmId = 1;	// AES CTR
	/**
	 * Stays at this default until an IV is added, after which it holds the length of the last IV
	 * seen.
	 */
	private int ivLen = 8;
	private byte[] keyId = null;
	/**
	 * Set once any sample brings sub-sample entries and never cleared afterwards.
	 */
	private boolean subSamples = false;
	private int count = 0;
	private int size = 0;
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public void add(PlayReadyEncryptionResult result)
	{
		byte[] iv = result.getIv();
		if (iv != null)
		{
			pending.write(iv, 0, iv.length);
			ivLen = iv.length;
		}
		List<int[]> segments = result.getSegments();
		if (segments.size() > 0)
		{
			subSamples = true;
			byte[] buf = new byte[6];
			// The entry count takes 2 bytes, then each entry 2 bytes clear and 4 bytes encrypted;
			// e.g. two entries take 2 + 2*6 = 14 bytes.
			BufferUtils.intToByteArray(segments.size(), buf, 0, 2);
			pending.write(buf, 0, 2);
			for (int[] segment : segments)
			{
				BufferUtils.intToByteArray(segment[0], buf, 0, 2);
				BufferUtils.intToByteArray(segment[1], buf, 2, 4);
				pending.write(buf, 0, 6);
			}
		}
		// A sample is counted even when it adds no bytes.
		count++;
		flush();
	}

	public void flush()
	{
		// Empty pending data adds no fragment, so size and the fragment list stay unchanged.
		if (pending.size() == 0)
			return;
		byte[] data = pending.toByteArray();
		pending.reset();
		fragments.add(new PacketFragment(data, 0, data.length));
		size += data.length;
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
