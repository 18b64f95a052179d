/*
 * Per-destination settings shared by audio, video and data destinations: the owning destination
 * set by init, the codec, the encoder implementation, the bitrate and the GPU id. The codec field
 * also serves as the mode. Pass-through, the default, and disable are special codec values tested
 * by isPassThrough and isDisable. The log flag is read and written under this object's monitor.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	/**
	 * Stays -1 until setGPUID is called.
	 */
	protected int gpuId = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination transcoderStreamDestination)
	{
		this.destination = transcoderStreamDestination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	/**
	 * Returns whether the encoder start has been logged already, and marks it logged.
	 */
	public synchronized boolean getAndSetLogStop()
	{
		// Read and set under one monitor, so when several threads call this at once exactly one
		// gets false back.
		boolean wasLogStop = logStop;
		logStop = true;
		return wasLogStop;
	}
}
