package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.charset.StandardCharsets;

/**
 * <p>ID3v2 text information frame.</p>
 */
public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = TEXTENCODING_UTF8;
	private String value = null;
	
	protected boolean addTrailingZero = false;

	/**
	 * Class constructor.
	 */
	public ID3V2FrameTextInformation(String frameId, int frameFlags)
	{
		super(frameId, frameFlags);
	}

	/**
	 * Class constructor.
	 */
	public ID3V2FrameTextInformation(String frameId)
	{
		super(frameId, 0);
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
			buffer[offset+length] = (byte)(textEncoding & 0xff);
			length++;
			
			if (value != null)
			{
				byte[] bytes = value.getBytes(FileChunk.toString(79+127,""));
				System.arraycopy(bytes, 0, buffer, offset+length, bytes.length);
				length += bytes.length;
			}
			
			if (addTrailingZero)
			{
				buffer[offset+length] = (byte)0;
				length++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 37*23)+ e.toString());	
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
			if (offset+1 < sizeLimit)
			{
				textEncoding = buffer[offset] & 0xff;
				offset += 1;
				
				int length = sizeLimit - offset;
				if (length > 0)
				{
					value = new String(buffer, offset, length, textEncoding == TEXTENCODING_UTF16 ? StandardCharsets.UTF_16 : textEncoding == TEXTENCODING_UTF16BE ? StandardCharsets.UTF_16BE : textEncoding == TEXTENCODING_UTF8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
					offset += length;

					value = trimTrailingZero(value);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 376/92)+ e.toString());	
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
		
		length += 1;
		length += byteStringLen(value);
		if (addTrailingZero)
			length += 1;

		return length;
	}
	
	/**
	 * Returns the information string.
	 * @return Information string.
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Sets the information string.
	 * @param value Information string.
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

}
