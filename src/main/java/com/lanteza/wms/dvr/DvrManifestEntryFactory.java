/*
 * Rebuilds a manifest entry from the binary records written by the entry classes. It reads a
 * version byte and a type int, then picks the layout by type: 8, 9 and 18 give a chunk entry, 0 a
 * metadata entry, 999 a codec entry and 998 a time map entry. Records with version 1 or below lack
 * packet and UTC times, which then stay 0. Any other type, or any exception while reading, yields
 * null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory {
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] buffer) {
		// The array is wrapped without copying, and reading starts at offset 0.
		return deserialize(ByteBuffer.wrap(buffer));
	}

	public static DvrManifestEntry deserialize(ByteBuffer in) {
		try {
			// These defaults remain when an older version omits fields.
			int index = -1, type = -1;
			long dvrStart = 0, dvrStop = 0;

			long packetTime = 0;
			long utcTime = 0;

			DvrChunkArtifact artifact = null;

			String container = null;
			String artifactStr = null;
			int size = 0;
			int chunkIndex = 0;

			// Gates the optional time fields below; records written with SERIALIZE_CURRENT_VERSION
			// 2 contain them.
			byte version = in.get();
			type = in.getInt();
			switch (type) {
				case 8:
				case 9:
				// Chunk layout: index, start, stop, the optional times, container, artifact, size
				// and encryption info, with each variable part length-prefixed.
				case 18: {
					index = in.getInt();
					dvrStart = in.getLong();
					dvrStop = in.getLong();

					if (version > 1) {
						packetTime = in.getLong();
						utcTime = in.getLong();
					}

					int length = in.getInt();
					// A zero length leaves the string null; the bytes are decoded with the
					// platform default charset.
					if (length > 0) {
						byte[] containerBuffer = new byte[length];
						in.get(containerBuffer, 0, length);
						container = new String(containerBuffer);
					}

					length = in.getInt();
					if (length > 0) {
						byte[] artifactBuffer = new byte[length];
						in.get(artifactBuffer, 0, length);
						artifactStr = new String(artifactBuffer);
					}

					size = in.getInt();
					// The artifact is built only when both names are present; the size is read
					// either way so the next field lines up.
					if (container != null && artifactStr != null) {
						artifact = new DvrChunkArtifact(container, artifactStr, size);
					}

					DvrEncryptionInfoHolder encryptions = null;
					length = in.getInt();
					// Encryption info is rebuilt only for a positive length and otherwise stays
					// null.
					if (length > 0) {
						byte[] encBuffer = new byte[length];
						in.get(encBuffer, 0, length);
						encryptions = new DvrEncryptionInfoHolder();
						encryptions.deserialize(encBuffer);
					}

					return new DvrManifestChunkEntry(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, encryptions);
				}
				// Metadata layout mirrors the chunk layout without a stop or encryption info, and
				// ends in a length-prefixed metadata block passed on as raw bytes.
				case 0: {
					index = in.getInt();
					dvrStart = in.getLong();

					if (version > 1) {
						packetTime = in.getLong();
						utcTime = in.getLong();
					}

					int length = in.getInt();
					if (length > 0) {
						byte[] containerBuffer = new byte[length];
						in.get(containerBuffer, 0, length);
						container = new String(containerBuffer);
					}

					length = in.getInt();
					if (length > 0) {
						byte[] artifactBuffer = new byte[length];
						in.get(artifactBuffer, 0, length);
						artifactStr = new String(artifactBuffer);
					}

					size = in.getInt();
					if (container != null && artifactStr != null) {
						artifact = new DvrChunkArtifact(container, artifactStr, size);
					}

					length = in.getInt();
					if (length > 0) {
						byte[] metadata = new byte[length];
						in.get(metadata, 0, length);
						return new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, artifact, metadata);
					}
					return new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, artifact, null);
				}
				// Codec layout has no stop, and video comes before audio, matching
				// DvrManifestCodecEntry.serialize.
				case 999: {
					index = in.getInt();
					dvrStart = in.getLong();

					if (version > 1) {
						packetTime = in.getLong();
						utcTime = in.getLong();
					}

					MediaCodecInfoVideo vCodec = null;
					int length = in.getInt();
					if (length > 0) {
						byte[] videoBuffer = new byte[length];
						in.get(videoBuffer, 0, length);
						vCodec = new MediaCodecInfoVideo();
						vCodec.deserialize(videoBuffer, 0, length);
					}

					MediaCodecInfoAudio aCodec = null;
					length = in.getInt();
					if (length > 0) {
						byte[] audioBuffer = new byte[length];
						in.get(audioBuffer, 0, length);
						aCodec = new MediaCodecInfoAudio();
						aCodec.deserialize(audioBuffer, 0, length);
					}
					// The constructor takes audio first, so the arguments are swapped back here.
					return new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, aCodec, vCodec);
				}
				// Time map layout puts chunkIndex before the times, and only in versions above 1;
				// older records give chunkIndex 0.
				case 998: {
					index = in.getInt();
					dvrStart = in.getLong();

					if (version > 1) {
						chunkIndex = in.getInt();
						packetTime = in.getLong();
						utcTime = in.getLong();
					}

					TimeMapRecord tmr = null;
					int length = in.getInt();
					if (length > 0) {
						byte[] tmrBuffer = new byte[length];
						in.get(tmrBuffer, 0, length);
						tmr = new TimeMapRecord();
						tmr.deserialize(tmrBuffer, 0, length);
					}
					return new DvrManifestTimeMapEntry(index, chunkIndex, dvrStart, packetTime, utcTime, tmr);
				}
			}
		} catch (Exception e) {
			// Underflow or a bad length lands here; the error is logged and null is returned, as
			// for an unknown type.
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 99 - 16) + e.toString());
			e.printStackTrace();
		}
		return null;
	}
}
