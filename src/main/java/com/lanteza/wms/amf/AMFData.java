/*
 * Base type for AMF values plus the static codec that turns wire bytes back into them. serialize
 * wraps a subclass's stream writer to produce a byte array, while deserializeInnerObject reads
 * AMF0 and deserializeAMF3 reads AMF3. Both record decoded objects, strings and traits in the
 * shared context so that later reference markers can point back to them, and the U29 and string
 * helpers serve both directions.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

// base of the AMF0/AMF3 values; the type numbers are the AMF0 markers
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_AMF3_BYTEARRAY = 12;
	public static final int DATA_TYPE_LIST = 99;

	protected int type = DATA_TYPE_NULL;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context) throws IOException;

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			serialize(new DataOutputStream(bout), context);
			return bout.toByteArray();
		}
		catch (IOException e)
		{
			// ByteArrayOutputStream does not throw, so this catches only an IOException thrown by
			// a subclass writer; the caller then gets null.
			return null;
		}
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	// values that AMF0 cannot carry as well as AMF3 make the encoder switch
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		int t = data.getType();
		return t == DATA_TYPE_OBJECT || t == DATA_TYPE_MIXED_ARRAY || t == DATA_TYPE_ARRAY || t == DATA_TYPE_AMF3_BYTEARRAY;
	}

	// reads one AMF0 value; marker 0x11 switches to one AMF3 value
	public static AMFData deserializeInnerObject(ByteBuffer in, AMFDataContextDeserialize context)
	{
		int marker = in.get() & 0xff;
		switch (marker)
		{
		case 0x00:
			return new AMFDataItem(in.getDouble());
		case 0x01:
			return new AMFDataItem(in.get() != 0);
		case 0x02:
			// Short strings carry an unsigned 16-bit length, up to 65535 bytes; marker 0x0c uses a
			// 32-bit length.
			return new AMFDataItem(readString(in, in.getShort() & 0xffff));
		case 0x0c:
			return new AMFDataItem(readString(in, in.getInt()));
		case 0x03:
		case 0x10:
		{
			// Typed objects carry a class name first; it is read and dropped, so the result is an
			// ordinary AMFDataObj.
			if (marker == 0x10)
				readString(in, in.getShort() & 0xffff);
			AMFDataObj obj = new AMFDataObj();
			// Registered before its properties are read, so a nested 0x07 reference can point back
			// to an enclosing object.
			context.amf0Objects.add(obj);
			readAMF0Properties(in, context, obj);
			return obj;
		}
		case 0x08:
		{
			AMFDataMixedArray arr = new AMFDataMixedArray();
			context.amf0Objects.add(arr);
			// The element count is skipped; entries end with the same empty key and 0x09
			// terminator as an object.
			in.getInt();
			readAMF0Properties(in, context, arr);
			return arr;
		}
		case 0x0a:
		{
			AMFDataArray arr = new AMFDataArray();
			context.amf0Objects.add(arr);
			int count = in.getInt();
			for (int i = 0; i < count; i++)
				arr.add(deserializeInnerObject(in, context));
			return arr;
		}
		case 0x07:
			// Indexes the objects, mixed arrays and arrays decoded so far in this context, from 0
			// in the order they began; dates are not counted.
			return context.amf0Objects.get(in.getShort() & 0xffff);
		case 0x0b:
		{
			double ms = in.getDouble();
			// The 16-bit time zone is read and ignored; the date comes from the milliseconds
			// alone.
			in.getShort();
			return new AMFDataItem(new Date((long)ms));
		}
		case 0x06:
		{
			AMFDataItem item = new AMFDataItem();
			item.type = DATA_TYPE_UNDEFINED;
			return item;
		}
		case 0x11:
			return deserializeAMF3(in, context);
		case 0x05:
			return new AMFDataItem();
		}
		throw new IllegalArgumentException("AMF0 marker " + marker);
	}

	private static void readAMF0Properties(ByteBuffer in, AMFDataContextDeserialize context, AMFDataObj obj)
	{
		while (true)
		{
			String key = readString(in, in.getShort() & 0xffff);
			// The terminator is an empty key followed by 0x09; get(position) peeks without
			// consuming, so an empty key before any other value is kept as an ordinary property.
			if (key.length() == 0 && (in.get(in.position()) & 0xff) == 0x09)
			{
				in.get();
				break;
			}
			obj.put(key, deserializeInnerObject(in, context));
		}
	}

	public static AMFData deserializeAMF3(ByteBuffer in, AMFDataContextDeserialize context)
	{
		int marker = in.get() & 0xff;
		switch (marker)
		{
		case 0x00:
		{
			AMFDataItem item = new AMFDataItem();
			item.type = DATA_TYPE_UNDEFINED;
			return item;
		}
		case 0x01:
			return new AMFDataItem();
		case 0x02:
			return new AMFDataItem(false);
		case 0x03:
			return new AMFDataItem(true);
		case 0x04:
		{
			int v = readU29(in);
			// AMF3 integers are 29-bit signed: bit 28 set means negative, so 0x1fffffff becomes
			// -1.
			if ((v & 0x10000000) != 0)
				v |= 0xe0000000;
			return new AMFDataItem((double)v);
		}
		case 0x05:
			return new AMFDataItem(in.getDouble());
		case 0x06:
		case 0x07:
		// String, XML document and XML markers all decode the same way, into a string item.
		case 0x0b:
			return new AMFDataItem(readAMF3String(in, context));
		case 0x08:
		{
			int ref = readU29(in);
			// Low bit 0 means a reference: the remaining bits index amf3Objects, which dates, byte
			// arrays, arrays and objects share.
			if ((ref & 1) == 0)
				return (AMFData)context.amf3Objects.get(ref >> 1);
			AMFDataItem item = new AMFDataItem(new Date((long)in.getDouble()));
			context.amf3Objects.add(item);
			return item;
		}
		case 0x0c:
		{
			int ref = readU29(in);
			if ((ref & 1) == 0)
				return (AMFData)context.amf3Objects.get(ref >> 1);
			byte[] bytes = new byte[ref >> 1];
			in.get(bytes);
			AMFDataByteArray item = new AMFDataByteArray(bytes);
			context.amf3Objects.add(item);
			return item;
		}
		case 0x09:
		{
			int ref = readU29(in);
			if ((ref & 1) == 0)
				return (AMFData)context.amf3Objects.get(ref >> 1);
			int count = ref >> 1;
			AMFDataMixedArray mixed = null;
			int index = context.amf3Objects.size();
			// A null placeholder reserves this array's index before its members are decoded, so
			// members get later indexes; it is replaced at the end.
			context.amf3Objects.add(null);
			while (true)
			{
				String key = readAMF3String(in, context);
				// Associative keys come first and end with an empty string; a mixed array is built
				// only if at least one is present, else a plain AMFDataArray, with dense entries
				// keyed "0", "1" and so on.
				if (key.length() == 0)
					break;
				if (mixed == null)
					mixed = new AMFDataMixedArray();
				mixed.put(key, deserializeAMF3(in, context));
			}
			AMFData ret;
			if (mixed == null)
			{
				AMFDataArray arr = new AMFDataArray();
				for (int i = 0; i < count; i++)
					arr.add(deserializeAMF3(in, context));
				ret = arr;
			}
			else
			{
				for (int i = 0; i < count; i++)
					mixed.put(String.valueOf(i), deserializeAMF3(in, context));
				ret = mixed;
			}
			context.amf3Objects.set(index, ret);
			return ret;
		}
		case 0x0a:
		{
			int ref = readU29(in);
			if ((ref & 1) == 0)
				return (AMFData)context.amf3Objects.get(ref >> 1);
			String[] names;
			boolean dynamic;
			// Bit 1 clear means a traits reference: ref >> 2 indexes traits saved from an earlier
			// object.
			if ((ref & 2) == 0)
			{
				names = context.amf3Traits.get(ref >> 2);
				dynamic = context.amf3TraitsDynamic.get(ref >> 2).booleanValue();
			}
			else
			{
				if ((ref & 4) != 0)
					throw new IllegalArgumentException("AMF3 externalizable object");
				// Inline traits: bit 3 flags dynamic members, ref >> 4 is the sealed name count,
				// and the class name is read and dropped. For ref 0x1b, 27 is 11011, so dynamic
				// with one sealed name.
				dynamic = (ref & 8) != 0;
				readAMF3String(in, context);
				names = new String[ref >> 4];
				for (int i = 0; i < names.length; i++)
					names[i] = readAMF3String(in, context);
				context.amf3Traits.add(names);
				context.amf3TraitsDynamic.add(Boolean.valueOf(dynamic));
			}
			AMFDataObj obj = new AMFDataObj();
			context.amf3Objects.add(obj);
			for (int i = 0; i < names.length; i++)
				obj.put(names[i], deserializeAMF3(in, context));
			// Dynamic members follow the sealed ones as key and value pairs until an empty key.
			while (dynamic)
			{
				String key = readAMF3String(in, context);
				if (key.length() == 0)
					break;
				obj.put(key, deserializeAMF3(in, context));
			}
			return obj;
		}
		}
		throw new IllegalArgumentException("AMF3 marker " + marker);
	}

	static String readString(ByteBuffer in, int len)
	{
		byte[] bytes = new byte[len];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static int readU29(ByteBuffer in)
	{
		int value = 0;
		// Up to three bytes give 7 bits each while the high bit says more follow, and a fourth
		// gives a full 8 bits, for 29 in all: 0x81 0x00 gives 128.
		for (int i = 0; i < 3; i++)
		{
			int b = in.get() & 0xff;
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				return value;
		}
		return (value << 8) | (in.get() & 0xff);
	}

	static String readAMF3String(ByteBuffer in, AMFDataContextDeserialize context)
	{
		int ref = readU29(in);
		if ((ref & 1) == 0)
			return context.amf3Strings.get(ref >> 1);
		String str = readString(in, ref >> 1);
		// The empty string is never added to the table, so it cannot be referenced and string
		// indexes skip it.
		if (str.length() > 0)
			context.amf3Strings.add(str);
		return str;
	}

	static void writeU29(DataOutputStream out, int value) throws IOException
	{
		// Keeps 29 bits, so a negative int goes out in 29-bit two's complement, which the 0x04
		// decoder sign-extends back.
		value &= 0x1fffffff;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write((value >> 7) | 0x80);
			out.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			out.write((value >> 14) | 0x80);
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else
		{
			// The first three bytes carry 7 bits each and the last a full 8, matching readU29:
			// 0x200000 is written 80 C0 80 00.
			out.write((value >> 22) | 0x80);
			out.write(((value >> 15) & 0x7f) | 0x80);
			out.write(((value >> 8) & 0x7f) | 0x80);
			out.write(value & 0xff);
		}
	}

	static void writeAMF3String(DataOutputStream out, String str) throws IOException
	{
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		// Always writes the inline form with low bit 1, never a string reference.
		writeU29(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}

	static void writeAMF0Key(DataOutputStream out, String str) throws IOException
	{
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	static boolean isAMF3(AMFDataContextSerialize context)
	{
		// Only object encoding 3 selects AMF3; a null context means AMF0.
		return context != null && context.getObjectEncoding() == 3;
	}
}
