/*
 * Maps millisecond timecodes to chunk groups of a fixed length in seconds and names each group by
 * its start time in hours, minutes and seconds. The group length comes from the constructor, which
 * replaces any value of 5 or less with 600 and logs a warning.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker {

	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;

	public DvrArtifactChunker(DvrStreamStoreBase _streamStore, int _chunkGroupDuration) {
		streamStore = _streamStore;
		chunkGroupDuration = _chunkGroupDuration;
		if (chunkGroupDuration <= 5) {
			String msg = String.format(Base64.substring("", 119 + 22), chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(msg);
			chunkGroupDuration = 600;
		}
	}

	@Override
	public String determineChunkGroupIdentifier(long timecode) {
		long chunkGroupTime = calculateChunkGroupTime(timecode);

		// Splits the group start into clock parts for the fixed format string; 7,800 s gives h=2,
		// m=10, s=0.
		long h = chunkGroupTime / 3600;
		long m = (chunkGroupTime % 3600) / 60;
		long s = (chunkGroupTime % 3600) % 60;

		return String.format(FileChunk.toString(-62 - -44,
																																					 ""), h, m, s);
	}

	@Override
	public long calculateChunkGroupTime(long timecode) {
		// Integer division rounds down to a group boundary: timecode 7,984,000 ms is 7,984 s, and
		// 7984 / 600 = 13, giving 7,800 s.
		return ((timecode / 1000) / chunkGroupDuration) * chunkGroupDuration;
	}

	public int getChunkGroupDuration() {
		return chunkGroupDuration;
	}

	/**
	 * Unlike the constructor, this setter applies no minimum; the value must stay above zero
	 * because calculateChunkGroupTime divides by it.
	 */
	public void setChunkGroupDuration(int chunkGroupDuration) {
		this.chunkGroupDuration = chunkGroupDuration;
	}

}
