/*
 * Data track of a destination; it keeps only the owning destination, and toString returns fixed
 * text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends
		TranscoderStreamDestinationBase
{

	public TranscoderStreamDestinationData(TranscoderStreamDestination dst)
	{
		this.destination = dst;
	}

	public String toString()
	{
		return Base64.substring("", 108 + 12);
	}

}
