/*
 * Video side of a transcoding session. On top of the inherited decode queue and decoder ring, it
 * keeps the source decoder's config, size and frame rate, and the size of the encoder buffer ring.
 * It also keeps the key-frame flags used while decoding, the distinct frame sizes the encoders
 * need, and listeners told before and after each frame is decoded and scaled. The frame-size list
 * and the listener list each synchronize on themselves. Readers get copies, so listeners are
 * called without any lock held.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TranscoderSessionVideo extends TranscoderSessionMediaBase<TranscoderSessionVideoEncode>
{
	private MediaCodecInfoVideo codecInfo = null;
	/**
	 * A single field holds whichever of the three codec config types was set last.
	 */
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;
	private int encoderTotalFrames = 1;
	private boolean lastDecodeKeyFrame = false;
	private boolean packetInProcess = false;
	private boolean waitForKeyFrame = true;
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private List<ITranscoderVideoDecoderNotify> notifies = new ArrayList<ITranscoderVideoDecoderNotify>();

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		return putEncode(new TranscoderSessionVideoEncode(name));
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	/**
	 * Java picks among these overloads at compile time from the argument's declared type.
	 */
	public void setDecoderConfigInfo(H264CodecConfigInfo configInfo)
	{
		this.decoderConfigInfo = configInfo;
	}

	public void setDecoderConfigInfo(MPEG2CodecConfigInfo configInfo)
	{
		this.decoderConfigInfo = configInfo;
	}

	public void setDecoderConfigInfo(MPEG4CodecConfigInfo configInfo)
	{
		this.decoderConfigInfo = configInfo;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	public int getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		// Clamped to at least 1, because the video scaler uses it as the modulus for the encoder
		// buffer index and as the limit on buffer sets in use.
		this.encoderTotalFrames = Math.max(1, encoderTotalFrames);
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	private static boolean sameFrameSize(TranscoderVideoFrameSize a, TranscoderVideoFrameSize b)
	{
		// Crop and source rectangle are compared by content, so separately built arrays with the
		// same numbers match, and two null arrays match too.
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.getFitMode() == b.getFitMode()
			&& a.getFourcc() == b.getFourcc() && Arrays.equals(a.getCrop(), b.getCrop()) && Arrays.equals(a.getSrcRect(), b.getSrcRect());
	}

	/**
	 * Encoders that ask for the same frame size (size, fit mode, crop, source rectangle and pixel format)
	 * share one scaled frame.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(encoderFrameSizes)
		{
			// The lookup and the add run under the same monitor; the nested lock in
			// getEncoderFrameSize is reentrant. So two threads adding the same size cannot both
			// add it.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(encoderFrameSizes)
		{
			for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				// Linear search that returns the first matching holder.
				if (sameFrameSize(holder.getVideoFrameSize(), frameSize))
					return holder;
			}
		}
		// Null when no holder matches the requested size.
		return null;
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(encoderFrameSizes)
		{
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public void addFrameListener(ITranscoderVideoDecoderNotify notify)
	{
		synchronized(notifies)
		{
			// Duplicates are allowed, so a listener added twice is called twice per event.
			notifies.add(notify);
		}
	}

	private List<ITranscoderVideoDecoderNotify> getNotifies()
	{
		synchronized(notifies)
		{
			// Notifying iterates this copy. A listener may add listeners while it is being called,
			// and those new ones miss the current event.
			return new ArrayList<ITranscoderVideoDecoderNotify>(notifies);
		}
	}

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameIndex)
	{
		// Listeners run in the order they were added, on the calling thread.
		for (ITranscoderVideoDecoderNotify notify : getNotifies())
			notify.onBeforeDecodeFrame(this, sourceVideo, frameIndex);
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameIndex)
	{
		for (ITranscoderVideoDecoderNotify notify : getNotifies())
			notify.onAfterDecodeFrame(this, sourceVideo, frameIndex);
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameIndex)
	{
		// The video scaler sends the scale events around each transfer into the encoder buffers,
		// passing the encoder frame number.
		for (ITranscoderVideoDecoderNotify notify : getNotifies())
			notify.onBeforeScaleFrame(this, sourceVideo, frameIndex);
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameIndex)
	{
		for (ITranscoderVideoDecoderNotify notify : getNotifies())
			notify.onAfterScaleFrame(this, sourceVideo, frameIndex);
	}
}
