/*
 * Parses bytes into a list of values and writes them back. Deserializing reads values until the
 * buffer is empty, and one deserialize context is shared across them all. Serializing writes each
 * value in turn. When a target encoding is set, it can wrap single values in AMF3 inside an AMF0
 * stream.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

// the values of one message (a call, a data message) one after another
public class AMFDataList extends AMFDataArray
{
	public AMFDataList()
	{
		this.type = DATA_TYPE_LIST;
	}

	public AMFDataList(byte[] data)
	{
		this(data, 0, data.length);
	}

	public AMFDataList(byte[] data, int offset, int len)
	{
		this(ByteBuffer.wrap(data, offset, len));
	}

	public AMFDataList(ByteBuffer data)
	{
		this();
		// The duplicate leaves the caller's buffer position unchanged.
		deserialize(data.duplicate());
	}

	public void deserialize(ByteBuffer in)
	{
		AMFDataContextDeserialize context = createContextDeserialize();
		while (in.hasRemaining())
			add(deserializeInnerObject(in, context));
	}

	public boolean getBoolean(int index)
	{
		return ((AMFDataItem)get(index)).booleanValue();
	}

	public double getDouble(int index)
	{
		return ((AMFDataItem)get(index)).doubleValue();
	}

	public long getLong(int index)
	{
		return ((AMFDataItem)get(index)).longValue();
	}

	public int getType(int index)
	{
		// An index past the end gives the undefined type instead of throwing.
		return index < size() ? get(index).getType() : DATA_TYPE_UNDEFINED;
	}

	public byte[] serialize(int objectEncoding)
	{
		AMFDataContextSerialize context = createContextSerialize(0);
		byte[] header = null;
		if (objectEncoding > 0)
		{
			context.setTargetEncoding(objectEncoding);
			// A one-byte header goes before the values; Java fills it with zero.
			header = new byte[1];
		}
		return serialize(context, header);
	}

	public byte[] serialize(AMFDataContextSerialize context, byte[] header)
	{
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			if (header != null)
				bout.write(header);
			serialize(new DataOutputStream(bout), context);
			return bout.toByteArray();
		}
		catch (IOException e)
		{
			// A write failure gives null rather than an exception.
			return null;
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context) throws IOException
	{
		for (AMFData item : items)
		{
			if (!isAMF3(context) && context.getTargetEncoding() > 0 && triggerAMF3Switch(item))
			{
				// Marker 0x11 comes before a value that is written in AMF3 inside an AMF0 stream.
				out.write(0x11);
				item.serialize(out, createContextSerialize(3));
			}
			else
				item.serialize(out, context);
		}
	}
}
