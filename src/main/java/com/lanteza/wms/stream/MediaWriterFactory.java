/*
 * Creates a media writer for a type name. It looks up the writer definition under the lowercased
 * type, instantiates the definition's class by reflection, and gives the new writer that
 * definition and its parent stream. An unknown type is logged and yields null, and exceptions are
 * logged rather than thrown.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList writerList, String type, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		try
		{
			MediaWriterItem mediaWriterDef = writerList.getMediaWriterDef(type.toLowerCase());
			if(mediaWriterDef != null)
			{
				mediaWriter = (IMediaWriter)Class.forName(mediaWriterDef.getBaseClass()).newInstance();
				if(mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterDef);		
					mediaWriter.setParent(stream);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.toString(0x0b * 0x39, "")+type);
			}
		} 
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.toString(108 + 47, "")+e.toString());
		}
		return mediaWriter;
	}
}
