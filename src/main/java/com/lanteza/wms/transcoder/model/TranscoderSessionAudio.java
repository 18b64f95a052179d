/*
 * Audio side of a transcoding session: the inherited decode queue and decoder ring, one encode
 * session per name made through addEncodeSession, and the source codec details with the decoded
 * channel count and sample rate.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudio extends TranscoderSessionMediaBase<TranscoderSessionAudioEncode>
{
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	/**
	 * A second call with the same name replaces the earlier entry in the map.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		return putEncode(new TranscoderSessionAudioEncode(name));
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		this.decoderChannels = channels;
		this.decoderSampleRate = sampleRate;
	}
}
