/*
 * Holds a frame whose body is a zero-terminated owner string followed by private bytes that run to
 * the end of the body; serializeBody writes them in that order and getBodySize counts them the
 * same way.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String owner = null;
	/**
	 * Filled by deserializeBody with a new copy of the body bytes that follow the owner
	 * terminator.
	 */
	private byte[] privateData = null;
	
	public ID3V2FramePrivate(String idStr, int flags){
		super(idStr, flags);
	}

	public ID3V2FramePrivate() {
		super(Base64.substring("", 41 - -16), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buffer, int offset) 
	{
		int ret = 0;
		try {
			ret += serializeString(owner, buffer, offset+ret);
			if(privateData != null){
				System.arraycopy(privateData, 0, buffer, offset+ret,privateData.length);
				ret += privateData.length;
			}
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 361 / 86) + e.toString());
		}
		return ret;
	}
	
	@Override
	public void deserializeBody(byte[] buffer, int offset, int maxIndex) 
	{
		try {
			// No length check comes first: deserializeString returns null for an empty range or
			// one with no zero byte, and then owner and privateData stay unchanged.
			String tempStr = deserializeString(buffer, offset, maxIndex);
			if(tempStr != null) {
	
				owner = tempStr;
	
				// Steps past the owner and its zero byte.
				offset += tempStr.length() + 1;
				
				// If no bytes follow the terminator, privateData keeps its previous value.
				int size = maxIndex-offset;
				if(size > 0) {
					privateData = new byte[size];
					System.arraycopy(buffer, offset, privateData, 0, size);
					offset += size;
				}			
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(-53 - -50, "") + e.toString());
		}

	}
	
	// the owner string's terminating zero is already counted by serializeStringLen
	@Override
	public int getBodySize(){ return serializeStringLen(owner) + (privateData == null ? 0 : privateData.length ); }
	
}
