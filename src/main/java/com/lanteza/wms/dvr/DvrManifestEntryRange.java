/*
 * Marks a span of manifest entry indices for one entry type, backed by an IndexRange. It
 * serializes to a fixed 13-byte record (version byte 1, type, start, end) and reads the same
 * layout back into the same object. DvrManifestEntryRangeGroup stores these records with a length
 * prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange {
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;

	private int type = -1;
	private IndexRange range = new IndexRange();

	/**
	 * Leaves type at -1 and a default IndexRange until deserialize fills them.
	 */
	DvrManifestEntryRange() {
	}

	DvrManifestEntryRange(int type) {
		// Both start and end are -1.
		this(type, -1, -1);
	}

	DvrManifestEntryRange(int type, int startIndex, int endIndex) {
		this.type = type;
		// An end before the start is raised to the start, so 5..3 becomes 5..5; deserialize and
		// setRange take their values without this adjustment.
		if (endIndex < startIndex)
			endIndex = startIndex;
		this.range = new IndexRange(startIndex, endIndex);
	}

	public int getType() {
		return type;
	}

	public IndexRange getRange() {
		return range;
	}

	public void setRange(IndexRange range) {
		this.range = range;
	}

	public int getStartIndex() {
		return range.getStartIndex();
	}

	public int getEndIndex() {
		return range.getEndIndex();
	}

	public boolean isInRange(int value) {
		return range.isInRange(value);
	}

	final private void serializeTo(DataOutputStream out) {
		try {
			// Format version byte; deserializeFrom reads it and ignores it.
			out.writeByte(1);

			out.writeInt(type);
			out.writeInt(range.getStartIndex());
			out.writeInt(range.getEndIndex());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(-62 - 1, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(stream));
		return stream.toByteArray();
	}

	public void deserialize(byte[] buffer) {
		deserializeFrom(ByteBuffer.wrap(buffer));
	}

	final private void deserializeFrom(ByteBuffer in) {

		try {

			in.get(); // version

			this.type = in.getInt(); // type

			int start = in.getInt();
			int end = in.getInt();

			// Create our new range
			this.range = new IndexRange(start, end);
		} catch (Exception e) {
			// On short input, a type already read keeps its new value while the range stays as
			// before; the log shows the buffer's capacity and position.
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 1246 / 183) + in.capacity() + "" + in.position() + Base64.substring("", -5 - -31) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isEmpty() {
		return this.range.isEmpty();
	}

	public String toString() {
		return String.format(Base64.substring("", 30 - -56), Base64.substring("", 31 * 15), type, range.getStartIndex(), range.getEndIndex());
	}
}
