/*
 * Creates a DVR text reader by reflection from a class name and initialises it. A missing,
 * uncreatable or wrong-typed class is logged and yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> ownerClass = DvrTextReaderFactory.class;

	/**
	 * The parameter order differs from init's: mediaStream comes last here but second in the init
	 * call, so keep the two orders matched when editing.
	 */
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fs, String mediaName, IMediaStream mediaStream)
	{
		IDvrTextReader handler = null;

		try
		{
			Object obj = Class.forName(className).newInstance();

			if (!(obj instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.toString(10 - 46, "") + className + FileChunk.toString(21 * 27, ""));
				// Clearing obj turns the cast below into a null result and skips init.
				obj = null;
			}

			handler = (IDvrTextReader)obj;

			if(handler != null)
			{
				handler.init(appInstance, mediaStream, fs, mediaName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.toString(49 - 34, "") + e.toString());
			e.printStackTrace();
		}
		return handler;
	}
}
