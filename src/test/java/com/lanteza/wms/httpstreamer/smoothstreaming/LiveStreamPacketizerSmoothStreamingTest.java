package com.lanteza.wms.httpstreamer.smoothstreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.httpstreamer.LivePacketizerTestFeed;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class LiveStreamPacketizerSmoothStreamingTest
{
	// The fragment header boxes have hidden box types: MP4FragmentWriter.java:277
	// "System.arraycopy(atomType.getBytes(), 0, b, loc + 4, 4);" throws, so fragments are started and
	// filled with their frames but their moof/mdat header is never written.
	@Test
	public void liveStreamFillsFragmentsUpToTheHiddenBoxTypes() throws Exception
	{
		final LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)new LivePacketizerTestFeed().feed("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class, 9000);
		final List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
		LivePacketizerTestFeed.await(new Callable<Boolean>()
		{
			public Boolean call()
			{
				items.clear();
				packetizer.getRepeaterVideoItems(items, -1);
				return items.size() > 0 && items.get(items.size() - 1).getMediaPacket() != null && items.get(items.size() - 1).getMediaPacket().getTimecode() == 90000000L;
			}
		});
		// clear, then per key frame (every 2 s, 100 ns units) a fragment: start, frames, end; the headers
		// of the fragments past the read ahead are not written, so no header item (3) follows
		StringBuilder types = new StringBuilder();
		List<Long> starts = new ArrayList<Long>();
		for (SmoothStreamingRepeaterHolder item : items)
		{
			if (item.getRepeaterType() != 2)
				types.append(item.getRepeaterType());
			if (item.getRepeaterType() == 1)
				starts.add(item.getStartTime());
		}
		assertEquals("5141414141", types.toString());
		assertEquals(Arrays.asList(0L, 20000000L, 40000000L, 60000000L, 80000000L), starts);
		// the key frame: its NAL unit with its 4 byte length
		assertEquals(2, items.get(2).getRepeaterType());
		assertEquals(0, items.get(2).getMediaPacket().getTimecode());
		assertEquals(9, items.get(2).getMediaPacket().getSize());
		assertEquals(400000, items.get(3).getMediaPacket().getTimecode());
	}

	// A group address that does not resolve: init fails, and no listener thread is left receiving on no socket.
	@Test
	public void multicastAuthorizerStartsNoThreadWhenItsGroupDoesNotResolve()
	{
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		long id = authorizers.acquireAuthorizer("[::1");
		assertFalse(authorizers.getAuthorizer(id).isAlive());
		authorizers.releaseAuthorizer(id);
	}
}
