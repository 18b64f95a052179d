/*
 * Encode session for a data stream; it adds nothing to its base.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataEncode extends TranscoderSessionEncodeBase
{
	public TranscoderSessionDataEncode(String name)
	{
		super(name);
	}
}
