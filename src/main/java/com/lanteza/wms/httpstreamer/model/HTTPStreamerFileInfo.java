/*
 * Holds a file's name, size and length as given.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		// Takes the text after the last dot: "a.b.mp4" gives "mp4", while no dot or a null name
		// gives "".
		int pos = fileName == null ? -1 : fileName.lastIndexOf('.');
		return pos < 0 ? "" : fileName.substring(pos + 1);
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
