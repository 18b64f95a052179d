/*
 * Base for DVR manifest records: it keeps type, index, start and stop timecodes, packet time and
 * UTC time, and requires each subclass to supply a binary form and a text form. Subclasses write
 * their fields into a DataOutputStream through serialize(out), and serialize() gathers those bytes
 * into an array that DvrManifestEntryFactory reads back by type. Text forms begin with
 * getCommonInitialTextRepString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry {

	/**
	 * Key names used in the manifest text form.
	 */
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";

	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";

	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";

	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";

	/**
	 * Written first by the chunk and codec records; the factory reads packet and UTC times only
	 * when this byte is above 1.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	/**
	 * -1 marks an unset type or index; the factory handles types 0, 8, 9, 18, 998 and 999.
	 */
	protected int type = -1;
	protected int index = -1;
	protected long dvrStart = 0;
	protected long dvrStop = 0;

	protected long packetTime = 0;
	protected long utcTime = 0;

	public DvrManifestEntry(int type, int index, long start, long stop, long packetTime, long utcTime) {
		this.type = type;
		this.index = index;
		dvrStart = start;
		dvrStop = stop;

		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode() {
		return dvrStart;
	}

	public long getStopTimecode() {
		return dvrStop;
	}

	public long getPacketStartTime() {
		return packetTime;
	}

	public long getUtcStartTime() {
		return utcTime;
	}

	/**
	 * Example: start 1000 and stop 3000 give 2000; codec entries set stop equal to start and give
	 * 0.
	 */
	public long getDuration() {
		return dvrStop - dvrStart;
	}

	public int getType() {
		return type;
	}

	public int getIndex() {
		return index;
	}

	public abstract void serialize(DataOutputStream out);

	/**
	 * The subclass writers catch their own errors, so this can return a partial record instead of
	 * throwing.
	 */
	public byte[] serialize() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(stream);
		serialize(out);
		return stream.toByteArray();
	}

	public abstract String getManifestRepresentation();

	protected String getCommonInitialTextRepString() {
		// Shared text prefix holding index, type, start, packetTime and utcTime in that order;
		// subclasses append their own fields after it.
		return String.format(Base64.substring("", 3 + 78), FileChunk.toString(-43 - 41, ""), index, FileChunk.toString(21 * 47, "/%-;"), type, Base64.substring("26\"61", 72 + 25), dvrStart, FileChunk.toString(51 * 9, ""), packetTime, FileChunk.toString(82 - 46, ""), utcTime);
	}

	protected String encodeBytes(byte[] bytes) {
		// Returns an empty string for null or zero-length input, so optional parts drop out of the
		// text form.
		if (bytes == null || bytes.length == 0)
			return "";
		return Base64.encodeBytes(bytes);
	}
}
