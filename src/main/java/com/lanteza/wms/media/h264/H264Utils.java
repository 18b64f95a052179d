/*
 * Parses and builds H.264 data. decodeAVCC reads a configuration record's header, takes its first
 * SPS through breakApartAVCC and fills in the rest through decodeSPS, while codecConfigInfoToAVCC
 * builds a record from an SPS and PPS list. Frame data is walked as {offset, length} pairs, found
 * by length prefix in findNALUnits or by start code in findStartCodeNALUnits. The rewriting
 * methods emit those pairs again through writeNAL with the prefix size they need, and no method
 * keeps state.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264 (ISO/IEC 14496-10) helpers: AVC decoder configuration records (avcC), sequence parameter
 * sets, NAL units in length-prefixed and start-code (Annex B) form.
 */
public class H264Utils
{
	/**
	 * NAL unit types as they appear in the low five bits of a NAL header byte, which callers take
	 * with & 0x1f.
	 */
	public static final int NALTYPE_SLICE = 1;
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SEI = 6;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;
	public static final int NALTYPE_AUD = 9;

	// sample aspect ratios of aspect_ratio_idc 0..16 (Table E-1)
	private static final int[][] SAMPLE_ASPECT_RATIOS = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11},
		{32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	/**
	 * Indexed by NAL unit type 0 to 12; nalUnitTypeToStr gives "type N" for any type past the
	 * table.
	 */
	private static final String[] NALTYPE_NAMES = {"unspecified", "slice", "slice partition A", "slice partition B", "slice partition C",
		"IDR slice", "SEI", "SPS", "PPS", "access unit delimiter", "end of sequence", "end of stream", "filler data"};

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 66:
				return "Baseline";
			case 77:
				return "Main";
			case 88:
				return "Extended";
			case 100:
				return "High";
			case 110:
				return "High 10";
			case 122:
				return "High 4:2:2";
			case 244:
				return "High 4:4:4";
			default:
				return "" + profileIDC;
		}
	}

	public static String levelIDCToString(int levelIDC)
	{
		// level_idc is ten times the level, so 31 gives "3.1" and 40 gives "4.0".
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	public static String nalUnitTypeToStr(int nalUnitType)
	{
		if (nalUnitType >= 0 && nalUnitType < NALTYPE_NAMES.length)
			return NALTYPE_NAMES[nalUnitType];
		return "type " + nalUnitType;
	}

	/**
	 * Removes the emulation prevention bytes (the 03 of 00 00 03) from a NAL unit.
	 */
	public static byte[] nalToRBSP(byte[] nal, int offset, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			int b = nal[i] & 0xff;
			// A 03 after two zeros is dropped and the count restarts, so 00 00 03 01 becomes 00 00
			// 01, and a later 03 needs two new zeros.
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			out.write(b);
		}
		return out.toByteArray();
	}

	private static int readSE(BitReader br)
	{
		int value = br.readExpGolomb();
		// Maps the unsigned code to a signed value: 0, 1, 2, 3, 4 become 0, 1, -1, 2, -2.
		return (value & 1) != 0 ? (value + 1) / 2 : -(value / 2);
	}

	private static long readU32(BitReader br)
	{
		return ((long)br.getInt(16) << 16) | br.getInt(16);
	}

	/**
	 * Reads a sequence parameter set NAL unit (header byte included) into the config info.
	 */
	public static void decodeSPS(byte[] sps, int offset, int len, H264CodecConfigInfo info)
	{
		// Starts after the one-byte NAL header and works on the unescaped bytes, so bit positions
		// follow the SPS syntax.
		BitReader br = new BitReader(nalToRBSP(sps, offset + 1, len - 1));
		info.profileIDC = br.getInt(8);
		br.skip(8);
		info.levelIDC = br.getInt(8);
		br.readExpGolomb();
		int chromaFormatIDC = 1;
		switch (info.profileIDC)
		{
			// Only these profiles carry chroma format, bit depths and scaling lists before
			// log2_max_frame_num.
			case 100: case 110: case 122: case 244: case 44: case 83: case 86: case 118: case 128: case 138: case 139: case 134: case 135:
				chromaFormatIDC = br.readExpGolomb();
				if (chromaFormatIDC == 3)
					br.skip(1);
				br.readExpGolomb();
				br.readExpGolomb();
				br.skip(1);
				if (br.getInt(1) == 1)
				{
					// There are eight scaling lists, or twelve with 4:4:4; the first six are 4x4
					// (16 values) and the rest 8x8 (64).
					for (int i = 0; i < (chromaFormatIDC != 3 ? 8 : 12); i++)
					{
						if (br.getInt(1) == 0)
							continue;
						int size = i < 6 ? 16 : 64;
						int lastScale = 8;
						int nextScale = 8;
						for (int j = 0; j < size && nextScale != 0; j++)
						{
							// Deltas are read only to advance the reader; + 256 keeps the modulo
							// positive (8 - 10 + 256 gives 254), and a next scale of 0 ends the
							// list early.
							nextScale = (lastScale + readSE(br) + 256) % 256;
							lastScale = nextScale == 0 ? lastScale : nextScale;
						}
					}
				}
				break;
			default:
				break;
		}
		br.readExpGolomb();
		int picOrderCntType = br.readExpGolomb();
		if (picOrderCntType == 0)
			br.readExpGolomb();
		else if (picOrderCntType == 1)
		{
			br.skip(1);
			readSE(br);
			readSE(br);
			int cycle = br.readExpGolomb();
			for (int i = 0; i < cycle; i++)
				readSE(br);
		}
		br.readExpGolomb();
		br.skip(1);
		int widthInMbs = br.readExpGolomb() + 1;
		int heightInMapUnits = br.readExpGolomb() + 1;
		// When this flag is 0, height counts field pairs, which is why (2 - frameMbsOnly) appears
		// below, and one adaptive frame/field flag follows.
		int frameMbsOnly = br.getInt(1);
		if (frameMbsOnly == 0)
			br.skip(1);
		br.skip(1);
		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if (br.getInt(1) == 1)
		{
			cropLeft = br.readExpGolomb();
			cropRight = br.readExpGolomb();
			cropTop = br.readExpGolomb();
			cropBottom = br.readExpGolomb();
		}
		// Crop offsets count in chroma units: 120 x 68 macroblocks, 4:2:0, progressive, with
		// cropBottom 4 give 1920 x (1088 - 2 * 4) = 1920 x 1080.
		int cropUnitX = chromaFormatIDC == 0 || chromaFormatIDC == 3 ? 1 : 2;
		int cropUnitY = (chromaFormatIDC == 1 ? 2 : 1) * (2 - frameMbsOnly);
		info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
		info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);

		int sarWidth = 1;
		int sarHeight = 1;
		// VUI is optional; an SPS that ends here keeps a 1:1 sample aspect ratio and a frame rate
		// of 0.
		if (br.remaining() > 0 && br.getInt(1) == 1)
		{
			if (br.getInt(1) == 1)
			{
				int aspectRatioIDC = br.getInt(8);
				// 255 means the ratio follows as two 16-bit values; 0 or an index past the table
				// keeps 1:1.
				if (aspectRatioIDC == 255)
				{
					sarWidth = br.getInt(16);
					sarHeight = br.getInt(16);
				}
				else if (aspectRatioIDC > 0 && aspectRatioIDC < SAMPLE_ASPECT_RATIOS.length)
				{
					sarWidth = SAMPLE_ASPECT_RATIOS[aspectRatioIDC][0];
					sarHeight = SAMPLE_ASPECT_RATIOS[aspectRatioIDC][1];
				}
			}
			if (br.getInt(1) == 1)
				br.skip(1);
			if (br.getInt(1) == 1)
			{
				br.skip(4);
				if (br.getInt(1) == 1)
					br.skip(24);
			}
			if (br.getInt(1) == 1)
			{
				br.readExpGolomb();
				br.readExpGolomb();
			}
			if (br.getInt(1) == 1)
			{
				long unitsInTick = readU32(br);
				long timeScale = readU32(br);
				if (unitsInTick > 0)
					info.frameRate = timeScale / (2.0 * unitsInTick);
			}
		}
		info.displayHeight = info.height;
		// Only the width is scaled, so 1440 x 1080 at 4:3 shows as 1920 x 1080; an explicit ratio
		// with a zero part leaves the width as it is.
		info.displayWidth = sarWidth > 0 && sarHeight > 0 ? info.width * sarWidth / sarHeight : info.width;
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] avcc)
	{
		return decodeAVCC(avcc, 0);
	}

	/**
	 * Reads an AVC decoder configuration record: the NAL length size and the first SPS.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] avcc, int offset)
	{
		if (avcc == null || avcc.length < offset + 8)
			return null;
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		// Profile and level from record bytes 1 and 3 are overwritten when the SPS decodes; the
		// low two bits of byte 4 are the length size minus one, so 0xff gives 4.
		info.profileIDC = avcc[offset + 1] & 0xff;
		info.levelIDC = avcc[offset + 3] & 0xff;
		info.nalUnitLen = (avcc[offset + 4] & 0x03) + 1;
		H264CodecConfigParts parts = breakApartAVCC(avcc, offset, avcc.length - offset);
		// An SPS of four bytes or less is not decoded, which leaves the header values.
		if (parts.sps != null && parts.sps.length > 4)
		{
			try
			{
				decodeSPS(parts.sps, 0, parts.sps.length, info);
			}
			catch (Exception e)
			{
				// a truncated SPS leaves the fields read so far
			}
		}
		return info;
	}

	/**
	 * Takes the SPS and the PPSs out of an AVC decoder configuration record.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] avcc, int offset, int len)
	{
		H264CodecConfigParts parts = new H264CodecConfigParts();
		int end = offset + len;
		// Bytes 0 to 4 are the fixed header; byte 5 holds the SPS count in its low five bits.
		int pos = offset + 5;
		if (pos >= end)
			return parts;
		int spsCount = avcc[pos++] & 0x1f;
		for (int i = 0; i < spsCount && pos + 2 <= end; i++)
		{
			int size = ((avcc[pos] & 0xff) << 8) | (avcc[pos + 1] & 0xff);
			pos += 2;
			// A truncated SPS returns at once with no PPSs; every SPS is stepped over, but only
			// the first is kept.
			if (pos + size > end)
				return parts;
			byte[] sps = new byte[size];
			System.arraycopy(avcc, pos, sps, 0, size);
			if (parts.sps == null)
				parts.sps = sps;
			pos += size;
		}
		if (pos >= end)
			return parts;
		// The PPS count uses the full byte; a truncated PPS ends the list and keeps those before
		// it.
		int ppsCount = avcc[pos++] & 0xff;
		for (int i = 0; i < ppsCount && pos + 2 <= end; i++)
		{
			int size = ((avcc[pos] & 0xff) << 8) | (avcc[pos + 1] & 0xff);
			pos += 2;
			if (pos + size > end)
				break;
			byte[] pps = new byte[size];
			System.arraycopy(avcc, pos, pps, 0, size);
			parts.ppss.add(pps);
			pos += size;
		}
		return parts;
	}

	/**
	 * An AVC decoder configuration record (4-byte NAL lengths) for an SPS and its PPSs.
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		// The SPS needs four bytes because bytes 1 to 3 are copied as profile, constraint flags
		// and level.
		if (codecConfigInfo == null || codecConfigInfo.sps == null || codecConfigInfo.sps.length < 4 || codecConfigInfo.ppss == null)
			return null;
		byte[] sps = codecConfigInfo.sps;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(sps, 1, 3);
		// 0xff sets 4-byte lengths and 0xe1 one SPS, with the reserved bits set; write(int) keeps
		// only the low byte, so the PPS count wraps past 255.
		out.write(0xff);
		out.write(0xe1);
		out.write(sps.length >> 8);
		out.write(sps.length);
		out.write(sps, 0, sps.length);
		out.write(codecConfigInfo.ppss.size());
		for (byte[] pps : codecConfigInfo.ppss)
		{
			out.write(pps.length >> 8);
			out.write(pps.length);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * Finds the NAL units of an Annex B byte stream: {offset, length} pairs without start codes.
	 */
	public static List<int[]> findStartCodeNALUnits(byte[] buf, int offset, int len, int startCodeLen)
	{
		List<int[]> nals = new ArrayList<int[]>();
		int end = offset + len;
		int nalStart = -1;
		int i = offset;
		while (i + 2 < end)
		{
			// The 4-byte form is tested first so its leading zero is not left at the end of the
			// previous unit, and bytes before the first start code are dropped: 00 00 01 AA BB 00
			// 00 00 01 CC gives {3, 2} and {9, 1}.
			boolean three = buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1;
			boolean four = i + 3 < end && buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 0 && buf[i + 3] == 1;
			if (four || (three && startCodeLen != 4))
			{
				if (nalStart >= 0)
					nals.add(new int[]{nalStart, i - nalStart});
				i += four ? 4 : 3;
				nalStart = i;
			}
			else
				i++;
		}
		if (nalStart >= 0 && nalStart < end)
			nals.add(new int[]{nalStart, end - nalStart});
		return nals;
	}

	/**
	 * Finds the NAL units of length-prefixed data: {offset, length} pairs without the prefixes.
	 */
	public static List<int[]> findNALUnits(byte[] buf, int offset, int len, int nalUnitLen)
	{
		List<int[]> nals = new ArrayList<int[]>();
		int pos = offset;
		int end = offset + len;
		while (pos + nalUnitLen <= end)
		{
			int size = 0;
			// Prefixes are big endian; a 4-byte prefix with its top bit set goes negative, and
			// that or an overrun ends the walk and drops the rest.
			for (int i = 0; i < nalUnitLen; i++)
				size = (size << 8) | (buf[pos + i] & 0xff);
			pos += nalUnitLen;
			if (size < 0 || pos + size > end)
				break;
			nals.add(new int[]{pos, size});
			pos += size;
		}
		return nals;
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] buf, int offset, int len, int nalUnitLen)
	{
		for (int i = nalUnitLen - 1; i >= 0; i--)
			out.write((len >> (8 * i)) & 0xff);
		out.write(buf, offset, len);
	}

	/**
	 * Finds the SPS and PPSs in an Annex B frame, as an encoder writes them before a key frame.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] buf, int offset, int len)
	{
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		// startCodeLen 3 splits at both start code forms; each unit's bytes are copied out of buf.
		for (int[] nal : findStartCodeNALUnits(buf, offset, len, 3))
		{
			int type = buf[nal[0]] & 0x1f;
			byte[] data = new byte[nal[1]];
			System.arraycopy(buf, nal[0], data, 0, nal[1]);
			if (type == NALTYPE_SPS && info.sps == null)
				info.sps = data;
			else if (type == NALTYPE_PPS)
			{
				if (info.ppss == null)
					info.ppss = new ArrayList<byte[]>();
				info.ppss.add(data);
			}
		}
		// Null unless both an SPS and at least one PPS were found.
		return info.sps != null && info.ppss != null ? info : null;
	}

	/**
	 * Frame type of length-prefixed frame data as FLV counts it: 1 key frame (IDR slice), 2 inter
	 * frame, 3 disposable inter frame (slice with nal_ref_idc 0); -1 when there is no slice.
	 */
	public static int extractFrameType(byte[] buf, int offset, int len, int nalUnitLen)
	{
		int frameType = -1;
		for (int[] nal : findNALUnits(buf, offset, len, nalUnitLen))
		{
			if (nal[1] <= 0)
				continue;
			int type = buf[nal[0]] & 0x1f;
			if (type == NALTYPE_IDR)
				return 1;
			if (type == NALTYPE_SLICE)
				frameType = (buf[nal[0]] & 0x60) != 0 ? 2 : (frameType == 2 ? 2 : 3);
		}
		return frameType;
	}

	/**
	 * Rewrites length-prefixed NAL units with another length size; null if nothing changes.
	 */
	public static byte[] fixNALUnitSizeLen(byte[] buf, int offset, int len, int fromNalUnitLen, int toNalUnitLen)
	{
		if (fromNalUnitLen == toNalUnitLen)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
		for (int[] nal : findNALUnits(buf, offset, len, fromNalUnitLen))
			writeNAL(out, buf, nal[0], nal[1], toNalUnitLen);
		return out.toByteArray();
	}

	/**
	 * Some encoders put start codes inside 4-byte length-prefixed NAL units. Splits them into NAL
	 * units of their own; the bytes before offset (the FLV video header) are kept.
	 *
	 * @param startCodeLen 3 to split at 00 00 01, 4 only at 00 00 00 01
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] buf, int offset, int len, int startCodeLen)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + offset + 16);
		out.write(buf, 0, offset);
		for (int[] nal : findNALUnits(buf, offset, len, 4))
		{
			List<int[]> parts = findStartCodeNALUnits(buf, nal[0], nal[1], startCodeLen);
			if (parts.size() == 0)
				writeNAL(out, buf, nal[0], nal[1], 4);
			else
			{
				int first = parts.get(0)[0];
				// Bytes before the first start code become a unit of their own; the start code
				// takes 4 bytes if the byte four back is zero. A unit at 100 whose payload begins
				// 00 00 00 01 gives lead 0.
				int lead = first - nal[0] - (first - nal[0] >= 4 && buf[first - 4] == 0 ? 4 : 3);
				if (lead > 0)
					writeNAL(out, buf, nal[0], lead, 4);
				for (int[] part : parts)
				{
					int partLen = part[1];
					// Trailing zeros are trimmed; with 3-byte splitting they are the leading zero
					// of a following 4-byte start code.
					while (partLen > 0 && buf[part[0] + partLen - 1] == 0)
						partLen--;
					writeNAL(out, buf, part[0], partLen, 4);
				}
			}
		}
		return out.toByteArray();
	}

	/**
	 * Smooth streaming codec private data: the SPS and PPSs each after a 00 00 00 01 start code.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] startCode = {0, 0, 0, 1};
		out.write(startCode, 0, 4);
		out.write(parts.sps, 0, parts.sps.length);
		for (byte[] pps : parts.ppss)
		{
			out.write(startCode, 0, 4);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * Splits a frame of 4-byte length-prefixed NAL units into fragments that begin with an access
	 * unit delimiter; a key frame also carries the SPS and PPSs.
	 */
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] buf, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		PacketFragmentList fragments = new PacketFragmentList();
		// A 4-byte length of 2, then the AUD header and 0xf0, which is primary_pic_type 7 followed
		// by the stop bit.
		fragments.addPacketFragment(new PacketFragment(new byte[]{0, 0, 0, 2, NALTYPE_AUD, (byte)0xf0}));
		if (frameType == 1 && parts != null && parts.sps != null)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writeNAL(out, parts.sps, 0, parts.sps.length, 4);
			for (byte[] pps : parts.ppss)
				writeNAL(out, pps, 0, pps.length, 4);
			fragments.addPacketFragment(new PacketFragment(out.toByteArray()));
		}
		for (int[] nal : findNALUnits(buf, offset, len, 4))
		{
			int type = nal[1] > 0 ? buf[nal[0]] & 0x1f : 0;
			// Existing AUDs are dropped so the added one leads; on key frames in-band SPS and PPS
			// are dropped because the parts are sent instead.
			if (type == NALTYPE_AUD || (frameType == 1 && (type == NALTYPE_SPS || type == NALTYPE_PPS)))
				continue;
			// Starts four bytes early so each unit keeps its own 4-byte length prefix.
			fragments.addPacketFragment(new PacketFragment(buf, nal[0] - 4, nal[1] + 4));
		}
		return fragments;
	}
}
