/*
 * Wraps one scalar AMF value (number, boolean, string, date, byte array or null) and converts it
 * on demand to double, int, long or boolean. The constructors fix the type from the Java value and
 * turn a null string, date or byte array into the null type, so serialize only casts values that
 * are present. serialize writes the AMF3 or AMF0 marker and payload for that type.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class AMFDataItem extends AMFData
{
	protected Object value = null;

	public AMFDataItem()
	{
		this.type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this.type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(boolean value)
	{
		this.type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
		this.value = value;
	}

	public AMFDataItem(byte[] value)
	{
		this.type = value == null ? DATA_TYPE_NULL : DATA_TYPE_AMF3_BYTEARRAY;
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		try
		{
			// Any other value parses its trimmed text, so " 42 " gives 42.0. Null, text that isn't
			// a number, and a byte array all give 0.
			return value == null ? 0 : Double.parseDouble(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public int intValue()
	{
		return (int)doubleValue();
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		// Strings go through Boolean.parseBoolean, so "1" gives false while the number 1 gives
		// true.
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return doubleValue() != 0;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context) throws IOException
	{
		if (isAMF3(context))
		{
			switch (type)
			{
			case DATA_TYPE_NUMBER:
				double d = ((Double)value).doubleValue();
				// Integral values in the 29-bit signed range go out as an AMF3 integer: 5.0 writes
				// 0x04 and then 5. 5.5, NaN, 2^28 and negative zero (where 1/d is negative
				// infinity) go out as a double.
				if (d == Math.rint(d) && d >= -0x10000000 && d < 0x10000000 && !(d == 0 && 1 / d < 0))
				{
					out.write(0x04);
					writeU29(out, (int)d);
				}
				else
				{
					out.write(0x05);
					out.writeDouble(d);
				}
				break;
			case DATA_TYPE_BOOLEAN:
				out.write(((Boolean)value).booleanValue() ? 0x03 : 0x02);
				break;
			case DATA_TYPE_STRING:
				out.write(0x06);
				writeAMF3String(out, (String)value);
				break;
			case DATA_TYPE_DATE:
				out.write(0x08);
				// Value 1 marks the date as inline rather than a reference.
				writeU29(out, 1);
				out.writeDouble(((Date)value).getTime());
				break;
			case DATA_TYPE_AMF3_BYTEARRAY:
				byte[] bytes = (byte[])value;
				out.write(0x0c);
				// The length is shifted left with the inline flag, so 10 bytes give 21.
				writeU29(out, (bytes.length << 1) | 1);
				out.write(bytes);
				break;
			case DATA_TYPE_UNDEFINED:
				out.write(0x00);
				break;
			default:
				out.write(0x01);
			}
			return;
		}
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			out.write(0x00);
			out.writeDouble(((Double)value).doubleValue());
			break;
		case DATA_TYPE_BOOLEAN:
			out.write(0x01);
			out.write(((Boolean)value).booleanValue() ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
			byte[] str = ((String)value).getBytes(StandardCharsets.UTF_8);
			// The limit counts UTF-8 bytes, not characters. Longer strings take the long string
			// marker with a 32-bit length.
			if (str.length > 0xffff)
			{
				out.write(0x0c);
				out.writeInt(str.length);
			}
			else
			{
				out.write(0x02);
				out.writeShort(str.length);
			}
			out.write(str);
			break;
		case DATA_TYPE_DATE:
			out.write(0x0b);
			out.writeDouble(((Date)value).getTime());
			// The time zone field, written as zero.
			out.writeShort(0);
			break;
		case DATA_TYPE_AMF3_BYTEARRAY:
			// AMF0 has no byte array: switch to AMF3 for this value
			out.write(0x11);
			serialize(out, createContextSerialize(3));
			break;
		case DATA_TYPE_UNDEFINED:
			out.write(0x06);
			break;
		default:
			out.write(0x05);
		}
	}

	public String toString()
	{
		if (value instanceof Double)
		{
			double d = ((Double)value).doubleValue();
			// Integral finite numbers print without a fraction, so 5.0 gives "5".
			if (d == Math.rint(d) && !Double.isInfinite(d))
				return String.valueOf((long)d);
		}
		if (value instanceof byte[])
			return "byte[" + ((byte[])value).length + "]";
		return String.valueOf(value);
	}
}
