package com.lanteza.wms.stream;

/**
 * A stream with no client and no player: lets a reader be opened outside a playback session.
 */
public class MediaStreamDisconnected extends MediaStream
{
	/**
	 * Both methods do nothing, since there is no client or player.
	 */
	public void publish()
	{
	}

	public void trim()
	{
	}
}
