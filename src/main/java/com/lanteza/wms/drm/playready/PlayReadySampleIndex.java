/*
 * Mutable record of a fragment's sample encryption data: file offset and size, flags, algorithm,
 * IV size and key id, each set and read through its own accessor without any checks.
 */
package com.lanteza.wms.drm.playready;

// where the sample encryption box of a fragment lies in the file, and the key values it carries
public class PlayReadySampleIndex
{
	/**
	 * A long byte offset in the file, so positions past 2 GB fit, while size is an int.
	 */
	private long filePos = 0;
	private int size = 0;
	private int flags = 0;
	private int algorithmID = 0;
	/**
	 * The IV size is 8 bytes until it is set.
	 */
	private int ivSize = 8;
	private byte[] keyID = null;
	private boolean localKeyId = false;

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}
}
