/*
 * Each packet passed to handlePacket adds its size to the audio or video total. This goes on until
 * a packet arrives at least CALC_WINDOW milliseconds past the first packet's timecode. That packet
 * fixes both bitrates from the totals and clears isCalculating.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Measures the source's audio and video bitrates (bits per second) over its first CALC_WINDOW milliseconds.
 */
public class TranscoderSessionBitrateCalculator
{
	public static final long CALC_WINDOW = 5000;

	private boolean calculating = true;
	private long firstTimecode = -1;
	private long audioBytes = 0;
	private long videoBytes = 0;
	private int audioBitrate = 0;
	private int videoBitrate = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// Only the flag is reset here; the byte totals and the first timecode keep their values.
		calculating = true;
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		long timecode = amfPacket.getAbsTimecode();
		if (firstTimecode < 0)
			firstTimecode = timecode;

		long duration = timecode - firstTimecode;
		if (duration >= CALC_WINDOW)
		{
			// Bytes times 8000 over milliseconds gives bits per second: 3,000,000 video bytes over
			// 5000 ms gives 3,000,000 * 8000 / 5000 = 4,800,000.
			audioBitrate = (int)((audioBytes * 8000) / duration);
			videoBitrate = (int)((videoBytes * 8000) / duration);
			calculating = false;
		}
		else if (amfPacket.getType() == 8)
			audioBytes += amfPacket.getSize();
		else if (amfPacket.getType() == 9)
			videoBytes += amfPacket.getSize();
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}
}
