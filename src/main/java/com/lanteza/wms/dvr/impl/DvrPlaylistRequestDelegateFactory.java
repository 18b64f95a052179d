/*
 * Builds the DvrBasePlaylistRequestDelegate subclass named by a class name through reflection; a
 * missing class, a failing constructor or an object of another type is logged and gives null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creation factory for the DvrBasePlaylistRequestDelegate named by class.
 */
public class DvrPlaylistRequestDelegateFactory
{
	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		try
		{
			// Needs a public no-argument constructor; any reflection failure lands in the catch
			// below.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof DvrBasePlaylistRequestDelegate)
				return (DvrBasePlaylistRequestDelegate)obj;
			WMSLoggerFactory.getLogger(DvrPlaylistRequestDelegateFactory.class).error("DvrPlaylistRequestDelegateFactory.createInstance: not a DvrBasePlaylistRequestDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPlaylistRequestDelegateFactory.class).error("DvrPlaylistRequestDelegateFactory.createInstance[" + className + "]: " + e.toString());
		}
		// Callers cannot tell the wrong-type case from a load failure except through the log.
		return null;
	}
}
