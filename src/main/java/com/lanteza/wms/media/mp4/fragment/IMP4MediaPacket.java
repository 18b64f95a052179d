/*
 * Media packet contract: timecode, composition offset, frame type, size and fragment list.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public long getTimecode();
	public int getCTTS();
	public int getFrameType();
	public PacketFragmentList getFragmentList();
	public int getSize();
}
