/*
 * Creates a DVR text writer by reflection from a class name and initialises it with the
 * application, stream, file system and media name. A class that is missing, cannot be instantiated
 * or does not implement IDvrTextWriter is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> ownerClass = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fs, String mediaName)
	{
		IDvrTextWriter handler = null;

		try
		{
			Object obj = Class.forName(className).newInstance();

			if (!(obj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.substring("", 31 + 93) + className + Base64.substring("", 19 * 23));
				// Clearing obj turns the cast below into a null result instead of a
				// ClassCastException.
				obj = null;
			}

			handler = (IDvrTextWriter)obj;

			if(handler != null)
			{
				handler.init(appInstance, stream, fs, mediaName);
			}
		}
		catch (Exception e)
		{
			// Errors from loading or init are logged with a stack trace, never rethrown.
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.toString(582 / 125, "") + e.toString());
			e.printStackTrace();
		}
		return handler;
	}
}
