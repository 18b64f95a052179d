package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * A call as the client sends it and RequestProcessFunctions reads it: AMFDataList values, the command
 * name first (type 2), numbers as Double, objects as AMFDataObj.
 */
public class AMFDataListTest
{
	/**
	 * The call a client sends to connect: a command name, a number, a command object, then a null
	 * argument.
	 */
	private static AMFDataList call()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		obj.put("fpad", false);
		obj.put("capabilities", 15.0);
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("connect"));
		list.add(new AMFDataItem(1.0));
		list.add(obj);
		list.add(new AMFDataItem());
		return list;
	}

	private static void assertCall(AMFDataList read)
	{
		assertEquals(4, read.size());
		assertEquals(AMFData.DATA_TYPE_STRING, read.get(0).getType());
		assertEquals("connect", (String)read.get(0).getValue());
		assertEquals(1.0, ((Double)read.get(1).getValue()).doubleValue(), 0);
		AMFDataObj obj = read.getObject(2);
		assertEquals("live", obj.getString("app"));
		assertEquals(false, obj.getBoolean("fpad"));
		assertEquals(15, obj.getInt("capabilities"));
		// Keys come back in the order they were put, so the object keeps insertion order through a
		// round trip.
		assertEquals("[app, fpad, capabilities]", obj.getKeys().toString());
		assertEquals(AMFData.DATA_TYPE_NULL, read.getType(3));
	}

	@Test
	public void amf0CallIsReadBackValueByValue()
	{
		byte[] bytes = call().serialize();
		// string marker, 16-bit length, UTF-8
		assertArrayEquals(new byte[] {2, 0, 7, 'c', 'o', 'n', 'n', 'e', 'c', 't'}, java.util.Arrays.copyOf(bytes, 10));
		assertCall(new AMFDataList(bytes));
	}

	@Test
	public void amf3TargetSwitchesObjectsAfterTheLeadingByte()
	{
		// as ResponseFunction writes a type 17 call: a 0 byte, AMF0 values, 0x11 before each object in AMF3
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		// The one-byte array is written ahead of the values, so the list starts at offset 1.
		byte[] bytes = call().serialize(context, new byte[1]);
		assertEquals(0, bytes[0]);
		// Offset 20 is 1 leading byte, plus 10 for "connect" (marker, 2 length bytes, 7 chars),
		// plus 9 for 1.0 (marker and an 8-byte double). The 0x11 there is followed by the AMF3
		// object marker 0x0a.
		assertEquals(0x11, bytes[1 + 10 + 9]);
		assertEquals(0x0a, bytes[1 + 10 + 9 + 1]);
		assertCall(new AMFDataList(bytes, 1, bytes.length - 1));
	}

	@Test
	public void amf3ReferencesIntegersAndArrays()
	{
		// array of 2: "x", then a reference to string 0; integer 128 (two U29 bytes); integer -1 (29-bit)
		byte[] bytes = {0x11, 0x09, 0x05, 0x01, 0x06, 0x03, 'x', 0x06, 0x00,
			0x11, 0x04, (byte)0x81, 0x00, 0x11, 0x04, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
		// Each value has its own 0x11 prefix. 0x05 is an inline length of 2 and 0x01 an empty
		// associative part. 0x03 is an inline string of length 1, and 0x00 is a reference to
		// string 0. 0x81 0x00 is (1 << 7) | 0 = 128.
		AMFDataList list = new AMFDataList(ByteBuffer.wrap(bytes));
		AMFDataArray array = (AMFDataArray)list.get(0);
		assertEquals("x", array.getString(0));
		assertEquals("x", array.getString(1));
		assertEquals(128.0, list.getDouble(1), 0);
		assertEquals(-1.0, list.getDouble(2), 0);
	}

	@Test
	public void sharedObjectSlotValueRoundTripsInAMF3()
	{
		// as SharedObjectSlot stores a value: 0x11, then AMF3; read back with deserializeInnerObject
		AMFDataMixedArray value = new AMFDataMixedArray();
		// 300000000 is above the largest 29-bit integer (268435455), so it is written as a double.
		value.put("n", 300000000.0);
		value.put("b", new AMFDataByteArray(new byte[] {1, 2}));
		byte[] bytes = value.serialize(AMFData.createContextSerialize(3));
		// The 0x11 prefix is what makes deserializeInnerObject read the rest as AMF3.
		byte[] stored = new byte[bytes.length + 1];
		stored[0] = 0x11;
		System.arraycopy(bytes, 0, stored, 1, bytes.length);
		AMFDataMixedArray read = (AMFDataMixedArray)AMFData.deserializeInnerObject(ByteBuffer.wrap(stored), AMFData.createContextDeserialize());
		assertEquals(300000000.0, read.getDouble("n"), 0);
		assertArrayEquals(new byte[] {1, 2}, (byte[])read.get("b").getValue());
		assertTrue(AMFData.triggerAMF3Switch(read));
	}
}
