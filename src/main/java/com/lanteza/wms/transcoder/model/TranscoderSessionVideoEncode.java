/*
 * Per-encoder video state for one named encode session: its codec, output size and frame rate,
 * frame-skip values, a key-frames-only flag, and listeners told before and after each frame is
 * encoded. The listener list synchronizes on itself. Each notify method iterates a copy, so
 * listeners run without that lock held and in the order they were added.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class TranscoderSessionVideoEncode extends TranscoderSessionEncodeBase
{
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;
	private List<ITranscoderVideoEncoderNotify> notifies = new ArrayList<ITranscoderVideoEncoderNotify>();

	public TranscoderSessionVideoEncode(String name)
	{
		super(name);
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	public void addFrameListener(ITranscoderVideoEncoderNotify notify)
	{
		// Duplicates are allowed, so a listener added twice is called twice per frame.
		synchronized(notifies)
		{
			notifies.add(notify);
		}
	}

	private List<ITranscoderVideoEncoderNotify> getNotifies()
	{
		synchronized(notifies)
		{
			// A copy taken under the lock, so listeners added during a notification do not disturb
			// its iteration.
			return new ArrayList<ITranscoderVideoEncoderNotify>(notifies);
		}
	}

	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameIndex)
	{
		// Each listener receives this encode session along with the destination and the frame
		// number.
		for (ITranscoderVideoEncoderNotify notify : getNotifies())
			notify.onBeforeEncodeFrame(this, destinationVideo, frameIndex);
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameIndex)
	{
		for (ITranscoderVideoEncoderNotify notify : getNotifies())
			notify.onAfterEncodeFrame(this, destinationVideo, frameIndex);
	}
}
