package javazoom.jl.decoder;

/**
 * Stand-in (stubs/): the MPEG audio frame header of the JLayer build the program was written
 * against (it has samples_per_frame() and getSyncHeader(byte[]), which JLayer 1.0.1 lacks). It
 * takes the place of JLayer's Header; written from its callers (called members only). Version
 * numbers as in JLayer: 0 = MPEG-2, 1 = MPEG-1, 2 = MPEG-2.5; layer() is 1..3; mode() 0 stereo,
 * 1 joint stereo, 2 dual channel, 3 single channel.
 */
public final class Header
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	// bits per second by [version][layer - 1][bitrate index]
	public static final int[][][] bitrates = {
		{{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
		 {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
		 {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}},
		{{0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000, 0},
		 {0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000, 0},
		 {0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 0}},
		{{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
		 {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
		 {0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}}};

	// Hz by [version][sample frequency index]
	public static final int[][] frequencies = {{22050, 24000, 16000, 1}, {44100, 48000, 32000, 1}, {11025, 12000, 8000, 1}};

	// bytes of the frame after its 4-byte header
	public int framesize = 0;

	private int syncHeader = 0;
	private int version = MPEG1;
	private int layer = 3;
	private int bitrateIndex = 0;
	private int frequencyIndex = 0;
	private int padding = 0;
	private int mode = 0;
	boolean vbr = false;
	int vbrFrames = 0;

	// true if the 32 bits are a valid frame header; the fields then hold it
	boolean parse(int header)
	{
		int versionBits = (header >>> 19) & 3;
		int layerBits = (header >>> 17) & 3;
		int bitrateBits = (header >>> 12) & 15;
		int frequencyBits = (header >>> 10) & 3;
		if ((header & 0xffe00000) != 0xffe00000 || versionBits == 1 || layerBits == 0 || bitrateBits == 0 || bitrateBits == 15 || frequencyBits == 3)
			return false;
		syncHeader = header;
		version = versionBits == 3 ? MPEG1 : (versionBits == 2 ? MPEG2_LSF : MPEG25_LSF);
		layer = 4 - layerBits;
		bitrateIndex = bitrateBits;
		frequencyIndex = frequencyBits;
		padding = (header >>> 9) & 1;
		mode = (header >>> 6) & 3;
		framesize = frameLength(padding) - 4;
		return true;
	}

	private int frameLength(int pad)
	{
		int br = bitrate();
		int f = frequency();
		if (layer == 1)
			return (12 * br / f + pad) * 4;
		if (layer == 3 && version != MPEG1)
			return 72 * br / f + pad;
		return 144 * br / f + pad;
	}

	public int version()
	{
		return version;
	}

	public int layer()
	{
		return layer;
	}

	public int mode()
	{
		return mode;
	}

	public int frequency()
	{
		return frequencies[version][frequencyIndex];
	}

	public int bitrate()
	{
		return bitrates[version][layer - 1][bitrateIndex];
	}

	public int samples_per_frame()
	{
		if (layer == 1)
			return 384;
		return layer == 3 && version != MPEG1 ? 576 : 1152;
	}

	// true when a Xing/VBRI header in the first frame says the bitrate varies
	public boolean vbr()
	{
		// Nothing in this stub sets vbr or vbrFrames, so this stays false unless code in the
		// package sets it; JLayer's Header sets it when it finds a Xing or VBRI header in the
		// frame it reads.
		return vbr;
	}

	// the frame count of the Xing/VBRI header, else the stream size over the frame length
	public int max_number_of_frames(int streamsize)
	{
		if (vbrFrames > 0)
			return vbrFrames;
		int length = frameLength(0);
		return length > 0 ? streamsize / length : 0;
	}

	// the 4 header bytes as read
	public void getSyncHeader(byte[] buf)
	{
		buf[0] = (byte)(syncHeader >>> 24);
		buf[1] = (byte)(syncHeader >>> 16);
		buf[2] = (byte)(syncHeader >>> 8);
		buf[3] = (byte)syncHeader;
	}
}
