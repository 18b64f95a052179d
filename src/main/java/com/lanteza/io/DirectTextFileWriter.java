package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

// Write Textfile to a local disk file from the Wowza server

public class DirectTextFileWriter implements ITextWriter
{
	private final static Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;
	
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	protected boolean append = false;
		
	/**
	 * Sets up the writer with the full pathname to where the file is stored
	 * @param basePath path for the folder that the mediaName file is contained in
	 * @param mediaName name of the file we will write 
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		
		file = new File(basePath,mediaName);
		fullPath = file.getAbsolutePath();
	}
	
	/**
	 * Open up the textfile for writing.
	 */
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileWriter!=null)
				close();

			fileWriter = new FileWriter(file.getAbsolutePath(),append);
		}
	}
	
	/**
	 * Closes the writer.
	 */
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if(fileWriter!=null)
				fileWriter.close();
			fileWriter = null;
		}
	}

	/**
	 * Returns true if the current writer is open (ie not null)
	 */
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return (fileWriter!=null);
		}
	}
	
	/**
	 * Returns the basepath for the set media name.
	 */
	public String getBasePath()
	{
		return basePath;
	}

	/**
	 * Returns the full name of the media.
	 */
	public String getMediaName()
	{
		return mediaName;
	}
	
	/**
	 * Returns true if the file exists, false otherwise.
	 */
	public boolean exists()
	{
		return file.exists();
	}
	
	/**
	 * Returns the time that the file reflected by this object was last modified, measured in milliseconds since the epoch (00:00:00 GMT, January 1, 1970), or 0 if the file does not exist or if an I/O error occurs.
	 */
	public long lastModified()
	{
		try {
			return file.lastModified();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 853/235)+e.toString());
		}
		return 0;
	}
	
	/**
	 * Returns the length of the file reflected by this object as a long.
	 */
	public long length()
	{
		try {
			return file.length();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", -33-11)+e.toString());
		}
		return 0;
	}

	/**
	 * Returns the path to the file reflected by this object.
	 */
	public String getPath()
	{
		return fullPath;
	}

	public void write(byte[] buf, int off, int len)
	{
	}
	
	/**
	 * Returns true if text is appended to the existing text file.
	 */
	public boolean isAppend()
	{
		return append;
	}
	
	/**
	 * Indicate whether the text written should be appended to the existing file.  Note that the
	 * setAppend() call must happen before the file is opened.
	 * @param append true if the text should be appended. false indicates a new file should be created.
	 */
	public void setAppend(boolean append)
	{
		this.append = append;
	}
	
	/**
	 * Write a character array to the textfile at the current position.
	 * @param cbuf characters to write
	 */
	public void write(char[] cbuf) throws IOException
	{
		write(cbuf,0,cbuf.length);
	}
	
	/**
	 * Write a portion of a character array to the textfile at the current position.
	 * @param cbuf characters to write
	 */
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try {
			synchronized(fileLock)
			{
				if(fileWriter!=null)
					fileWriter.write(cbuf, off, len);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(51+125, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Write a text string to the textfile at the current position.
	 * @param str text to write
	 */
	public void write(String str) throws IOException
	{
		write(str, 0, str.length());
	}
	
	/**
	 * Write a text string to the textfile at the current position.
	 * @param str text to write
	 * @param off starting position in the string to write
	 * @param len number of characters to transfer
	 */
	public void write(String str, int off, int len) throws IOException
	{
		try {
			synchronized(fileLock)
			{
				if(fileWriter!=null)
					fileWriter.write(str, off, len);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(521/100, "")+e.toString());
			e.printStackTrace();
		}
	}
}
