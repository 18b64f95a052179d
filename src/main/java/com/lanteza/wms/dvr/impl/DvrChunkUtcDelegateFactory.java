/*
 * Instantiates an IDvrChunkUtcDelegate by class name through reflection, logging and returning
 * null on any failure; the store is used only to label the log line.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creation factory for IDvrChunkUtcDelegate objects named by class.
 */
public class DvrChunkUtcDelegateFactory
{
	public static IDvrChunkUtcDelegate createInstance(DvrStreamStoreBase store, String className)
	{
		try
		{
			// Needs a public no-argument constructor; a missing class or a failing constructor
			// throws and is logged in the catch below.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof IDvrChunkUtcDelegate)
				return (IDvrChunkUtcDelegate)obj;
			WMSLoggerFactory.getLogger(DvrChunkUtcDelegateFactory.class).error("DvrChunkUtcDelegateFactory.createInstance[" + store.getContextStr() + "]: not an IDvrChunkUtcDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkUtcDelegateFactory.class).error("DvrChunkUtcDelegateFactory.createInstance[" + className + "]: " + e.toString());
		}
		// Null covers both an object of the wrong type and a class that could not be built, so
		// callers must check for it.
		return null;
	}
}
