/*
 * Called at stream start with the metadata packet list and the first timecode.
 */
package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List metaDataPackets, long firstTimecode);
}
