/*
 * Turns a media reader's first metadata buffer into a Base64 string for use in stream
 * descriptions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
    /**
     * Returns null when the reader has no metadata or encoding throws. Only the first buffer is
     * used, and array() returns its whole backing array, ignoring the buffer's position and limit.
     */
    public static String extractMetaDataString(IMediaReader mediaReader)
    {
    	String metaDataStr = null;
    	
		List<ByteBuffer> metaData = mediaReader.getMetadata();
        try
        {
        	if (metaData.size() > 0)
        	{
	        	ByteBuffer metaDataBuf = metaData.get(0);
				byte[] metaDataBytes = metaDataBuf.array();
				metaDataStr = Base64.encodeBytes(metaDataBytes, 8);
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.substring("", 3) + e.toString());
        }
        
		return metaDataStr;
    }

}
