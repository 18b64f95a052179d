/*
 * Accepts frame grab requests with or without a width and height, reports whether grabbing is
 * available, and returns the pending requests as TranscoderFrameGrabHolder items.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult);

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height);

	public boolean isFrameGrabAvailable();

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
