/*
 * Reads and writes FLV streams and files: the 13-byte file header, tags made of an 11-byte header,
 * their data and a 4-byte previous-tag size, and a first script-data tag that carries metadata.
 * Packet helpers read the first data bytes of audio and video tags to get codec ids, frame types,
 * codec-config flags and composition offsets. Table lookups map codec ids to and from display and
 * metadata names. The multi-stream writers merge audio, video and data queues by absolute
 * timecode, adding each queued timecode to a per-stream running base kept in a caller-owned
 * offsets array (audio, video, data) that carries over between calls. Files already written can
 * have their duration changed in place or be probed for their last timecode.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Helpers for reading and writing FLV headers and tags and for mapping codec ids.
 */
public final class FLVUtils
{
	/**
	 * Indexes into the int fields array filled by readChunkHeader and readPrevChunkHeader: tag
	 * type, 24-bit data size, 32-bit timecode and the first two data bytes; VALUESIZE (5) is the
	 * length callers allocate for that array.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * An FLV tag header is 11 bytes; the header readers read 13 so the first two data bytes (codec
	 * and frame flags) come with it, then seek back to the start of the data.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = FLV_CHUNKHEADER_HEADERSIZE + 2;
	public static final int FLV_CHUNKHEADER_VALUESIZE = FLV_CHUNKHEADER_SECONDBYTE + 1;
	/**
	 * Frame-type values as returned by getFrameType, which keeps only the low two bits of the
	 * upper nibble of a video tag's first byte.
	 */
	public static final int FLV_UFRAME = 0;
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;
	/**
	 * Slots in the offsets array used by interleavePackets and writePackets: offsets[0] holds the
	 * audio running base, [1] video and [2] data.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;
	
	/**
	 * Returns one fixed name for stream codec 0 and a default name for every other id, both taken
	 * from Base64.substring.
	 */
	public static String streamCodecToString(int streamCodecID) {
		String streamCodec = Base64.substring("", 86 - 48);
		switch (streamCodecID) {
			case 0:
				streamCodec = Base64.substring("", 123 + 78);
				break;
		}
		return streamCodec;
	}
	
	/**
	 * Compares the name case-insensitively against fixed strings, and the first match wins; three
	 * spellings map to id 10 and every other id has one spelling. An unmatched name returns -1,
	 * and a null name throws NullPointerException at the first comparison.
	 */
	public static int audioCodecStringToId(String audioCodec) {
		int id = -1;
		if (audioCodec.equalsIgnoreCase(Base64.substring("", 41 - 10)) || audioCodec.equalsIgnoreCase(Base64.substring("", 45 - -4)) || audioCodec.equalsIgnoreCase(FileChunk.toString(-33 - 39, ""))) {
			id = 10;
		} else if (audioCodec.equalsIgnoreCase(FileChunk.toString(-28 - 49, ""))) {
			id = 2;
		} else if (audioCodec.equalsIgnoreCase(Base64.substring("", 13 * 43))) {
			id = 9;
		} else if (audioCodec.equalsIgnoreCase(FileChunk.toString(34 - -51, ""))) {
			id = 11;
		} else if (audioCodec.equalsIgnoreCase(Base64.substring("", 47 + 86))) {
			id = 0;
		} else if (audioCodec.equalsIgnoreCase(Base64.substring("", 658 / 120))) {
			id = 1;
		} else if (audioCodec.equalsIgnoreCase(FileChunk.toString(66 + 121, ""))) {
			id = 3;
		} else if (audioCodec.equalsIgnoreCase(FileChunk.toString(61 * 39, ""))) {
			id = 4;
		} else if (audioCodec.equalsIgnoreCase(Base64.substring("", 54 - 40))) {
			id = 5;
		} else if (audioCodec.equalsIgnoreCase(Base64.substring("", 880 / 145))) {
			id = 6;
		} else if (audioCodec.equalsIgnoreCase(Base64.substring("", 228 / 51))) {
			id = 7;
		} else if (audioCodec.equalsIgnoreCase(FileChunk.toString(34 + 4, ""))) {
			id = 8;
		} else if (audioCodec.equalsIgnoreCase(Base64.substring("", 391 / 93))) {
			id = 15;
		}
		return id;
	}
	
	/**
	 * Maps video codec ids 2 to 11 to the name stored in metadata; any other id, including 0, 1
	 * and negatives, keeps the default assigned first.
	 */
	public static String videoCodecToMetaDataString(int videoCodecID) {
		String videoCodec = Base64.substring("", 121 + 73);
		switch (videoCodecID) {
			case 2:
				videoCodec = FileChunk.toString(11 * 5, "");
				break;
			case 3:
				videoCodec = FileChunk.toString(4 + 57, "");
				break;
			case 4:
				videoCodec = Base64.substring("", 124 - 54);
				break;
			case 5:
				videoCodec = Base64.substring("", -1 - -40);
				break;
			case 6:
				videoCodec = FileChunk.toString(126 + 38, "");
				break;
			case 7:
				videoCodec = FileChunk.toString(1051 / 236, "");
				break;
			case 8:
				videoCodec = FileChunk.toString(54 - -48, "");
				break;
			case 9:
				videoCodec = Base64.substring("", -36 - 2);
				break;
			case 10:
				videoCodec = FileChunk.toString(-58 - 11, "");
				break;
			case 11:
				videoCodec = Base64.substring("", -52 - 32);
				break;
		}
		return videoCodec;
	}
	
	/**
	 * Metadata names for audio ids 0 to 11 and 15, the same id set audioCodecStringToId produces;
	 * any other id gets the default.
	 */
	public static String audioCodecToMetaDataString(int audioCodecID) {
		String audioCodec = FileChunk.toString(115 + 91, "");
		switch (audioCodecID) {
			case 0:
				audioCodec = FileChunk.toString(920 / 211, "");
				break;
			case 1:
				audioCodec = Base64.substring("", 1135 / 163);
				break;
			case 2:
				audioCodec = Base64.substring("", 1140 / 170);
				break;
			case 3:
				audioCodec = Base64.substring("", 116 - 89);
				break;
			case 4:
				audioCodec = FileChunk.toString(49 * 5, "");
				break;
			case 5:
				audioCodec = Base64.substring("", 26 + 81);
				break;
			case 6:
				audioCodec = FileChunk.toString(57 * 43, "");
				break;
			case 7:
				audioCodec = Base64.substring("", 63 * 37);
				break;
			case 8:
				audioCodec = Base64.substring("", -12 - 8);
				break;
			case 9:
				audioCodec = FileChunk.toString(246 / 80, "");
				break;
			case 10:
				audioCodec = FileChunk.toString(-57 - 28, "");
				break;
			case 11:
				audioCodec = Base64.substring("", 29 - -43);
				break;
			case 15:
				audioCodec = FileChunk.toString(114 + 97, "");
				break;
		}
		return audioCodec;
	}
	
	/**
	 * Display name for an audio id; an unknown id such as 12 yields a fixed prefix string followed
	 * by the decimal id, so the number still shows up in logs.
	 */
	public static String audioCodecToString(int audioCodecID) {
		
		String audioCodec = FileChunk.toString(98 - 85, "") + audioCodecID + "";
		switch (audioCodecID) {
			case 0:
				audioCodec = Base64.substring("", 1110 / 192);
				break;
			case 1:
				audioCodec = FileChunk.toString(700 / 116, "");
				break;
			case 2:
				audioCodec = FileChunk.toString(41 - 49, "");
				break;
			case 3:
				audioCodec = Base64.substring("", 151 / 41);
				break;
			case 4:
				audioCodec = Base64.substring("", 666 / 111);
				break;
			case 5:
				audioCodec = FileChunk.toString(25 + 60, "");
				break;
			case 6:
				audioCodec = Base64.substring("", 17 + 67);
				break;
			case 7:
				audioCodec = Base64.substring("", 730 / 118);
				break;
			case 8:
				audioCodec = Base64.substring("", -41 - -13);
				break;
			case 9:
				audioCodec = FileChunk.toString(21 - 20, "");
				break;
			case 10:
				audioCodec = FileChunk.toString(451 / 140, "");
				break;
			case 11:
				audioCodec = Base64.substring("", 51 - 5);
				break;
			case 15:
				audioCodec = FileChunk.toString(-18 - -31, "");
				break;
		}
		return audioCodec;
	}
	
