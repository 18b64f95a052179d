/*
 * Takes a media reader item and a property set through two setters.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaListReader
{
	public void setMediaReaderItem(MediaReaderItem item);
	public void setProperties(WMSProperties props);
}
