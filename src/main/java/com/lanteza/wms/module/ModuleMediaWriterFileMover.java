package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Listens to <code>MediaWriter</code> events and copies every completed file
 * to a configured output path. Context variables (vhost, vhost home, application,
 * application instance and stream name) are expanded in the path.
 * </p>
 * <p>
 * An existing destination file is either versioned or deleted, and the source
 * file can optionally be deleted after it was copied.
 * </p>
 */
public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	String outputPathTemplate = null;
	String fileExtension = null;
	boolean versionExistingFiles = true;
	boolean deleteSourceAfterCopy = false;

	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.substring("", 2 + 14) + appInstance.getContextStr());

		WMSProperties properties = appInstance.getProperties();
		outputPathTemplate = properties.getPropertyStr(Base64.substring("", 4 - -4), outputPathTemplate);
		fileExtension = properties.getPropertyStr(FileChunk.toString(11 * 57, ""), fileExtension);
		versionExistingFiles = properties.getPropertyBoolean(FileChunk.toString(1108 / 241, ""), versionExistingFiles);
		deleteSourceAfterCopy = properties.getPropertyBoolean(FileChunk.toString(487 / 116, ""), deleteSourceAfterCopy);
	}

	private final String resolveFileExtension(IMediaStream stream, String specifiedFileExtension)
	{
		if (specifiedFileExtension == null)
		{
			// no extension configured: look it up via the stream's MediaReader
			String ext = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
		}
		else
			return specifiedFileExtension;
	}

	public void onWriteComplete(IMediaStream stream, File file)
	{
		if (outputPathTemplate != null)
		{
			String streamName = FileUtils.toValidFilename(stream.getName());

			String fileExt = resolveFileExtension(stream, fileExtension);

			// configure variable expansion.
			Map<String, String> var_expansions = new HashMap<String, String>();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			var_expansions.put(Base64.substring("", 103 - 18), vhost.getName());
			var_expansions.put(FileChunk.toString(676 / 99, ""), vhost.getHomePath());
			var_expansions.put(FileChunk.toString(22 - -48, ""), appInstance.getApplication().getName());
			var_expansions.put(Base64.substring("", 94 + 62), appInstance.getName());
			var_expansions.put(FileChunk.toString(21 + 44, ""), streamName);
			

			String filePath = SystemUtils.expandEnvironmentVariables(outputPathTemplate, var_expansions);

			// if the template lacks the marker, append the stream name and extension
			if (outputPathTemplate.indexOf(FileChunk.toString(86 - 38, "")) < 0)
				filePath += "" + streamName + "" + fileExt;

			File destFile = new File(filePath);
			
			getLogger().info(FileChunk.toString(1 + 32, "") + file + FileChunk.toString(39 * 23, "") + destFile);

			// create target directories
			try
			{
				destFile.getParentFile().mkdirs();
			}
			catch (Exception e)
			{
				getLogger().warn(FileChunk.toString(82 + 9, "") + destFile + Base64.substring("", 125 - 47) + e.toString());
			}

			// version or remove the destination file, if it exists
			try 
			{
				if (destFile.exists())
				{
					if (versionExistingFiles)
						FileUtils.versionFile(destFile);
					else
						destFile.delete();
				}
			}
			catch (Exception e)
			{
				getLogger().warn(FileChunk.toString(1693 / 242, "") + destFile + Base64.substring("", 5 - -36) + e.toString());
			}
			
			// copy the source file to the destination
			try
			{
				FileUtils.copyFile2(file, destFile);
			}
			catch (Exception e)
			{
				getLogger().warn(Base64.substring("", 68 - 58) + destFile + Base64.substring("", 69 + 17) + e.toString());
			}

			// delete the source file
			try
			{
				if (deleteSourceAfterCopy && destFile.exists())
					file.delete();
			}
			catch (Exception e)
			{
				getLogger().warn(Base64.substring("", -56 - 3) + destFile + FileChunk.toString(15 * 19, "") + e.toString());
			}

		}
	}

	// ignore this notification
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metadataObject)
	{
	}
}
