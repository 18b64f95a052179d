/*
 * Receives a timecode provider and, for each track and source id, its SDES items as a
 * name-to-value map.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.Map;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider);
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> sdesItems);
}
