/*
 * Collects DvrManifestEntryRange objects and answers whether a type and index fall inside any of
 * them. The binary form is version byte 1, a range count, then each range's bytes prefixed by
 * their length. deserialize appends to the current list instead of replacing it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup {
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;
	
	/**
	 * Public and mutable; callers may add ranges directly or through addRange, and duplicates are
	 * kept.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();

	public void addRange(DvrManifestEntryRange range) {
		ranges.add(range);
	}

	/**
	 * Returns true on the first range whose type matches and whose IndexRange contains the index;
	 * ranges of other types are ignored.
	 */
	public boolean isInRange(int type, int index) {
		for (DvrManifestEntryRange range : ranges) {
			if (range.getType() == type && range.isInRange(index)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Empty when there are no ranges, or when every range reports empty.
	 */
	public boolean isEmpty() {
		if (ranges.isEmpty())
			return true;

		for (DvrManifestEntryRange range : ranges) {
			if (!range.isEmpty())
				return false;
		}
		return true;
	}

	final private void serializeTo(DataOutputStream out) {
		try {
			// Example: two ranges give 1 + 4 + 2 × (4 + 13) = 39 bytes.
			out.writeByte(1);
			out.writeInt(ranges.size());
			for (DvrManifestEntryRange range : ranges) {
				byte[] buffer = range.serialize();
				out.writeInt(buffer.length);
				out.write(buffer);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 275 / 65) + e.toString());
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
			int size = in.getInt(); // count
			// Records with a zero length are skipped but still count toward size.
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					int length = in.getInt();
					if (length > 0) {
						byte[] rangeBuffer = new byte[length];
						in.get(rangeBuffer, 0, length);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(rangeBuffer);
						// Each range is added after any existing ones, so calling deserialize
						// twice on one group doubles its contents.
						ranges.add(range);
					}
				}
			}
		} catch (Exception e) {
			// Ranges read before a failure stay in the list; the log records the buffer's capacity
			// and position.
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", -41 - -29) + in.capacity() + "" + in.position() + FileChunk.toString(125 + 40, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String toString() {

		String data = "";
		for (DvrManifestEntryRange range : ranges) {
			// Adds one formatted piece per range with its type, start and end; the pieces are then
			// wrapped in the outer format.
			data += String.format(FileChunk.toString(59 * 23, ""), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		data += "";

		return String.format(Base64.substring("", 46 - 19), data);
	}
}
