/*
 * Mutable long wrapper, starting at 0, that lets a callee hand back a value.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderLongByReference
{
	public long value = 0;
}
