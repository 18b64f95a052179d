/*
 * Hooks before and after a frame is encoded, each given the encode session, the video destination
 * and the frame index.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderVideoEncoderNotify
{
	public void onBeforeEncodeFrame(TranscoderSessionVideoEncode encodeSession, TranscoderStreamDestinationVideo videoDestination, long frameIndex);

	public void onAfterEncodeFrame(TranscoderSessionVideoEncode encodeSession, TranscoderStreamDestinationVideo videoDestination, long frameIndex);
}