	/**
	 * Inverse of the video name tables: ids 7, 10 and 11 accept several aliases, 9 accepts two and
	 * the remaining ids one each. Unknown names give -1, and a null name throws at the first
	 * comparison.
	 */
	public static int videoCodecStringToId(String videoCodec) {
		int id = -1;
		if (videoCodec.equalsIgnoreCase(Base64.substring("", -36 + 45)) || videoCodec.equalsIgnoreCase(Base64.substring("", 37 - 35))
				|| videoCodec.equalsIgnoreCase(FileChunk.toString(22 + 88, ""))) {
			id = 7;
		} else if (videoCodec.equalsIgnoreCase(Base64.substring("", -37 - -34))) {
			id = 2;
		} else if (videoCodec.equalsIgnoreCase(FileChunk.toString(2 - -29, ""))) {
			id = 3;
		} else if (videoCodec.equalsIgnoreCase(Base64.substring("", -15 - -5))) {
			id = 4;
		} else if (videoCodec.equalsIgnoreCase(FileChunk.toString(455 / 131, ""))) {
			id = 5;
		} else if (videoCodec.equalsIgnoreCase(FileChunk.toString(-26 - -45, ""))) {
			id = 6;
		} else if (videoCodec.equalsIgnoreCase(Base64.substring("", 14 + 98))) {
			id = 8;
		} else if (videoCodec.equalsIgnoreCase(FileChunk.toString(45 - 4, "")) || videoCodec.equalsIgnoreCase(Base64.substring("", -18 - 60))
				|| videoCodec.equalsIgnoreCase(Base64.substring("", 6 - 62)) || videoCodec.equalsIgnoreCase(Base64.substring("", -3 - 4))) {
			id = 10;
		} else if (videoCodec.equalsIgnoreCase(FileChunk.toString(-17 - 47, "")) || videoCodec.equalsIgnoreCase(Base64.substring("", 1130 / 187))
				|| videoCodec.equalsIgnoreCase(Base64.substring("", 31 - 9)) || videoCodec.equalsIgnoreCase(FileChunk.toString(-34 - 41, ""))) {
			id = 11;
		} else if (videoCodec.equalsIgnoreCase(FileChunk.toString(55 * 55, "")) || videoCodec.equalsIgnoreCase(FileChunk.toString(9 * 53, ""))) {
			id = 9;
		}
		return id;
	}
	
	/**
	 * Like audioCodecToString: ids 2 to 11 get a name, and any other id becomes the prefix
	 * followed by the number.
	 */
	public static String videoCodecToString(int videoCodecID) {
		String videoCodec = FileChunk.toString(24 + 7, "") + videoCodecID + "";
		switch (videoCodecID) {
			case 2:
				videoCodec = FileChunk.toString(59 * 29, "");
				break;
			case 3:
				videoCodec = FileChunk.toString(-61 - -18, "");
				break;
			case 4:
				videoCodec = Base64.substring("", 31 + 46);
				break;
			case 5:
				videoCodec = FileChunk.toString(61 * 5, "");
				break;
			case 6:
				videoCodec = Base64.substring("", 1035 / 249);
				break;
			case 7:
				videoCodec = Base64.substring("", 59 * 49);
				break;
			case 8:
				videoCodec = Base64.substring("", 82 - 10);
				break;
			case 9:
				videoCodec = FileChunk.toString(-58 - -22, "");
				break;
			case 10:
				videoCodec = FileChunk.toString(13 - -41, "");
				break;
			case 11:
				videoCodec = FileChunk.toString(529 / 120, "");
				break;
		}
		return videoCodec;
	}
	
	public static String frameTypeToString(int frameType) {
		
		String frameTypeStr = "";
		switch (frameType) {
			case FLV_KFRAME:
				frameTypeStr = "";
				break;
			case FLV_PFRAME:
				frameTypeStr = "";
				break;
			case FLV_DFRAME:
				frameTypeStr = "";
				break;
		}
		return frameTypeStr;
	}
	
