package com.lanteza.wms.mediareader.webm;

/**
 * Listener for the track elements that WebMReaderParser finds; each method does nothing until
 * overridden.
 */
public class WebMReaderParserNotifyBase
{
	/**
	 * decoderConfig holds the raw body of the whole TrackEntry, not only its CodecPrivate bytes.
	 */
	public void onTrack(long ebmlId, long uid, byte[] decoderConfig, long defaultDuration, String name, String codecId, byte[] codecPrivate)
	{
	}

	/**
	 * WebMReaderParser always passes null for colorBuffer.
	 */
	public void onTrackVideo(long ebmlId, long uid, long pixelWidth, long pixelHeight, long[] colorBuffer, double fps, boolean isInterlaced)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
