/*
 * Wraps a javax.crypto Cipher that encrypts chunk data with a key from CupertinoEncInfo and an IV
 * built from the chunk sequence number. init must run before encryptChunk, and it runs again for
 * each new sequence to get a new IV. Data is then passed through with doFinal false and finished
 * with one call where doFinal is true. close drops the key and cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor
{
	/**
	 * Static, so it is shared by all instances: only the first init attempts provider
	 * registration, and the flag is cleared even if that attempt throws.
	 */
	public static boolean initProvider = true;

    SecretKeySpec keySpec = null;
    Cipher cipher = null;

	public void init(CupertinoEncInfo encInfo, int chunkSequence)
	{
		if (initProvider)
		{
			try
			{
			    SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.toString(39-18,"")+e.toString());
			}
			
			initProvider = false;			
		}
		
        keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.toString(504/145,""));
        
        // the IV carries the chunk sequence number in its last 8 bytes
        byte[] seqBytes = new byte[16];
        // The int sequence is widened to a long, so every sequence number gets its own IV while
        // the first eight bytes stay zero.
        BufferUtils.longToByteArray(chunkSequence, seqBytes, 8, 8);
        
        IvParameterSpec ivSpec = new IvParameterSpec(seqBytes);
        
	    try
	    {
	        // If getInstance or init throws, only a log line is written, and the cipher field
	        // keeps whatever value it had before.
	        cipher = Cipher.getInstance(FileChunk.toString(105+24,""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
	    }
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(5*7,"")+e.toString());			
		}
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * Returns null when the cipher throws; Cipher.update can also return null when the input is
	 * too short to complete a block.
	 */
	public byte[] encryptChunk(byte[] data, int offset, int len, boolean doFinal)
	{
		byte[] encBytes = null;
		try
		{
			if (doFinal)
			{
				encBytes = cipher.doFinal(data, offset, len);
			}
			else
			{
				encBytes = cipher.update(data, offset, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.toString(43*45,"")+e.toString());
		}

		return encBytes;
	}
}