	/**
	 * Reads the frame type from the first data byte saved in a header fields array, as filled by
	 * readChunkHeader.
	 */
	public static int getFrameType(int header[]) {
		return (header[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x3;
	}
	
	/**
	 * Example: first byte 0x17 shifts to 1 and masks to 1, which is FLV_KFRAME; 0x27 gives
	 * FLV_PFRAME.
	 */
	public static int getFrameType(int cmdbyte) {
		return (cmdbyte >> 4) & 0x3;
	}
	
	/**
	 * The audio codec id is the upper nibble of an audio tag's first byte, so 0xAF gives 10; the
	 * mask also drops sign bits when a negative value is passed in.
	 */
	public static int getAudioCodec(int cmdbyte) {
		return (cmdbyte >> 4) & 0xF;
	}
	
	/**
	 * The video codec id is the lower nibble of a video tag's first byte, so 0x17 gives 7.
	 */
	public static int getVideoCodec(int cmdbyte) {
		return cmdbyte & 0xF;
	}
	
	/**
	 * Byte overload: the mask removes the sign extension of a negative byte, so (byte) 0xA7 gives
	 * 2, the same as the int form.
	 */
	public static int getFrameType(byte cmdbyte) {
		return (cmdbyte >> 4) & 0x3;
	}
	
	/**
	 * Reads one complete tag in order: 1 type byte, 3 size bytes, 3 low timecode bytes, then 4
	 * bytes whose first is the upper timecode byte and whose rest is the stream id, then the data
	 * and finally the 4-byte previous-tag size. Each read runs only if the one before did not hit
	 * end of stream, and a -1 at any step, including the trailing size, makes the result null. The
	 * stream must already be past the file header (see readHeader).
	 */
	public static AMFPacket readChunk(InputStream input) {
		byte byt[] = new byte[4];
		if (input == null)
			return null;
		AMFPacket result = null;
		try {
			int len = 0;
			
			len = input.read(byt, 0, 1);
			if (len != -1) {
				int type = byt[0] & 0xFF;
				
				len = input.read(byt, 0, 3);
				if (len != -1) {
					int datalen = BufferUtils.byteArrayToInt(byt, 0, 3, false);
					
					len = input.read(byt, 0, 3);
					if (len != -1) {
						long timecode = (long) BufferUtils.byteArrayToInt(byt, 0, 3, false);
						
						len = input.read(byt, 0, 4);
						if (len != -1) {
							// The fourth timecode byte extends the 24-bit value to 32 bits: low
							// bytes 0x000010 with upper byte 0x01 give 0x01000010.
							timecode |= ((long) byt[0] & 0xFF) << 24;
							result = new AMFPacket(type, 0, datalen);
							result.setTimecode(timecode);
							// datalen comes from three bytes, so this allocation is at most
							// 16,777,215 bytes.
							byte data[] = new byte[datalen];
							len = input.read(data);
							if (len != -1) {
								result.addData(data, 0, datalen);
								// The trailing previous-tag size is read only to step past it; its
								// value is not checked.
								len = input.read(byt, 0, 4); // last 4 bytes
							}
						}
					}
				}
			}
			if (len == -1)
				result = null;
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(35 - 2, "") + e.toString());
		}
		return result;
	}
	
	/**
	 * Same layout as the InputStream form, but readFully either fills each buffer or throws, and
	 * any exception, including end of file, makes the result null without logging.
	 */
	public static AMFPacket readChunk(DataInput input) {
		byte byt[] = new byte[4];
		if (input == null)
			return null;
		AMFPacket result = null;
		try {
			input.readFully(byt, 0, 1);
			int type = byt[0] & 0xFF;
			
			input.readFully(byt, 0, 3);
			int datalen = BufferUtils.byteArrayToInt(byt, 0, 3, false);
			
			input.readFully(byt, 0, 3);
			long timecode = (long) BufferUtils.byteArrayToInt(byt, 0, 3, false);
			
			input.readFully(byt, 0, 4);
			timecode |= ((long) byt[0] & 0xFF) << 24;
			result = new AMFPacket(type, 0, datalen);
			result.setTimecode(timecode);
			byte data[] = new byte[datalen];
			input.readFully(data);
			result.addData(data, 0, datalen);
			input.readFully(byt, 0, 4); // last 4 bytes
			
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Steps back over the tag that ends at the current file position. The 4 bytes just before that
	 * position hold the tag's total size (11 + data size, as writeChunk writes it), which locates
	 * the tag header. Example: at position 1000 with a stored size of 111, the tag starts at 1000
	 * - 115 = 885. On return the pointer sits at that tag's data (start + 11), so calling again
	 * walks one more tag backwards. ITYPE stays 0x7F when input is null, when the stored size is
	 * not positive, or when the first reads fail.
	 */
	public static void readPrevChunkHeader(RandomAccessFile input, byte byt[], int fields[]) {
		fields[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		if (input == null)
			return;
		long fpos = 0;
		
		try {
			input.seek(input.getFilePointer() - 4);
			input.readFully(byt, 0, 4);
			int len = BufferUtils.byteArrayToInt(byt, 0, 4, false);
			// A stored size of 0, as right after the file header where writeShortHeader puts a
			// zero, means no tag lies before, so fields keep the 0x7F type.
			if (len > 0) {
				fpos = input.getFilePointer() - (len + 4);
				input.seek(fpos);
				input.readFully(byt, 0, FLV_CHUNKHEADER_BUFFERSIZE);
				fields[FLV_CHUNKHEADER_ITYPE] = byt[0] & 0xFF;
				
				fields[FLV_CHUNKHEADER_ISIZE] = (int) byt[1] & 0xFF;
				fields[FLV_CHUNKHEADER_ISIZE] <<= 8;
				fields[FLV_CHUNKHEADER_ISIZE] |= (int) byt[2] & 0xFF;
				fields[FLV_CHUNKHEADER_ISIZE] <<= 8;
				fields[FLV_CHUNKHEADER_ISIZE] |= (int) byt[3] & 0xFF;
				
				// the extended (upper) timecode byte comes after the lower three
				fields[FLV_CHUNKHEADER_ITIMECODE] = (int) byt[7] & 0xFF;
				fields[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				fields[FLV_CHUNKHEADER_ITIMECODE] |= (int) byt[4] & 0xFF;
				fields[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				fields[FLV_CHUNKHEADER_ITIMECODE] |= (int) byt[5] & 0xFF;
				fields[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				fields[FLV_CHUNKHEADER_ITIMECODE] |= (int) byt[6] & 0xFF;
				
				// Both data bytes are masked to 0..255 here, while readChunkHeader stores them as
				// signed bytes.
				fields[FLV_CHUNKHEADER_FIRSTBYTE] = (int) byt[11] & 0xFF;
				fields[FLV_CHUNKHEADER_SECONDBYTE] = (int) byt[12] & 0xFF;
				
				// The 13-byte read ran two bytes into the data; stepping back leaves the pointer
				// at the start of the tag data.
				input.seek(input.getFilePointer() - 2);

			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 1552 / 236) + e.toString());
		}
	}
	
	/**
	 * Parses the tag header at the current position into fields and leaves the pointer at the
	 * start of its data (position + 11), ready to read ISIZE bytes. The 13-byte read needs at
	 * least two data bytes in the file; if they are missing readFully throws, ITYPE becomes 0x7F
	 * and the other fields keep their earlier values.
	 */
	public static void readChunkHeader(RandomAccessFile input, byte byt[], int fields[]) {
		fields[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		if (input == null)
			return;
		long fpos = 0;
		
		try {
			fpos = input.getFilePointer();
			input.readFully(byt, 0, FLV_CHUNKHEADER_BUFFERSIZE);
			fields[FLV_CHUNKHEADER_ITYPE] = byt[0] & 0xFF;
			
			fields[FLV_CHUNKHEADER_ISIZE] = (int) byt[1] & 0xFF;
			fields[FLV_CHUNKHEADER_ISIZE] <<= 8;
			fields[FLV_CHUNKHEADER_ISIZE] |= (int) byt[2] & 0xFF;
			fields[FLV_CHUNKHEADER_ISIZE] <<= 8;
			fields[FLV_CHUNKHEADER_ISIZE] |= (int) byt[3] & 0xFF;
			
			// the extended (upper) timecode byte comes after the lower three
			fields[FLV_CHUNKHEADER_ITIMECODE] = (int) byt[7] & 0xFF;
			fields[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			fields[FLV_CHUNKHEADER_ITIMECODE] |= (int) byt[4] & 0xFF;
			fields[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			fields[FLV_CHUNKHEADER_ITIMECODE] |= (int) byt[5] & 0xFF;
			fields[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			fields[FLV_CHUNKHEADER_ITIMECODE] |= (int) byt[6] & 0xFF;
			
			// Stored without a mask, so bytes of 0x80 or more become negative ints; getFrameType
			// and getVideoCodec mask their results and isVideoKeyFrame masks the second byte, so
			// those callers read the same values either way.
			fields[FLV_CHUNKHEADER_FIRSTBYTE] = byt[11];
			fields[FLV_CHUNKHEADER_SECONDBYTE] = byt[12];
			
			input.seek(fpos + FLV_CHUNKHEADER_HEADERSIZE);
		} catch (Exception e) {
			fields[FLV_CHUNKHEADER_ITYPE] = 0x7F; // invalid type
		}
	}
	
	/**
	 * Skips the 13-byte file header: signature and version (4 bytes), 1 flag byte, the 4-byte
	 * header length and the 4-byte first previous-tag size. The contents are not checked; end of
	 * stream at any of the four reads gives false.
	 */
	public static boolean readHeader(InputStream input) {
		byte byt[] = new byte[4];
		if (input == null)
			return false;
		
		boolean result = true;
		
		try {
			
			int len = 0;
			len = input.read(byt, 0, 4);
			if (len != -1) {
				len = input.read(byt, 0, 1);
				if (len != -1) {
					len = input.read(byt, 0, 4);
					if (len != -1) {
						len = input.read(byt, 0, 4);
					}
				}
			}
			if (len == -1)
				result = false;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(34 - 19, "") + e.toString());
		}
		return result;
	}
	
	/**
	 * Reads the same 13 bytes with readFully, so any shortfall or I/O error is logged and gives
	 * false.
	 */
	public static boolean readHeader(DataInput input) {
		byte byt[] = new byte[4];
		if (input == null)
			return false;
		
		boolean result = true;
		
		try {
			
			input.readFully(byt, 0, 4);
			
			input.readFully(byt, 0, 1);
			
			input.readFully(byt, 0, 4);
			
			input.readFully(byt, 0, 4);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(47 * 3, "") + e.toString());
			result = false;
		}
		return result;
	}
	
	/**
	 * Writes the 13-byte FLV file header with no metadata tag: signature and version 1, flag byte
	 * 0x05 (the audio and video bits of the FLV header), header length 9 and a zero first
	 * previous-tag size. These are the bytes readHeader skips.
	 */
	public static void writeShortHeader(OutputStream output) {
		
		byte byt[] = new byte[4];
		if (output == null) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(59 + 68, ""));
			return;
		}
		
		try {
			// FLV Header
			byt[0] = (byte) 'F';
			byt[1] = (byte) 'L';
			byt[2] = (byte) 'V';
			byt[3] = (byte) 0x01; // Version
			output.write(byt);
			
			// Type flags
			byt[0] = (byte) 0x05;
			output.write(byt, 0, 1);
			
			// Header length
			byt[0] = (byte) 0;
			byt[1] = (byte) 0;
			byt[2] = (byte) 0;
			byt[3] = (byte) 9;
			output.write(byt);
			
			// First Previous Tag Size
			byt[0] = (byte) 0;
			byt[1] = (byte) 0;
			byt[2] = (byte) 0;
			byt[3] = (byte) 0;
			output.write(byt);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 63 + 83) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * DataOutput twin of the method above; it writes the same 13 bytes.
	 */
	public static void writeShortHeader(DataOutput output) {
		
		byte byt[] = new byte[4];
		if (output == null) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 19 * 47));
			return;
		}
		
		try {
			// FLV Header
			byt[0] = (byte) 'F';
			byt[1] = (byte) 'L';
			byt[2] = (byte) 'V';
			byt[3] = (byte) 0x01; // Version
			output.write(byt);
			
			// Type flags
			byt[0] = (byte) 0x05;
			output.write(byt, 0, 1);
			
			// Header length
			byt[0] = (byte) 0;
			byt[1] = (byte) 0;
			byt[2] = (byte) 0;
			byt[3] = (byte) 9;
			output.write(byt);
			
			// First Previous Tag Size
			byt[0] = (byte) 0;
			byt[1] = (byte) 0;
			byt[2] = (byte) 0;
			byt[3] = (byte) 0;
			output.write(byt);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 1639 / 252) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the header plus metadata holding only the duration, the creation date and the map
	 * entries; the -1 counts and the null type leave those keys out.
	 */
	public static void writeHeader(OutputStream output, double duration, Map metaData) {
		writeHeader(output, duration, -1, -1, null, metaData);
	}
	
	/**
	 * Writes the 13-byte file header, then one script-data tag (type 0x12) at timecode 0 whose
	 * body is an AMF list of a name string and a mixed array of metadata. The array always holds
	 * the duration and the current date, formatted in the system default time zone and locale. The
	 * two counts are added only when they are 0 or more, and the type only when it is not null.
	 */
	public static void writeHeader(OutputStream output, double duration, int trackCount, int reliableStreams, String type, Map params) {
		byte byt[] = new byte[4];
		if (output == null) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 371 / 119));
			return;
		}
		
		try {
			// FLV Header
			byt[0] = (byte) 'F';
			byt[1] = (byte) 'L';
			byt[2] = (byte) 'V';
			byt[3] = (byte) 0x01; // Version
			output.write(byt);
			
			// Type flags
			byt[0] = (byte) 0x05;
			output.write(byt, 0, 1);
			
			// Header length
			byt[0] = (byte) 0;
			byt[1] = (byte) 0;
			byt[2] = (byte) 0;
			byt[3] = (byte) 9;
			output.write(byt);
			
			// First Previous Tag Size
			byt[0] = (byte) 0;
			byt[1] = (byte) 0;
			byt[2] = (byte) 0;
			byt[3] = (byte) 0;
			output.write(byt);
			
			AMFDataList chunkData = null;
			byte chunkType = 0x12;
			Date currDate = new Date();
			String strCurrDate = FastDateFormat.getInstance(FileChunk.toString(11 * 11, ""), SystemUtils.defaultTimeZone,
					SystemUtils.defaultLocale).format(currDate);
			
			chunkData = new AMFDataList();
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			
			metaData.put(FileChunk.toString(-44 - 5, ""), new AMFDataItem(duration));
			metaData.put(Base64.substring("", 5 * 41), new AMFDataItem(strCurrDate));
			if (reliableStreams >= 0)
				metaData.put(FileChunk.toString(33 - 36, ""), new AMFDataItem(reliableStreams));
			if (trackCount >= 0)
				metaData.put(Base64.substring("", 785 / 204), new AMFDataItem(trackCount));
			if (type != null)
				metaData.put(FileChunk.toString(30 - 41, ""), new AMFDataItem(type));
			
			// Each map value is converted on its own through AMFUtils.convertParams with a
			// one-element array, and values it returns null for are left out. Keys are iterated as
			// String, so a map with other key types fails here, and the error is logged after the
			// file header has already been written.
			if (params != null) {
				Object[] props = new Object[1];
				Set<String> keySet = params.keySet();
				for (String key : keySet) {
					props[0] = params.get(key);
					AMFData[] propitems = AMFUtils.convertParams(props);
					if (propitems != null)
						metaData.put(key, propitems[0]);
				}
			}
			
			chunkData.add(new AMFDataItem(FileChunk.toString(43 * 7, "")));
			chunkData.add(metaData);
			
			// The length of the serialized list becomes the tag size, and the wrapped buffer has
			// arrayOffset 0, so writeChunk writes the whole array.
			byte chunkDataBuffer[] = chunkData.serialize();
			int chunkDataSize = chunkDataBuffer.length;
			ByteBuffer chunkDataByteBuffer = ByteBuffer.wrap(chunkDataBuffer);
			writeChunk(output, chunkDataByteBuffer, chunkDataSize, 0, chunkType);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", -59 - -16) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one tag: the 11-byte header, size bytes of data, then the 4-byte previous-tag size 11
	 * + size that readPrevChunkHeader and getLastTC use to walk backwards. Example: size 100 and
	 * timecode 0x01020304 give size bytes 00 00 64, timecode bytes 02 03 04 01 and a trailer of
	 * 111.
	 */
	public static void writeChunk(OutputStream output, ByteBuffer bb, int size, long timecode, byte type) {
		byte byt[] = new byte[4];
		if (output == null)
			return;
		
		try {
			// chunk type
			byt[0] = type;
			output.write(byt, 0, 1);
			
			// size
			byt[0] = (byte) ((size >> 16) & 0xFF);
			byt[1] = (byte) ((size >> 8) & 0xFF);
			byt[2] = (byte) (size & 0xFF);
			output.write(byt, 0, 3);
			
			// timecode
			byt[0] = (byte) ((timecode >> 16) & 0xFF);
			byt[1] = (byte) ((timecode >> 8) & 0xFF);
			byt[2] = (byte) (timecode & 0xFF);
			byt[3] = (byte) ((timecode >> 24) & 0xFF);
			output.write(byt, 0, 4);
			
			// stream id
			byt[0] = (byte) 0;
			byt[1] = (byte) 0;
			byt[2] = (byte) 0;
			output.write(byt, 0, 3);
			
			// Data is taken from the backing array starting at arrayOffset, not from the buffer's
			// position, so the bytes to write must begin at index 0 of the buffer. A buffer
			// without an accessible array throws here and ends up in the error log.
			if (bb != null) {
				byte byteBuffer[] = bb.array();
				int offset = bb.arrayOffset();
				if (byteBuffer != null)
					output.write(byteBuffer, offset, size);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 590 / 108) + size);
			}
			
			int prevSize = 11 + size;
			byt[0] = (byte) ((prevSize >> 24) & 0xFF);
			byt[1] = (byte) ((prevSize >> 16) & 0xFF);
			byt[2] = (byte) ((prevSize >> 8) & 0xFF);
			byt[3] = (byte) ((prevSize) & 0xFF);
			output.write(byt);
		} catch (Exception e) {
			// On failure every argument is logged to help trace the tag; the output may then hold
			// a partial tag.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 19 * 23) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 42 - 39) + type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", -27 - -62) + bb);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 37 - 7) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 207 / 62) + size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(566 / 180, "") + byt);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 564 / 95) + output);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(29 * 53, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * DataOutput twin of writeChunk; it writes identical bytes.
	 */
	public static void writeChunk(DataOutput output, ByteBuffer bb, int size, long timecode, byte type) {
		byte byt[] = new byte[4];
		if (output == null)
			return;
		
		try {
			// chunk type
			byt[0] = type;
			output.write(byt, 0, 1);
			
			// size
			byt[0] = (byte) ((size >> 16) & 0xFF);
			byt[1] = (byte) ((size >> 8) & 0xFF);
			byt[2] = (byte) (size & 0xFF);
			output.write(byt, 0, 3);
			
			// timecode
			byt[0] = (byte) ((timecode >> 16) & 0xFF);
			byt[1] = (byte) ((timecode >> 8) & 0xFF);
			byt[2] = (byte) (timecode & 0xFF);
			byt[3] = (byte) ((timecode >> 24) & 0xFF);
			output.write(byt, 0, 4);
			
			// stream id
			byt[0] = (byte) 0;
			byt[1] = (byte) 0;
			byt[2] = (byte) 0;
			output.write(byt, 0, 3);
			
			if (bb != null) {
				byte byteBuffer[] = bb.array();
				int offset = bb.arrayOffset();
				if (byteBuffer != null)
					output.write(byteBuffer, offset, size);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(31 + 17, "") + size);
			}
			
			int prevSize = 11 + size;
			byt[0] = (byte) ((prevSize >> 24) & 0xFF);
			byt[1] = (byte) ((prevSize >> 16) & 0xFF);
			byt[2] = (byte) ((prevSize >> 8) & 0xFF);
			byt[3] = (byte) ((prevSize) & 0xFF);
			output.write(byt);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 1368 / 213) + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", -18 - -55) + type);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(287 / 85, "") + bb);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 21 * 47) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(106 + 126, "") + size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 33 * 5) + byt);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 1228 / 250) + output);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(25 + 115, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Form without per-packet data tag types, so every data packet gets type 0x12.
	 */
	public static List interleavePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes,
			long offsets[]) {
		return interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, null, offsets);
	}
	
	/**
	 * Merges three per-stream queues into one list ordered by absolute timecode and leaves the
	 * input lists unchanged. Each queued timecode is a delta added to its stream's running base
	 * from offsets, and the base then moves to the chosen packet's absolute time. The final bases
	 * are written back to offsets so the next call continues the timeline. Each stream's packet
	 * and timecode lists must have the same length, and dataTypes, when given, holds an Integer
	 * per data packet. On any exception offsets keep their old values and the packets gathered so
	 * far are returned.
	 */
	public static List<AMFPacket> interleavePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long offsets[]) {
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();
		try {
			long dataTimecode;
			long videoTimecode;
			long audioTimecode;
			long dataAbsoluteTimecode;
			long videoAbsoluteTimecode;
			long audioAbsoluteTimecode;

			long dataTimescale = offsets[2];
			long videoTimescale = offsets[1];
			long audioTimescale = offsets[0];
			
			int dataTimecodeIndex = 0;
			int videoTimecodeIndex = 0;
			int audioTimecodeIndex = 0;
			
			while (audioTimecodes.size() != audioTimecodeIndex || videoTimecodes.size() != videoTimecodeIndex
				|| dataTimecodes.size() != dataTimecodeIndex) {
				audioTimecode = videoTimecode = dataTimecode = 0;
				// A stream with nothing left stands at Long.MAX_VALUE, so it loses every
				// comparison against a stream that still has entries. Example: offsets {0,0,0},
				// audio deltas [0,23,23], video deltas [0,33] and no data give video 0 (a tie goes
				// to video), audio 0, audio 23, video 33, audio 46.
				audioAbsoluteTimecode = videoAbsoluteTimecode = dataAbsoluteTimecode = Long.MAX_VALUE;
				if (audioTimecodes.size() > audioTimecodeIndex) {
					audioTimecode = ((Long) audioTimecodes.get(audioTimecodeIndex)).longValue();
					audioAbsoluteTimecode = audioTimecode + audioTimescale;
				}
				if (videoTimecodes.size() > videoTimecodeIndex) {
					videoTimecode = ((Long) videoTimecodes.get(videoTimecodeIndex)).longValue();
					videoAbsoluteTimecode = videoTimecode + videoTimescale;
				}
				if (dataTimecodes.size() > dataTimecodeIndex) {
					dataTimecode = ((Long) dataTimecodes.get(dataTimecodeIndex)).longValue();
					dataAbsoluteTimecode = dataTimecode + dataTimescale;
				}

				ByteBuffer bytebuffer = null;
				byte chunkType = 0;
				AMFPacket amfPacket = null;
				
				// prefer data over video over audio
				if (dataAbsoluteTimecode <= videoAbsoluteTimecode && dataAbsoluteTimecode <= audioAbsoluteTimecode) {
					bytebuffer = (ByteBuffer) dataPackets.get(dataTimecodeIndex);
					chunkType = (byte) 0x12;
					// With dataTypes the tag type comes from the matching entry instead of the
					// default 0x12.
					if (dataTypes != null)
						chunkType = (byte) ((Integer) dataTypes.get(dataTimecodeIndex)).intValue();
					
					amfPacket = new AMFPacket();
					amfPacket.setType(chunkType);
					// Each packet keeps its delta as its timecode and the merged time as its
					// absolute timecode, which writePackets(output, packetList, offset) later
					// writes.
					amfPacket.setTimecode(dataTimecode);
					amfPacket.setAbsTimecode(dataAbsoluteTimecode);
					amfPacket.setDataBuffer(bytebuffer);
					
					// Moving the base makes the next data delta count from this packet; the video
					// and audio branches do the same for their streams.
					dataTimescale = dataAbsoluteTimecode;
					dataTimecodeIndex++;
				} else if (videoAbsoluteTimecode <= audioAbsoluteTimecode && videoAbsoluteTimecode <= dataAbsoluteTimecode) {
					bytebuffer = (ByteBuffer) videoPackets.get(videoTimecodeIndex);
					chunkType = (byte) 0x09;

					amfPacket = new AMFPacket();
					amfPacket.setType(chunkType);
					amfPacket.setTimecode(videoTimecode);
					amfPacket.setAbsTimecode(videoAbsoluteTimecode);
					amfPacket.setDataBuffer(bytebuffer);

					videoTimescale = videoAbsoluteTimecode;
					videoTimecodeIndex++;
				} else {
					bytebuffer = (ByteBuffer) audioPackets.get(audioTimecodeIndex);
					chunkType = (byte) 0x08;

					amfPacket = new AMFPacket();
					amfPacket.setType(chunkType);
					amfPacket.setTimecode(audioTimecode);
					amfPacket.setAbsTimecode(audioAbsoluteTimecode);
					amfPacket.setDataBuffer(bytebuffer);

					audioTimescale = audioAbsoluteTimecode;
					audioTimecodeIndex++;
				}

				if (amfPacket != null) {
					packetList.add(amfPacket);
				}
			}
			offsets[0] = audioTimescale;
			offsets[1] = videoTimescale;
			offsets[2] = dataTimescale;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.substring("", 3 * 23) + audioTimecodes.size()
							+ FileChunk.toString(19 * 39, "")
							+ videoTimecodes.size() + Base64.substring("", 44 - 15)
							+ dataTimecodes.size() + Base64.substring("", 57 * 13)
							+ e.toString());
			e.printStackTrace();
		}
		return packetList;
	}

