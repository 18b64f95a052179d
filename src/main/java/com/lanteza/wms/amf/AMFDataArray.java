/*
 * Holds an ordered list of AMF values and writes it as an AMF0 strict array or an AMF3 array,
 * choosing by the serialize context. Each element then writes itself with the same context.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AMFDataArray extends AMFData
{
	protected List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		this.type = DATA_TYPE_ARRAY;
	}

	public Object getValue()
	{
		return items;
	}

	public void add(AMFData value)
	{
		// A null element is stored as a null item, so serialize can call every element added
		// through add.
		items.add(value == null ? new AMFDataItem() : value);
	}

	public void add(int index, AMFData value)
	{
		items.add(index, value == null ? new AMFDataItem() : value);
	}

	public void add(String value)
	{
		add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		add(new AMFDataItem(value));
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public void set(int index, AMFData value)
	{
		items.set(index, value);
	}

	public AMFData remove(int index)
	{
		return items.remove(index);
	}

	public int size()
	{
		return items.size();
	}

	public String getString(int index)
	{
		AMFData data = get(index);
		return data.getValue() == null ? null : data.toString();
	}

	public int getInt(int index)
	{
		return ((AMFDataItem)get(index)).intValue();
	}

	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj)get(index);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context) throws IOException
	{
		if (isAMF3(context))
		{
			out.write(0x09);
			// The count is shifted left with the inline flag in bit 0, so three items give 7.
			writeU29(out, (items.size() << 1) | 1);
			out.write(0x01);	// no associative part
		}
		else
		{
			// AMF0 strict array: the marker, then a 32-bit count of dense items with no end
			// marker.
			out.write(0x0a);
			out.writeInt(items.size());
		}
		for (AMFData item : items)
			item.serialize(out, context);
	}

	public String toString()
	{
		return items.toString();
	}
}
