/*
 * In init, the lock is replaced by the session video's lock, so this worker's queue and counters
 * share a monitor with the session's decode state. run numbers each decoded frame and has the
 * native session transfer it. It then advances the decoder and records how many encoders must
 * finish the buffer set. markEncoderFrameDone counts that down and restarts the worker, since a
 * freed set may let a waiting frame through.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Moves each decoded frame from its decoder buffer into the next free encoder buffer set (where the native
 * session scales it to every encoder frame size), frees the decoder buffer and hands the frame to each video
 * encoder that does not pass the source through. An encoder buffer set is free again once all those encoders
 * have marked it done.
 */
public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private LinkedList<TranscoderDecodedFrame> decodedFrames = new LinkedList<TranscoderDecodedFrame>();
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	private long encoderSentFrames = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		super.init(liveStreamTranscoder);
		this.sourceVideo = sourceVideo;
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
	}

	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// Back-pressure: with 3 encoder buffer sets all still counted, no frame is taken even
			// while decoded frames wait.
			return active && decodedFrames.size() > 0 && encoderFrameCounters.size() < sessionVideo.getEncoderTotalFrames();
		}
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			decodedFrames.add(decodedFrame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized(lock)
		{
			Long key = new Long(encoderFrame);
			Integer count = encoderFrameCounters.get(key);
			// Same countdown as the session's decoder counters: decrement while more than one
			// encoder is left, remove on the last.
			if (count != null && count.intValue() > 1)
				encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
			else
				encoderFrameCounters.remove(key);
			runIfNeeded();
		}
	}

	public void run()
	{
		int loopCount = 0;
		while (true)
		{
			TranscoderDecodedFrame frame = null;
			synchronized(lock)
			{
				// With the default of 10, a run ends after 11 frames. runIfNeeded right after
				// clearing isRunning submits a fresh run if work is still waiting.
				if (!active || loopCount > maxCycleCount || !isWorkWaiting())
				{
					isRunning = false;
					runIfNeeded();
					return;
				}
				frame = decodedFrames.removeFirst();
				// Encoder frame numbers are never reused; the buffer set is the number modulo
				// encoderTotalFrames, so frame 7 with 3 sets uses set 1.
				frame.encoderNextFrame = encoderSentFrames++;
				loopCount++;
			}
			try
			{
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frame.encoderNextFrame);
				// The decoder buffer is chosen the same way, as decoderNextFrame modulo
				// decoderTotalFrames.
				nativeSession.videoDecoderTransferFrame(nativeObj, frame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), frame.encoderNextFrame % sessionVideo.getEncoderTotalFrames());
				doNativeLogging();
				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frame.encoderNextFrame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error("TranscoderWorkerVideoScaler.run: " + e.toString());
			}

			// Runs after the catch, so the decoder buffer is freed even when the transfer failed.
			TranscoderWorkerVideoDecoder decoder = transcodingSession.getVideoDecoderWorker();
			if (decoder != null)
				decoder.incDecoderCurrentFrame();

			int encoderCount = 0;
			synchronized(lock)
			{
				for (TranscoderWorkerVideoEncoder encoder : transcodingSession.getVideoEncoderWorkers())
				{
					if (!encoder.isPassThrough())
						encoderCount++;
				}
				// When every encoder passes through, no counter is recorded and the buffer set is
				// free at once.
				if (encoderCount > 0)
					encoderFrameCounters.put(new Long(frame.encoderNextFrame), new Integer(encoderCount));
			}
			// The counter is recorded before any encoder gets the frame, so an encoder marking it
			// done at once still finds the counter.
			for (TranscoderWorkerVideoEncoder encoder : transcodingSession.getVideoEncoderWorkers())
			{
				if (!encoder.isPassThrough())
					encoder.addEncoderFrame(frame);
			}
		}
	}
}
