/*
 * Builds a media list reader from the definition registered for a reader type. The type is
 * lowercased and looked up, and the definition's class is instantiated through its no-argument
 * constructor. The reader then gets its definition, followed by a property set built from the
 * definition's properties and then the application instance's media reader properties. When no
 * definition matches, it logs an error and returns null. Any exception is logged, and the method
 * returns whatever reader had been created by that point.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{

	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderType)
	{
		IMediaListReader mediaReader = null;
		try
		{
			MediaReaderItem mri = mediaReaderList.getMediaReaderDef(mediaReaderType.toLowerCase());
			if (mri != null)
			{
				mediaReader = (IMediaListReader) Class.forName(mri.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(mri.getProperties(), props);
					// Application properties are copied into the same set after the definition's,
					// so both sources end up on the reader.
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					mediaReader.setMediaReaderItem(mri);
					mediaReader.setProperties(props);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.substring("", 41 - 19)+mediaReaderType);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.substring("", 25 * 59)+e.toString());
		}
		return mediaReader;
	}
		
}
