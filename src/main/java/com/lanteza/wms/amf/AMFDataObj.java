/*
 * Holds named AMF values in insertion order. They are written as an AMF0 object or ECMA array, or
 * as an AMF3 anonymous dynamic object or associative array, depending on the type and the context.
 * The number and boolean getters give 0 or false when a key is missing or doesn't hold an
 * AMFDataItem.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * LinkedHashMap keeps insertion order, which fixes both index access and the order in which
	 * members are written.
	 */
	protected Map<String, AMFData> members = new LinkedHashMap<String, AMFData>();

	public AMFDataObj()
	{
		this.type = DATA_TYPE_OBJECT;
	}

	public Object getValue()
	{
		return members;
	}

	public void put(String key, AMFData value)
	{
		members.put(key, value == null ? new AMFDataItem() : value);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, Date value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		// Index lookup copies the key list on every call, so looping over all indexes costs time
		// quadratic in size.
		return members.get(getKey(index));
	}

	public String getKey(int index)
	{
		return getKeys().get(index);
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(members.keySet());
	}

	public AMFData remove(String key)
	{
		return members.remove(key);
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public int size()
	{
		return members.size();
	}

	public String getString(String key)
	{
		AMFData data = get(key);
		// Gives null both for a missing key and for a member whose value is null.
		return data == null || data.getValue() == null ? null : data.toString();
	}

	public double getDouble(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).doubleValue() : 0;
	}

	public int getInt(String key)
	{
		return (int)getDouble(key);
	}

	public long getLong(String key)
	{
		return (long)getDouble(key);
	}

	public boolean getBoolean(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem && ((AMFDataItem)data).booleanValue();
	}

	public AMFDataObj getObject(String key)
	{
		return (AMFDataObj)get(key);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context) throws IOException
	{
		if (isAMF3(context))
		{
			if (type == DATA_TYPE_OBJECT)
			{
				out.write(0x0a);
				out.write(0x0b);	// inline traits, dynamic, no sealed members
				out.write(0x01);	// anonymous class
			}
			else
			{
				out.write(0x09);
				// 0x01 is a dense count of zero with the inline flag. The key/value pairs follow,
				// and an empty key (0x01) ends them.
				out.write(0x01);	// no dense part
			}
			for (Map.Entry<String, AMFData> entry : members.entrySet())
			{
				writeAMF3String(out, entry.getKey());
				entry.getValue().serialize(out, context);
			}
			out.write(0x01);
			return;
		}
		if (type == DATA_TYPE_OBJECT)
			out.write(0x03);
		else
		{
			out.write(0x08);
			out.writeInt(members.size());
		}
		for (Map.Entry<String, AMFData> entry : members.entrySet())
		{
			writeAMF0Key(out, entry.getKey());
			entry.getValue().serialize(out, context);
		}
		// An empty key followed by the 0x09 marker ends an AMF0 object or ECMA array.
		out.writeShort(0);
		out.write(0x09);
	}

	public String toString()
	{
		return members.toString();
	}
}
