/*
 * Writes text to a named artifact on a DVR file system; after init, setAppend chooses whether to
 * append, then open, write and close follow.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName);
	public void setAppend(boolean append);
	public void open() throws IOException;
	public void close() throws IOException;
	public void write(String text) throws IOException;
}
