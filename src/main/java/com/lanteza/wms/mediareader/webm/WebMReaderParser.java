/*
 * Reads EBML elements from a WebMRandomAccessReaderBuffer. readVInt decodes ids and sizes,
 * parseTracks walks a span of elements and descends into Tracks, and parseTrackEntry gathers one
 * track's fields and reports them to the context's listener. Positions are the buffer's relative
 * offsets. Each element is left by seeking to the end its size gives, so unread or unknown
 * children are skipped.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.io.IOException;

/**
 * Parses the EBML track elements of a WebM stream and reports each track to the context's
 * listener.
 */
public class WebMReaderParser
{
	/**
	 * These are ids as readVInt returns them with keepMarker true, marker bits included.
	 */
	public static final long EBMLID_Tracks = 0x1654AE6BL;
	public static final long EBMLID_TrackEntry = 0xAEL;
	public static final long EBMLID_TrackNumber = 0xD7L;
	public static final long EBMLID_TrackUID = 0x73C5L;
	public static final long EBMLID_DefaultDuration = 0x23E383L;
	public static final long EBMLID_Name = 0x536EL;
	public static final long EBMLID_CodecID = 0x86L;
	public static final long EBMLID_CodecPrivate = 0x63A2L;
	public static final long EBMLID_Video = 0xE0L;
	public static final long EBMLID_PixelWidth = 0xB0L;
	public static final long EBMLID_PixelHeight = 0xBAL;
	public static final long EBMLID_FrameRate = 0x2383E3L;
	public static final long EBMLID_FlagInterlaced = 0x9AL;
	public static final long EBMLID_Audio = 0xE1L;
	public static final long EBMLID_SamplingFrequency = 0xB5L;
	public static final long EBMLID_OutputSamplingFrequency = 0x78B5L;
	public static final long EBMLID_Channels = 0x9FL;
	public static final long EBMLID_BitDepth = 0x6264L;
	public static final long EBML_UNKNOWN_SIZE = -1;

	/**
	 * Reads an EBML variable length integer. An id keeps its length marker bits, a size loses
	 * them; a size with all value bits set is unknown (-1).
	 */
	public static long readVInt(WebMRandomAccessReaderBuffer reader, boolean keepMarker) throws IOException
	{
		int first = reader.read();
		int len = 1;
		// The leading zero bits of the first byte give the total length: 0x1A has three, so the
		// value takes four bytes. A zero first byte throws.
		while (len <= 8 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		if (len > 8)
			throw new IOException("Invalid EBML length byte: " + first);
		long value = keepMarker ? first : (first & (0xFF >> len));
		// For a one-byte size, 0xFF leaves value 0x7F, which equals 0xFF >> 1, so it starts as all
		// ones and is returned as unknown.
		boolean allOnes = value == (0xFF >> len);
		for (int i = 1; i < len; i++)
		{
			int b = reader.read();
			allOnes &= b == 0xFF;
			value = (value << 8) | b;
		}
		if (!keepMarker && allOnes)
			return EBML_UNKNOWN_SIZE;
		return value;
	}

	public static long readUnsigned(WebMRandomAccessReaderBuffer reader, int len) throws IOException
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | reader.read();
		return value;
	}

	public static double readFloat(WebMRandomAccessReaderBuffer reader, int len) throws IOException
	{
		if (len == 4)
			return Float.intBitsToFloat((int)readUnsigned(reader, 4));
		if (len == 8)
			return Double.longBitsToDouble(readUnsigned(reader, 8));
		// Lengths other than 4 or 8 are skipped and read as 0.
		reader.readBytes(len);
		return 0;
	}

