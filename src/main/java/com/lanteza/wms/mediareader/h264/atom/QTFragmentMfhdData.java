package com.lanteza.wms.mediareader.h264.atom;

/**
 * The tfhd defaults of one track in one movie fragment, and how far its truns have come.
 */
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	/**
	 * Samples of this track gathered before this traf, so sync-sample numbers continue across
	 * fragments.
	 */
	public long startSampleOffset = 0;
	/**
	 * Samples of the earlier truns of this track in the same moof.
	 */
	public long trunSampleOffset = 0;
	public boolean doFileoffset = false;
}
