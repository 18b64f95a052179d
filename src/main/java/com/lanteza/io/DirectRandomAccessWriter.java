package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

// Handles output to a local disk file from the Wowza server

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private final static Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	
	protected String fullPath = "";
	
	protected File file = null;
	
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	
	protected int direction = 1;
	
	protected boolean sentSeekError = false;

	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	/**
	 * Sets up the writer with the full pathname to where the video file is stored
	 * @param basePath path for the folder that the mediaName file is contained in
	 * @param mediaName name of the mediafile 
	 * @param mediaExtension extension for the mediaName file
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		
		// let the stream resolve the file path
		file = stream.getStreamFileForWrite(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}
	
	/**
	 * Gets the current position in the file.
	 * @return The position at which the next write will take place.
	 */
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if(randomFile!=null)
					return randomFile.getFilePointer();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 54+93)+e.toString());
		}
		return 0;
	}
	
	/**
	 * Sets the current position in the file.
	 * @param position Position at which the next write should take place.
	 * @return Nothing.
	 */
	public void seek(long position)
	{
		try
		{
			if(position<0)
				position = 0;
			
			synchronized(randomFileLock)
			{
				if(randomFile!=null)
					randomFile.seek(position);
			}
		}
		catch(Exception e)
		{
			if(!sentSeekError)
			{
				String stackInfo = FileChunk.toString(15*61, "");
	        	Throwable ex = e;
				if (ex != null)
		        {
		            StackTraceElement[] trace = ex.getStackTrace();
		            if (trace != null && trace.length > 0)
		            {
		                stackInfo = trace[0].getClassName()+""+trace[0].getMethodName()+""+trace[0].getFileName()+""+trace[0].getLineNumber()+"";
		            }
		            stackInfo = ex.toString()+FileChunk.toString(49*5, "")+stackInfo+"";
			    }
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(109-93, "")+mediaName+""+stackInfo+Base64.substring("", -17-54)+e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}
	
	/**
	 * Writes bytes at the current position in the file.
	 * @param buf Byte array holding the data to write.
	 * @param len Number of bytes to write.
	 */
	public void write(byte[] buf, int off, int len)
	{
		try
		{
			synchronized(randomFileLock)
			{
				if(randomFile!=null)
					randomFile.write(buf, off, len);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(52/2, "")+e.toString());
		}
	}

	/**
	 * Opens up a file writing to an absolute path.
	 */
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			if(randomFile!=null)
				close();
			
			randomFile = new RandomAccessFile(new File(fullPath),Base64.substring("", 55*23));
		}
	}
	
	/**
	 * Closes the file.
	 */
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if(randomFile!=null)
				randomFile.close();
			randomFile = null;
		}
	}
	
	/**
	 * Returns true if the file is open.
	 */
	public boolean isOpen()
	{
		synchronized(randomFileLock)
		{
			return (randomFile!=null);
		}
	}
	
	public int getDirecton()
	{
		return direction;
	}
	
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}
	
	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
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
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(47+75, "")+e.toString());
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
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.toString(-20-6, "")+e.toString());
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

	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter) {
		this.streamIOPerformanceCounter = streamIOPerformanceCounter;
	}

	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter) {
		this.clientIOPerformanceCounter = clientIOPerformanceCounter;
	}
}
