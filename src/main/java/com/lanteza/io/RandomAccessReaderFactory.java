/*
 * Builds a random-access reader by reflection from a class name and initialises it with the
 * application, stream, base path, name and extension. When the reader tracks performance and a
 * stream is given, it also gets the stream's I/O counter and, if the stream has a client, that
 * client's total counter.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String readerClassName, String basePath, String name, String extension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		
		try
		{
			// The class needs a public no-argument constructor; any failure here or later is
			// logged, and the reader built so far (null if construction failed) is returned.
			reader = (IRandomAccessReader) Class.forName(readerClassName).newInstance();
			if(reader != null)
			{
				reader.init(appInstance, stream, basePath, name, extension);
				if(reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if (client != null)
						((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.substring("", 1010 / 170) + e.toString());
			e.printStackTrace();
		}

		return reader;
	}
}
