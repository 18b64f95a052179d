/*
 * Listener for metadata being added to an FLV and for a write that completed to a file.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

public interface IMediaWriterActionNotify
{
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadataObject);
	public void onWriteComplete(IMediaStream stream, File file);
}
