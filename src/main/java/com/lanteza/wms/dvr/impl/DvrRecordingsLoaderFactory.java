package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creation Factory for IDvrRecordingsLoader objects
 *
 */
public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

	/**
	 * Constructor for a new DvrRecordingsLoaderFactory
	 */
	public DvrRecordingsLoaderFactory()
	{
	}

	/**
	 * Create an IDvrRecordingsLoader object starting from the class name and initialize the object with the IDvrStreamManager.
	 * @param manager
	 * @param recordingsLoaderClassName
	 * @return The new IDvrRecordingsLoader
	 */
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager manager, String recordingsLoaderClassName)
	{
		IDvrRecordingsLoader loader = null;
		try
		{
			Class<?> expireControllerClass = Class.forName(recordingsLoaderClassName);
			Object expireControllerClassObj = expireControllerClass.newInstance();
			
			if (!(expireControllerClassObj instanceof IDvrRecordingsLoader )) {
				WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 791 / 175) + recordingsLoaderClassName + FileChunk.toString(1484 / 218, ""));
				expireControllerClassObj = null;
			}

			loader = (IDvrRecordingsLoader)expireControllerClassObj;
			if(loader != null)
				loader.init(manager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 125 / 33) + e.toString());
			e.printStackTrace();
		}
	
		return loader;
	}

}
