/*
 * Static decoders that read fields from an atom's data array at fixed byte offsets with
 * BufferUtils and wrap them in value objects or strings. Full boxes start with a version byte and
 * three flag bytes. uuid boxes start with their writer class's GUID bytes, whose length sets where
 * the fields begin. Optional fields are read only when their flag bit is set, so each later
 * position depends on the bits before it.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;

import java.util.ArrayList;
import java.util.List;

// reads the fields of the fragment boxes that MP4FragmentWriter, DvrChunkCreator and DvrOnMetadataChunkWriter write
public class AtomDetailParser
{
	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		// Skips the version and flags; the sequence number is the next four bytes.
		return new MfhdData(BufferUtils.byteArrayToInt(atom.getData(), 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int flags = BufferUtils.byteArrayToInt(d, 1, 3);
		int pos = 8;
		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1, defaultSampleDuration = -1, defaultSampleSize = -1, defaultSampleFlags = -1;
		// Optional fields follow the track id, starting at offset 8 in flag-bit order, and are -1
		// when absent. With flags 0x38 the duration is at 8, the size at 12 and the sample flags
		// at 16.
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(d, pos, 8);
			pos += 8;
		}
		if ((flags & 0x02) != 0)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x08) != 0)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x10) != 0)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x20) != 0)
			defaultSampleFlags = BufferUtils.byteArrayToInt(d, pos, 4);
		return new TfhdData(d[0], flags, BufferUtils.byteArrayToInt(d, 4, 4), baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int flags = BufferUtils.byteArrayToInt(d, 1, 3);
		int count = BufferUtils.byteArrayToInt(d, 4, 4);
		int pos = 8;
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(d, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(d, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		for (int i = 0; i < count; i++)
		{
			int[] values = new int[4];
			for (int field = 0; field < 4; field++)
			{
				// Bits 0x100, 0x200, 0x400 and 0x800 each add one four-byte per-sample field, read
				// in bit order; absent fields stay 0. With flags 0x301 the data offset is at 8,
				// and each sample takes 8 bytes from offset 12.
				if ((flags & (0x100 << field)) != 0)
				{
					values[field] = BufferUtils.byteArrayToInt(d, pos, 4);
					pos += 4;
				}
			}
			records.add(new TrunDataRecord(values[0], values[1], values[2], values[3]));
		}
		return new TrunData(d[0], flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		// One byte per sample follows the version and flags.
		byte[] samples = new byte[d.length - 4];
		System.arraycopy(d, 4, samples, 0, samples.length);
		return new SdtpData(d[0], samples);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		int pos = MP4FragmentWriter.DURATION_GUID_BYTES.length + 4;
		byte[] d = atom.getData();
		// Two eight-byte values follow the GUID and four more bytes; the later of the two is
		// passed first.
		return new UUIDDurationData(BufferUtils.byteArrayToLong(d, pos + 8, 8), BufferUtils.byteArrayToLong(d, pos, 8));
	}

	// start time and duration of each fragment to come
	public static String parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int pos = MP4FragmentWriter.READ_AHEAD_GUID_BYTES.length + 4;
		// One count byte is followed by count pairs of eight-byte values, 16 bytes each. They are
		// printed as "a/b" separated by spaces, and a count of 0 gives an empty string.
		int count = d[pos++] & 0xff;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++, pos += 16)
			sb.append(BufferUtils.byteArrayToLong(d, pos, 8)).append('/').append(BufferUtils.byteArrayToLong(d, pos + 8, 8)).append(' ');
		return sb.toString().trim();
	}

	// the full-box flags and the key id when there is one (flag 1)
	public static String parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int pos = MP4FragmentWriter.PLAYREADY_GUID_BYTES.length;
		int flags = BufferUtils.byteArrayToInt(d, pos + 1, 3);
		String ret = String.valueOf(flags);
		// The 16-byte key id at pos + 8 is printed as hex only when flag bit 1 is set and the data
		// reaches pos + 24 bytes, which is exactly where the key id ends.
		if ((flags & 1) != 0 && d.length >= pos + 4 + 20)
			ret += " " + BufferUtils.encodeHexString(d, pos + 8, 16);
		return ret;
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int pos = DvrChunkCreator.CODEC_INFO_GUID_BYTES.length + 4;
		int codec = BufferUtils.byteArrayToInt(d, pos, 2);
		int type = BufferUtils.byteArrayToInt(d, pos + 2, 4);
		int size = BufferUtils.byteArrayToInt(d, pos + 6, 2);
		pos += 8;
		IMediaCodecInfo codecInfo = null;
		// Type 8 is read as audio codec info and type 9 as video, from the size bytes after the
		// 8-byte header. Other types, or size 0, leave the info null.
		if (size > 0 && (type == 8 || type == 9))
		{
			if (type == 8)
			{
				MediaCodecInfoAudio info = new MediaCodecInfoAudio();
				info.deserialize(d, pos, pos + size);
				codecInfo = info;
			}
			else
			{
				MediaCodecInfoVideo info = new MediaCodecInfoVideo();
				info.deserialize(d, pos, pos + size);
				codecInfo = info;
			}
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] d = atom.getData();
		int pos = DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES.length;
		int version = d[pos];
		// The version is the byte right after the GUID; the four bytes of version and flags are
		// then skipped.
		pos += 4;
		long dvrStart = BufferUtils.byteArrayToLong(d, pos, 8);
		long realStart = BufferUtils.byteArrayToLong(d, pos + 8, 8);
		long packetStart = BufferUtils.byteArrayToLong(d, pos + 16, 8);
		long packetStart90 = BufferUtils.byteArrayToLong(d, pos + 24, 8);
		int duration = BufferUtils.byteArrayToInt(d, pos + 32, 4);
		int bitrate = BufferUtils.byteArrayToInt(d, pos + 36, 4);
		int encryptSize = BufferUtils.byteArrayToInt(d, pos + 40, 4);
		// Four 8-byte fields and three 4-byte ones take 44 bytes. The last 4-byte field gives the
		// length of the encryption data that follows, and 0 leaves the holder null.
		pos += 44;
		DvrEncryptionInfoHolder encrypts = null;
		if (encryptSize > 0)
		{
			byte[] encryptBytes = new byte[encryptSize];
			System.arraycopy(d, pos, encryptBytes, 0, encryptSize);
			encrypts = new DvrEncryptionInfoHolder();
			encrypts.deserialize(encryptBytes);
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] d = atom.getData();
		int pos = DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES.length + 4;
		// A four-byte length, then that many payload bytes.
		int len = BufferUtils.byteArrayToInt(d, pos, 4);
		byte[] data = new byte[len];
		System.arraycopy(d, pos + 4, data, 0, len);
		return new UUIDMetadataData(data);
	}
}
