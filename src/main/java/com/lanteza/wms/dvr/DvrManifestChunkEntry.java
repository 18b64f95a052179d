/*
 * Represents one recorded chunk in a DVR manifest: its timecode span, packet and UTC times, an
 * optional DvrChunkArtifact (container name, artifact name and size) and optional encryption info.
 * serialize writes a binary record that DvrManifestEntryFactory reads back for types 8, 9 and 18.
 * getManifestRepresentation builds the text form from the shared base-class prefix plus the stop
 * time, the artifact and the encryption parts.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry {

	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;

	protected DvrChunkArtifact artifact = null;
	/**
	 * Optional; when null, the binary form writes a zero length for it, and when null or empty it
	 * is left out of the text form.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact artifact) {
		// Delegates with no encryption info.
		this(type, index, start, stop, packetTime, utcTime, artifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions) {
		super(type, index, start, stop, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact() {
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions) {
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions() {
		return encryptions;
	}

	@Override
	public void serialize(DataOutputStream out) {

		// Field order must match the 8/9/18 branch of DvrManifestEntryFactory.deserialize; with no
		// artifact and no encryptions the record is 1 + 4 + 4 + 4×8 + 3×4 + 4 = 57 bytes.
		try {
			out.writeByte(SERIALIZE_CURRENT_VERSION);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(dvrStop);
			out.writeLong(packetTime);
			out.writeLong(utcTime);

			if (artifact != null) {
				// Each name is written as its length followed by writeBytes, which emits one byte
				// per char; the reader treats a zero length as null, so an empty container or
				// artifact name means no artifact is rebuilt.
				out.writeInt(artifact.container.length());
				out.writeBytes(artifact.container);
				out.writeInt(artifact.artifact.length());
				out.writeBytes(artifact.artifact);
				out.writeInt(artifact.size);
			} else {
				// Three zero ints stand for an empty container, an empty artifact name and size 0,
				// keeping the layout the reader expects.
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}

			if (encryptions != null) {
				byte[] encryptionsBuffer = encryptions.serialize();
				out.writeInt(encryptionsBuffer.length);
				out.write(encryptionsBuffer);
			} else {
				out.writeInt(0);
			}

		} catch (Exception e) {
			// Failures are logged and swallowed, so the stream may hold a partial record and the
			// caller gets no exception.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(852 / 226, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation() {
		// Adds the stop timecode, since the common prefix carries only the start.
		String tagValues = String.format(FileChunk.toString(49 * 35, ""), FileChunk.toString(21 * 51, ""), dvrStop);
		String artifactRep = getArtifactsTextRepresentation();
		String encRep = getEncryptionsTextRepresentation();

		return getCommonInitialTextRepString() + tagValues + artifactRep + encRep + Base64.substring("", 18 - -47);
	}

	protected String getEncryptionsTextRepresentation() {
		String encRep = "";
		// Encryption info enters the text as the Base64 of its binary serialize() form, and only
		// when present and not empty.
		if (encryptions != null && !encryptions.isEmpty())
			encRep = String.format(Base64.substring("", 579 / 167), Base64.substring("", 76 + 42), Base64.encodeBytes(encryptions.serialize()));
		return encRep;
	}

	protected String getArtifactsTextRepresentation() {
		String artifactRep = "";
		// Carries the size and the artifact name; the container name is not part of the text form.
		if (artifact != null)
			artifactRep = String.format(Base64.substring("", 31 - -40), FileChunk.toString(4 + 102, ""), artifact.size, Base64.substring("", 10 - -13), artifact.artifact);
		return artifactRep;
	}

	public String toString() {
		// Includes the duration computed as dvrStop - dvrStart and the UTC time formatted for
		// reading.
		String ret = String.format(FileChunk.toString(31 * 9, ""), FileChunk.toString(96 - 72, ""), type, index, dvrStart, dvrStop, dvrStop - dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
		return ret;
	}
}
