/*
 * Static file helpers: reading a whole file into memory, cleaning a stream name for use as a file
 * name, copying through NIO channels, deleting recursively, renaming to the first unused numbered
 * name, and walking a tree with a callback. Most of them catch exceptions, log them and return
 * null or stop. copyFile2 instead passes I/O errors on to the caller.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils
{
	public static byte[] fileToByteArray(File argFile)
	{
		byte[] buffer = null;
		RandomAccessFile file = null;
		try
		{
			// A null or missing file, or one longer than an array can index, gives null without
			// being opened.
			if (argFile != null && argFile.exists() && argFile.length()<=Integer.MAX_VALUE)
			{
				file = new RandomAccessFile(argFile, "");
				buffer = new byte[(int) argFile.length()];
				file.read(buffer);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.substring("", 760 / 245)+argFile+FileChunk.toString(-43 - -37, "")+e.toString());
		}

		// Closing has its own try after the read, so the file is released even when reading
		// failed, and a failed close is only logged.
		try
		{
			if (file != null)
				file.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.toString(13 + 116, "")+argFile+Base64.substring("", 53 * 51)+e.toString());
		}

		return buffer;
	}

	public static String streamNameToValidFilename(String streamName)
	{
	    String filename="";
	    String directory="";
        // Everything up to and including the found position is kept as the directory, and only the
        // part after it is cleaned.
        int filenamePos=streamName.lastIndexOf("");
        if(filenamePos < 0)
        {
        	// no directory path
        	directory="";
        	filename=streamName;
        }
        else
        {
        	directory=streamName.substring(0, filenamePos+1);
        	filename=streamName.substring(filenamePos+1);
        }
        
        filename = toValidFilename(filename);

        return directory + filename;

	}
	
	public static String toValidFilename(String str)
	{
	    String filename="";

        filename = str.replace("", "");
        filename = filename.replace("", "");
        filename = filename.replace("", "");
        filename = filename.replace("", "");
        filename = filename.replace("", "");
        filename = filename.replace("", "");
        filename = filename.replace("", "");
        filename = filename.replace("", "");

        return filename;
	}

	/**
	 * A faster way to copy files
	 * @param src
	 * @param dst
	 */
	public static void copyFile(File src, File dst)
	{
		try
		{
			FileChannel srcChannel = new FileInputStream(src).getChannel();
			FileChannel dstChannel = new FileOutputStream(dst).getChannel();
			long size=srcChannel.size();
			long position=0;
	        do
			{
				// transferTo may move fewer bytes than asked, so the loop advances position and
				// shrinks size; a zero transfer ends the loop so it cannot spin.
				long xfered=srcChannel.transferTo(position, size, dstChannel);
				if(xfered==0)
					break;
				size-=xfered;
				position+=xfered;
			}while(size>0);
			// Forces both content and metadata to the device before returning.
			dstChannel.force(true);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.substring("", 80 - 66)+e.toString());
		}
	}
	
	public static void copyFile2(File in, File out) throws IOException
	{ 
	    FileChannel inChannel = new FileInputStream(in).getChannel();
	    FileChannel outChannel = new FileOutputStream(out).getChannel();
	    try
	    {
	        long size = inChannel.size();
	        long position = 0;
	        while (position < size)
	        {
	           // transferFrom may also copy less than requested, so position grows only by what
	           // was actually moved.
	           position += outChannel.transferFrom(inChannel, position, size - position);
	        }
	    }
	    catch (IOException e)
	    {
	    	throw e; 
	    }
	    finally
	    {
	        if (inChannel != null)
	            inChannel.close();
	        if (outChannel != null)
	            outChannel.close();
	    }
	}

	public static boolean deleteDirectory(File path)
	{
	    if(path.exists())
	    {
	      File[] files = path.listFiles();
	      // Children are removed first because File.delete fails on a directory that still has
	      // entries; the result only reports whether path itself was removed.
	      for(int i=0; i<files.length; i++)
	      {
	         if(files[i].isDirectory())
	             deleteDirectory(files[i]);
	         else
	             files[i].delete();
	      }
	    }
	    return (path.delete());
	}
	
	public static File versionFile(File src)
	{
		File versionedFile=null;
		try
		{
	        // Numbers are tried from 0 upward until a name is free; any extension that was split
	        // off stays after the number.
	        int version = 0;
            String versionedPath = src.getParent(); 
            String versionedFilename = src.getName();
            String ext="";
        	int extPos=versionedFilename.lastIndexOf("");
            if(extPos>=0)
            {
            	ext=versionedFilename.substring(extPos);
            	versionedFilename=versionedFilename.substring(0,extPos);
            }
                
            while(true)
            {
				File candidateFile = new File(versionedPath + "" + versionedFilename + ""+version+ext);
                if(candidateFile.exists() == false)
                {
                	versionedFile = candidateFile;
                	src.renameTo(candidateFile);
                	break;
                }
                version++;
             }
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.toString(775 / 213, "") + e.toString());
		}
		// Stays null if an exception occurred before a free name was chosen.
		return versionedFile;
	}

	public static void traverseDirectory(File dir, IFileProcess fileProc)
	{
		try
		{
			// Pre-order walk: the callback sees a directory before its entries, and a failure
			// there is logged without stopping the walk.
			fileProc.onFile(dir);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.toString(52 + 102, "")+e.toString());
		}

		if(dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i=0; i<children.length; i++)
			{
				// Each child is walked in its own try, so an error in one subtree does not skip
				// its siblings.
				try
				{
					traverseDirectory(new File(dir, children[i]), fileProc);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.substring("", 56 - -41)+e.toString());
				}
			}
		}
	}
}
