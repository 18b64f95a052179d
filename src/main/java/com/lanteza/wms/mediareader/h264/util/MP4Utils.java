/*
 * Reads the body of an MP4 elementary-stream descriptor box into an ESDSData, starting from the
 * reader's current position at the box's version and flags. It walks three nested descriptors in
 * order: the ES descriptor, then the decoder config descriptor (object type, stream type, buffer
 * size and bit rates), then the decoder-specific descriptor, whose payload is copied out.
 * Descriptor headers come from readDescriptor, which reads a one-byte tag and then a readLength
 * value, and all reads share one four-byte scratch buffer. Exceptions are printed and whatever
 * fields were already filled are returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 0x03;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 0x04;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 0x05;

	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;

		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}

	}

	// Descriptor length: up to four bytes, 7 bits each, high bit set while more bytes follow
	static int readLength(IRandomAccessReader ra, byte[] temp)
	{
		int len = 0;
		int numBytes = 4;
		try
		{
			while (numBytes-- != 0)
			{
				ra.read(temp, 0, 1);
				int c = BufferUtils.byteArrayToInt(temp, 0, 1);
				// Each byte adds its low seven bits, so bytes 0x81 0x10 give (1 << 7) | 0x10 =
				// 144.
				len = (len << 7) | (c & 0x7f);
				if ((c & 0x80) == 0)
					break;
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.toString(-41 - 1, "") + e.toString());
		}
		return len;
	}

	static MP4Descriptor readDescriptor(IRandomAccessReader ra, byte[] temp)
	{
		// Stays null if reading the tag throws.
		MP4Descriptor mp4d = null;
		try
		{
			ra.read(temp, 0, 1);
			int tag = BufferUtils.byteArrayToInt(temp, 0, 1);
			int len = readLength(ra, temp);
			mp4d = new MP4Descriptor(tag, len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", -66 - 56) + e.toString());
		}
		return mp4d;
	}

	static ESDSData readEsdsData(IRandomAccessReader ra)
	{
		ESDSData esdsData = new ESDSData();
		byte[] temp = new byte[4];
		try
		{
			// skip version and flags
			ra.seek(ra.getFilePointer() + 4);
			MP4Descriptor mp4d = readDescriptor(ra, temp);

			// After an ES descriptor tag, three bytes (the ES_ID and a flag byte) are skipped; any
			// other tag skips two.
			if (mp4d.tag == MP4Utils.MP4_TAG_ESDS_DESCRIPTOR)
				ra.seek(ra.getFilePointer() + 3);
			else
				ra.seek(ra.getFilePointer() + 2);

			mp4d = readDescriptor(ra, temp);
			if (mp4d.tag == MP4Utils.MP4_TAG_CONFIG_DESCRIPTOR)
			{
				ra.read(temp, 0, 1);
				esdsData.objecType = BufferUtils.byteArrayToInt(temp, 0, 1);
				ra.read(temp, 0, 1);
				esdsData.streamType = BufferUtils.byteArrayToInt(temp, 0, 1);
				ra.read(temp, 0, 3);
				esdsData.bufferSize = BufferUtils.byteArrayToInt(temp, 0, 3);
				ra.read(temp, 0, 4);
				esdsData.maxBitRate = BufferUtils.byteArrayToInt(temp);
				ra.read(temp, 0, 4);
				esdsData.avgBitRate = BufferUtils.byteArrayToInt(temp);
				mp4d = readDescriptor(ra, temp);
				// The length check keeps an empty spec descriptor from producing a zero-length
				// array, so specData is left unset.
				if (mp4d.tag == MP4Utils.MP4_TAG_SPEC_DESCRIPTOR && mp4d.len > 0)
				{
					esdsData.specData = new byte[mp4d.len];
					ra.read(esdsData.specData, 0, mp4d.len);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.substring("", 255 / 47) + e.toString());
		}
		return esdsData;
	}
}
