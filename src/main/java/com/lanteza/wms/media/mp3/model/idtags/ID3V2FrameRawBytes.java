/*
 * Keeps a frame body as an unparsed byte array so it can be written back exactly as it was read.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	/**
	 * Copy of the body bytes; stays null until deserializeBody sees a non-empty range.
	 */
	private byte[] rawBytes = null;
	
	public ID3V2FrameRawBytes(String idStr, int flags){
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr){
		super(idStr, FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buffer, int offset) 
	{
		int ret = 0;
		try {
			if(rawBytes != null){
				System.arraycopy(rawBytes, 0, buffer, offset+ret, rawBytes.length);
				ret += rawBytes.length;
			}
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 47 * 31) + e.toString());
		}
		return ret;
	}
	
	@Override
	public void deserializeBody(byte[] buffer, int offset, int maxIndex) 
	{
		// An empty range, where offset equals maxIndex, leaves rawBytes unchanged; otherwise every
		// byte up to maxIndex is copied, so offset 10 and maxIndex 25 copy 15 bytes.
		if(offset < maxIndex) {
			int size = maxIndex-offset;
			rawBytes = new byte[size];
			System.arraycopy(buffer, offset, rawBytes, 0, size);
		}
	}
	
	/**
	 * A null array counts as 0, which matches serializeBody writing nothing in that case.
	 */
	@Override
	public int getBodySize(){ return (rawBytes != null ? rawBytes.length : 0); }
	
	
}
