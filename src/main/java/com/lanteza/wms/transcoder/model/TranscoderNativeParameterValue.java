package com.lanteza.wms.transcoder.model;

/**
 * A setting handed to the native encoder or decoder: its index, its data type (1 integer, 2 floating point,
 * 3 text, 4 on/off; an array of dataArrLength integers when that is above zero) and its value.
 */
public class TranscoderNativeParameterValue
{
	/**
	 * toParamValue copies the index, type and array length from its holder, and fills only the
	 * value field for that type.
	 */
	public int settingIndex = 0;
	public int dataType = 0;
	public int dataArrLength = 0;
	public long longValue = 0;
	public double doubleValue = 0.0;
	public String stringValue = null;
	public long[] arrayValue = null;
}
