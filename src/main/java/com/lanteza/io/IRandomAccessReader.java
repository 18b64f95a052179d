/*
 * Contract for a random access byte source named by base path, media name and extension within an
 * application instance and stream. init stores the names, open and close manage the source, and
 * seek, getFilePointer and read move through its bytes, with a direction value alongside.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long position);

	public int read(byte[] buf, int off, int len);

	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
