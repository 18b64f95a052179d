/*
 * Declares the calls a live stream's play side makes on its player: setup with init, sending
 * through the play forms, pause, seek, buffer time, the name changes for stop, switch and set,
 * interrupts and shutdown. MediaStreamLivePlayAbstract forwards each of its calls to one
 * implementation, and NullLivePlayer implements all of them as calls that do nothing.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streamMap);
	/**
	 * NullLivePlayer returns 0 from both writing forms and true from both boolean forms.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[]);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[]);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void close();
	public void resetNoLookup();
	public void reset(boolean fastPlay);
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void seek(int mSecseek);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	public void stopName(String streamName, String srcName, String entryName, String queryStr, double start, double len, int transition);
	public void switchName(String streamName, String srcName, String entryName, String queryStr, double start, double len, int transition);
	public void setName(String streamName, String srcName, String entryName, String queryStr, double start, double len, int transition);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
}
