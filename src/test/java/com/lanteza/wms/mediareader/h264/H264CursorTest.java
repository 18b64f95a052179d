/*
 * Tests H264Cursor on sample tables built by hand. The helpers pack ints as big-endian 4-byte
 * words into fixed-width int or long tables and wrap an stbl in a trak/mdia/minf chain that
 * carries only a timescale. The first test walks an interleaved video and audio track. The second
 * builds the tables from movie fragment data through QTMediaContainer.flush. The third parses one
 * RTP hint sample.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.*;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.hint.QTHintDataEntry;
import com.lanteza.wms.mediareader.h264.hint.QTHintEntries;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * The MP4 reader walks samples through H264Cursor, which resolves the sample tables of the stbl
 * box (stsz, stco, stsc, stts, ctts, stss) the way the parser fills them.
 */
public class H264CursorTest
{
	/**
	 * ByteBuffer writes big-endian, so words(1, 3) gives 00 00 00 01 00 00 00 03.
	 */
	private static byte[] words(int... values)
	{
		ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
		for (int value : values)
			buffer.putInt(value);
		return buffer.array();
	}

	/**
	 * Each entry spans fields words; intTable(3, 1, 2, 1) is one stsc entry, read as first chunk
	 * 1, 2 samples per chunk, description 1.
	 */
	private static IFastIntBuffer intTable(int fields, int... values)
	{
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(fields * 4);
		table.setDataSize(4);
		table.setData(words(values));
		return table;
	}

	/**
	 * One 4-byte value per entry, used for chunk offsets and sync sample numbers.
	 */
	private static IFastLongBuffer longTable(int... values)
	{
		IFastLongBuffer table = new FastLongDirect();
		table.setEntrySize(4);
		table.setDataSize(4);
		table.setData(words(values));
		return table;
	}

	private static QTAtomtrak track(long timescale, QTAtomstbl stbl)
	{
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 8);
		QTAtommdia mdia = new QTAtommdia("mdia", 0, 0, 8);
		QTAtomminf minf = new QTAtomminf("minf", 0, 0, 8);
		mdia.setTimescale(timescale);
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	@Test
	public void walksVideoAndAudioSamplesInTimeOrder()
	{
		// video: 25 fps at timescale 25000, 4 samples in 2 chunks, key frames 1 and 3, B-frame offset on sample 2
		QTAtomstbl video = new QTAtomstbl("stbl", 0, 0, 8);
		// The sizes add up to 100 + 20 + 30 + 40 = 190, the track size checked below.
		video.setSampleSizes(intTable(1, 100, 20, 30, 40));
		video.setChunkOffsets(longTable(1000, 2000));
		// Two samples per chunk from chunk 1 on: samples 0–1 sit at 1000 and 1100, and samples 2–3
		// at 2000 and 2030.
		video.setSampleToChunk(intTable(3, 1, 2, 1));
		// Four samples of 1000 ticks each; at 25000 ticks a second that is 40 ms per sample.
		video.setTimeToSample(intTable(2, 4, 1000));
		// Count/offset pairs, so only sample 1 gets an offset, and 2000 ticks is 80 ms.
		video.setCttsValues(intTable(2, 1, 0, 1, 2000, 2, 0));
		// One-based numbers 1 and 3 make zero-based samples 0 and 2 the key frames.
		video.setSyncSamples(longTable(1, 3));
		// audio: 3 samples of 1024 at 44.1 kHz, all of one size, one chunk
		QTAtomstbl audio = new QTAtomstbl("stbl", 0, 0, 8);
		// With one fixed size there is no size table, so the samples sit at 1120, 1130 and 1140.
		audio.setSampleSize(10);
		// 1024 ticks at 44100 a second put the samples at 0, 23.2 and 46.4 ms, which truncate to
		// 0, 23 and 46.
		audio.setTimeToSample(intTable(2, 3, 1024));
		audio.setChunkOffsets(longTable(1120));
		audio.setSampleToChunk(intTable(3, 1, 3, 1));

		H264Cursor cursor = new H264Cursor(track(25000, video), track(44100, audio), null, 2);
		assertEquals(4, cursor.getVideoSampleCount());
		assertEquals(3, cursor.getAudioSampleCount());
		assertFalse(cursor.containsData());
		assertEquals(190, cursor.videoGetTotalTrackSize());

		StringBuilder order = new StringBuilder();
		while (!cursor.isAtEnd())
		{
			// Type 9 is video and type 8 is audio. Audio has no sync table, so every audio sample
			// reports as a key frame.
			order.append(cursor.getCurrentType()).append('@').append(cursor.getTimeMillis()).append(':').append(cursor.getFileLoc())
				.append(cursor.isKeyFrame() ? "K" : "").append(' ');
			cursor.moveNextSample();
		}
		// time order across tracks (video first on a tie); chunk 2 of the video starts at 2000
		assertEquals("9@0:1000K 8@0:1120K 8@23:1130K 9@40:1100 8@46:1140K 9@80:2000K 9@120:2030 ", order.toString());

		cursor.setVideoSample(1);
		assertEquals(80, cursor.getCTTSMillis());
		assertEquals(0, cursor.videoFindKeySample(1, 1));
		assertEquals(2, cursor.videoFindKeySample(1, 2));
		assertEquals(2, cursor.videoFindKeySample(3, 3));
		// 95 ms is 2375 ticks at timescale 25000, which falls inside sample 2's span of 2000–2999.
		assertEquals(2, cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(95)));
		assertEquals(2, cursor.getVideoKeyFrameCount());

