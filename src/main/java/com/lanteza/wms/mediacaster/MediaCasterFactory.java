/*
 * Creates caster instances by reflection from the implementation class name in a definition item,
 * then initializes them.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory {
	
	/**
	 * Class.forName throws instead of returning null. A missing class, a class without an
	 * accessible no-argument constructor, or one that is not an IMediaCaster all end in the catch
	 * block. That block logs the item's name and returns null, so callers must handle a null
	 * result.
	 */
	static public IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String id, String streamExt)
	{
		IMediaCaster ret = null;

		try
		{
			@SuppressWarnings("rawtypes")
			Class baseClass = Class.forName(mediaCasterItem.getBaseClass());
			
			if (baseClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(FileChunk.toString(59 * 49, "")+mediaCasterItem.getBaseClass());
			}
			else
			{
				ret = (IMediaCaster)baseClass.newInstance();
				if (ret == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.toString(107 + 94, "")+mediaCasterItem.getBaseClass());
				}
				else
				{
					ret.init(mediaCasterStreamItem, mediaCasterItem, appInstance, id, streamExt);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.substring("", 9 * 31)+mediaCasterItem.getName()+Base64.substring("", 16 - -53)+e.toString());
			e.printStackTrace();
		}

		return ret;
	}	
}
