/*
 * Creates a DVR file system by reflection from a class name and initialises it with the
 * application, base name and recording directory. A missing, uncreatable or wrong-typed class is
 * logged and yields null. Exceptions from init are logged rather than thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> ownerClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String baseName, String recordingDirectory)
	{
		IDvrFileSystem handler = null;

		try
		{
			Object obj = Class.forName(className).newInstance();

			if (!(obj instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.toString(25 * 43, "") + className + Base64.substring("", -36 - -41));
				// Clearing obj makes the cast yield null and skips init.
				obj = null;
			}

			handler = (IDvrFileSystem)obj;

			if(handler != null)
				handler.init(appInstance, baseName, recordingDirectory);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.toString(3 * 29, "") + e.toString());
			e.printStackTrace();
		}
		return handler;
	}
}
