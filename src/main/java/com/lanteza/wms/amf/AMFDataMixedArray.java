package com.lanteza.wms.amf;

// AMF0 ECMA array / AMF3 associative array: keyed members like an object
public class AMFDataMixedArray extends AMFDataObj
{
	/**
	 * Only the type differs from AMFDataObj, and it selects the 0x08 and 0x09 encodings.
	 */
	public AMFDataMixedArray()
	{
		this.type = DATA_TYPE_MIXED_ARRAY;
	}

}
