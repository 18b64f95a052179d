/*
 * Maps a stream name to a file under the application instance's stream storage path. getPath turns
 * the name into a path, cleaning each segment with FileUtils.toValidFilename and, when asked,
 * creating parent directories. The read variants then try several candidate file names to find an
 * existing regular file. The write variants create the directories and always append a dot and the
 * extension. When no extension is given, it comes from the media reader definition that matches
 * the stream's own extension, lowercased.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	private final String resolveExtension(IMediaStream stream, String extension)
	{
		if (extension == null)
		{
			String ext = stream.getExt().toLowerCase();
			MediaReaderItem mediaReaderDef = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext);
			return mediaReaderDef.getFileExtension();
		}
		else
		{
			return extension;
		}
	}
	
	@Override
	public String getPath(IMediaStream stream, String streamName, boolean ensureExists)
	{
		// Backslashes are turned into forward slashes before any other processing.
		streamName = streamName.replace("\\", "/");
		String streamPath = stream.getStreams().getAppInstance().getStreamStoragePath() + File.separatorChar;
		
		// If the name contains a particular marker, the whole name is cleaned as one file name and
		// no directories are made. Otherwise the name is split into segments.
		if(streamName.indexOf(com.lanteza.util.Base64.substring("+=<", -0x26 - 0x29))>=0)
		{
			streamPath += FileUtils.toValidFilename(streamName);
		}
		else
		{
			String[] pathArray = streamName.split(com.lanteza.util.Base64.substring("", 0x1f7 / 0x81));
			for(int i=0;i<pathArray.length;i++)
			{
				streamPath += FileUtils.toValidFilename(pathArray[i]);
				// With ensureExists set, every segment except the last is created as a directory
				// if it is missing. mkdir makes only one level, but each earlier level was created
				// on an earlier pass, so with three segments the first and then the first two
				// become directories. Failures are ignored.
				if(ensureExists && i < pathArray.length-1)
				{
					File tmpfile =new File(streamPath);
					if (!tmpfile.exists())
					{
						try
						{
							tmpfile.mkdir();
						}
						catch(Exception e)
						{
						}
					}
				}
				streamPath += File.separatorChar;
			}
			// Every segment was followed by a separator, and this cuts off the final trailing one.
			streamPath = streamPath.substring(0, streamPath.length()-1);
		}
		return streamPath;
	}

	@Override
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	@Override
	public File streamToFileForRead(IMediaStream stream, String streamName, String extension, String queryStr)
	{
		String streamPath = getPath(stream, streamName, false);
		File fileObj = null;
		fileObj = new File(streamPath);
		// Tries, in order, the path as given, then the path plus a dot and the extension, then the
		// path plus the extension with no dot. The first that exists and is not a directory wins.
		if(!fileObj.exists() || fileObj.isDirectory())
		{
			String fileExt = resolveExtension(stream, extension);
			
			fileObj = new File(streamPath + "." + fileExt);
			if(!fileObj.exists() || fileObj.isDirectory())
			{
				fileObj = new File(streamPath + fileExt);
				if(!fileObj.exists() || fileObj.isDirectory())
				{
					// When none of them exists, two particular extensions get the dotted name,
					// unless the path already ends with it. Any other extension falls back to the
					// bare path. Either way, the returned File may not exist.
					if(fileExt.equalsIgnoreCase(com.lanteza.util.Base64.substring("", 53 * 51)) || fileExt.equalsIgnoreCase(FileChunk.toString(-18 - 14, "")))
					{
						if(streamPath.toLowerCase().endsWith("." + fileExt.toLowerCase()))
						{
							fileObj = new File(streamPath);
						}
						else
						{
							fileObj = new File(streamPath + "." + fileExt);							
						}
					}
					else
					{
						fileObj = new File(streamPath);
					}
				}
			}
		}
		
		return fileObj;
	}

	@Override
	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	@Override
	public File streamToFileForWrite(IMediaStream stream, String streamName, String extension, String queryStr)
	{
		// Unlike the read path, there is no probing here: parent directories are created and a dot
		// and the extension are always appended.
		String streamPath = getPath(stream, streamName, true);
		String fileExt = resolveExtension(stream, extension);
		return new File(streamPath + "." + fileExt);
	}

}
