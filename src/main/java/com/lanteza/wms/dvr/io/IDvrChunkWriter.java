/*
 * Writes chunk bytes to a named artifact on a DVR file system in the order init, open, write,
 * close.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public void open() throws IOException;
	public void close() throws IOException;
	public void write(byte[] buf, int off, int size) throws IOException;
}
