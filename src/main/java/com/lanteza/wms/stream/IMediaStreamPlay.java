/*
 * Playback side of a media stream. It is initialized with its parent stream and the stream map,
 * and takes names to play, switch to or stop. It starts, switches and interrupts playback, seeks,
 * pauses and resets, and reports length and size.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public void setName(String streamName, String altStreamName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String streamName, String altStreamName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String streamName, String altStreamName, String streamExt, String queryStr, double playStart, double playLen, int playTransition);
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public boolean play();
	/**
	 * Writes to the given output stream using the audio, video and data AMF objects and adds to
	 * the byte counters; returns an int.
	 */
	public int play(OutputStream out, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, long[] byteCounters);
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void seek(int seekPos);
	public void pause(int pause, long pausePos);
	public void pauseRaw(int pause, long pausePos);
	/**
	 * fullReset chooses between a full reset and a partial one.
	 */
	public void reset(boolean fullReset);
	public void resetNoLookup();
	public void setBufferTime(int bufferTime);
	public double length();
	public long size();
	public void updateLoggingValues();
	public void shutdown();
	public void close();
}
