/*
 * Writes a DvrChunk's bytes to storage through a writer whose class is named in the store's
 * properties. persistChunk delegates to writeChunk and hands back the same chunk object, so
 * callers learn of failures only from the log.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	/**
	 * Opens the writer, writes the whole byte array in one call and closes it, ignoring close
	 * errors. The writer gets a null stream. The chunk's bytes must be non-null; otherwise the
	 * length access throws and the error is logged here.
	 */
	private static void writeChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String dvrChunkName, DvrChunk dvrChunk)
	{
		try
		{
			String appContext = appInstance.getContextStr();

			String className = FileChunk.toString(57 - 7, "");
			String defaultDvrChunkWriter = Base64.substring("", 59 * 49);
			// Falls back to a built-in default writer class when the store's properties name none.
			String dvrChunkWriteName = dvrStore.getProperties().getPropertyStr(className, defaultDvrChunkWriter);

			IDvrFileSystem dvrFileSystem = dvrStore.getFileSystem();
			IDvrChunkWriter dvrChunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, dvrChunkWriteName, dvrFileSystem, dvrChunkName);
			if(dvrChunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.substring("", 43 * 49), Base64.substring("", 75 + 70), appContext, dvrChunkWriteName));
				// A writer that cannot be made is only warned about; nothing is written and the
				// caller gets no error.
				return;
			}

			dvrChunkWriter.open();
			byte[] bytes = dvrChunk.getBytes();
			dvrChunkWriter.write(bytes, 0, bytes.length);
			try {dvrChunkWriter.close();}catch(Exception e) {}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.substring("", 37 + 9), FileChunk.toString(19 * 7, ""), dvrChunkName), e);
            e.printStackTrace();
		}
	}

	public static DvrChunk persistChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String dvrChunkName, DvrChunk dvrChunk)
	{
		try
		{
			writeChunk(dvrStore, appInstance, dvrChunkName, dvrChunk);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.toString(57 + 101, ""), Base64.substring("", 309 / 77), dvrChunkName), e);
            e.printStackTrace();
		}
		// The chunk passed in is returned unchanged whether or not the write succeeded.
		return dvrChunk;
	}
}
