package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;
	
	public MediaCodecInfoBase()
	{
	}

	/**
	 * Creates a deep copy of the object
	 * @param mi	MediaCodecInfoBase object to be copied
	 */
	public void deepCopy(MediaCodecInfoBase mi)
	{
		type = mi.type;
		codecId = mi.codecId;
		codecConfig = null;
		if (mi.codecConfig != null)
		{
			codecConfig = new byte[mi.codecConfig.length];
			System.arraycopy(mi.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}

	/**
	 * Checks if two objects contain the same data
	 * @param mi	MediaCodecInfoBase object to be compared
	 * @return True if both objects contain the data, otherwise false
	 */
	public boolean equals(MediaCodecInfoBase mi)
	{
		if(mi == null)
			return false;
		
		return  (type == mi.type &&
			codecId == mi.codecId &&
			Arrays.equals(codecConfig, mi.codecConfig));
	}

	public int hashCode()
	{
        int hash = 17;
        hash = hash * 31 + type;
        hash = hash * 31 + codecId;
        hash = hash * 31 + Arrays.hashCode(codecConfig);
        return hash;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}
	
	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	/**
	 * Get size of serialized data in bytes
	 * @return size of serialized data in bytes
	 */
	public int getSerializeSize()
	{
		return 1+4+4+3+(codecConfig != null?codecConfig.length:0);
	}

	public int serialize(byte[] data, int offset)
	{
		data[offset] = (byte) 2;
		offset++;
		BufferUtils.intToByteArray(type, data, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(codecId, data, offset, 4);
		offset+=4;
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, data, offset, 3);
			offset+=3;
			System.arraycopy(codecConfig, 0, data, offset, codecConfig.length);
			offset+=codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, data, offset, 3);
			offset+=3;
		}
		
		return offset;
	}

	public int deserialize(byte[] data, int offset, int limit)
	{
		version = data[offset];
		offset++;
		type = BufferUtils.byteArrayToInt(data, offset, 4);
		offset+=4;
		codecId = BufferUtils.byteArrayToInt(data, offset, 4);
		offset+=4;
		int ccLen = BufferUtils.byteArrayToInt(data, offset, 3);
		offset+=3;
		if (ccLen > 0)
		{
		    codecConfig = new byte[ccLen];
		    System.arraycopy(data, offset, codecConfig, 0, ccLen);
			offset+=ccLen;
		}
		
		return offset;
	}

	/**
	 * Converts the codec information values to a codecs string
	 * @return	codecs string
	 */
	public String toCodecsStr()
	{
		return Base64.substring("", 4);
	}
	
}
