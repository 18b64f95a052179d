/*
 * Checks that a DirectRandomAccessWriter set up for a record stream resolves the same absolute
 * file path as the stream's own write file. Both paths come from one proxied application instance
 * whose storage path is a JUnit temporary folder, so no file outside that folder is touched.
 */
package com.lanteza.io;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.LiveRecordTestHost;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file writer of the io package.
 */
public class RandomAccessIOTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writerTargetsTheFileTheStreamRecordsTo()
	{
		LiveRecordTestHost host = new LiveRecordTestHost(folder.getRoot());
		// Registers MediaStreamRecord under the type name that getStreamClientless is given below.
		host.addStreamType("record", MediaStreamRecord.class, null);
		IApplicationInstance appInstance = LiveRecordTestHost.proxy(IApplicationInstance.class, "getVHost", host.vhost,
			"getStreamFileMapper", new MediaStreamFileMapperBase(), "getStreamStoragePath", folder.getRoot().getPath(),
			"getStreamProperties", new WMSProperties(), "getModFunctions", new ModuleFunctions());
		IMediaStream stream = new MediaStreamMap(appInstance).getStreamClientless(1, "record");
		stream.setName("rec", "mp4");

		DirectRandomAccessWriter writer = new DirectRandomAccessWriter();
		writer.init(appInstance, stream, folder.getRoot().getPath(), "rec", "mp4");
		// The writer and the stream get the same root, name and extension, so any difference lies
		// in how each one derives its path.
		assertEquals(stream.getStreamFileForWrite().getAbsolutePath(), writer.getPath());
	}
}
