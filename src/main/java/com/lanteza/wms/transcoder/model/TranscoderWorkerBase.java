/*
 * init copies the session, the native session and the native handle from the transcoder, so it has
 * to run before any worker call. Subclasses queue work and call runIfNeeded; their run clears
 * isRunning under the lock when it stops. deactivate stops further scheduling.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * A transcoder worker runs on the virtual host's handler thread pool whenever it has work waiting,
 * at most once at a time; run() ends (clearing isRunning and calling runIfNeeded) when the queue is empty.
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = -1;
	/**
	 * A subclass may replace this with a shared object in its init; the video scaler uses the
	 * session video's lock.
	 */
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	/**
	 * The video scaler's run ends after maxCycleCount + 1 frames and reschedules itself if work
	 * remains.
	 */
	protected int maxCycleCount = 10;
	protected long frameCount = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	public Object getLock()
	{
		return lock;
	}

	public void runIfNeeded()
	{
		synchronized(lock)
		{
			// Check and set happen in one locked step, so two callers cannot both submit the
			// worker.
			if (isRunning || !active || !isWorkWaiting())
				return;
			isRunning = true;
		}
		try
		{
			liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
		}
		catch (Exception e)
		{
			synchronized(lock)
			{
				// If the pool throws, the flag is cleared so a later runIfNeeded can try again;
				// queued work stays queued.
				isRunning = false;
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).error("TranscoderWorkerBase.runIfNeeded: " + e.toString());
		}
	}

	public boolean deactivate()
	{
		synchronized(lock)
		{
			// Returns the previous state, so only the first caller to deactivate sees true.
			boolean wasActive = active;
			active = false;
			return wasActive;
		}
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	public boolean isEncoderInUse()
	{
		return isRunning();
	}

	public void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	public long incFrameCount()
	{
		synchronized(lock)
		{
			// Pre-increment, so the first call returns 1.
			return ++frameCount;
		}
	}
}
