/*
 * Builds flat per-sample arrays from the track's sample tables in the constructor, so later
 * queries are array reads, binary searches or arithmetic. The cursor position, sample, selects the
 * entry the getters read. moveToSample and setSample store any value, and the getters answer -1 or
 * 0 when the position lies outside 0 to sampleCount - 1. Timecodes are in the media timescale.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.Arrays;

/**
 * Walks the samples of one track. The sample tables of the stbl box (stsz, stco, stsc, stts,
 * ctts, stss) are resolved into a file offset, size, decode time, composition offset and sample
 * description for each sample. Samples count from 0.
 */
public class QTMediaCursor
{
	private int sampleCount = 0;
	private long timescale = 1000;
	private long[] fileLocs = null;
	private int[] sizes = null;
	private long[] timecodes = null;
	private int[] ctts = null;
	private int[] sampleDescs = null;
	/**
	 * Sorted 0-based sync sample numbers. Null when the track has no stss, and each sample then
	 * counts as a key frame; an empty stss makes no sample a key frame.
	 */
	private long[] keyFrames = null;
	private long totalSize = 0;
	private long sample = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (trak.getMdiaAtom().getTimescale() > 0)
			timescale = trak.getMdiaAtom().getTimescale();

		IFastIntBuffer stsz = stbl.getSampleSizes();
		IFastIntBuffer stts = stbl.getTimeToSample();
		// With a non-zero constant sample size, stsz holds no per-sample entries. The count then
		// comes from summing the stts run lengths, so runs of 10 and 5 give 15.
		if (stsz != null && stbl.getSampleSize() == 0)
			sampleCount = stsz.length();
		else if (stts != null)
		{
			for (int i = 0; i < stts.length(); i++)
				sampleCount += stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
		}

		fileLocs = new long[sampleCount];
		sizes = new int[sampleCount];
		timecodes = new long[sampleCount];
		ctts = new int[sampleCount];
		sampleDescs = new int[sampleCount];

		for (int s = 0; s < sampleCount; s++)
		{
			// A constant size applies to every sample; with size 0 and no stsz, each size stays 0.
			sizes[s] = stbl.getSampleSize() != 0 || stsz == null ? (int)stbl.getSampleSize() : stsz.get(s);
			totalSize += sizes[s];
		}

		// chunk n (from 1) holds the samples-per-chunk of the last stsc entry whose first chunk <= n
		IFastLongBuffer stco = stbl.getChunkOffsets();
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		if (stco != null && stsc != null && stsc.length() > 0)
		{
			int s = 0;
			int entry = 0;
			for (int chunk = 1; chunk <= stco.length() && s < sampleCount; chunk++)
			{
				// With stsc entries (first chunk 1, 3 per chunk) and (first chunk 3, 2 per chunk)
				// over four chunks, chunks 1 and 2 hold 3 samples each and chunks 3 and 4 hold 2
				// each.
				while (entry + 1 < stsc.length() && stsc.get(entry + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) <= chunk)
					entry++;
				int perChunk = stsc.get(entry, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
				// The table numbers sample descriptions from 1; they are stored from 0, and an
				// entry of 0 is clamped to 0.
				int desc = stsc.get(entry, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION) - 1;
				long loc = stco.get(chunk - 1);
				for (int i = 0; i < perChunk && s < sampleCount; i++, s++)
				{
					fileLocs[s] = loc;
					sampleDescs[s] = desc < 0 ? 0 : desc;
					// Samples in a chunk sit back to back, so each offset is the chunk offset plus
					// the sizes of the earlier samples in that chunk.
					loc += sizes[s];
				}
			}
		}

		if (stts != null)
		{
			int s = 0;
			long tc = 0;
			for (int i = 0; i < stts.length(); i++)
			{
				int count = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
				int delta = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
				for (int j = 0; j < count && s < sampleCount; j++, s++)
				{
					// Decode times accumulate the run deltas from 0, so a run of 3 with delta 1001
					// gives 0, 1001, 2002.
					timecodes[s] = tc;
					tc += delta;
				}
			}
		}

		IFastIntBuffer cttsTable = stbl.getCttsValues();
		if (cttsTable != null)
		{
			int s = 0;
			for (int i = 0; i < cttsTable.length(); i++)
			{
				int count = cttsTable.get(i, QTAtomstbl.CTTS_COUNT);
				int offset = cttsTable.get(i, QTAtomstbl.CTTS_DURATION);
				for (int j = 0; j < count && s < sampleCount; j++, s++)
					ctts[s] = offset;
			}
		}

		IFastLongBuffer stss = stbl.getSyncSamples();
		if (stss != null)
		{
			keyFrames = new long[stss.length()];
			for (int i = 0; i < keyFrames.length; i++)
				keyFrames[i] = stss.get(i) - 1;
			Arrays.sort(keyFrames);
		}
	}

