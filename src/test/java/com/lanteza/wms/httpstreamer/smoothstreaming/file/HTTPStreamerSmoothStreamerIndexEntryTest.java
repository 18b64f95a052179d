/*
 * Checks that a smooth streaming index entry stays closed when its media reader's init throws, and
 * that the entry closes that reader. The test registers MissingFileReader under the "mp4"
 * extension in a reader list, reaches it through proxied vhost and application instances, and
 * opens an entry for that extension. The reader's only real behavior is throwing from init and
 * recording close in a static flag; its other methods return zero, false, null or empty fragment
 * lists.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static com.lanteza.wms.stream.LiveRecordTestHost.proxy;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import org.junit.Test;

public class HTTPStreamerSmoothStreamerIndexEntryTest
{
	/** A smooth reader whose media file is missing: init fails as a reader that finds no file. */
	public static class MissingFileReader extends MediaReaderH264 implements IMediaReaderSmoothStreamer
	{
		/**
		 * Static because the entry builds the reader itself from its class name, so the test never
		 * holds the instance; it is reset before each open.
		 */
		static boolean closed = false;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String prefix, String path, String name)
		{
			// Throws on every call, so no reader of this type ever finishes init.
			throw new IllegalStateException("file not found: " + path + "/" + name);
		}

		public void close()
		{
			// The only trace the test has that the entry closed the reader after init failed.
			closed = true;
		}

		/**
		 * The smooth streaming interface methods are stubs, because the entry never gets past init
		 * to use them.
		 */
		public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry) {}
		public int getSmoothStreamingMediaMajorVersion() { return 0; }
		public void setSmoothStreamingMediaMajorVersion(int major) {}
		public int getSmoothStreamingMediaMinorVersion() { return 0; }
		public void setSmoothStreamingMediaMinorVersion(int minor) {}
		public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long startTimecode) { return new PacketFragmentList(); }
		public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long startTimecode) { return new PacketFragmentList(); }
		public boolean isSmoothVideo() { return false; }
		public void setSmoothVideo(boolean smoothVideo) {}
		public boolean isSmoothAudio() { return false; }
		public void setSmoothAudio(boolean smoothAudio) {}
		public IHTTPStreamerSession getHttpStreamerSession() { return null; }
		public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession) {}
	}

	// The vhost's media reader list names the reader by the stream extension and a hidden suffix, which is
	// empty here (HTTPStreamerSmoothStreamerIndexEntry.java:197).
	@Test
	public void entryWhoseReaderFailsIsNotOpenAndItsReaderIsClosed()
	{
		MediaReaderList readers = new MediaReaderList();
		// The key matches the extension given to the entry, and the reader is named by its class
		// name, so it must stay public and static.
		readers.getMediaReaderDefs().put("mp4", new MediaReaderItem("mp4", MissingFileReader.class.getName()));
		IVHost vhost = proxy(IVHost.class, "getMediaReaders", readers);
		// The stream map's application instance answers the vhost, properties and module functions
		// lookups with real objects instead of proxy defaults.
		MediaStreamMap streams = new MediaStreamMap(proxy(IApplicationInstance.class, "getVHost", vhost, "getStreamProperties", new WMSProperties(),
			"getMediaReaderProperties", new WMSProperties(), "getModFunctions", new ModuleFunctions()));
		IApplicationInstance appInstance = proxy(IApplicationInstance.class, "getStreams", streams, "getStreamStoragePath", "content");

		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry("missing", "mp4", "video");
		// The flag is static and would carry over from an earlier run, so it is cleared just
		// before the open under test.
		MissingFileReader.closed = false;
		entry.open(null, appInstance, 2, 1);

		assertFalse(entry.isOpen());
		assertTrue(MissingFileReader.closed);
	}
}
