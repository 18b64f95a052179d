package com.lanteza.wms.stream.file;

import static org.junit.Assert.*;

import com.lanteza.io.RandomAccessReaderBase;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.media.MediaFormatsTest;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import javazoom.jl.decoder.Bitstream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file played on a stream. The stream type names MediaStreamFilePlay as its player and
 * the media reader list names the readers, as a vhost's Streams.xml and MediaReaders.xml would (the
 * paths their loaders read are hidden: MediaReaderUtils.java:41). The player's PlaylistPlayer
 * creates the reader through MediaReaderFactory.
 *
 * Both readers stop at init: their random access reader class is a hidden value
 * (MediaReaderMP3.java:92 and MediaReaderH264.java:95
 * {@code randomAccessReaderClass = Base64.substring("", ...)}), so RandomAccessReaderFactory finds
 * no class: the MP3 reader fails in init, the MP4 reader never opens and the player reports
 * length 0.
 */
public class FilePlaybackTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<Object[]> calls = new ArrayList<Object[]>();
	private final Map<String, Object> answers = new HashMap<String, Object>();
	private IApplicationInstance appInstance;
	private MediaStreamMap streams;

	@SuppressWarnings("unchecked")
	private <T> T host(Class<T> iface)
	{
		return (T)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {iface}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				calls.add(new Object[] {method.getName(), args == null ? null : args[0]});
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return Boolean.FALSE;
				if (type == int.class)
					return Integer.valueOf(0);
				return type == long.class ? (Object)Long.valueOf(0) : null;
			}
		});
	}

	private Object argOf(String methodName)
	{
		for (Object[] call : calls)
		{
			if (call[0].equals(methodName))
				return call[1];
		}
		return null;
	}

	@Before
	public void setUp() throws Exception
	{
		StreamList streamTypes = new StreamList();
		streamTypes.getStreamDefs().put("file", new StreamItem("file", MediaStreamDisconnected.class.getName(), MediaStreamFilePlay.class.getName()));
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("mp3", new MediaReaderItem("mp3", MediaReaderMP3.class.getName()));
		readers.getMediaReaderDefs().put("mp4", new MediaReaderItem("mp4", MediaReaderH264.class.getName()));
		answers.put("getStreamTypes", streamTypes);
		answers.put("getMediaReaders", readers);
		answers.put("getApplicationLock", new ReentrantReadWriteLock());
		IVHost vhost = host(IVHost.class);

		answers.put("getVHost", vhost);
		answers.put("getStreamStoragePath", folder.getRoot().getPath());
		answers.put("getStreamProperties", new WMSProperties());
		answers.put("getMediaReaderProperties", new WMSProperties());
		answers.put("getModFunctions", new ModuleFunctions());
		appInstance = host(IApplicationInstance.class);
		streams = new MediaStreamMap(appInstance);
		answers.put("getStreams", streams);

		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "song.mp3"));
		out.write(MediaFormatsTest.mp3Frames(0, 3));
		out.close();
		// the readers stop before they read a byte, so the MP4 is its ftyp box and an empty mdat
		out = new FileOutputStream(new File(folder.getRoot(), "clip.mp4"));
		out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 0, 0, 0, 8, 'm', 'd', 'a', 't'});
		out.close();
	}

	private MediaStreamFilePlay play(String name, String ext)
	{
		IMediaStream stream = MediaStreamFactory.createStream("file", streams, 1);
		MediaStreamFilePlay player = (MediaStreamFilePlay)stream.getPlayer();
		assertSame(stream, player.getParent());

		// as ModuleCore handles play(name, start, len, reset)
		stream.setPlay(true);
		stream.setName(name, null, ext, "", 0.0, -1.0, 1);
		player.reset(true);
		player.interruptPlay();
		player.startPlay();
		assertTrue(player.play());
		return player;
	}

	@Test
	public void playsMp3AndMp4FilesThroughTheirReaders()
	{
		MediaStreamFilePlay mp3Player = play("song", "mp3");
		try
		{
			mp3Player.length();
			fail("the MP3 reader has no random access reader");
		}
		catch (NullPointerException e)
		{
			// ScheduledRandomAccessReaderWrapper is handed the null reader (MediaReaderMP3.java:162)
			assertTrue(argOf("notifyMediaReaderCreate") instanceof MediaReaderMP3);
			assertEquals("init", e.getStackTrace()[1].getMethodName());
		}

		calls.clear();
		assertEquals(0.0, play("clip", "mp4").length(), 0.0);
		assertTrue(argOf("notifyMediaReaderInit") instanceof MediaReaderH264);
		assertFalse(((MediaReaderH264)argOf("notifyMediaReaderInit")).isOpen());
	}

	/** The MP3 reader's packet list pass (as RTP streaming calls it) counts each packet's bytes once. */
	@Test
	public void mp3PacketListCountsEachPacketsBytesOnce()
	{
		final byte[] data = MediaFormatsTest.mp3Frames(0, 3);
		final RandomAccessReaderBase file = new RandomAccessReaderBase()
		{
			public void open() {}
			public void close() {}
			public boolean isOpen() { return true; }
			public boolean exists() { return true; }
			public long lastModified() { return 0; }
			public long length() { return data.length; }
			public int read(byte[] buf, int off, int len)
			{
				len = Math.min(len, data.length - (int)pos);
				if (len <= 0)
					return -1;
				System.arraycopy(data, (int)pos, buf, off, len);
				pos += len;
				return len;
			}
		};
		MediaReaderMP3 reader = new MediaReaderMP3()
		{
			{
				bitstream = new Bitstream(file);
				duration = 78;
				frequency = 44100;
				samplesPerFrame = 1152;
			}
		};
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		long[] stats = new long[2];
		int total = reader.writePackets(packets, new PlaylistCursor(), new PlaylistWriteControl(), new PlaylistReaderWriteResults(), stats, null);
		assertEquals(1, packets.size());
		assertEquals(418, total);
		assertEquals(total, stats[0]);
		assertEquals(1, stats[1]);
	}

	/**
	 * The playlist advances past items that do not open: each pass writes the end of its item and
	 * moves on, the last one ends the playlist.
	 */
	@Test
	public void playlistAdvancesPastItemsThatDoNotOpen()
	{
		MediaStreamFilePlay player = play("clip", "mp4");
		IMediaStream stream = player.getParent();
		stream.setName("clip2", null, "mp4", "", 0.0, -1.0, 0);
		Client client = new Client((IVHost)answers.get("getVHost"), 1);
		stream.setClient(client);
		client.addPlayStreams(stream);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] stats = new long[8];
		int first = player.play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), stats);
		assertTrue(first > 0);
		int second = player.play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), stats);
		// both passes end their item with an empty audio packet; the first also tells of the switch
		assertTrue(second > 0 && first > second);
		assertEquals(first + second, out.size());
		assertEquals(0, player.play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), stats));
	}

	/**
	 * A server-side Stream publishes through a Publisher that the application instance keeps; its
	 * stream type is a hidden value (Publisher.java:18 {@code streamType = FileChunk.toString(-63 - 45, "")}),
	 * so MediaStreamFactory finds no stream type and Publisher.createStream stops on the null stream.
	 */
	@Test
	public void streamPlaylistPublishesThroughPublisher()
	{
		try
		{
			Stream.createInstance(appInstance, "pub");
			fail("the hidden stream type gives no stream");
		}
		catch (NullPointerException e)
		{
			assertTrue(argOf("addPublisher") instanceof Publisher);
			assertEquals("createStream", e.getStackTrace()[0].getMethodName());
		}
	}

	@Test
	public void mediaListReadsSmilRenditions() throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "show.smil"));
		out.write(("<smil><body><switch><video src=\"mp4:clip.mp4\" system-bitrate=\"800000\" width=\"320\" height=\"240\"/>"
			+ "<audio src=\"song.mp3\" system-bitrate=\"128000\"/></switch></body></smil>").getBytes("UTF-8"));
		out.close();
		MediaList mediaList = MediaListUtils.parseMediaList(appInstance, "show.smil", "smil", null);
		List<MediaListRendition> renditions = mediaList.getFirstSegment().getRenditions();
		assertEquals(2, renditions.size());
		assertEquals("mp4:clip.mp4", renditions.get(0).getName());
		assertEquals(800000, renditions.get(0).getBitrateTotal());
		assertEquals(240, renditions.get(0).getHeight());
		assertEquals(8, renditions.get(1).getType());
		assertNull(MediaListUtils.parseMediaList(appInstance, "missing", "smil", null));
	}
}
