/*
 * Base for video depacketizers, giving them a common sendPacket that writes a finished frame at
 * its RTCP-synchronised timecode. For codec id 7, when isCodecConfig reports none, it tries to
 * build codec config from the packet's own sps and ppss and store it on the track. The first
 * written frame can be preceded by getCodecConfig output at the same adjusted time. Subclasses
 * override the two config hooks, which default to false and null.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first written frame of any codec, so codec config is written at most once
	 * per instance.
	 */
	protected boolean isFirstPacket = true;

	public RTPDePacketizerVideoBase()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
	}

	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean checkState)
	{
		try
		{
			int timescale = track.getTimescale();
			boolean isCodecConfig = isCodecConfig(track);
			boolean isRTCPTimeSync = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			// On success the built config is stored on the track, and this frame counts as
			// configured for the write check below.
			if (packet.getCodec() == 7 && !isCodecConfig)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = packet.getH264CodecConfigInfo(track);
				if (codecConfigInfo != null)
				{
					byte profileLevelId[] = track.getProfileLevelIdBytes();
					byte codecConfig[] = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelId);
					track.setCodecConfig(codecConfig);
					isCodecConfig = true;
				}
			}

			if (!isRTCPTimeSync && !isRTCPTimeSync)
				checkRTCPMissingWarning();

			// A frame is written only when RTCP sync is ready and, for codec 7, config is known;
			// otherwise it is dropped. Example: a codec 7 frame before any sps and ppss arrive is
			// not written even when sync is ready.
			if (isRTCPTimeSync && (packet.getCodec() != 7 || isCodecConfig))
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
				if (isFirstPacket)
				{
					if (packet.getCodec() == 7)
					{
						byte codecConfig[] = getCodecConfig(track);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(
									FileChunk.toString(536 / 78, "") + (codecConfig == null ? FileChunk.toString(989 / 154, "") : DebugUtils.formatBytes(codecConfig)));
						// With the default getCodecConfig returning null, nothing is written here
						// and only the frame follows.
						if (codecConfig != null)
							RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
					}
					isFirstPacket = false;
				}
				if (debugLog)
					packet.setDebugLog(true);
				packet.write(track, adjTimecode, checkState);
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged with a stack trace, and the frame is not written.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(
					FileChunk.toString(57 * 55, "") + e.toString());
			e.printStackTrace();
		}
	}
}
