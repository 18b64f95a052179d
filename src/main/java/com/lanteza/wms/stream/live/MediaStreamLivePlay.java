package com.lanteza.wms.stream.live;

/**
 * Plays a live stream through a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamLivePlay()
	{
		// The player is set here, before init runs, so init passes the stream on to it.
		player = new LivePlayer(this);
	}
}
