/*
 * Maps a stream, or a stream name with an extension and a query string, to the file it is read
 * from or written to. It also gives a path, with a flag that asks for that path to exist.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	public String getPath(IMediaStream stream, String streamName, boolean ensureExists);
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String streamName, String extension, String queryStr);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String streamName, String extension, String queryStr);
}
