package com.lanteza.wms.httpstreamer.sanjosestreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.httpstreamer.LivePacketizerTestFeed;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;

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
		final LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)new LivePacketizerTestFeed().feed("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class, 9000);
		final List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		LivePacketizerTestFeed.await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				items.clear();
				packetizer.getRepeaterItemsSanJose(items, -1);
				return items.size() > 0;
			}
		});
		assertEquals(SanJoseRepeaterHolder.REPEATER_START, items.get(0).getRepeaterType());
		assertEquals(1, items.get(0).getChunkId());
		assertNull(packetizer.getChunkByIndex(1));
	}

	// The chunk cipher's name is hidden (LiveStreamPacketizerSanJoseUtils.java:141 "Cipher.getInstance(Base64.substring("", 1221), "")"),
	// so encryption fails: the chunk is left with no data rather than with its clear data.
	@Test
	public void chunkWhoseEncryptionFailsKeepsNoClearData()
	{
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		chunk.addBlock(new byte[100], 0, 100);
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("00000000000000000000000000000000", new byte[16], "http://localhost/key"));
		assertEquals(0, chunk.getBlockList().size());
	}
}