		// Saves the position so that restoring it after the jump to sample 3 brings the cursor
		// back to sample 1.
		H264CursorPosition position = cursor.getCurrentPosition();
		cursor.setVideoSample(3);
		cursor.setCurrentPosition(position);
		assertEquals(1, cursor.getVideoSample());
	}

	@Test
	public void fragmentsBecomeSampleTables()
	{
		// two movie fragments of one video track, added as the traf/trun parser adds them
		QTAtomtrak trak = track(1000, new QTAtomstbl("stbl", 0, 0, 8));
		QTAtommoov moov = new QTAtommoov("moov", 0, 0, 8);
		moov.putTrack(1, trak);
		QTMediaContainer container = new QTMediaContainer("file", 0, 0, 0);
		container.setMoovAtom(moov);
		container.setFragmented(true);
		QTFragmentTrakData data = container.getFragmentTrakData(1);
		// Each row is a fragment's data offset followed by its sample sizes: 50 and 60 at 500,
		// then 70 at 900.
		int[][] fragments = {{500, 50, 60}, {900, 70}};
		for (int[] fragment : fragments)
		{
			// Marked before the increment, so the sync sample is the fragment's first sample,
			// numbers 0 and 2.
			data.addSyncSample(data.getCurrentSample());
			data.incCurrentSample(fragment.length - 1);
			for (int i = 1; i < fragment.length; i++)
			{
				// 40 ticks at timescale 1000 is 40 ms, which puts sample 2 at 80 ms.
				data.addTimeToSample(40);
				data.addSampleSize(fragment[i]);
				data.addCTTS(0);
			}
			data.addChunk(fragment.length - 1, 1);
			// Sample 1 follows sample 0 in the same chunk, so its location is 500 + 50 = 550.
			data.addChunkFileOffset(fragment[0]);
		}
		// Turns the collected fragment data into the trak's sample tables, so it must run before
		// the cursor is built.
		container.flush();

		// There is no audio track, so the cursor walks video alone.
		H264Cursor cursor = new H264Cursor(trak, null, null, 2);
		assertEquals(3, cursor.getVideoSampleCount());
		cursor.setVideoSample(2);
		assertEquals(900, cursor.getFileLoc());
		assertEquals(80, cursor.getTimeMillis());
		assertTrue(cursor.isKeyFrame());
		cursor.setVideoSample(1);
		assertEquals(550, cursor.getFileLoc());
		assertFalse(cursor.isKeyFrame());
	}

	@Test
	public void hintSampleSkipsNoOpDataEntries()
	{
		// one RTP packet of two 16-byte data entries: a no-op, then 100 bytes of sample 5 at offset 20
		ByteBuffer sample = ByteBuffer.allocate(4 + 12 + 32);
		// Layout: an entry count of 1 and a reserved short, a 12-byte packet header ending in a
		// data entry count of 2, then two 16-byte data entries.
		sample.putShort((short)1).putShort((short)0);
		sample.putInt(0).putShort((short)0x6060).putShort((short)7).putShort((short)0).putShort((short)2);
		// An all-zero entry has data source 0, the no-op kind.
		sample.put(new byte[16]);
		// Sample-mode entry: source 2, track reference 0, length 100, sample 5, offset 20, then
		// one byte and one sample per block.
		sample.put((byte)2).put((byte)0).putShort((short)100).putInt(5).putInt(20).putShort((short)1).putShort((short)1);

		QTHintEntries entries = new QTHintEntries();
		entries.parseEntry(sample.array(), 0, sample.capacity());
		QTHintDataEntry dataEntry = entries.hintEntries[0].dataEntries[1];
		assertEquals(2, dataEntry.dataSource);
		assertEquals(100, dataEntry.length);
		// The one-based sample number 5 in the data is stored as zero-based 4.
		assertEquals(4, dataEntry.sampleNumber);
		assertEquals(20, dataEntry.offset);
	}
}
