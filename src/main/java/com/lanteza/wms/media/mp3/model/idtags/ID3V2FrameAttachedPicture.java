/*
 * Models an attached-picture frame whose body is a text-encoding byte, a MIME type string, a
 * picture-type byte, a description string, then raw picture bytes up to the frame end.
 * serializeBody and getBodySize must agree on this layout, since the container allocates from the
 * reported size. deserializeBody reads the same layout back and stops at the first field that does
 * not fit. The map id joins the frame id with the picture type in hex, so an ID3Frames keeps at
 * most one picture per id and type. loadFile fills the picture bytes and MIME type from an image
 * file within a size limit.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0x00;
	public static final int PICTURETYPE_FILEICON = 0x01;
	public static final int PICTURETYPE_OTHERFILEICON = 0x02;
	public static final int PICTURETYPE_COVERFRONT = 0x03;
	public static final int PICTURETYPE_COVERBACK = 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;

	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	private int textEncoding = TEXTENCODING_UTF8;
	private String mimeType;
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte[] pictureData = null;
	
	/**
	 * Public and non-final, so it can be changed at runtime; it defaults to 1,048,576 bytes and is
	 * checked by loadFile before reading.
	 */
	public static long PICTUREMAXFILESIZE = 1 * 1024 * 1024;

	public ID3V2FrameAttachedPicture(String id, int updateFrequency)
	{
		super(id, updateFrequency);
		mimeType = FileChunk.toString(61 + 93, "");
	}
	
	public ID3V2FrameAttachedPicture()
	{
		super(Base64.substring("", 23 * 21), 0);
		mimeType = FileChunk.toString(41 * 45, "");
	}

	/**
	 * Picture bytes are written with no terminator, so their length is implied by the frame end.
	 * On an exception it logs and returns the bytes written so far.
	 */
	@Override
	public int serializeBody(byte[] data, int offset)
	{
		int pos = 0;

		try
		{
			data[offset+pos] = (byte)(textEncoding & 0xFF); pos++;
			pos += serializeString(mimeType, data, offset+pos);
			data[offset+pos] = (byte)(pictureType & 0xFF); pos++;
			pos += serializeString(description, data, offset+pos);
			// A null picture writes nothing, which matches the 0 that getBodySize counts for it.
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, data, offset + pos, pictureData.length); pos += pictureData.length;
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(109 + 116, "") + e.toString());
		}

		return pos;
	}	

	/**
	 * Reads from offset up to the exclusive frameEnd. Fields are set one by one, so an early stop
	 * leaves the later fields at their previous values.
	 */
	@Override
	public void deserializeBody(byte[] data, int offset, int frameEnd)
	{
		try
		{
			// At least two bytes must remain: the encoding byte and one more.
			if (offset + 1 < frameEnd)
			{
				int pos = offset;
				textEncoding = data[pos] & 0xFF; pos += 1;
				
				String sStr = deserializeString(data, pos, frameEnd);
				if (sStr != null)
				{
					mimeType = sStr;
					// Advances by character count plus one terminator byte. For example, a
					// 10-character type read at position 1 moves pos to 12.
					pos += sStr.length() + 1;

					if (pos + 1 < frameEnd)
					{
						pictureType = data[pos] & 0xFF;
						pos += 1;

						sStr = deserializeString(data, pos, frameEnd);
						if (sStr != null)
						{
							description = sStr;
							pos += sStr.length() + 1;
							
							// Every byte left before frameEnd is picture data. If none is left,
							// pictureData keeps its previous value.
							int len = frameEnd - pos;
							if (len > 0)
							{
								pictureData = new byte[len];
								System.arraycopy(data, pos, pictureData, 0, len);
							}
						}
					}					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", -23 - -31) + e.toString());
		}
	}

	@Override
	public String getMapIdStr()
	{
		// Lower-case hex without a prefix, for example 3 becomes "3" and 16 becomes "10".
		String typeStr = Integer.toHexString(pictureType);
		if (typeStr.length() < 2)
			typeStr = "" + typeStr;
		return getIdStr()+FileChunk.toString(56 - -58, "")+typeStr; 
	}	
	
	@Override
	public int getBodySize()
	{
		// One encoding byte, the encoded MIME type, one picture-type byte, the encoded
		// description, then the raw picture bytes.
		return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description) + (pictureData==null ? 0 : pictureData.length);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}
	
	/**
	 * Stores the URL text itself as the picture bytes, encoded with the platform default charset.
	 */
	public void setPictureDataAsURL(String url)
	{
		this.pictureData = url.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is within PICTUREMAXFILESIZE, is longer than 16
	 * bytes and matches a PNG or JFIF signature. Otherwise it logs and leaves pictureData
	 * unchanged.
	 */
	public boolean loadFile(File f)
	{
		boolean ret = false;
		RandomAccessFile fh = null;
		
		try
		{
			if (!f.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.toString(17 * 47, "")+f.getAbsolutePath()+"");
				return ret;
			}
			
			// Checked before allocating, which keeps the int cast below in range at the default 1
			// MiB limit.
			if (f.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.toString(54 - 18, "")+f.getAbsolutePath()+Base64.substring("", 53 * 33)+f.length()+FileChunk.toString(15 - 13, "")+PICTUREMAXFILESIZE);
				return ret;
			}
			
			byte[] data = new byte[(int)(f.length())];
	
			fh = new RandomAccessFile(f, "");
			fh.readFully(data);
			fh.close();
			// Nulled so the cleanup after the catch does not close the handle a second time.
			fh = null;
			
			// More than 16 bytes covers the signature indexes up to 9 and the 16-byte hex dump in
			// the warning.
			if (data.length > 16)
			{
				ret = true;
				
				// detect the image type from the PNG or JFIF signature bytes
				if (data[1] == (byte)('P') && data[2] == (byte)('N') && data[3] == (byte)('G'))
				{
					mimeType = FileChunk.toString(104 + 4, "");
				}
				else if (data[6] == (byte)('J') && data[7] == (byte)('F') && data[8] == (byte)('I') && data[9] == (byte)('F'))
				{
					mimeType = FileChunk.toString(132 / 42, "");
				}	
				else
				{
					ret = false;
				}
				
				// Picture bytes are replaced only on a signature match; a mismatch keeps the old
				// picture and MIME type.
				if (ret)
				{
					pictureData = data;
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.toString(43 - -29, "")+f.getAbsolutePath()+Base64.substring("", 27 - 52)+mimeType+FileChunk.toString(47 + 101, "")+pictureData.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.toString(47 * 33, "")+f.getAbsolutePath()+Base64.substring("", 33 + 96)+BufferUtils.encodeHexString(data, 0, 16));
				}				
			}
			else
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.toString(63 * 19, "")+f.getAbsolutePath()+Base64.substring("", 79 + 36)+f.length());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 127 + 121) + e.toString());
		}
		
		// Closes the handle only when reading threw after the file was opened.
		try
		{
			if (fh != null)
				fh.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 16 + 91) + e.toString());
		}		
		
		return ret;
	}
}
