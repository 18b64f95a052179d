package com.lanteza.wms.amf;

// an AMF3 ByteArray value
public class AMFDataByteArray extends AMFDataItem
{
	/**
	 * A null array gives type DATA_TYPE_NULL through the AMFDataItem constructor.
	 */
	public AMFDataByteArray(byte[] value)
	{
		super(value);
	}
}
