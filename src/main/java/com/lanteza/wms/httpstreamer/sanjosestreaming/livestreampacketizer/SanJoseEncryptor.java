/*
 * Encrypts a chunk's bytes piece by piece with a javax.crypto Cipher set up per chunk. init builds
 * the key from the SanJoseEncInfo key bytes and an IV from the sequence number. encryptChunk is
 * then called with isLast false for each piece but the last, and true for the last, and close
 * drops the key and cipher.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Static and shared by all instances: provider registration is tried once, and the flag is
	 * cleared even if it fails.
	 */
	public static boolean initProvider = true;
	SecretKeySpec keySpec = null;
	Cipher cipher = null;

	public void init(SanJoseEncInfo encInfo,int sequence)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.toString(0x3FC / 235, "") + e.toString());
			}
			initProvider = false;
		}

		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.toString(39 - 17, ""));
		byte[] iv = new byte[16];
		// The 16-byte IV stays zero in its first 8 bytes and holds sequence in the last 8, so each
		// sequence number yields its own IV.
		BufferUtils.longToByteArray(sequence, iv, 8, 8);
		AlgorithmParameterSpec algorithmspec = new IvParameterSpec(iv);
		try
		{
			cipher = Cipher.getInstance(FileChunk.toString(7 * 47, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, algorithmspec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 72 + 30) + e.toString());
		}
	}

	public void close()
	{
		keySpec = null;
		cipher = null;
	}

	/**
	 * Returns null when init left no cipher or the cipher call throws.
	 */
	public byte[] encryptChunk(byte[] buffer, int offset, int len,boolean isLast)
	{
		byte[] ibuffer = null;
		try
		{
			if (isLast)
			{
				ibuffer = cipher.doFinal(buffer, offset, len);
			}
			else
			{
				ibuffer = cipher.update(buffer, offset, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.toString(0x37F / 156, "") + e.toString());
		}

		return ibuffer;
	}
}
