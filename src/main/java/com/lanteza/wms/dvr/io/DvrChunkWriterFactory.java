/*
 * Creates a DVR chunk writer by reflection from a class name and initialises it with the
 * application, stream, file system and media name. A class that is missing, cannot be instantiated
 * or does not implement IDvrChunkWriter is logged and yields null. Unlike the reader factory, it
 * attaches no I/O trackers.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> ownerClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fs, String mediaName)
	{
		IDvrChunkWriter handler = null;

		try
		{
			Object obj = Class.forName(className).newInstance();

			if (!(obj instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.toString(13 - 4, "") + className + FileChunk.toString(922 / 231, ""));
				// Clearing obj turns the cast below into a null result instead of a
				// ClassCastException.
				obj = null;
			}

			handler = (IDvrChunkWriter)obj;

			if(handler != null)
			{
				handler.init(appInstance, stream, fs, mediaName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.substring("", 873 / 194) + e.toString());
			// Init failures are logged too, never rethrown.
			e.printStackTrace();
		}
		return handler;
	}
}
