/*
 * Runnable that passes one grabbed frame to the holder's callback. Any Exception thrown by the
 * callback is logged at error level and not rethrown, while an Error still propagates out of run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder frameGrab = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder frameGrab, TranscoderNativeVideoFrame videoFrame)
	{
		this.frameGrab = frameGrab;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		try
		{
			frameGrab.frameGrabResult.onGrabFrame(videoFrame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("TranscoderFrameGrabRunner.run: " + e.toString());
		}
	}
}
