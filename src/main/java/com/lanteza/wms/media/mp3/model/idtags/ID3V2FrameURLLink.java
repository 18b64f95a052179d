package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * <p>ID3v2 URL link frame.</p>
 */
public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = TEXTENCODING_UTF8;
	private String url = null;

	/**
	 * Class constructor.
	 */
	public ID3V2FrameURLLink(String frameId, int frameFlags)
	{
		super(frameId, frameFlags);
	}

	/**
	 * Class constructor.
	 */
	public ID3V2FrameURLLink(String frameId)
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
			if (url != null)
			{
				byte[] bytes = url.getBytes(FileChunk.toString(32-17, ""));
				System.arraycopy(bytes, 0, buffer, offset+length, bytes.length);
				length += bytes.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(39*15,"") + e.toString());	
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
			int length = sizeLimit - offset;
			if (length > 0)
			{
				url = BufferUtils.byteArrayToString(buffer, offset, length);
				offset += length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 77+108)+ e.toString());	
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
		
		length += byteStringLen(url);

		return length;
	}
	
	/**
	 * Returns the url string.
	 * @return URL string.
	 */
	public String getURL()
	{
		return url;
	}

	/**
	 * Sets the url string.
	 * @param url URL string.
	 */
	public void setURL(String url)
	{
		this.url = url;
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
