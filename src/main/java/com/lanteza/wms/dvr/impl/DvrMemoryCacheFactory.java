/*
 * Builds a chunk memory cache by reflection from a class name, which needs a no-argument
 * constructor. It checks that the object implements IDvrChunkMemoryCache and calls init with the
 * store before returning it. An unknown class, a wrong type or an exception during creation or
 * init is logged and yields null, so callers must handle a null result.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String className) {
		IDvrChunkMemoryCache memoryCache = null;

		try {
			Object classObj = Class.forName(className).newInstance();
			if (!(classObj instanceof IDvrChunkMemoryCache)) {
				WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 49 * 43) + className + Base64.substring("", 440 / 63));
				classObj = null;
			}

			memoryCache = (IDvrChunkMemoryCache) classObj;
			if (memoryCache != null) {
				memoryCache.init(store);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 890 / 238) + e.toString());
			e.printStackTrace();
		}

		return memoryCache;
	}
}
