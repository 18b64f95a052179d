package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/**
 * Stand-in (stubs/): MPEG audio frame header sync and decoding on a byte buffer, from a
 * buffered-decoder add-on to JLayer that no registry serves. Written from its callers (called
 * members only); the bitrate and frequency tables are those of javazoom.jl.decoder.Header.
 */
public class MP3BufferedDecoder
{
	// the 32-bit header in buf[0..3] if it is a valid frame header, else 0
	public static int syncHeader(byte syncMode, byte[] buf, MP3HeaderData h)
	{
		if (buf == null || buf.length < 4)
			return 0;
		int header = ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
		if ((header & 0xffe00000) != 0xffe00000)
			return 0;
		if (((header >>> 19) & 3) == 1 || ((header >>> 17) & 3) == 0)
			return 0;
		if (((header >>> 12) & 15) == 15 || ((header >>> 10) & 3) == 3)
			return 0;
		return header;
	}

	public static void decodeHeader(int header, int syncMode, MP3HeaderData h)
	{
		int versionBits = (header >>> 19) & 3;
		h.h_version = versionBits == 3 ? Header.MPEG1 : (versionBits == 2 ? Header.MPEG2_LSF : Header.MPEG25_LSF);
		h.h_layer = 4 - ((header >>> 17) & 3);
		h.h_protection_bit = (header >>> 16) & 1;
		h.h_bitrate_index = (header >>> 12) & 15;
		h.h_sample_frequency = (header >>> 10) & 3;
		h.h_padding_bit = (header >>> 9) & 1;
		h.h_mode = (header >>> 6) & 3;
		h.h_mode_extension = (header >>> 4) & 3;
		h.h_copyright = (header >>> 3) & 1;
		h.h_original = (header >>> 2) & 1;
	}

	// sample rate in Hz
	public static int frequency(MP3HeaderData h)
	{
		return Header.frequencies[h.h_version][h.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData h)
	{
		if (h.h_layer == 1)
			return 384;
		if (h.h_layer == 3 && h.h_version != Header.MPEG1)
			return 576;
		return 1152;
	}

	// the frame's size in bytes less its 4-byte header
	public static int calculateFrameSize(MP3HeaderData h)
	{
		int bitrate = h.bitrate_instant();
		int frequency = frequency(h);
		if (frequency <= 0)
			return 0;
		int size;
		if (h.h_layer == 1)
			size = (12 * bitrate / frequency + h.h_padding_bit) * 4;
		else if (h.h_layer == 3 && h.h_version != Header.MPEG1)
			size = 72 * bitrate / frequency + h.h_padding_bit;
		else
			size = 144 * bitrate / frequency + h.h_padding_bit;
		return size - 4;
	}
}
