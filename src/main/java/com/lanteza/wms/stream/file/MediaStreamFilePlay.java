/*
 * Implements the stream play contract by keeping a playlist and passing most calls to a
 * PlaylistPlayer built over that playlist and the parent stream. setName and stopName edit the
 * playlist while locked on the parent stream; switchName, play and the control calls go straight
 * to the player. init must run first, since it sets the parent and creates the player. Before
 * that, calls that lock on the parent or use the player fail with a NullPointerException.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Plays files on a stream: the names given to the stream form a playlist that a PlaylistPlayer
 * sends.
 */
public class MediaStreamFilePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	/**
	 * Passed to the player in init; setName and stopName edit it under the parent lock.
	 */
	protected Playlist playlist = new Playlist();
	protected PlaylistPlayer player = null;
	/**
	 * Starts true and is not changed in this class; isThrottled reports it.
	 */
	protected boolean throttled = true;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		// The player is created here, so every method that delegates to it needs init to have run.
		this.player = new PlaylistPlayer(playlist, parent);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	/**
	 * A play transition of 1 or 3 starts a new playlist, 0 or 2 appends to it.
	 */
	public void setName(String streamName, String altStreamName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		// Locking on the parent makes the clear and the add one step for any other code that also
		// locks the parent.
		synchronized (parent)
		{
			// Any value other than 1 or 3 appends, not only 0 or 2. Example: with two nodes
			// listed, transition 3 leaves just the new node, while transition 0 leaves three.
			if (playTransition == 1 || playTransition == 3)
				playlist.clear();
			playlist.add(new PlaylistNode(streamName, streamExt, queryStr, playStart, playLen, playTransition));
		}
	}

	public void switchName(String streamName, String altStreamName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(streamName, altStreamName, streamExt, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Takes the named stream out of the playlist.
	 */
	public void stopName(String streamName, String altStreamName, String streamExt, String queryStr, double playStart, double playLen, int playTransition)
	{
		synchronized (parent)
		{
			// Removal is keyed on streamName alone.
			playlist.remove(streamName);
		}
	}

	/**
	 * Live stream repeating is for live players; a file is read from storage.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public boolean play()
	{
		return player.play();
	}

	public int play(OutputStream out, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, long[] byteCounters)
	{
		// Passes the parent stream along with the caller's output stream, AMF objects and byte
		// counters.
		return player.play(parent, out, audioAMFObj, videoAMFObj, dataAMFObj, byteCounters);
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void seek(int seekPos)
	{
		player.seek(seekPos);
	}

	public void pause(int pause, long pausePos)
	{
		player.pause(pause, pausePos);
	}

	public void pauseRaw(int pause, long pausePos)
	{
		player.pauseRaw(pause, pausePos);
	}

	public void reset(boolean fullReset)
	{
		player.reset(fullReset);
	}

	public void resetNoLookup()
	{
		// Same effect as reset(false): a non-full reset on the player.
		player.reset(false);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public void close()
	{
		// close does the same thing as shutdown and calls the player's shutdown.
		player.shutdown();
	}
}
