/*
 * Base for audio depacketizers that adds sendPacket. sendPacket maps the packet's RTP timecode to
 * milliseconds through the shared rtcpHandler, using the track's timescale, and writes the packet
 * with its key-frame flag. It does not itself call isTimeSyncReady, and errors are logged rather
 * than rethrown.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	public RTPDePacketizerAudioBase()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
	}
	
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean isKeyFrame)
	{
		try
		{
			int timecodeBase = rtpTrack.getTimescale();
			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timecodeBase);
				
			if (debugLog)
				packet.setDebugLog(true);
	
			packet.write(rtpTrack,adjTimecode,isKeyFrame);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.toString(450 / 74, "")+e.toString());
			e.printStackTrace();
		}
	}
}
