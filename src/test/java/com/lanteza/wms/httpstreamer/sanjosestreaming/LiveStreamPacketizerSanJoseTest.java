/*
 * Exercises the San Jose live packetizer and its repeater player. The first test feeds a
 * packetizer, polls its repeater items until any appear, and checks the first item and that chunk
 * 1 is not available. The second runs one chunk through encryption and checks its block list. The
 * third gives the repeater player a stream whose stream map hands back a fed packetizer, then
 * compares the bytes written to the output with the count that play returns.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming;

import static com.lanteza.wms.stream.LiveRecordTestHost.proxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.LivePacketizerTestFeed;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class LiveStreamPacketizerSanJoseTest
{
	// The fragment's mdat box header has a hidden box type: LiveStreamPacketizerSanJose.java:390
	// "System.arraycopy(FileChunk.toString(932 / 138, "").getBytes(), 0, packet, 4, 4);" throws, so each
	// fragment is opened (its repeater start item made) but none is filled and closed.
	@Test
	public void liveStreamOpensFragmentsUpToTheHiddenBoxType() throws Exception
	{
		// The cast is needed because the feed's result is only known as an ILiveStreamPacketizer,
		// and getRepeaterItemsSanJose and getChunkByIndex belong to the San Jose class.
		final LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)new LivePacketizerTestFeed().feed("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class, 9000);
		// Declared final so the anonymous Callable can read it; after the wait it still holds the
		// list filled by the last poll.
		final List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		LivePacketizerTestFeed.await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The list is cleared before each fill, so every poll looks only at the items
				// returned by that one call and not at items left over from earlier polls.
				items.clear();
				packetizer.getRepeaterItemsSanJose(items, -1);
				return items.size() > 0;
			}
		});
		// Chunk ids start at 1 here, so the first item is the start item of chunk 1.
		assertEquals(SanJoseRepeaterHolder.REPEATER_START, items.get(0).getRepeaterType());
		assertEquals(1, items.get(0).getChunkId());
		assertNull(packetizer.getChunkByIndex(1));
	}

	// The chunk cipher's name is hidden (LiveStreamPacketizerSanJoseUtils.java:141 "Cipher.getInstance(Base64.substring("", 1221), "")"),
	// so encryption fails: the chunk is left with no data rather than with its clear data.
	@Test
	public void chunkWhoseEncryptionFailsKeepsNoClearData()
	{
		// One chunk, id 1, holding a single block of 100 zero bytes.
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		chunk.addBlock(new byte[100], 0, 100);
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("00000000000000000000000000000000", new byte[16], "http://localhost/key"));
		// The assertion is on the block count, so it holds whatever content the block had.
		assertEquals(0, chunk.getBlockList().size());
	}

	// The repeater player serving an origin's packetizer to an edge reports the bytes it wrote.
	@Test
	public void repeaterPlayerCountsTheBytesItSends() throws Exception
	{
		final ILiveStreamPacketizer packetizer = new LivePacketizerTestFeed().feed("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class, 100);
		// Overrides getLiveStreamPacketizer so any name, type or create flag resolves to the fed
		// packetizer, and the player finds it without a published stream.
		MediaStreamMap streams = new MediaStreamMap(proxy(IApplicationInstance.class))
		{
			public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String streamType, boolean create)
			{
				return packetizer;
			}
		};
		// The proxy answers each named method with the value that follows it; other calls fall to
		// the proxy's defaults.
		IMediaStream stream = proxy(IMediaStream.class, "getName", "myStream", "getClient", new Client(proxy(IVHost.class), 1), "getStreams", streams);
		SanJoseStreamerLiveRepeaterPlayer player = new SanJoseStreamerLiveRepeaterPlayer();
		// init must run before play, because it ties the player to the stream and its map.
		player.init(stream, streams);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sent = player.play(out, new AMFObj(4), new AMFObj(5), new AMFObj(6), new long[2]);
		assertTrue(out.size() > 0);
		// play's return value must match exactly what reached the output stream, not a planned or
		// buffered size.
		assertEquals(out.size(), sent);
	}
}
