package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.LivePacketizerTestFeed;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;

public class LiveStreamPacketizerCupertinoTest
{
	private static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void liveStreamBecomesTransportStreamChunks() throws Exception
	{
		final LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)new LivePacketizerTestFeed().feed("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class, 21000);
		LivePacketizerTestFeed.await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return packetizer.getChunkByFilename("media_2.ts") != null;
			}
		});

		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1.ts");
		assertNotNull(chunk);
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_TS, chunk.getStreamMode());
		assertTrue(chunk.getVideoKeyCount() >= 1 && chunk.getAudioCount() > 0);
		byte[] ts = bytes(chunk);
		assertEquals(0, ts.length % 188);
		Set<Integer> pids = new HashSet<Integer>();
		for (int i = 0; i < ts.length; i += 188)
		{
			assertEquals(0x47, ts[i] & 0xFF);
			pids.add(((ts[i + 1] & 0x1F) << 8) | (ts[i + 2] & 0xFF));
		}
		assertTrue(pids.contains(0) && pids.contains(CupertinoTSPacketizer.PMT_PID) && pids.contains(CupertinoTSPacketizer.VIDEO_PID) && pids.contains(CupertinoTSPacketizer.AUDIO_PID));
		// the chunk opens with the PAT, whose section checks against its CRC
		assertEquals(0, CupertinoTSPacketizer.crc32(ts, 5, 12 + 4));
	}
}
