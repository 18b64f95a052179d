/*
 * Reads a text artifact from a DVR file system: init binds it to an application, a stream, a file
 * system and a media name, then open, read into a char buffer and close follow, with exists and
 * length available.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public boolean exists();
	public void open() throws IOException;
	public void close() throws IOException;
	public long length();
	public int read(char[] buf, int off, int size) throws IOException;
}
