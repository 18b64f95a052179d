/*
 * Contract for a character sink named by base path and media name, with no extension or seek.
 * isAppend and setAppend hold an append flag, and the four write overloads take char arrays or
 * strings, either whole or as an off and len range.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public boolean isAppend();

	public void setAppend(boolean append);

	public void write(char[] cbuf) throws IOException;

	public void write(char[] cbuf, int off, int len) throws IOException;

	public void write(String str) throws IOException;

	public void write(String str, int off, int len) throws IOException;

	public String getBasePath();

	public String getMediaName();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
