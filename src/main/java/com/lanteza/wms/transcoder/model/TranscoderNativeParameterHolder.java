/*
 * Describes one native setting. Names and a description are kept here, while the data type, array
 * length and values come from TranscoderNativeParameterValue. Type codes 1 to 4 mean integer,
 * double, string and boolean. toParamValue parses configured text into a new value object that
 * carries this setting's index, type and array length.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Arrays;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public String dataTypeToString()
	{
		String name = "unknown";
		switch(dataType)
		{
			case 1:
				name = "integer";
				break;
			case 2:
				name = "double";
				break;
			case 3:
				name = "string";
				break;
			case 4:
				name = "boolean";
				break;
		}
		// An array length above zero is appended, so code 1 with length 3 gives integer[3]; codes
		// that match no case give unknown.
		return dataArrLength > 0 ? name + "[" + dataArrLength + "]" : name;
	}

	public String valueToString()
	{
		if (dataArrLength > 0)
			return Arrays.toString(arrayValue);
		switch(dataType)
		{
			case 2:
				return Double.toString(doubleValue);
			case 3:
				return stringValue;
			case 4:
				// Booleans are held in longValue, and any non-zero value prints as true.
				return longValue != 0 ? "true" : "false";
			default:
				return Long.toString(longValue);
		}
	}

	/**
	 * Parses a configured value for this setting; returns null where it does not fit the data type.
	 */
	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		value.settingIndex = settingIndex;
		value.dataType = dataType;
		value.dataArrLength = dataArrLength;
		// Null input is treated as an empty string, which fails to parse for the integer and
		// double codes and so returns null.
		String str = valueStr == null ? "" : valueStr.trim();
		try
		{
			if (dataArrLength > 0)
			{
				String[] parts = str.split(",");
				value.arrayValue = new long[dataArrLength];
				// Missing entries stay 0 and extra ones are ignored. For length 3, the text 5,6
				// gives [5, 6, 0] and 1,2,3,4 gives [1, 2, 3]. A non-number anywhere makes the
				// whole result null.
				for (int i = 0; i < dataArrLength && i < parts.length; i++)
					value.arrayValue[i] = Long.parseLong(parts[i].trim());
				return value;
			}
			switch(dataType)
			{
				case 1:
					value.longValue = Long.parseLong(str);
					break;
				case 2:
					value.doubleValue = Double.parseDouble(str);
					break;
				case 3:
					value.stringValue = str;
					break;
				case 4:
					// Only "true" in any letter case, or "1", counts as true. Any other text gives
					// 0 rather than null.
					value.longValue = (str.equalsIgnoreCase("true") || str.equals("1")) ? 1 : 0;
					break;
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return value;
	}
}
