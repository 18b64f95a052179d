/*
 * Audio packetizer base whose constructor only overrides the inherited baseType string.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase {
	public RTPPacketizerAudioBase()
	{
		baseType = FileChunk.toString(5 * 29, "");
	}
	
}
