package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * <p>The recommended buffer size tells the player what buffer size can be used for optimal playback.</p>
 * <p>It is especially useful for streaming files, where the buffer must not be too small to avoid buffer under-runs, and to large to avoid unnecessary delays. If there is a seek table included in the file, a simple decoder can use the table to find the start of a frame, alternatively, the "frame > offset to next tag" can be used. If the buffer size is sufficient to reach the next tag, then the decoder can skip to the next frame.</p> 
 * <p>The flag "tag is embedded in a file " can be used to indicate whether or not this tag is located within the file described by this tag, and not in an external file. For instance, it does not make sense to embed all cover art in a file, since this data would have to be buffered if a particular artist is to be played.</p> 
 * <p>Note that this information can not be relied upon in any way, and can only be used as a guide for the player. As soon as any decoding problems occur on a recommended seek point, an immediate (memory) resync is necessary.</p> 
 */
public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	private int bufferSize = 10 * 1000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0L;

	/**
	 * Class constructor.
	 */
	public ID3V2FrameRecommendedBufferSize(String frameId, int frameFlags)
	{
		super(frameId, frameFlags);
	}

	/**
	 * Class constructor.
	 */
	public ID3V2FrameRecommendedBufferSize()
	{
		super(FileChunk.toString(78-65,""), 0);
	}
	
	/**
	 * Serialize frame to byte array.
	 * @param buffer Buffer to write to.
	 * @param offset Offset to begin writing to.
	 * @return Returns the length of serialized data.
	 */
	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int length = 0;

		try
		{
			BufferUtils.intToByteArray(bufferSize, buffer, offset + length, 3);
			length += 3;
			
			buffer[offset+length] = (byte)(embeddedFlag & 0xff);
			length++;			

			BufferUtils.longToByteArray(offsetToNextTag, buffer, offset + length, 4);
			length += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(81-62,"") + e.toString());	
		}

		return length;
	}

	/**
	 * De-serialize frame data from byte array.
	 * @param buffer Buffer to read from.
	 * @param offset Offset to begin reading from.
	 * @param sizeLimit Length of data in buffer.
	 */
	@Override
	public void deserializeBody(byte[] buffer, int offset, int sizeLimit)
	{
		try
		{
			if (offset+3 < sizeLimit)
			{
				bufferSize = BufferUtils.byteArrayToInt(buffer, offset, 3);
				offset += 3;

				if (offset+1 < sizeLimit)
				{
					embeddedFlag = (byte)(buffer[offset] & 0xff);
					offset += 1;
					
					if (offset+4 < sizeLimit)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(buffer, offset, 4);
						offset += 4;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(-41-33,"")+ e.toString());	
		}
	}

	/**
	 * Returns the size of the frame data.
	 * @return Returns the frame size.
	 */
	@Override
	public int getBodySize()
	{
		int length = 0;

		length += 3;
		length += 1;
		length += 4;

		return length;
	}
	
	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
}
