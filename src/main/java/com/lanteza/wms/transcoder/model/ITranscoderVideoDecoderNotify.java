/*
 * Hooks around decoding and scaling a video frame. Each hook is given the video session, the video
 * source and the frame index, and the before and after pairs bracket the same step.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderVideoDecoderNotify
{
	public void onBeforeDecodeFrame(TranscoderSessionVideo videoSession, TranscoderStreamSourceVideo sourceVideo, long frameIndex);

	public void onAfterDecodeFrame(TranscoderSessionVideo videoSession, TranscoderStreamSourceVideo sourceVideo, long frameIndex);

	public void onBeforeScaleFrame(TranscoderSessionVideo videoSession, TranscoderStreamSourceVideo sourceVideo, long frameIndex);

	public void onAfterScaleFrame(TranscoderSessionVideo videoSession, TranscoderStreamSourceVideo sourceVideo, long frameIndex);
}
