package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

/**
 * Player of a stream played over RTSP/RTP: an RTPPlayer sends the packets through the packetizers of the stream's RTP tracks.
 */
public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	private RTPPlayer internalPlayer = null;
	private long rtpTargetAudioPacketSeq = -1;
	private long rtpTargetVideoPacketSeq = -1;

	public MediaStreamRTPPlay()
	{
		// The RTP player is kept in its own field as well as in player, so getInternalPlayer can
		// return it with its RTP type.
		internalPlayer = new RTPPlayer(this);
		player = internalPlayer;
	}

	public RTPPlayer getInternalPlayer()
	{
		return internalPlayer;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		rtpTargetAudioPacketSeq = seq;
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		rtpTargetVideoPacketSeq = seq;
	}
}