	/**
	 * @param sampleNumber sample number counted from 1, as hint tracks name them
	 */
	public boolean moveToSample(int sampleNumber)
	{
		setSample(sampleNumber - 1);
		return isValid(sample);
	}

	public boolean isValid(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}

	public boolean isAtEnd()
	{
		return !isValid(sample);
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getTotalSize()
	{
		return totalSize;
	}

	public long getFileLoc()
	{
		return isValid(sample) ? fileLocs[(int)sample] : -1;
	}

	public long getSize()
	{
		return isValid(sample) ? sizes[(int)sample] : 0;
	}

	public int getSampleDesc()
	{
		return isValid(sample) ? sampleDescs[(int)sample] : 0;
	}

	public long getTimecode()
	{
		return sampleToTimecode(sample);
	}

	public int getCTTS()
	{
		return isValid(sample) ? ctts[(int)sample] : 0;
	}

	public boolean isKeyFrame(long sample)
	{
		return keyFrames == null || Arrays.binarySearch(keyFrames, sample) >= 0;
	}

	public long sampleToTimecode(long sample)
	{
		if (sampleCount == 0)
			return 0;
		if (sample < 0)
			sample = 0;
		if (sample >= sampleCount)
			sample = sampleCount - 1;
		return timecodes[(int)sample];
	}

	/**
	 * The last sample that starts at or before the timecode.
	 */
	public long timecodeToSample(long timecode)
	{
		if (sampleCount == 0)
			return -1;
		int index = Arrays.binarySearch(timecodes, timecode);
		// A miss returns -(insertion point) - 1, and this turns it into the sample just before the
		// insertion point. With timecodes 0, 1001, 2002 and timecode 1500, the search returns -3
		// and the index becomes 1. A timecode before the first one gives -1, which is returned as
		// 0.
		if (index < 0)
			index = -index - 2;
		else
		{
			// On an exact hit among equal timecodes, steps back to the first of them.
			while (index > 0 && timecodes[index - 1] == timecode)
				index--;
		}
		return index < 0 ? 0 : index;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return timeMillis * timescale / 1000;
	}

	public long timecodeToTimeMillis(long timecode)
	{
		// Integer division truncates: timecode 1001 at timescale 30000 gives 33 ms.
		return timecode * 1000 / timescale;
	}

	public int getKeyFrameCount()
	{
		return keyFrames == null ? sampleCount : keyFrames.length;
	}

	public long getKeyFrameSample(int index)
	{
		return keyFrames == null ? index : keyFrames[index];
	}

	/**
	 * @param mode 1: the key frame at or before the sample, 2: at or after it, 3: the nearest
	 */
	public long findKeySample(long sample, int mode)
	{
		if (keyFrames == null || sampleCount == 0)
			return sample;
		if (keyFrames.length == 0)
			return -1;
		int index = Arrays.binarySearch(keyFrames, sample);
		if (index >= 0)
			return keyFrames[index];
		int after = -index - 1;
		long prev = after > 0 ? keyFrames[after - 1] : -1;
		long next = after < keyFrames.length ? keyFrames[after] : -1;
		// With key frames 0, 30, 60 and sample 40, prev is 30 and next is 60. Mode 1 gives 30,
		// mode 2 gives 60, and any other mode gives the nearer one, with ties going to prev. When
		// one side is missing, the other side is returned.
		switch (mode)
		{
			case 1:
				return prev >= 0 ? prev : next;
			case 2:
				return next >= 0 ? next : prev;
			default:
				if (prev < 0)
					return next;
				if (next < 0)
					return prev;
				return (sample - prev) <= (next - sample) ? prev : next;
		}
	}
}