	/**
	 * Parses the elements that start within length bytes of the reader's position: a Tracks
	 * element is entered, each TrackEntry is reported, anything else is skipped.
	 */
	public static void parseTracks(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long length) throws IOException
	{
		long start = reader.getFilePointer();
		long end = reader.length();
		// Stops at the buffer end or once length bytes past the start have been consumed,
		// whichever comes first.
		while (reader.getFilePointer() < end && reader.getFilePointer() - start < length)
		{
			long id = readVInt(reader, true);
			long size = readVInt(reader, false);
			// Element ends are capped at the buffer end, and an unknown size runs to that end.
			long dataEnd = size == EBML_UNKNOWN_SIZE ? end : Math.min(end, reader.getFilePointer() + size);
			if (id == EBMLID_Tracks)
				parseTracks(reader, context, dataEnd - reader.getFilePointer());
			else if (id == EBMLID_TrackEntry)
				parseTrackEntry(reader, context, id, dataEnd);
			// Seeking to the element end, whatever was read, keeps the walk aligned on the next
			// sibling.
			reader.seek(dataEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer reader, WebMReaderContext context, long ebmlId, long end) throws IOException
	{
		long entryStart = reader.getFilePointer();
		long uid = 0;
		long defaultDuration = 0;
		String name = null;
		String codecId = null;
		byte[] codecPrivate = null;
		boolean hasVideo = false;
		long pixelWidth = 0;
		long pixelHeight = 0;
		double fps = 0;
		boolean isInterlaced = false;
		boolean hasAudio = false;
		// These defaults remain when the entry lacks the element: 8000 Hz and one channel.
		double samplingFrequency = 8000;
		double outputSamplingFrequency = 0;
		long channels = 1;
		long bitDepth = 0;

		while (reader.getFilePointer() < end)
		{
			long id = readVInt(reader, true);
			int size = (int)readVInt(reader, false);
			// An unknown size is -1 after the cast, and the element then runs to the entry end.
			long dataEnd = size < 0 ? end : reader.getFilePointer() + size;
			if (id == EBMLID_TrackUID)
				uid = readUnsigned(reader, size);
			else if (id == EBMLID_DefaultDuration)
				defaultDuration = readUnsigned(reader, size);
			else if (id == EBMLID_Name)
				name = new String(reader.readBytes(size), "UTF-8");
			else if (id == EBMLID_CodecID)
				codecId = new String(reader.readBytes(size), "US-ASCII");
			else if (id == EBMLID_CodecPrivate)
				codecPrivate = reader.readBytes(size);
			else if (id == EBMLID_Video || id == EBMLID_Audio)
			{
				// Video and Audio share one child loop. The flags only record which kinds were
				// seen, so fields of either kind land in the same variables.
				hasVideo |= id == EBMLID_Video;
				hasAudio |= id == EBMLID_Audio;
				while (reader.getFilePointer() < dataEnd)
				{
					long subId = readVInt(reader, true);
					int subSize = (int)readVInt(reader, false);
					long subEnd = reader.getFilePointer() + subSize;
					if (subId == EBMLID_PixelWidth)
						pixelWidth = readUnsigned(reader, subSize);
					else if (subId == EBMLID_PixelHeight)
						pixelHeight = readUnsigned(reader, subSize);
					else if (subId == EBMLID_FrameRate)
						fps = readFloat(reader, subSize);
					else if (subId == EBMLID_FlagInterlaced)
						isInterlaced = readUnsigned(reader, subSize) == 1;
					else if (subId == EBMLID_SamplingFrequency)
						samplingFrequency = readFloat(reader, subSize);
					else if (subId == EBMLID_OutputSamplingFrequency)
						outputSamplingFrequency = readFloat(reader, subSize);
					else if (subId == EBMLID_Channels)
						channels = readUnsigned(reader, subSize);
					else if (subId == EBMLID_BitDepth)
						bitDepth = readUnsigned(reader, subSize);
					reader.seek(subEnd);
				}
			}
			reader.seek(dataEnd);
		}

		WebMReaderParserNotifyBase listener = context.getParserListener();
		// Without a listener nothing is reported and the entry bytes are not reread.
		if (listener == null)
			return;
		if (hasVideo)
			listener.onTrackVideo(ebmlId, uid, pixelWidth, pixelHeight, null, fps, isInterlaced);
		if (hasAudio)
			listener.onTrackAudio(samplingFrequency, outputSamplingFrequency == 0 ? samplingFrequency : outputSamplingFrequency, channels, bitDepth);
		// Rereads the entry body, from its first child to end, as the raw bytes given to onTrack
		// after the video and audio reports.
		reader.seek(entryStart);
		byte[] decoderConfig = reader.readBytes((int)(end - entryStart));
		listener.onTrack(ebmlId, uid, decoderConfig, defaultDuration, name, codecId, codecPrivate);
	}
}
