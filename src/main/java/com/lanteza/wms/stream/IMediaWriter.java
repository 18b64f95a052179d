/*
 * Writes a stream's packets in batches given as parallel lists (data, offsets, key frames,
 * timecodes, types, sizes, flags), each batch marked first or last. It also takes metadata entries
 * and reports a duration.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem item);
	public void setParent(IMediaStream stream);
	public void writePackets(List data, List offsets, List keyframes, List timecodes, List types, List sizes, List flags, boolean first, boolean last);
	public void setVersionFile(boolean versionFile);
	public void putMetaData(String key, AMFData value);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
}
