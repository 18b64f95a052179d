package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.LivePacketizerTestFeed;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
		List<Long> audioPts = new ArrayList<Long>();
		for (int i = 0; i < ts.length; i += 188)
		{
			assertEquals(0x47, ts[i] & 0xFF);
			int pid = ((ts[i + 1] & 0x1F) << 8) | (ts[i + 2] & 0xFF);
			pids.add(pid);
			if (pid != CupertinoTSPacketizer.AUDIO_PID || (ts[i + 1] & 0x40) == 0)
				continue;
			int p = i + 4 + ((ts[i + 3] & 0x20) != 0 ? 1 + (ts[i + 4] & 0xFF) : 0) + 9;	// the PES header's PTS
			audioPts.add(((long)(ts[p] & 0x0E) << 29) | ((ts[p + 1] & 0xFF) << 22) | ((ts[p + 2] & 0xFE) << 14) | ((ts[p + 3] & 0xFF) << 7) | ((ts[p + 4] & 0xFF) >> 1));
		}
		assertTrue(pids.contains(0) && pids.contains(CupertinoTSPacketizer.PMT_PID) && pids.contains(CupertinoTSPacketizer.VIDEO_PID) && pids.contains(CupertinoTSPacketizer.AUDIO_PID));
		// the chunk opens with the PAT, whose section checks against its CRC
		assertEquals(0, CupertinoTSPacketizer.crc32(ts, 5, 12 + 4));
		// AAC config 11 90 is 48 kHz; the sixth audio PES (three 21 ms frames each) opens with the frame at 315 ms, where
		// the count of 1024 samples a frame has drifted over 1 ms from the timecodes and starts again from the timecode
		assertEquals(48000, chunk.getCodecInfoAudio().getAudioSampleFrequency());
		assertEquals(315 * 90, audioPts.get(5).longValue());
	}

	// The chunk cipher's name is hidden (LiveStreamPacketizerCupertinoUtils.java:146 "Cipher.getInstance(Base64.substring("", 607 / 123), "")"),
	// so encryption fails: the chunk is left with no data rather than with its clear data under an encrypted playlist.
	@Test
	public void chunkWhoseEncryptionFailsKeepsNoClearData()
	{
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(new byte[188], 0, 188);
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, new CupertinoEncInfo("00000000000000000000000000000000", new byte[16], "http://localhost/key"));
		assertEquals(0, bytes(chunk).length);
	}
}
