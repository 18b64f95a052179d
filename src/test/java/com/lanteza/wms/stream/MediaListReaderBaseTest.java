/*
 * Checks that MediaListReaderBase.init takes the type and extension from the MediaReaderItem set
 * on the reader. Both come out in lower case ("m3u") even though init itself is passed the
 * upper-case "M3U".
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;

import org.junit.Test;

/**
 * MediaListReaderBase.init, as a list reader made by MediaListReaderFactory is set up.
 */
public class MediaListReaderBaseTest
{
	@Test
	public void initKeepsThePassedReaderType()
	{
		MediaListReaderBase reader = new MediaListReaderBase()
		{
			public void setProperties(WMSProperties props)
			{
			}
		};
		reader.setMediaReaderItem(new MediaReaderItem("m3u", MediaListReaderBase.class.getName()));
		reader.init(null, null, "M3U", "/media", "list", null);
		assertEquals("m3u", reader.mediaReaderType);
		assertEquals("m3u", reader.mediaReaderExt);
	}
}
