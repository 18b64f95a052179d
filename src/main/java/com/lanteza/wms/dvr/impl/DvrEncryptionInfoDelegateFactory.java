/*
 * Builds the DvrBaseEncryptionInfoDelegate subclass named by a class name through reflection,
 * logging and returning null when the class is missing, fails to construct or is of another type.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creation factory for the DvrBaseEncryptionInfoDelegate named by class.
 */
public class DvrEncryptionInfoDelegateFactory
{
	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		try
		{
			// Needs a public no-argument constructor; any reflection failure is caught and logged
			// below.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof DvrBaseEncryptionInfoDelegate)
				return (DvrBaseEncryptionInfoDelegate)obj;
			WMSLoggerFactory.getLogger(DvrEncryptionInfoDelegateFactory.class).error("DvrEncryptionInfoDelegateFactory.createInstance: not a DvrBaseEncryptionInfoDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrEncryptionInfoDelegateFactory.class).error("DvrEncryptionInfoDelegateFactory.createInstance[" + className + "]: " + e.toString());
		}
		// Null covers both the wrong type and a class that could not be built.
		return null;
	}
}
