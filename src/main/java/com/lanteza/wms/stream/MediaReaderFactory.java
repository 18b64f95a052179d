/*
 * Builds a media reader for a type in the same way as the list reader factory: a lowercased
 * definition lookup, reflective no-argument construction, then the definition and a property set
 * made from the definition's properties followed by the application instance's properties. It also
 * tells the application instance about each reader it creates. An unknown type, or any exception,
 * is logged and returns null, or whatever reader had been built before the failure.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{

	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderType)
	{
		IMediaReader mediaReader = null;
		try
		{
			MediaReaderItem mri = mediaReaderList.getMediaReaderDef(mediaReaderType.toLowerCase());
			if (mri != null)
			{
				mediaReader = (IMediaReader) Class.forName(mri.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(mri.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
						
					mediaReader.setMediaReaderItem(mri);
					mediaReader.setProperties(props);
					
					// The notification happens only after the item and properties are set, so
					// listeners receive a reader that is already configured.
					appInstance.notifyMediaReaderCreate(mediaReader);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.toString(29 * 39, "")+mediaReaderType);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.toString(17 - 29, "")+e.toString());
		}
		return mediaReader;
	}
		
}
