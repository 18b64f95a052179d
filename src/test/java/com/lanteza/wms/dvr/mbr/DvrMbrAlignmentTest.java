package com.lanteza.wms.dvr.mbr;

import static com.lanteza.wms.stream.LiveRecordTestHost.proxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrRecordTest;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DvrMbrAlignmentTest
{
	private static List<DvrManifestEntry> chunks(long... starts)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		int index = 0;
		for (long start : starts)
			entries.add(DvrRecordTest.chunk(9, index++, start));
		return entries;
	}

	// two bit rates recorded alike at 0, 2000 and 4000 ms (DVR time; packet time 1000 ms later)
	private static IDvrStreamStore store(String name)
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 1000, 5000, new TimeMapRecord(0, 1000, 5000)));
		entries.addAll(chunks(0, 2000, 4000));
		manifest.addToManifest(entries);
		return proxy(IDvrStreamStore.class, "getStreamName", name, "getContextStr", name, "hasVideo", true, "getManifest", manifest, "getDvrManager", proxy(IDvrStreamManager.class));
	}

	// the higher bit rate misses the chunk at 6000 ms; the update fills it from the lower one at playlist time 6000
	@Test
	public void gapFilledOnUpdateIsOffsetByPlaylistTimeMinusEntryStart()
	{
		IDvrStreamStore low = store("low");
		IDvrStreamStore high = store("high");
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(1000L, 2000L), Arrays.asList(low, high));
		new DvrMbrAlignmentResolver(alignment).createAlignment();

		low.getManifest().addToManifest(chunks(0, 2000, 4000, 6000, 8000).subList(3, 5));
		high.getManifest().addToManifest(chunks(0, 2000, 4000, 8000).subList(3, 4));
		new DvrMbrAlignmentResolver(alignment).updateAlignment();

		DvrPlaylistAlignmentEntry.AlignerItem gap = alignment.get("high").getStoreItems().toArray(new DvrPlaylistAlignmentEntry.AlignerItem[0])[1];
		assertEquals(3, gap.playlistIndex);
		assertEquals(6000, gap.altEntry.entry.getStartTimecode());
		assertEquals(0, gap.delta);
	}

	// a rolling-window purge drops the high store's start chunk between building the spans and building the map (on create and on update):
	// that span is left out of the high map instead of aborting the map, and the low bit rate is still mapped
	@Test
	public void spanWhoseStartChunkIsPurgedIsLeftOut()
	{
		List<IDvrStreamStore> stores = Arrays.asList(store("low"), store("high"));
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(1000L, 2000L), stores);
		DvrMbrSimplePlaylistAlignment simple = new DvrMbrSimplePlaylistAlignment(Arrays.asList(1000L, 2000L), stores);
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(alignment);
		DvrMbrSimpleAlignmentResolver simpleResolver = new DvrMbrSimpleAlignmentResolver(simple);
		DvrChunkSpans[] spans = resolver.getStoreSpans();
		DvrChunkSpans[] simpleSpans = simpleResolver.getStoreSpans();
		DvrInternalManifest high = (DvrInternalManifest)stores.get(1).getManifest();
		high.purgeEntries(high.getEntriesToPurge(2001));
		resolver.createPlaylistMap(spans);
		simpleResolver.createPlaylistMap(simpleSpans);
		for (IDvrMbrPlaylistAlignment mapped : new IDvrMbrPlaylistAlignment[]{alignment, simple})
		{
			assertEquals(1, mapped.get("low").getStoreItems().size());
			assertEquals(0, mapped.get("high").getStoreItems().size());
		}

		for (IDvrStreamStore store : stores)
			store.getManifest().addToManifest(chunks(0, 2000, 4000, 6000).subList(3, 4));
		spans = resolver.getStoreSpansUpdate();
		high.purgeEntries(high.getEntriesToPurge(8001));
		resolver.updatePlaylistMap(spans);
		assertEquals(2, alignment.get("low").getStoreItems().size());
		assertEquals(0, alignment.get("high").getStoreItems().size());
	}

	// a time reset from the recording thread waits while a playlist lookup holds the alignment
	@Test
	public void timeResetWaitsForLookupInProgress() throws Exception
	{
		List<IDvrStreamStore> stores = Arrays.asList(store("a"), store("b"));
		IDvrRecordingListener[] alignments = {new DvrMbrPlaylistAlignment(Arrays.asList(1000L, 2000L), stores), new DvrMbrSimplePlaylistAlignment(Arrays.asList(1000L, 2000L), stores)};
		for (final IDvrRecordingListener alignment : alignments)
		{
			Thread recorder = new Thread()
			{
				public void run()
				{
					alignment.timeReset(null, 0, 0, null);
				}
			};
			synchronized (alignment)
			{
				recorder.start();
				while (recorder.getState() != Thread.State.BLOCKED && recorder.getState() != Thread.State.TERMINATED)
					Thread.sleep(1);
				assertSame(Thread.State.BLOCKED, recorder.getState());
			}
			recorder.join();
		}
	}
}
