package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

// Handle input stream from a local file on the server

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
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
	 * Sets up the reader with a full file path to read the video file from
	 * @param basePath path for the folder that the mediaName file is contained in
	 * @param mediaName name of the mediafile we will read 
	 * @param mediaExtension extension for the mediaName file
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		
		// let the stream resolve the file to read
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}
	
	/**
	 * Gets the current position in the input stream.
	 * @return The position in the buffer from which the next read will take place.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.substring("", 474/149)+e.toString());
		}
		return 0;
	}
	
	/**
	 * Sets the current position in the input stream.
	 * @param position Position in the buffer from which the next read should take place.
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
				String stackInfo = Base64.substring("", 27*21);
	        	Throwable ex = e;
				if (ex != null)
		        {
		            StackTraceElement[] trace = ex.getStackTrace();
		            if (trace != null && trace.length > 0)
		            {
		                stackInfo = trace[0].getClassName()+""+trace[0].getMethodName()+""+trace[0].getFileName()+""+trace[0].getLineNumber()+"";
		            }
		            stackInfo = ex.toString()+FileChunk.toString(392/60, "")+stackInfo+"";
			    }
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.substring("", 22-(-35))+mediaName+""+stackInfo+FileChunk.toString(-65-(-9), "")+e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}
	
	/**
	 * Sequentially reads bytes from the current position within this input stream.
	 * @param buf Byte array in which the data should be put.
	 * @param len Number of bytes to read.
	 * @return The number of bytes placed in the buffer.
	 */
	public int read(byte[] buf, int off, int len)
	{
		try
		{
			long originalPos = 0;
			long fileLen = 0;
			
			synchronized(randomFileLock)
			{
				if(randomFile!=null)
				{
					originalPos = randomFile.getFilePointer();
					fileLen = randomFile.length();
				}
			}
			
			if(fileLen<=0)
				return 0;
			
			int read = 0;
			int readLen = 0;
			int remainingLen = len;
			
			do {
				readLen = 0;
				
				synchronized(randomFileLock)
				{
					if(randomFile!=null)
						readLen = randomFile.read(buf, off+read, remainingLen);
				}
				
				if(readLen<=0)
					break;
				
				read += readLen;
				remainingLen -= readLen;
				
			}while(remainingLen>0 && originalPos+read<fileLen);
			
			if(streamIOPerformanceCounter!=null)
				streamIOPerformanceCounter.incrementFileIn(read);
			if(clientIOPerformanceCounter!=null)
				clientIOPerformanceCounter.incrementFileIn(read);

			return read;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.toString(19*33, "")+e.toString());
		}
		return 0;
	}

	/**
	 * Opens up a file reading an absolute path.
	 */
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			if(randomFile!=null)
				close();
			
			randomFile = new RandomAccessFile(new File(fullPath),"");
		}
	}
	
	/**
	 * Closes the input stream.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.toString(425/112, "")+e.toString());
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.substring("", -25-(-63))+e.toString());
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
