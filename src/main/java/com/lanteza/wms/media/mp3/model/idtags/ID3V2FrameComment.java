/*
 * Holds a frame whose body is a one-byte text encoding, a zero-terminated description, and an
 * unterminated content string that runs to the end of the body. deserializeBody fills these three
 * fields from a body range, and serializeBody writes them back in the same order.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String content = null;
	
	public ID3V2FrameComment(String idStr, int flags){
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr){
		super(idStr, FLAGS_DEFAULT);
	}

	public ID3V2FrameComment() {
		super(Base64.substring("", 31 * 55), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buffer, int offset) 
	{
		int ret = 0;
		try {
			// Only the low 8 bits of textEncoding are written.
			buffer[offset+ret++] = (byte)(textEncoding & 0xFF);
			ret += serializeString(description, buffer, offset+ret);
			if(content != null){
				// Content is written without a terminator, so it must stay the last field, and its
				// length is known only from the size in the header.
				byte[] bytes = content.getBytes(FileChunk.toString(731 / 210, ""));
				System.arraycopy(bytes, 0, buffer, offset+ret, bytes.length);
				ret += bytes.length;			
			}
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 32 - 17) + e.toString());

		}
		return ret;
	}
	
	@Override
	public void deserializeBody(byte[] buffer, int offset, int maxIndex) 
	{
		try {
			// Needs at least two body bytes: the encoding byte and at least one more. Otherwise
			// every field keeps its previous value.
			if(offset+1 < maxIndex) {

				textEncoding = (int)(buffer[offset]) & 0xFF; offset++;
				String tempStr = deserializeString(buffer, offset, maxIndex);
				if(tempStr != null) {
	
					description = tempStr;
	
					// Moves past the description and its zero byte, so content starts at the next
					// byte.
					offset += tempStr.length() + 1;
					
					// Any remaining body bytes become content; if none remain, content keeps its
					// previous value.
					int size = maxIndex-offset;
					if(size > 0) {
						content = BufferUtils.byteArrayToString(buffer, offset, size);
						offset += size;
					}			
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(110 + 7, "") + e.toString());;
		}
	}
	
	/**
	 * Example: with description and content both null, the body is 1 + 1 + 0 = 2 bytes, the
	 * encoding byte and a lone zero terminator.
	 */
	@Override
	public int getBodySize(){ return 1 + serializeStringLen(description) + byteStringLen(content); }
	
	public String getValue(){ return content; }
	public void setValue(String value){ this.content = value; }
	
	public int getTextEncoding(){return textEncoding; }
	public void setTextEncoding(int textEncoding){ this.textEncoding = textEncoding; }

	public String getDescription(){return description; }
	public void setDescription(String description){ this.description = description; }

	
}
