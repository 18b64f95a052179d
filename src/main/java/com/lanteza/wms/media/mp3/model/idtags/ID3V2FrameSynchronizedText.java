package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>ID3v2 synchronized text frame.</p>
 */

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	/** This frame's content contains other content types */
	public static final int CONTENTTYPE_OTHER = 0;
	/** This frame's content contains lyrics */
	public static final int CONTENTTYPE_LYRICS = 1;
	/** This frame's content contains speech transcription */
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	/** This frame's content contains musical movement */
	public static final int CONTENTTYPE_MOVEMENT = 3;
	/** This frame's content contains string of events */
	public static final int CONTENTTYPE_EVENTS = 4;
	/** This frame's content contains chord changes, etc. */
	public static final int CONTENTTYPE_CHORD = 5;
	/** This frame's content contains trivia and instructional notes */
	public static final int CONTENTTYPE_TRIVIA = 6;
	/** This frame's content contains URLs of webpages */
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	/** This frame's content contains URLs of images */
	public static final int CONTENTTYPE_URLIMAGES = 8;
	
	/** Time Stamp Format value of "MPEG frames" */
	public static final int TIMESTAMPFORMAT_MPEG = 1;
	/** Time Stamp Format value of "Milliseconds" */
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;

	private int textEncoding = TEXTENCODING_UTF8;
	private String language = null;
	private byte timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
	private byte contentType = CONTENTTYPE_OTHER;
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = null;

	/**
	 * Class constructor.
	 */
	public ID3V2FrameSynchronizedText(String frameId, int frameFlags)
	{
		super(frameId, frameFlags);
		language = FileChunk.toString(22+26, "");
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	/**
	 * Class constructor.
	 */
	public ID3V2FrameSynchronizedText()
	{
		super(Base64.substring("", 111-22), 0);
		language = FileChunk.toString(134, "");
		timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		contentType = CONTENTTYPE_OTHER;
		contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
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

			System.arraycopy(language.getBytes(), 0, buffer, offset+length, 3);
			length += 3;

			buffer[offset+length] = (byte)(timeStampFormat & 0xff);
			length++;		
			
			buffer[offset+length] = (byte)(contentType & 0xff);
			length++;		
			
			if (contentDescriptors.size() > 0)
			{
			
				for(ID3V2FrameSynchronizedTextDescriptor v : contentDescriptors)
				{
					length += serializeString(v.getValue(), buffer, offset+length);
					
					BufferUtils.longToByteArray(v.getTimecode(), buffer, offset+length, 4);
					length += 4;
				}
			}
			else
			{
				buffer[offset+length] = 0;
				length++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(102-101,"") + e.toString());	
		}

		return length;
	}

	// size of the content descriptors of this frame
	private final int getDescriptorsSize()
	{
		int length = 0;
		if (contentDescriptors.size() > 0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor v : contentDescriptors)
			{
				length += serializeStringLen(v.getValue());
				length += 4;
			}
		}
		else
			length++;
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

				if (offset+3 < sizeLimit)
				{
					language = BufferUtils.byteArrayToString(buffer, offset, 3);
					offset += 3;
					
					if (offset+1 < sizeLimit)
					{
						timeStampFormat = (byte)(buffer[offset] & 0xff);
						offset += 1;

						if (offset+1 < sizeLimit)
						{
							contentType = (byte)(buffer[offset] & 0xff);
							offset += 1;
							
							contentDescriptors.clear();
							while(true)
							{
								String value = deserializeString(buffer, offset, sizeLimit);
								if (value != null && value.length() > 0)
								{
									offset += value.length()+1;	//add the empty string as well		
									
									if (offset+4 <= sizeLimit)
									{
										long tc = BufferUtils.byteArrayToLong(buffer, offset, 4);
										offset += 4;
										
										contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(tc,value));
									}
									else
										break;
								}
								else
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(29+23,"")+ e.toString());	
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
		length += 3;
		length += 1;
		length += 1;
		
		length += getDescriptorsSize();

		return length;
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int value)
	{
		this.textEncoding = value;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor descriptor)
	{
		this.contentDescriptors.add(descriptor);
	}
	
	public void addContentDescriptor(long timecode, String value)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
