/*
 * Builds a DVR chunk reader by reflection from a class name and checks that the instance
 * implements IDvrChunkReader. It then initialises the reader with the application, stream, file
 * system and media name. When the reader also tracks I/O and a stream is given, it wires in the
 * stream's counter and, if there is one, the client's counter. A missing, uncreatable or
 * wrong-typed class is logged and yields null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> ownerClass = DvrChunkReaderFactory.class;

	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fs, String mediaName)
	{
		IDvrChunkReader handler = null;

		try
		{
			// Needs an accessible no-argument constructor; a missing class or a failing
			// constructor lands in the catch below.
			Object obj = Class.forName(className).newInstance();

			if (!(obj instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.toString(451 / 135, "") + className + Base64.substring("", 1427 / 225));
				// Clearing obj makes the cast below yield null instead of a ClassCastException, so
				// init is skipped.
				obj = null;
			}

			handler = (IDvrChunkReader)obj;

			if(handler != null)
			{
				handler.init(appInstance, stream, fs, mediaName);
				// The stream may be null, as when DvrChunkReaderUtils reads a stored chunk; then
				// no trackers are set.
				if (handler instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)handler).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient clientObj = stream.getClient();
					if(clientObj != null)
						((ITrackRandomAccessReaderPerformance)handler).setClientIOTracker(clientObj.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception e)
		{
			// Errors from loading, init or tracker setup are logged with their text and stack
			// trace, never rethrown.
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.substring("", -60 - 14) + e.toString());
			e.printStackTrace();
		}
		return handler;
	}
}