	/**
	 * Writes a merged list from interleavePackets, shifting each absolute timecode back by offset.
	 * Example: absolute 1500 with offset 1000 is written at 500; an absolute time below offset is
	 * logged and written at 0. Each tag size is the buffer's limit, with the bytes taken from the
	 * start of its backing array.
	 */
	public static void writePackets(OutputStream output, List packetList, long offset) {
		try {
			for (AMFPacket packet : (List<AMFPacket>) packetList) {
				ByteBuffer byteBuffer = packet.getDataBuffer();
				
				long timecode = packet.getAbsTimecode() - offset;
				if (timecode < 0) {
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.substring("", 397 / 122) + packet.getAbsTimecode() + "" + offset);
					timecode = 0;
				}

				writeChunk(output, byteBuffer, byteBuffer.limit(), timecode, (byte) packet.getType());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 7 * 59) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Form without data tag types or a timecode adjuster.
	 */
	public static void writePackets(OutputStream output, List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes,
			long offsets[]) {
		writePackets(output, audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, null, offsets);
	}
	
	/**
	 * Form without a timecode adjuster.
	 */
	public static void writePackets(OutputStream output, List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes,
			List dataTypes, long offsets[]) {
		writePackets(output, audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, offsets, null);
	}
	
	/**
	 * Writes the three queues straight to output in the same order as interleavePackets, but uses
	 * the absolute timecode as the tag time and consumes the lists. Each written packet is removed
	 * from its packet list, its timecode list and, for data, its type list. Bases are read from
	 * and written back to the same audio, video and data slots of offsets. If anything throws,
	 * packets already written are gone from the lists and offsets keep their old values.
	 */
	public static void writePackets(OutputStream output, List audioPackets, List videoPackets, List dataPackets,
							  List audioTimecodes, List videoTimecodes, List dataTimecodes,
							  List dataTypes, long offsets[], IFLVWriterAdjustTimecode tcAdjuster) {
		try {
			long dataTimecode;
			long videoTimecode;
			long audioTimecode;
			long dataAbsoluteTimecode;
			long videoAbsoluteTimecode;
			long audioAbsoluteTimecode;
			
			long dataTimescale = offsets[2];
			long videoTimescale = offsets[1];
			long audioTimescale = offsets[0];
			
			while (audioTimecodes.size() != 0 || videoTimecodes.size() != 0 || dataTimecodes.size() != 0) {
				audioTimecode = videoTimecode = dataTimecode = 0;
				audioAbsoluteTimecode = videoAbsoluteTimecode = dataAbsoluteTimecode = Long.MAX_VALUE;
				if (audioTimecodes.size() > 0) {
					audioTimecode = ((Long) audioTimecodes.get(0)).longValue();
					audioAbsoluteTimecode = audioTimecode + audioTimescale;
				}
				if (videoTimecodes.size() > 0) {
					videoTimecode = ((Long) videoTimecodes.get(0)).longValue();
					videoAbsoluteTimecode = videoTimecode + videoTimescale;
				}
				if (dataTimecodes.size() > 0) {
					dataTimecode = ((Long) dataTimecodes.get(0)).longValue();
					dataAbsoluteTimecode = dataTimecode + dataTimescale;
				}
				
				ByteBuffer bytebuffer;
				byte chunkType;
				// prefer data over video over audio
				if (dataAbsoluteTimecode <= videoAbsoluteTimecode && dataAbsoluteTimecode <= audioAbsoluteTimecode) {
					bytebuffer = (ByteBuffer) dataPackets.get(0);
					chunkType = (byte) 0x12;
					if (dataTypes != null)
						chunkType = (byte) ((Integer) dataTypes.get(0)).intValue();
					
					// An adjuster may return a replacement buffer for a data tag, given its type
					// and absolute time; a null reply keeps the original buffer.
					if (tcAdjuster != null) {
						ByteBuffer bb = tcAdjuster.adjustDataTimecode(bytebuffer, chunkType, dataAbsoluteTimecode);
						if (bb != null)
							bytebuffer = bb; 
					}
					
					writeChunk(output, bytebuffer, bytebuffer.limit(), dataAbsoluteTimecode, chunkType);

					dataTimescale = dataAbsoluteTimecode;
					// dataTypes shrinks in step with the data lists, so its head keeps matching
					// the next data packet.
					if (dataTypes != null)
						dataTypes.remove(0);
					dataPackets.remove(0);
					dataTimecodes.remove(0);
				} else if (videoAbsoluteTimecode <= audioAbsoluteTimecode && videoAbsoluteTimecode <= dataAbsoluteTimecode) {
					bytebuffer = (ByteBuffer) videoPackets.get(0);
					chunkType = (byte) 0x09;
					writeChunk(output, bytebuffer, bytebuffer.limit(), videoAbsoluteTimecode, chunkType);
					
					videoTimescale = videoAbsoluteTimecode;
					videoPackets.remove(0);
					videoTimecodes.remove(0);
				} else {
					bytebuffer = (ByteBuffer) audioPackets.get(0);
					chunkType = (byte) 0x08;
					writeChunk(output, bytebuffer, bytebuffer.limit(), audioAbsoluteTimecode, chunkType);
					
					audioTimescale = audioAbsoluteTimecode;
					audioPackets.remove(0);
					audioTimecodes.remove(0);
				}
			}
			offsets[0] = audioTimescale;
			offsets[1] = videoTimescale;
			offsets[2] = dataTimescale;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(
					Base64.substring("", 27 * 57) + audioTimecodes.size()
							+ FileChunk.toString(51 + 6, "") + videoTimecodes.size()
							+ Base64.substring("", 286 / 55)
							+ dataTimecodes.size() + Base64.substring("", 59 * 35)
							+ e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Shifts the three streams so the earliest first timecode becomes zero, and returns the amount
	 * removed. Only each first entry changes, which is enough because the writers add every later
	 * entry to the running base. Example: audio starting at 1000, video at 1040 and no data
	 * returns 1000, and the heads become 0 and 40. With all lists empty nothing changes and
	 * Long.MAX_VALUE is returned.
	 */
	public static long adjustFirstPacketTCs(List audioTimecodes, List videoTimecodes, List dataTimecodes) {

		long audioTimecode = 0;
		long videoTimecode = 0;
		long dataTimecode = 0;
		long mintc = Long.MAX_VALUE;
		
		if (audioTimecodes.size() > 0 )
			audioTimecode = ((Long)audioTimecodes.get(0)).longValue();
		else
			audioTimecode = Long.MAX_VALUE;
		
		if (videoTimecodes.size() > 0 )
			videoTimecode = ((Long)videoTimecodes.get(0)).longValue();
		else
			videoTimecode = Long.MAX_VALUE;

		if (dataTimecodes.size() > 0 )
			dataTimecode = ((Long)dataTimecodes.get(0)).longValue();
		else
			dataTimecode = Long.MAX_VALUE;
		
		// Empty streams stand at Long.MAX_VALUE, so they never give the minimum while another
		// stream has entries.
		mintc = Math.min(audioTimecode, videoTimecode);
		mintc = Math.min(mintc, dataTimecode);
		
		if (audioTimecodes.size() > 0 ) {
			audioTimecode = ((Long)audioTimecodes.get(0)).longValue();
			// The subtraction yields a long, boxed as Long, so the (Long) casts in the writers
			// still hold.
			audioTimecodes.set(0, audioTimecode - mintc);
		}
		
		if (videoTimecodes.size() > 0 ) {
			videoTimecode = ((Long)videoTimecodes.get(0)).longValue();
			videoTimecodes.set(0, videoTimecode - mintc);
		}

		if (dataTimecodes.size() > 0 ) {
			dataTimecode = ((Long)dataTimecodes.get(0)).longValue();
			dataTimecodes.set(0, dataTimecode - mintc);
		}
		
		return mintc;
	}
	
	/**
	 * Changes the duration number of a written file in place. It first compares the 8 bytes at
	 * file offset 44 with a fixed string and, on a match, writes the double at 53, which is past
	 * the 8 name bytes and one marker byte. Otherwise it reads the first tag after the file header
	 * and, if that tag has type 0x12 or 0xf, scans its body for the name. Errors are logged, and
	 * the file is closed in every case.
	 */
	public static void writeDuration(File file, double duration) {
		RandomAccessFile input = null;
		try {
			input = new RandomAccessFile(file.toString(), Base64.substring("", 35 * 15));
			
			// check for the property at its usual fixed place first
			input.seek(44);
			byte nameBuff[] = new byte[8];
			input.read(nameBuff);
			String name = "";
			try {
				name = new String(nameBuff);
			} catch (Exception e) {
			}
			
			int fields[] = new int[FLV_CHUNKHEADER_VALUESIZE];
			
			// 13 is the first tag position, just past the 9-byte header and the zero first
			// previous-tag size.
			int seek = 13;
			boolean foundDuration = false;
			
			if (!foundDuration && name != null && name.equals(FileChunk.toString(71 - 48, ""))) {
				input.seek(53);
				input.writeDouble(duration);
				foundDuration = true;
			}
			
			if (!foundDuration) {
				input.seek(seek);
				// readChunkHeader leaves the pointer at the tag data, so the following read takes
				// the tag body of ISIZE bytes.
				readChunkHeader(input, new byte[FLV_CHUNKHEADER_BUFFERSIZE], fields);
				
				if (fields[FLV_CHUNKHEADER_ITYPE] == 0x12 || fields[FLV_CHUNKHEADER_ITYPE] == 0xf) {
					byte buff[] = new byte[fields[FLV_CHUNKHEADER_ISIZE]];
					input.read(buff, 0, buff.length);
					int i = 0;
					// search the first data tag for the length-prefixed name "duration" followed by a number marker
					while (i < buff.length - 10) {
						// Matches ten bytes: a length byte 8, eight name bytes and a 0 type
						// marker, so the 8-byte double starts at i + 10; the loop bound keeps i +
						// 9 inside the buffer.
						if (buff[i + 0] == 8 && buff[i + 1] == 100 && buff[i + 2] == 117 && buff[i + 3] == 114 && buff[i + 4] == 97 && buff[i + 5] == 116
								&& buff[i + 6] == 105 && buff[i + 7] == 111 && buff[i + 8] == 110 && buff[i + 9] == 0) {
							// After the read the pointer is at the body start plus ISIZE, so
							// subtracting ISIZE returns to the body start; with i = 3 the double
							// is written at body start + 13.
							input.seek(input.getFilePointer() - fields[FLV_CHUNKHEADER_ISIZE] + i + 10);
							input.writeDouble(duration);
							foundDuration = true;
							break;
						}
						i++;
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(95 + 54, "") + e.toString());
			e.printStackTrace();
		}

		// Closing runs after both success and failure, because the block before catches every
		// exception.
		try { 
			if (input != null)
				input.close();
			input = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 40 + 27) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the file's last timecode in milliseconds. It first reads the first tag, such as the
	 * one writeHeader writes, and multiplies a stored number by 1000 and rounds, so 12.345 becomes
	 * 12345. If that fails or the key is missing, it reads the header of the final tag found
	 * through the trailing previous-tag size. A file where neither path works gives 0.
	 */
	public static long getLastTC(File file) {
		long lastTC = 0;
		boolean isLastTCFound = false;
		
		if (!isLastTCFound) {
			// Get the last timecode from the metadata of the first tag
			BufferedInputStream inputReader = null;
			try {
				
				inputReader = new BufferedInputStream(new FileInputStream(file));
				
				FLVUtils.readHeader(inputReader);
				
				// Any failure here, including a null packet at end of stream, ends in the catch,
				// and the second path then runs.
				AMFPacket packet = FLVUtils.readChunk(inputReader);
				
				if (packet.getType() == 0x12) {
					AMFDataList metaData = new AMFDataList(packet.getData());
					if (metaData.size() > 1) {
						// The metadata is expected as the second list item, and only a mixed array
						// is accepted.
						if (metaData.get(1).getType() == AMFData.DATA_TYPE_MIXED_ARRAY) {
							AMFDataMixedArray metaDataArray = (AMFDataMixedArray) metaData.get(1);
							if (metaDataArray.containsKey(Base64.substring("", 1021 / 247))) {
								lastTC = Math.round(metaDataArray.getDouble(FileChunk.toString(126 - 39, "")) * 1000.0);
								isLastTCFound = true;
							}
						}
					}
				}

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(66 + 70, "") + e.toString());
			}

			try { 
				if (inputReader != null)
					inputReader.close();
				inputReader = null;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(61 * 3, "") + e.toString());
			}
		}
		
		if (!isLastTCFound) {
			// Fall back to the header of the last tag in the file
			RandomAccessFile input = null;
			try {
				input = new RandomAccessFile(file.toString(), "");
				
				long fileSize = input.length();
				// The file must be longer than 17 bytes (a 13-byte header read plus the 4-byte
				// trailer) before seeking from its end.
				if (fileSize > FLV_CHUNKHEADER_BUFFERSIZE + 4) {
					
					input.seek(fileSize - 4);
					// readInt reads big-endian, matching the trailer writeChunk writes; the value
					// 11 + data size leads back to the start of the last tag.
					int len = input.readInt();
					if (len > 0) {
						input.seek(fileSize - (len + 4));
						int chunkHeader[] = new int[FLV_CHUNKHEADER_VALUESIZE];
						readChunkHeader(input, new byte[FLV_CHUNKHEADER_BUFFERSIZE], chunkHeader);
						
						// The 32-bit timecode is stored as a negative int when its top byte is
						// 0x80 or more, and the mask restores the unsigned value, so 0xFF000000
						// becomes 4278190080. If readChunkHeader failed, the new fields array
						// still holds 0.
						lastTC = (long) chunkHeader[FLV_CHUNKHEADER_ITIMECODE] & 0x0FFFFFFFFL;
					}

				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(-49 - 37, "") + e.toString());
			}

			try { 
				if (input != null)
					input.close();
				input = null;
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 1135 / 184) + e.toString());
			}
		}

		return lastTC;
	}
	
	
	/**
	 * A video tag with at least two bytes is a key frame when its frame type is FLV_KFRAME; for
	 * codec 7 the second byte must also be 1, so first byte 0x17 with second byte 0 is not a key
	 * frame. Other codecs ignore the second byte, and non-video packets give false.
	 */
	public static boolean isVideoKeyFrame(AMFPacket videoPacket) {
		if (videoPacket.getType() == 9) {
			if(videoPacket.getSize() >= 2) {
				int firstByte = videoPacket.getFirstByte();
				boolean isKeyFrame = (FLVUtils.getFrameType(firstByte) == FLV_KFRAME);
				if(isKeyFrame) {
					int secondByte = videoPacket.getSecondByte();
					if (FLVUtils.getVideoCodec(firstByte) == 0x07 && !(secondByte == 0x01)) {
						isKeyFrame = false;
					}
				}
				return isKeyFrame;
			}
		}
		return false;
	}
	
	/**
	 * Codec 7, 8, 10 or 11 with a second byte of 0 counts as a codec configuration packet; the
	 * frame type is not checked.
	 */
	public static boolean isVideoCodecConfig(AMFPacket videoPacket) {
		if (videoPacket.getType() == 9) {
			if(videoPacket.getSize() >= 2) {
				int firstByte = videoPacket.getFirstByte();
				int secondByte = videoPacket.getSecondByte();
				int videoCodecID = FLVUtils.getVideoCodec(firstByte);
				return ((videoCodecID == 7 || videoCodecID == 10 || videoCodecID == 11 || videoCodecID == 8) && secondByte == 0);
			}
		}
		return false;
	}

	/**
	 * Audio codecs 10 and 9 with a second byte of 0 count as configuration packets, so 0xAF 0x00
	 * gives true.
	 */
	public static boolean isAudioCodecConfig(AMFPacket audioPacket) {
		if (audioPacket.getType() == 8) {
			if (audioPacket.getSize() >= 2) {
				int firstByte = audioPacket.getFirstByte();
				int secondByte = audioPacket.getSecondByte();
				int audioCodecID = FLVUtils.getAudioCodec(firstByte);
				return (audioCodecID == 10 || audioCodecID == 9) && secondByte == 0;
			}
		}
		return false;
	}

	/**
	 * For codec 2 with at least five bytes, the layer comes from MP3Utils.getLayer on the data
	 * after the one-byte audio header; every other case gives -1.
	 */
	public static int getAudioMP3Layer(AMFPacket audioPacket) {
		if (audioPacket.getType() == 8) {
			if(audioPacket.getSize() >= 2) {
				int audioCodecID = FLVUtils.getAudioCodec(audioPacket.getFirstByte());
				if(audioCodecID == 2) {
					if (audioPacket.getSize() >= 5) {
						byte[] data = audioPacket.getData();
						return MP3Utils.getLayer(data, 1, audioPacket.getSize() - 1);
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Gives -1 for non-audio or empty packets, and otherwise the upper nibble of the first byte.
	 */
	public static int getAudioCodec(AMFPacket audioPacket) {
		if (audioPacket.getType() == 8) {
			if (audioPacket.getSize() >= 1) {
				return FLVUtils.getAudioCodec(audioPacket.getFirstByte());
			}
		}
		return -1;
	}

	/**
	 * Gives -1 for non-video or empty packets, and otherwise the lower nibble of the first byte.
	 */
	public static int getVideoCodec(AMFPacket videoPacket) {
		if (videoPacket.getType() == 9) {
			if (videoPacket.getSize() >= 1) {
				return FLVUtils.getVideoCodec(videoPacket.getFirstByte());
			}
		}
		return -1;
	}

	/**
	 * Non-video or empty packets report FLV_PFRAME (2) rather than an error value.
	 */
	public static int getVideoFrameType(AMFPacket videoPacket) {
		if (videoPacket.getType() == 9) {
			if (videoPacket.getSize() >= 1) {
				return FLVUtils.getFrameType(videoPacket.getFirstByte());
			}
		}
		return 2;
	}
	
	/**
	 * Needs a video tag of at least five bytes with codec 7, 8, 10 or 11; anything else gets
	 * offset 0.
	 */
	public static int getVideoTimecodeOffset(AMFPacket videoPacket) {
		if (videoPacket.getType() == 9) {
			if (videoPacket.getSize() >= 5) {
				byte[] data = videoPacket.getData();
				int videoCodecID = FLVUtils.getVideoCodec(data[0]);
				if (videoCodecID == 7 || videoCodecID == 11 || videoCodecID == 10 || videoCodecID == 8) {
					return getVideoTimecodeOffset(data);
				}
			}
		}
		return 0;
	}
	
	/**
	 * Bytes 2 to 4 hold a signed 24-bit offset; other codecs and arrays under five bytes give 0.
	 */
	public static int getVideoTimecodeOffset(byte[] data) {
		if (data.length >= 5) {
			int videoCodecID = FLVUtils.getVideoCodec(data[0]);
			if (videoCodecID == 7 || videoCodecID == 11 || videoCodecID == 10 || videoCodecID == 8) {
				int timecodeOffset = BufferUtils.byteArrayToInt(data, 2, 3);
				// sign-extend the 24 bit value
				if ((timecodeOffset & 0x800000) == 0x800000) {
					// Example: 0xFFFFFE has bit 23 set and becomes 0xFFFFFFFE, which is -2.
					timecodeOffset |= 0xFF000000;
				}
				return timecodeOffset;
			}
		}
		return 0;
	}
	
	/**
	 * Same rule as the AMFPacket form, read with absolute gets so the buffer's position is
	 * unchanged; only the limit is checked, so the tag body must start at index 0.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer buff){
		boolean isKeyFrame = false;
		if(buff.limit() >= 2) {
			int firstByte = (int) buff.get(0) & 0xFF;
			isKeyFrame = (getFrameType(firstByte) == FLV_KFRAME);
			if(isKeyFrame) {
				int secondByte = (int) buff.get(1) & 0xFF;
				if (getVideoCodec(firstByte) == 0x07 && !(secondByte == 0x01))
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}

	/**
	 * Same rule applied to a raw tag body starting at index 0.
	 */
	public static boolean isVideoKeyFrame(byte data[]){
		boolean isKeyFrame = false;
		if(data.length >= 2) {
			int firstByte = data[0] & 0xFF;
			isKeyFrame = (getFrameType(firstByte) == FLV_KFRAME);
			if(isKeyFrame) {
				int secondByte = data[1] & 0xFF;
				if (getVideoCodec(firstByte) == 0x07 && !(secondByte == 0x01))
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}
	/**
	 * Works on the fields from readChunkHeader or readPrevChunkHeader, so the tag body need not be
	 * read. Only type 9 is considered, and the 0x7F type left by a failed read gives false.
	 */
	public static boolean isVideoKeyFrame(int packetFields[]) {
		boolean isKeyFrame = false;
		if(packetFields[FLV_CHUNKHEADER_ITYPE] == 9) {
			isKeyFrame = (getFrameType(packetFields[FLV_CHUNKHEADER_FIRSTBYTE])==FLV_KFRAME);
			if(isKeyFrame) {
				int secondByte = packetFields[FLV_CHUNKHEADER_SECONDBYTE] & 0xFF;
				if (getVideoCodec(packetFields[FLV_CHUNKHEADER_FIRSTBYTE]) == 0x07 && !(secondByte == 0x01))
					isKeyFrame = false;
			}
		}
		
		return isKeyFrame;
	}

	
	/**
	 * Wraps the ByteBuffer form: when that form rewrites the cue point, the new bytes are copied
	 * into a new packet with the same type, source, timecode and absolute timecode. Returns null
	 * for empty packets, when nothing changed, or on error; callers keep the original packet in
	 * those cases.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket amfPacket, long timecode) {
	    AMFPacket updatedData = null;
	    try {
	        int srcLen = amfPacket.getSize();
	        if (srcLen > 0) {
	            ByteBuffer buff = amfPacket.getDataBuffer();
	            if (buff != null) {
	                ByteBuffer updatedBuffer = updateOnCuePointTimecode(buff, amfPacket.getType(), timecode);
	                if (updatedBuffer != null) {
	                    byte[] resultData = new byte[updatedBuffer.limit()];
	                    int pos = updatedBuffer.position();
	                    // The get advances the position, so the position is put back; the wrapped
	                    // buffer starts at 0, so limit bytes are available.
	                    updatedBuffer.get(resultData);
	                    updatedBuffer.position(pos);
	                    updatedData = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), resultData.length);
	                    updatedData.setTimecode(amfPacket.getTimecode());
	                    updatedData.setAbsTimecode(amfPacket.getAbsTimecode());
	                    updatedData.addData(resultData, 0, resultData.length);
	                }
	            }
	        }
	    } catch (Exception e) {
	    	WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.substring("", 71 + 64) + e.toString());
	    }

	    return updatedData;
	}
	
	/**
	 * Parses the tag body as an AMF list. When the first item is a string matching a fixed name
	 * and the second is an object or mixed array holding a fixed key, it stores timecode in
	 * seconds under a fixed key, so 2500 becomes 2.5. Only a changed list is serialized, with
	 * argument 3 for tag type 15 and 0 otherwise; in every other case null is returned.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer buff, int chunkType, long timecode) {
	    ByteBuffer data = null;
	    try {
	        if (buff != null && buff.limit() > 0) {
	            AMFDataList dataList = new AMFDataList(buff);
	            if (dataList != null && dataList.size() >= 2) {
	                if (dataList.get(0).getType() == AMFData.DATA_TYPE_STRING &&
	                        dataList.getString(0).equalsIgnoreCase(Base64.substring("", 47 - 24))) {
	                    int dataType = dataList.get(1).getType();
	                    if (dataType == AMFData.DATA_TYPE_OBJECT || dataType == AMFData.DATA_TYPE_MIXED_ARRAY) {
	                        boolean changed = false;
	                        switch (dataType) {
	                        case AMFData.DATA_TYPE_OBJECT:
	                            AMFDataObj obj = (AMFDataObj) dataList.get(1);
	                            if (obj.containsKey(FileChunk.toString(54 - 62, ""))) {
	                                obj.put(FileChunk.toString(59 + 124, ""), new AMFDataItem(timecode / 1000.0));
	                                changed = true;
	                            }
	                            break;
	                        case AMFData.DATA_TYPE_MIXED_ARRAY:
	                            AMFDataMixedArray mixedArray = (AMFDataMixedArray) dataList.get(1);
	                            if (mixedArray.containsKey(FileChunk.toString(849 / 202, ""))) {
	                                mixedArray.put(FileChunk.toString(798 / 145, ""), new AMFDataItem(timecode / 1000.0));
	                                changed = true;
	                            }
	                            break;
	                        }
	                        
	                        if (changed) {
	                            byte[] newData = dataList.serialize(chunkType == 15 ? 3 : 0);
	                            if (newData != null)
	                                data = ByteBuffer.wrap(newData);
	                        }
	                    }
	                }
	            }
	        }
	    } catch (Exception e) {
	    	WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.toString(43 * 21, "") + e.toString());
	    }
	    return data;
	}
	
	/**
	 * True for tag types 18 and 15 whose AMF list holds a fixed name string. A leading zero byte
	 * is skipped before parsing, and if the first string equals a fixed marker, the name is looked
	 * for in the second item instead of the first. The name must be followed by at least one more
	 * item. Example: a list of marker, name and object gives ms 1 and size 3, which passes the
	 * size > 2 check.
	 */
	public static boolean isOnMetadataPacket(AMFPacket amfPacket) {
		boolean result = false;
		int type = amfPacket.getType();
		if (type == 18 || type == 15) {
			byte[] data = amfPacket.getData();
			if (data != null && data.length > 0) {
				int ms = 0;
				if (data[ms] == 0) {
					ms++;
				}
				AMFDataList metaData = new AMFDataList(data, ms, data.length - ms);
				if(metaData.size() > 1 && metaData.get(0).getType() == AMFData.DATA_TYPE_STRING) {
					String metaType = metaData.getString(0);
					ms = 0;
					if (metaType.equals(Base64.substring("", -31 - -50))) {
						ms++;
					}
					if (metaData.size() > ms+1 && metaData.get(ms).getType() == AMFData.DATA_TYPE_STRING && metaData.getString(ms).equalsIgnoreCase(Base64.substring("", 800 / 141))) {
						result = true;
					}
				}
			}
		}
		return result;
	}
	
}
