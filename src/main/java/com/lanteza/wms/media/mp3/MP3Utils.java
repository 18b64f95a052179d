package com.lanteza.wms.media.mp3;

/**
 * MPEG audio (MP3) frame headers: the 32-bit header that begins every frame of MPEG-1, MPEG-2
 * and MPEG-2.5 layer I, II and III audio.
 */
public class MP3Utils
{
	// kbps by [MPEG-1 ? 0 : 1][layer - 1][bitrate index]
	private static final int[][][] BITRATES = {
		{
			{0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
			{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
		},
		{
			{0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
			{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}
		}
	};

	// Hz by [version bits][sample rate index]; version bits 0: MPEG-2.5, 2: MPEG-2, 3: MPEG-1
	private static final int[][] SAMPLE_RATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};

	private static int header(byte[] buf, int offset)
	{
		// Big-endian, so the four bytes from offset must exist.
		return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16) | ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
	}

	public static boolean isValidHeader(int header)
	{
		// Sync is the top 11 bits. This rejects the reserved version (1), the reserved layer (0),
		// bitrate indexes 0 (free format) and 15, and sample rate index 3.
		return (header & 0xffe00000) == 0xffe00000
			&& ((header >> 19) & 3) != 1
			&& ((header >> 17) & 3) != 0
			&& ((header >> 12) & 15) != 0
			&& ((header >> 12) & 15) != 15
			&& ((header >> 10) & 3) != 3;
	}

	/**
	 * @return 1, 2 or 3
	 */
	public static int getLayer(int header)
	{
		// Layer bits 3, 2, 1 map to layers I, II, III.
		return 4 - ((header >> 17) & 3);
	}

	public static int getBitrate(int header)
	{
		int version = (header >> 19) & 3;
		// MPEG-2 and MPEG-2.5 share the second table. Example: MPEG-1 layer III, index 9 gives
		// 128000.
		return BITRATES[version == 3 ? 0 : 1][getLayer(header) - 1][(header >> 12) & 15] * 1000;
	}

	public static int getSampleRate(int header)
	{
		// Row 1 is the reserved version, which valid headers never reach.
		return SAMPLE_RATES[(header >> 19) & 3][(header >> 10) & 3];
	}

	public static int getChannels(int header)
	{
		// Channel mode 3 is mono; all other modes count as two channels.
		return ((header >> 6) & 3) == 3 ? 1 : 2;
	}

	public static int getSamplesPerFrame(int header)
	{
		int layer = getLayer(header);
		if (layer == 1)
			return 384;
		// Layer III frames of MPEG-2 and MPEG-2.5 hold half the samples of MPEG-1.
		if (layer == 3 && ((header >> 19) & 3) != 3)
			return 576;
		return 1152;
	}

	/**
	 * Frame length in bytes, header included.
	 */
	public static int getFrameSize(int header)
	{
		int padding = (header >> 9) & 1;
		int bitrate = getBitrate(header);
		int sampleRate = getSampleRate(header);
		if (getLayer(header) == 1)
			return (12 * bitrate / sampleRate + padding) * 4;
		// Example: MPEG-1 layer III, 128 kbps, 44100 Hz: 144 * 128000 / 44100 = 417, or 418 with
		// padding.
		return getSamplesPerFrame(header) / 8 * bitrate / sampleRate + padding;
	}

	/**
	 * Layer of the first frame header in the data, -1 if there is none.
	 */
	public static int getLayer(byte[] buf, int offset, int len)
	{
		// Scans byte by byte, and only where all four header bytes lie inside the range.
		for (int i = offset; i + 4 <= offset + len; i++)
		{
			int header = header(buf, i);
			if (isValidHeader(header))
				return getLayer(header);
		}
		return -1;
	}

	/**
	 * MPEG-4 audio object type of an MPEG audio layer: 32, 33 or 34 for layer I, II or III.
	 */
	public static int layerToObjectType(int layer)
	{
		return 31 + layer;
	}

	/**
	 * Finds where the first whole frame begins: a valid header that the next header, one frame
	 * further, confirms (up to three frames where the data reaches). Headers of the given bitrate
	 * (bits per second, 0 or less for any) are tried first.
	 *
	 * @return offset from the start of the data, -1 if no frame is found
	 */
	public static int decodeFirstChunkMP3(byte[] buf, int offset, int len, int bitrate)
	{
		// Pass 0 runs only for a positive bitrate; pass 1 accepts any bitrate.
		for (int pass = bitrate > 0 ? 0 : 1; pass < 2; pass++)
		{
			for (int i = offset; i + 4 <= offset + len; i++)
			{
				int header = header(buf, i);
				if (!isValidHeader(header) || (pass == 0 && getBitrate(header) != bitrate))
					continue;
				int pos = i;
				int frames = 0;
				while (frames < 3)
				{
					// Each step uses the current frame's own size, since bitrate and padding may
					// vary.
					int next = pos + getFrameSize(header);
					if (next + 4 > offset + len)
						break;
					int nextHeader = header(buf, next);
					// The mask keeps sync, version, layer and sample rate; protection, bitrate,
					// padding and channel bits may differ.
					if (!isValidHeader(nextHeader) || (nextHeader & 0xfffe0c00) != (header & 0xfffe0c00))
					{
						// One mismatch rejects this start, even after earlier frames matched.
						frames = -1;
						break;
					}
					pos = next;
					header = nextHeader;
					frames++;
				}
				// At least one following header must confirm. A header with no room after it for
				// the next one is never accepted.
				if (frames > 0)
					return i - offset;
			}
		}
		return -1;
	}

	public static int decodeFirstChunkMP3(byte[] buf, int offset, long len, int bitrate)
	{
		return decodeFirstChunkMP3(buf, offset, (int)len, bitrate);
	}

	/**
	 * An MPEGLAYER3WAVEFORMAT (WAVEFORMATEX with the MP3 extension, little endian) for a frame
	 * header; null if the header is not valid.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] frameHeader)
	{
		// Needs at least four bytes in frameHeader.
		int header = header(frameHeader, 0);
		if (!isValidHeader(header))
			return null;
		byte[] wfx = new byte[30];
		putLE(wfx, 0, getLayer(header) == 3 ? 0x55 : 0x50, 2);
		putLE(wfx, 2, getChannels(header), 2);
		putLE(wfx, 4, getSampleRate(header), 4);
		// Average bytes per second is the bitrate divided by 8.
		putLE(wfx, 8, getBitrate(header) / 8, 4);
		putLE(wfx, 12, 1, 2);
		putLE(wfx, 14, 0, 2);
		// 12 extension bytes follow the 18-byte WAVEFORMATEX, making the 30-byte array.
		putLE(wfx, 16, 12, 2);
		putLE(wfx, 18, 1, 2);
		putLE(wfx, 20, 2, 4);
		// Block size is this header's frame size, so its padding bit counts.
		putLE(wfx, 24, getFrameSize(header), 2);
		putLE(wfx, 26, 1, 2);
		putLE(wfx, 28, 1393, 2);
		return wfx;
	}

	private static void putLE(byte[] buf, int offset, int value, int len)
	{
		// Little endian, low byte first.
		for (int i = 0; i < len; i++)
			buf[offset + i] = (byte)(value >> (8 * i));
	}
}
