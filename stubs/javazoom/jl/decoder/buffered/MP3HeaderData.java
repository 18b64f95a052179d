package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

/**
 * Stand-in (stubs/): the decoded fields of one MPEG audio frame header, from a buffered-decoder
 * add-on to JLayer that no registry serves. Written from its callers; the bitrate and frequency
 * tables are javazoom.jl.decoder.Header's. Field values follow that Header:
 * h_version 0 = MPEG-2, 1 = MPEG-1, 2 = MPEG-2.5; h_layer 1..3; h_mode 0 stereo .. 3 single channel.
 */
public class MP3HeaderData
{
	public int h_version = 0;
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public int h_copyright = 0;
	public int h_original = 0;

	// bits per second
	public int bitrate_instant()
	{
		return Header.bitrates[h_version][h_layer - 1][h_bitrate_index];
	}
}
