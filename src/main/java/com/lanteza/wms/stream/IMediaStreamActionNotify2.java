/*
 * Adds metadata packets and raw pause events to the base stream action listener.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
	public void onPauseRaw(IMediaStream stream, boolean isPause, long location);
}
