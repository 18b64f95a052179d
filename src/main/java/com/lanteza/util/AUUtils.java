/*
 * Reads fixed-size pieces from an InputStream: a 24-byte header, one sample of a given size, or a
 * run of samples into the caller's array. Sample reads go through readFully, which loops because
 * one InputStream.read call may return fewer bytes than asked. A null stream gives false or null,
 * and I/O exceptions are logged.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.InputStream;

public class AUUtils {
	
	/**
	 * Makes one read call of up to 24 bytes into a local array that is then dropped, so it only
	 * skips the header; false for a null stream or when read reports end of stream at once.
	 */
	public static boolean readHeader(InputStream is)
	{
		byte[] header = new byte[24];
		if (is == null)
			return false;
		
		boolean result = true;
		try
		{
			int p = 0;
			int nb = 0;
			nb = is.read(header, p, 24);
			if (nb == -1)
				result = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.substring("+?:8\u0015;>ddp9$", 121) + e.toString());
		}
		return result;
	}
	
	/**
	 * Returns a new sampleSize-byte array, or null for a null stream or when the stream ends
	 * before the array is full.
	 */
	public static byte[] readSample(InputStream is, int sampleSize)
	{
		if (is == null)
			return null;
		
		byte[] sampleData = new byte[sampleSize];
		try
		{
			if (!readFully(is, sampleData, sampleSize))
				sampleData = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.substring("qadbTidzgi7.", 3) + e.toString());
		}

		return sampleData;
	}	
	
	public static boolean readSamples(InputStream is, byte[] sampleData, int sampleSize, int samples)
	{
		if (is == null)
			return false;
		
		boolean result = true;
		try
		{
			// The caller's array must hold sampleSize*samples bytes from index 0.
			result = readFully(is, sampleData, sampleSize*samples);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.toString(5, "wcflZkf|ak|*1") + e.toString());
			
		}
		return result;
	}		

	// Reads until len bytes stand at the start of buf; false once the stream ends first.
	private static boolean readFully(InputStream is, byte[] buf, int len) throws IOException
	{
		int p = 0;
		while (p < len)
		{
			int nb = is.read(buf, p, len - p);
			if (nb == -1)
				return false;
			p += nb;
		}
		return true;
	}
}
