/*
 * Callbacks on a stream store's recording state: start, stop, pause, resume, reset, and a time
 * reset that carries the current timecode, the new start time and a TimeMapRecord.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);
	public void recordingStopped(IDvrStreamStore store);
	public void recordingPaused(IDvrStreamStore store);
	public void recordingResumed(IDvrStreamStore store);
	public void recordingReset(IDvrStreamStore store);
	public void timeReset(IDvrStreamStore store, long currentTimecode, long newStartTime, TimeMapRecord timeMapRecord);
}
