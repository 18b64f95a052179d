/*
 * Creates a DVR manifest persister by reflection from a class name and initialises it with the
 * application, file system and stream store. A class that is missing, cannot be instantiated or
 * does not implement IDvrManifestPersister is logged and yields null. Exceptions from init are
 * also logged, not thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> ownerClass = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fs, IDvrStreamStore dvrStore)
	{
		IDvrManifestPersister handler = null;

		try
		{
			Object obj = Class.forName(className).newInstance();

			if (!(obj instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(ownerClass).error(Base64.substring("", 3 * 9) + className + Base64.substring("", 653 / 117));
				// Clearing obj turns the cast below into a null result instead of a
				// ClassCastException.
				obj = null;
			}

			handler = (IDvrManifestPersister)obj;

			if(handler != null)
				handler.init(appInstance, fs, dvrStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.toString(30 - -3, "") + e.toString());
			e.printStackTrace();
		}
		return handler;
	}
}
