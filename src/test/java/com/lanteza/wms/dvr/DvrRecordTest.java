/*
 * Runs the DVR code on in-memory fixtures: the recorder config, a recorded manifest fed to a
 * stream manager and served as a playlist, smooth fragment lookup, manifest indexing, purging and
 * serialization, time mapping, raw chunk blocks, packet handling and the HTTP chunk reader. Hosts,
 * stores and managers are proxies from LiveRecordTestHost or java.lang.reflect.Proxy. The chunk
 * and recordedManifest helpers place chunks every 2000 ms, and many of the asserted numbers follow
 * directly from that layout. chunk is public so that other test classes build entries the same
 * way.
 */
package com.lanteza.wms.dvr;

import static com.lanteza.wms.stream.LiveRecordTestHost.proxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.dvr.impl.HTTPDvrByteReader;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class DvrRecordTest
{
	// Recording: the DVR recorder the shipped DVR config names is created by its class name; its licence
	// check refuses it (LiveStreamDvrRecorderBase.java:100 "String license = RTMPRequestAdapter.unscrambleWithKey(bi.toByteArray(),productName);"
	// finds no licence info, line 108 throws), so no live packet reaches a stream store.
	@Test
	public void recorderFromVHostConfigIsStoppedByLicenceCheck() throws Exception
	{
		DvrRecorderList recorders = new DvrRecorderList();
		DvrStoreList stores = new DvrStoreList();
		// Both lists start empty, so whatever the assertions find in them was put there by
		// loadConfigFile through the vhost's getters.
		IVHost vhost = proxy(IVHost.class, "getDvrRecorderList", recorders, "getDvrStoreList", stores);

		// This is a relative path resolved against the working directory, so the test expects to
		// run from the project root.
		DvrUtils.loadConfigFile(vhost, new File("conf/DVR.xml").toURI().toString());

		DvrRecorderItem item = recorders.getDvrRecorderDef("dvrrecorder");
		assertEquals(LiveStreamDvrRecorder.class.getName(), item.getBaseClass());
		assertTrue(stores.containsDvrStoreDef("dvrfilestorage"));

		IApplicationInstance appInstance = proxy(IApplicationInstance.class);
		IMediaStream stream = proxy(IMediaStream.class, "getName", "live", "getStreams", new MediaStreamMap(appInstance));
		// The factory yields null here, while calling the recorder's constructor directly must
		// throw, as the try block checks.
		assertNull(LiveStreamDvrRecorderFactory.createInstance(stream, item));
		try
		{
			new LiveStreamDvrRecorder();
			fail("licence check passed");
		}
		catch (Exception e)
		{
		}
	}

	// Playback: a DVR stream manager (the live stream packetizer the program creates) takes a recorded
	// manifest the way a repeater receives it from its origin; a DVR player adapter serves the playlist for it.
	@Test
	public void recordedManifestIsServedAsPlaylistByDvrPlayerAdapter()
	{
		IVHost vhost = proxy(IVHost.class, "getIdleWorkers", new IdleWorkersUtil(), "getDvrStoreList", new DvrStoreList(), "getLiveStreamPacketizerList", new LiveStreamPacketizerList());
		IApplicationInstance appInstance = proxy(IApplicationInstance.class, "getVHost", vhost, "getApplication", proxy(IApplication.class, "getName", "live"), "getName", "_definst_",
				"getDvrProperties", new WMSProperties(), "getLiveStreamPacketizerProperties", new WMSProperties(), "getDvrApplicationContext", new DvrApplicationContext(null), "getModFunctions", new ModuleFunctions());
		DvrLiveStreamManager manager = new DvrLiveStreamManager();
		manager.init("myStream", "dvrstreamingpacketizer", appInstance, new LiveStreamPacketizerItem("dvrstreamingpacketizer", DvrLiveStreamManager.class.getName()));

		// Entries arrive in the order a repeater gets them: initialManifest, then
		// addManifestEntries, then initialManifestEnd. The store is only checked after the end
		// call.
		manager.initialManifest("myStream.0", null);
		// Only the type 9 entries are passed, which is why the store below has video and no audio.
		manager.addManifestEntries("myStream.0", recordedManifest().getRecordedEntries(9));
		manager.initialManifestEnd("myStream.0");

		IDvrStreamStore store = manager.getStreamStore("myStream.0");
		assertTrue(store.isLoaded() && store.hasVideo() && !store.hasAudio());
		IHTTPStreamerApplicationContext httpContext = proxy(IHTTPStreamerApplicationContext.class, "getProperties", new WMSProperties(), "getAppInstance", appInstance);
		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();
		// The base name myStream resolves to the version myStream.0 that the manifest was loaded
		// under.
		assertEquals("myStream.0", adapter.determineStreamVersion(manager, "myStream"));
		DvrPlaylistRequest request = adapter.getDvrPlaylistRequest(httpContext, store, new HashMap<String, String>());
		assertTrue(request.isLiveRequest() && adapter.isPlaylistReady(store, request));
		// 404 matches the three type 9 artifacts of 100, 101 and 102 bytes: 303 bytes times 8
		// bits, spread over the 6 s from 0 to 6000 ms.
		assertEquals(404, adapter.calcBitrate(store, 9, 0));
		// version, target duration, first sequence number, then one duration per chunk (the tags and chunk names are hidden)
		assertEquals("3\n3\n0\n2\n\n2\n\n2\n\n", new String(adapter.getAbsolutePlaylist(httpContext, store, false, request, null)));
	}

	// Smooth playback of a protected recording: a request 10 ms after a chunk's start gets that chunk (within the
	// 50 ms tolerance) with its own manifest entry and key info, so the chunk goes on to encryption and not out in
	// clear. As for a request at the chunk's start, that stops at the chunk's header, whose box type is hidden
	// (DvrPlayerAdapterBase.java:486 "dvrChunk.getAtom(Base64.substring("", 104))"), so nothing is served.
	@Test
	public void protectedChunkNearRequestTimeIsNotServedInClear()
	{
		DvrEncryptionInfoHolder keys = new DvrEncryptionInfoHolder();
		keys.addEncryption(new PlayReadyKeyInfo());
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(Arrays.<DvrManifestEntry>asList(new DvrManifestChunkEntry(9, 1, 2000, 4000, 3000, 7000, new DvrChunkArtifact("0", "9-1", 101), keys)));
		DvrChunk chunk = new DvrChunk();
		chunk.setBytes(new byte[] {1, 2, 3, 4});
		// getClosestStartTime answers 2000, the start of the only chunk entry, so the request at
		// 2010 is 10 ms past it. The manager asks for a minimum of one available chunk, so that
		// single entry is enough to serve from.
		IDvrStreamStore store = proxy(IDvrStreamStore.class, "getManifest", manifest, "getDvrChunkNearTime", chunk, "getClosestStartTime", 2000L,
				"getDvrManager", proxy(IDvrStreamManager.class, "getMinimumAvailableChunks", 1));
		IHTTPStreamerApplicationContext httpContext = proxy(IHTTPStreamerApplicationContext.class, "getProperties", new WMSProperties());
		try
		{
			// The call must end in a NullPointerException; a normal return counts as the fragment
			// being served.
			new DvrPlayerAdapterSmoothStreaming().getDvrSmoothStreamingFragmentsByTime(httpContext, store, 9, 2010);
			fail("served in clear");
		}
		catch (NullPointerException e)
		{
		}
	}

	/**
	 * Every time field is an offset of start: the end is start + 2000, then come start + 1000 and
	 * start + 5000, which fit the time map record (0, 1000, 5000). For example, chunk(9, 1, 2000)
	 * gives 2000, 4000, 3000 and 7000 with artifact 9-1 of size 101, the same values the
	 * protected-chunk test writes out by hand.
	 */
	public static DvrManifestChunkEntry chunk(int type, int index, long start)
	{
		return new DvrManifestChunkEntry(type, index, start, start + 2000, 1000 + start, 5000 + start, new DvrChunkArtifact("0", type + "-" + index, 100 + index));
	}

	/**
	 * One time map entry and one codec entry, then type 9 and type 8 chunks with indexes 0 to 2 at
	 * 0, 2000 and 4000 ms.
	 */
	private static DvrInternalManifest recordedManifest()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 1000, 5000, new TimeMapRecord(0, 1000, 5000)));
		entries.add(new DvrManifestCodecEntry(0, 0, 1000, 5000, new MediaCodecInfoAudio(), new MediaCodecInfoVideo()));
		for (int i = 0; i < 3; i++)
		{
			entries.add(chunk(9, i, i * 2000));
			entries.add(chunk(8, i, i * 2000));
		}
		manifest.addToManifest(entries);
		return manifest;
	}

	@Test
	public void manifestIndexesFindsAndPurgesEntries()
	{
		DvrInternalManifest manifest = recordedManifest();

		// Chunk indexes 0 to 2 are in use, so the next is 3. One time map entry and one codec
		// entry make those next indexes 1, and with no metadata that index stays 0.
		assertEquals(3, manifest.getNextChunkIndex());
		assertEquals(1, manifest.getNextTimeMapIndex());
		assertEquals(1, manifest.getNextCodecIndex());
		assertEquals(0, manifest.getNextMetadataIndex());
		assertTrue(manifest.hasVideo() && manifest.hasAudio());
		assertFalse(manifest.hasData() || manifest.hasOnMetadata());
		// Three 2000 ms chunks starting at 0 give 6000 ms of video.
		assertEquals(6000, manifest.getDvrTime(9));
		// 2900 lies inside the chunk that starts at 2000.
		assertEquals(2000, manifest.getClosestStartTime(9, 2900));
		assertEquals(1, manifest.getRecordedEntryByTimeKey(8, 2000).getIndex());
		assertSame(manifest.getRecordedEntries(999).get(0), manifest.getCodecEntryForTime(3000));

		// Purging at 4000 removes two entries and leaves video index 1 first, so the chunk pair
		// starting at 0 is gone. The next chunk index still stays 3 after the purge.
		DvrManifestEntryRangeGroup purge = manifest.getEntriesToPurge(4000);
		assertEquals(2, manifest.purgeEntries(purge).size());
		assertEquals(1, manifest.getFirstEntry(9).getIndex());
		assertEquals(3, manifest.getNextChunkIndex());

		DvrInternalManifest copy = new DvrInternalManifest();
		// A serialize and deserialize round trip of the purged manifest must keep the two
		// remaining audio chunks and the next chunk index.
		copy.deserialize(manifest.serialize(false));
		assertEquals(2, copy.getRecordedEntries(8).size());
		assertEquals(3, copy.getNextChunkIndex());
		// The record pairs DVR time 0 with packet time 1000, so packet time 3000 maps to DVR time
		// 2000.
		assertEquals(2000, copy.getTimeMap().toDvr(3000, IDvrConstants.DvrTimeScale.PACKET_TIME));
	}

	@Test
	public void packetTimesMapOntoDvrTime()
	{
		DvrTimeMapper mapper = new DvrTimeMapper(6000);
		// The first packet time seen, 90000, takes the starting DVR time 6000, and later packets
		// keep that offset: 92000 gives 8000.
		assertEquals(6000, mapper.getDvrTime(90000));
		assertEquals(8000, mapper.getDvrTime(92000));
		mapper.setMapping(10000, 500);
		// After setMapping(10000, 500), packet time 1500 is 1000 past the base and gives 11000.
		assertEquals(11000, mapper.getDvrTime(1500));
		mapper.resetNextDvrTime(20000);
		// resetNextDvrTime makes the next packet land on 20000, whatever its own time is.
		assertEquals(20000, mapper.getDvrTime(777));

		DvrTimeMap timeMap = recordedManifest().getTimeMap();
		DvrPlaylistRequest utcRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		utcRequest.setPlaylistStart(7000);
		utcRequest.setPlaylistEnd(9000);
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(timeMap, utcRequest);
		assertEquals(IDvrConstants.DvrTimeScale.DVR_TIME, dvrRequest.getTimeScale());
		// The same record pairs DVR time 0 with UTC 5000, so UTC 7000 to 9000 becomes DVR 2000 to
		// 4000.
		assertEquals(2000, dvrRequest.getPlaylistStart());
		assertEquals(4000, dvrRequest.getPlaylistEnd());
	}

	@Test
	public void chunkTravelsToRepeaterInRawBlock() throws Exception
	{
		DvrChunk chunk = new DvrChunk();
		chunk.setBytes(new byte[] {1, 2, 3, 4});
		chunk.setDvrStart(2000);
		chunk.setDuration(2000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A type 9 block with index 1 holding the chunk is written out, then read back from the
		// bytes alone.
		new DvrRawChunkBlock(9, 1, chunk).serialize(new DataOutputStream(out));

		DvrRawChunkBlock block = new DvrRawChunkBlock();
		block.deserialize(out.toByteArray());
		assertEquals(9, block.getType());
		assertTrue(Arrays.equals(new byte[] {1, 2, 3, 4}, block.getChunk().getBytes()));
		DvrChunk copy = new DvrChunk();
		copy.deepCopy(block.getChunk());
		// A deep copy of the read-back chunk must serialize to the same bytes as the original, so
		// no chunk field is lost along the way.
		assertTrue(Arrays.equals(chunk.serialize(false), copy.serialize(false)));

		// a block whose bytes end early is not taken as a chunk
		byte[] blockBytes = out.toByteArray();
		ByteArrayOutputStream cut = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(cut);
		// The holder framing written here is a byte 1, an int 1 and a length, and it wraps the
		// block bytes minus the last one. The holder must then count no chunk rather than a
		// partial one.
		dos.writeByte(1);
		dos.writeInt(1);
		dos.writeInt(blockBytes.length - 1);
		dos.write(blockBytes, 0, blockBytes.length - 1);
		DvrRawChunksHolder holder = new DvrRawChunksHolder();
		holder.deserialize(cut.toByteArray());
		assertEquals(0, holder.getNumberChunks());
	}

	@Test
	public void purgeKeepsEntriesInsideWindow()
	{
		DvrChannelManifest channel = new DvrChannelManifest(9, false, 10, 0);
		for (int i = 1; i <= 12; i++)
			channel.addToManifest(chunk(9, i, i * 2000));
		// With chunks 1 to 12 at 2000 ms steps, purge(10) removes nothing, and the first entry
		// that purge(11) returns is the oldest, index 1.
		assertEquals(0, channel.purge(10).size());
		assertEquals(1, channel.purge(11).get(0).getIndex());
	}

	@Test
	public void metadataEntryWithoutDataReadsBack()
	{
		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(3, 4000, 5000, 6000, new DvrChunkArtifact("0", "0-3", 10), null);
		// A metadata entry with null data must still come back from the factory with the same
		// entry type and index.
		DvrManifestEntry copy = DvrManifestEntryFactory.deserialize(entry.serialize());
		assertTrue(copy instanceof DvrManifestOnMetadataEntry);
		assertEquals(3, copy.getIndex());
	}

	@Test
	public void timeMapRecordsReadBackInSequence()
	{
		String name = new String("cam\u00e9ra".getBytes()); // as the platform's charset keeps it
		TimeMapRecord named = new TimeMapRecord(1000, 2000, 3000, name);
		TimeMapRecord next = new TimeMapRecord(4000, 5000, 6000);
		byte[] buf = new byte[named.getSerializeSize() + next.getSerializeSize()];
		// Each serialize returns the offset just after the record it wrote, so the second record
		// starts where the first one ends.
		next.serialize(buf, named.serialize(buf, 0));

		TimeMapRecord copy = new TimeMapRecord();
		// deserialize also returns the offset after the first record, and the second record is
		// read from that offset.
		int off = copy.deserialize(buf, 0, buf.length);
		TimeMapRecord nextCopy = new TimeMapRecord();
		nextCopy.deserialize(buf, off, buf.length - off);
		assertEquals(name, copy.getName());
		assertTrue(nextCopy.equals(next));
	}

	// The first chunk stored starts a new time map record, and the listeners are told of it.
	@Test
	public void timeResetHandsNewTimeMapRecordToListeners()
	{
		final Object[] told = new Object[2];
		final IApplicationInstance appInstance = proxy(IApplicationInstance.class, "getDvrApplicationContext", new DvrApplicationContext(null));
		// A hand-made manager proxy that records the first entry passed to addManifestEntries and
		// the fourth argument of notifyTimeReset.
		IDvrStreamManager manager = (IDvrStreamManager)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IDvrStreamManager.class}, (p, method, args) -> {
			if (method.getName().equals("addManifestEntries"))
				told[0] = ((List<?>)args[1]).get(0);
			if (method.getName().equals("notifyTimeReset"))
				told[1] = args[3];
			if (method.getName().equals("getProperties"))
				return new WMSProperties();
			if (method.getName().equals("getApplicationInstance"))
				return appInstance;
			// Calls that return int get 0, because a null from the handler cannot be unboxed to
			// int; every other call gets null.
			return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
		});
		DvrRecordableStreamStore store = new DvrRecordableStreamStore(manager, "myStream");
		store.init();
		store.startRecording();
		// This is the first chunk stored after startRecording, at time 2000, with an empty holder.
		store.storeChunks(2000, new DvrPacketHolder(), 0, null, 0, null);
		assertTrue(told[1] != null);
		// The record handed to notifyTimeReset must be the very object held in the time map entry
		// that was added to the manifest.
		assertSame(((DvrManifestTimeMapEntry)told[0]).getTimeMapping(), told[1]);
	}

	@Test
	public void utcDelegateGetsFirstVideoPacket()
	{
		DvrRecordableStreamStore store = new DvrRecordableStreamStore(null, "myStream");
		AMFPacket[] seen = new AMFPacket[1];
		store.utcDelegate = (reference, audioUtc, audioPacketUtc, audioPacket, videoUtc, videoPacketUtc, videoPacket) -> {
			seen[0] = videoPacket;
			return reference;
		};
		AMFPacket video = new AMFPacket(9, 0, 4);
		DvrPacketHolder videoPackets = new DvrPacketHolder(video, 9, 7, false, 0, 0);
		// With both audio and video holders present, the delegate is given the video holder's
		// packet.
		store.determineUtcTimes(new DvrPacketHolder(new AMFPacket(8, 0, 4), 8, 10, false, 0, 0), videoPackets, null);
		assertSame(video, seen[0]);
		seen[0] = null;
		// With no audio holder, it must still get the video packet.
		store.determineUtcTimes(null, videoPackets, null);
		assertSame(video, seen[0]);
	}

	// Timecodes that start again near zero reset the handler (as a run of tossed packets does); data packets then pass as audio and video do.
	@Test
	public void dataPacketsPassAgainAfterStreamReset()
	{
		final List<DvrPacketHolder> handled = new ArrayList<DvrPacketHolder>();
		DvrPacketHandler handler = new DvrPacketHandler()
		{
			@Override
			public void handleHolder(DvrPacketHolder holder)
			{
				handled.add(holder);
			}
		};
		handler.initCapabilities(false, false, true);
		AMFPacket data = new AMFPacket(18, 0, 4);
		// The first data packet, at 5000, passes; the reset then lets a packet timed at 40, near
		// zero, through as well.
		data.setAbsTimecode(5000);
		handler.handlePacketSorted(null, new DvrAMFPacket(data, 0));
		handler.resetStream(null);
		data = new AMFPacket(18, 0, 4);
		data.setAbsTimecode(40);
		handler.handlePacketSorted(null, new DvrAMFPacket(data, 0));
		assertEquals(2, handled.size());
	}

	// A chunk reader's response whose header comes in two reads keeps the first read's bytes. (The header is split with a hidden
	// string, so neither status nor content length is read and readDirect returns nothing; the response here is the header alone.)
	@Test(timeout = 10000)
	public void responseHeaderInTwoReadsKeepsFirstRead() throws Exception
	{
		// A loopback listener on a free port with a backlog of 1; the peer thread serves a single
		// connection.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread()
		{
			public void run()
			{
				try (Socket peer = server.accept())
				{
					OutputStream out = peer.getOutputStream();
					out.write("HTTP/1.1 200 OK\r\n".getBytes());
					// The pause splits the status line and the blank line that ends the header
					// into separate reads on the reader's side.
					Thread.sleep(300);
					out.write("\r\n".getBytes());
				}
				catch (Exception e)
				{
				}
			}
		}.start();
		final String[] response = new String[1];
		// The instance initializer of this anonymous subclass connects and sends during
		// construction, with access to the reader's own members.
		new HTTPDvrByteReader("127.0.0.1", server.getLocalPort())
		{
			{
				connect();
				SendResult result = sendRequest(new byte[] {1}, 0, false);
				response[0] = new String(result.buffer, 0, (int)result.size());
			}
		};
		server.close();
		// Both writes must appear, in order, in the returned buffer.
		assertEquals("HTTP/1.1 200 OK\r\n\r\n", response[0]);
	}
}
