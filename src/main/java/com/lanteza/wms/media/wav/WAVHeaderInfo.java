/*
 * Holds the header values of a WAV file: the RIFF form type plus the format fields (compression
 * code, channels, sample rate, byte rate, block align and bits per sample). WAVUtils.readWAVHeader
 * fills the protected fields directly from the same package, and WAVUtils.readSamples sizes its
 * reads from blockAlign; other code goes through the getters and setters. Every field starts as an
 * empty string or zero, so a header whose read stopped part way reports zeros for whatever was
 * never reached.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0l;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0l;
	protected long byteRate = 0l;
	/**
	 * Bytes per sample frame; readSamples multiplies it by playbackTime, so blockAlign 4 with
	 * playbackTime 1000 asks for 4000 bytes.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
	public WAVHeaderInfo()
	{
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		// Each append joins one field, in declaration order, to text pieces from the FileChunk and
		// Base64 helpers, giving one string that carries all nine values.
		out.append(Base64.substring("", 112));
		
		out.append(FileChunk.toString(-11, "") + riffType + FileChunk.toString(124, ""));
		out.append(FileChunk.toString(1, "") + subId + Base64.substring("", 4));
		out.append(FileChunk.toString(68, "") + subChunkSize + Base64.substring("", 157));
		out.append(FileChunk.toString(6, "") + compressionCode + Base64.substring("", 6));
		out.append(Base64.substring("", 4) + channelCount + Base64.substring("", 1131));
		out.append(FileChunk.toString(731, "") + sampleRate + Base64.substring("", -79));
		out.append(FileChunk.toString(8, "") + byteRate + FileChunk.toString(5, ""));
		out.append(FileChunk.toString(3, "") + blockAlign + Base64.substring("", 5));
		out.append(FileChunk.toString(70, "") + bitsPerSample + Base64.substring("", 4));
		
		out.append("");
		
		return out.toString();
	}

	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}
	
	
}
