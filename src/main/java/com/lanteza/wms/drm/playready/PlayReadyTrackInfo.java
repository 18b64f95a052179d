/*
 * Mutable holder for one track's protection settings: data type, algorithm id, IV size and key id.
 * The algorithm id starts at 0, the same value as ALGORITHMID_NONE. The key id array is stored and
 * returned by reference.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo
{
	private String dataType = Base64.substring("", 72 - 9);
	private int algorithmId = 0;
	private int ivSize = 0;
	private byte[] keyId =null;
	
	public String getDataType()
	{
		return dataType;
	}
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	public int getAlgorithmID()
	{
		return algorithmId;
	}
	public void setAlgorithmID(int algorithmId)
	{
		this.algorithmId = algorithmId;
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
		return keyId;
	}
	public void setKeyID(byte[] keyId)
	{
		this.keyId = keyId;
	}
}
