/*
 * Holds parsed header fields for a track fragment. The value -1 marks an optional field as absent.
 * toString prints the version, flags and track id every time, and each optional field only when it
 * is present.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	/**
	 * These optional fields are package-private, unlike the public fields above.
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}
	
	public String toString()
	{
		// Each present field is printed as its label, its value and a trailing space. For example,
		// a defaultSampleSize of 500 adds the label then "500 ". Absent fields add an empty
		// string. Sample flags use their own format string.
		return String.format(Base64.substring("", 49*27),		
				version, flags, trackId,
				(baseDataOffset == -1 ? "" : (FileChunk.toString(53*41, "")+baseDataOffset+" ")),
				(sampleDescriptionIndex == -1 ? "" : (Base64.substring("", 38 - -11)+sampleDescriptionIndex+" ")),
				(defaultSampleDuration == -1 ? "" : (FileChunk.toString(387/67, "")+defaultSampleDuration+" ")),
				(defaultSampleSize == -1 ? "" : (Base64.substring("", 50+77)+defaultSampleSize+" ")),
				(defaultSampleFlags == -1 ? "" : (String.format(Base64.substring("", 71+123), defaultSampleFlags)))
				);		
	}
	
}
