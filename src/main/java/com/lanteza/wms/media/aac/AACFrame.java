package com.lanteza.wms.media.aac;

/**
 * One AAC frame as an ADTS header or an AudioSpecificConfig describes it.
 */
public class AACFrame
{
	/**
	 * Stored as the audio object type: the ADTS profile field plus one.
	 */
	private int profileObjectType = 0;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int size = 0;
	private int rdb = 0;
	/**
	 * True when the ADTS protection_absent bit is set, meaning no CRC follows the header.
	 */
	private boolean errorBitsAbsent = true;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	/**
	 * Frame size in bytes, ADTS header included.
	 */
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Raw data blocks in the frame, less one.
	 */
	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	/**
	 * Each raw data block holds 1024 samples.
	 */
	public int getSampleCount()
	{
		// For example, rdb 1 gives 2048 samples.
		return (rdb + 1) * 1024;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}
}
