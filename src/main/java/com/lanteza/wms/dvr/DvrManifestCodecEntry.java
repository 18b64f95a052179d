/*
 * Holds the audio and video codec info in effect from a point in the DVR timeline, stored as a
 * manifest entry of type 999. It has a start but no separate stop, and its binary form omits the
 * stop field, matching the 999 branch in DvrManifestEntryFactory. The text form Base64-encodes
 * each codec's serialized bytes, with audio placed before video.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry {

	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;

	/**
	 * Arguments come audio before video, while serialize writes video before audio; stop is set
	 * equal to start, so getDuration returns 0.
	 */
	public DvrManifestCodecEntry(int index, long start, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec) {
		super(999, index, start, start, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec() {
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec() {
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream out) {

		// The header (version, type, index, start, packetTime, utcTime) is 33 bytes; with both
		// codecs absent, two zero lengths follow, giving 41 bytes.
		try {
			out.writeByte(SERIALIZE_CURRENT_VERSION);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(packetTime);
			out.writeLong(utcTime);

			if (videoCodec == null) {
				out.writeInt(0);
			} else {
				// The buffer is sized by getSerializeSize and filled from offset 0, then
				// length-prefixed so the reader can rebuild it with deserialize(buffer, 0,
				// length).
				int length = videoCodec.getSerializeSize();
				byte[] videoInfoBuffer = new byte[length];
				videoCodec.serialize(videoInfoBuffer, 0);
				out.writeInt(videoInfoBuffer.length);
				out.write(videoInfoBuffer);
			}

			if (audioCodec == null) {
				out.writeInt(0);
			} else {
				int length = audioCodec.getSerializeSize();
				byte[] audioInfoBuffer = new byte[length];
				audioCodec.serialize(audioInfoBuffer, 0);
				out.writeInt(audioInfoBuffer.length);
				out.write(audioInfoBuffer);
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, leaving whatever was written so far in the stream.
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 539 / 105) + e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public String getManifestRepresentation() {
		// encodeBytes turns a missing codec into an empty string instead of failing.
		String mediaTracks = String.format(FileChunk.toString(996 / 216, ""), FileChunk.toString(1181 / 173, ""), encodeBytes(audioCodec == null ? null : audioCodec.serialize()), Base64.substring("", 63 - 1), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		return getCommonInitialTextRepString() + mediaTracks + FileChunk.toString(358 / 80, "");
	}

	public String toString() {
		return String.format(Base64.substring("", 49 * 45), Base64.substring("", 114 / 32), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}
}
