/*
 * Builds the custom uuid boxes that add DVR data to an MP4 fragment. getFragmentSize adds the room
 * these boxes need to the base size from MP4FragmentWriter. writeAtomUUIDDvrChunkHeader lays out a
 * header box with frame number, timecodes, duration, flags and encryption bytes.
 * writeAtomUUIDCodecInfo lays out a box with codec id, media type and serialized codec info. Both
 * writers open a box with startAtom, fill it at a moving position, close it with stopAtom and
 * return the position after the box, so their calls can be chained into one buffer. The parser
 * finds these boxes again by the GUID byte constants.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

public class DvrChunkCreator extends MP4FragmentWriter
{
	public static final String CODEC_INFO_GUID = "";
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.substring("", 47 - 38));
	public static final String DVR_HEADER_INFO_GUID = "";
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.toString(30 - 19, ""));

	/**
	 * Adds fixed terms of 68, 4 and 36 bytes to the base fragment size. It then adds the
	 * encryption holder's and the codec info's serialized sizes when they are present. For
	 * example, with no encryption holder and no codec info the result is the base size plus 108.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, DvrPacketHolder packetHolder, boolean hasHeader)
	{
		int ret = MP4FragmentWriter.getFragmentSize(media, hasHeader);
		int duuid = 68;
		ret += duuid;
		ret += 4;
		
		DvrEncryptionInfoHolder encryptHolder = packetHolder.getEncryptions();
		if (encryptHolder != null)
			ret += encryptHolder.getSerializeSize();
		
		ret += 36;
		IMediaCodecInfo mediaCodecInfo = packetHolder.getCodecInfo();
		if (mediaCodecInfo != null) {
			int mediaCodecInfoSize = mediaCodecInfo.getSerializeSize();
			ret += mediaCodecInfoSize;
		}
		
		return ret;
	}

	/**
	 * After the uuid comes a fixed part of 1+3+8+8+8+8+4+4+4 = 48 bytes. The encryption bytes
	 * follow only when the holder has entries. A reader must take the fields in this exact order.
	 */
	public static int writeAtomUUIDDvrChunkHeader(byte buffer[], int offset, MP4FragmentWriterContext context,  DvrPacketHolder packetHolder, long frameNumberStart, int duration, int flags)
	{
		int pos = startAtom(buffer, offset, context);
		int boxPos = pos;

		byte[] uuid = BufferUtils.decodeHexString(Base64.substring("", 8 - 47));
		System.arraycopy(uuid, 0, buffer, pos, uuid.length);
		pos += uuid.length;

		buffer[pos] = 3;			// this version
		pos += 1;
		
		BufferUtils.intToByteArray(0, buffer, pos, 3); // flags
		pos += 3;
		
		BufferUtils.longToByteArray(frameNumberStart, buffer, pos, 8); // frame number start
		pos += 8;
		
		BufferUtils.longToByteArray(packetHolder.getUtcTimecode(), buffer, pos, 8); // UTC timecode
		pos += 8;

		long utcLive = packetHolder.getPacketTimecode();
		BufferUtils.longToByteArray(utcLive, buffer, pos, 8); // packet timecode
		pos += 8;

		long utcLive90Kpts = packetHolder.getPacketTimecode90();
		BufferUtils.longToByteArray(utcLive90Kpts, buffer, pos, 8); // packet timecode at 90K rate
		pos += 8;

		BufferUtils.intToByteArray(duration, buffer, pos, 4); // DVR fragment duration
		pos += 4;
		
		BufferUtils.intToByteArray(flags, buffer, pos, 4); // flags
		pos += 4;

		DvrEncryptionInfoHolder encryptHolder = packetHolder.getEncryptions();
		byte[] encryptHolderData = null;
		int encryptSize = 0;
		// An empty holder is treated like a missing one: the size field is written as 0 and no
		// encryption bytes follow it.
		if (encryptHolder != null && !encryptHolder.isEmpty()) {
			encryptHolderData = encryptHolder.serialize();
			encryptSize = encryptHolderData.length;
		}
		BufferUtils.intToByteArray(encryptSize, buffer, pos, 4); // encryption info size
		pos += 4;

		if (encryptSize > 0) {
			System.arraycopy(encryptHolderData, 0, buffer, pos, encryptSize);
			pos += encryptSize;
		}
		
		// Closes the box that started at boxPos. It must come after all payload is written because
		// it is given the final position pos.
		stopAtom(buffer, pos, context, Base64.substring("", 51 * 27), boxPos);

		return pos;
	}

	/**
	 * After the uuid this writes a 1-byte version, 3-byte flags, a 2-byte codec id, a 4-byte media
	 * type and a 2-byte info length, then the codec info itself. A null codec info writes length 0
	 * and nothing after it.
	 */
	public static int writeAtomUUIDCodecInfo(byte buffer[], int offset, MP4FragmentWriterContext context, IMediaCodecInfo mediaCodecInfo, int codec, int type)
	{
		int pos = startAtom(buffer, offset, context);
		int boxPos = pos;
		
		byte[] uuid = BufferUtils.decodeHexString(Base64.substring("", 545 / 136));
		System.arraycopy(uuid, 0, buffer, pos, uuid.length);
		pos += uuid.length;
		
		buffer[pos++] = 1;			// this version
		
		BufferUtils.intToByteArray(0, buffer, pos, 3); // flags
		pos += 3;
		
		BufferUtils.intToByteArray(codec, buffer, pos, 2); // media codec id
		pos += 2;
		
		BufferUtils.intToByteArray(type, buffer, pos, 4); // media type
		pos += 4;
		
		int miciSize = 0;
		if (mediaCodecInfo != null) {
			miciSize = mediaCodecInfo.getSerializeSize();
		}
		
		BufferUtils.intToByteArray(miciSize, buffer, pos, 2);
		pos += 2;
		
		if (miciSize > 0) {
			// serialize returns the position after what it wrote, so pos continues from there
			// rather than being advanced by miciSize.
			pos = mediaCodecInfo.serialize(buffer, pos);
		}
		
		stopAtom(buffer, pos, context, FileChunk.toString(36 - -26, ""), boxPos);
		
		return pos;
	}
}
