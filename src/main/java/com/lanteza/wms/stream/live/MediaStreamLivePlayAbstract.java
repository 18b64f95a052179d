/*
 * init keeps the stream and its map and passes both on to the player only when one is set. Every
 * other call goes straight to the player with no null check and returns its result unchanged, so a
 * player must be in place before any of them or a NullPointerException follows.
 * MediaStreamLivePlay sets a LivePlayer in its constructor, which runs before any method.
 * initLiveStreamRepeating is the only call that does nothing here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Play side of a live stream: the stream's player calls go to the live player set in the field
 * player, which subclasses assign before init runs.
 */
public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected ILivePlayer player = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
		// A player assigned after init never receives the stream and map from this method.
		if (player != null)
			player.init(stream, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/**
	 * Left empty here, so packetizer and repeater names passed in are ignored unless a subclass
	 * overrides it.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		// The int from the player is passed back as is; NullLivePlayer gives 0.
		return player.play(stream, out, audioObj, videoObj, dataObj, totals);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long totals[])
	{
		return player.play(out, audioObj, videoObj, dataObj, totals);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void close()
	{
		player.close();
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void reset(boolean fastPlay)
	{
		player.reset(fastPlay);
	}

	public void pause(int pause, long timecode)
	{
		player.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		player.pauseRaw(pause, timecode);
	}

	public void seek(int mSecseek)
	{
		player.seek(mSecseek);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public void stopName(String streamName, String srcName, String entryName, String queryStr, double start, double len, int transition)
	{
		player.stopName(streamName, srcName, entryName, queryStr, start, len, transition);
	}

	public void switchName(String streamName, String srcName, String entryName, String queryStr, double start, double len, int transition)
	{
		player.switchName(streamName, srcName, entryName, queryStr, start, len, transition);
	}

	public void setName(String streamName, String srcName, String entryName, String queryStr, double start, double len, int transition)
	{
		player.setName(streamName, srcName, entryName, queryStr, start, len, transition);
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	/**
	 * Length and size come from the player; a NullLivePlayer reports 0 for both.
	 */
	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}
}
