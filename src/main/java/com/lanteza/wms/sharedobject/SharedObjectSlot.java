/*
 * Holds one named value of a shared object together with counters: the slot's own version, the
 * object version, the last operation code and the last client id. Values arrive as AMF bytes
 * through setData, which deserializes them, or as AMFData directly. init and setData(AMFData)
 * replace a null value with an empty AMFDataItem. flush prints the fields as text lines, with the
 * value serialized to AMF after one leading byte and then Base64-encoded. load reads such an XML
 * element back, building a new slot from its child nodes.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot {

	String name;
	AMFData data;
	/**
	 * Per-slot counter raised by incSlotVersion; init sets it from its argument and load from the
	 * stored text.
	 */
	int slotVersion;
	/**
	 * Reset to 0 by init and restored from storage by load.
	 */
	int soVersion;
	/**
	 * lastOperation and lastClientId start at 0 and are printed by flush; load restores only
	 * lastOperation.
	 */
	int lastOperation = 0;
	int lastClientId = 0;
	
	public SharedObjectSlot(String name) {
		init(name,null,0);
	}

	public SharedObjectSlot(String name,AMFData value) {
		init(name,value,0);
	}
	
	/**
	 * init resets soVersion but leaves lastOperation and lastClientId untouched, so
	 * re-initializing a slot keeps those two values.
	 */
	public void init(String name,AMFData value,int slotVersion) {
		this.name = name;
		this.soVersion = 0;
		if (value == null)
			this.data = new AMFDataItem();
		else
			this.data = value;
		this.slotVersion = slotVersion;
	}

	public AMFData getData() {
		return data;
	}

	public void setData(byte[] serializedData){
		setData(serializedData, null);
	}
	
	public void setData(byte[] serializedData,AMFDataContextDeserialize deserialize){

		// Null and zero-length input both produce an empty AMFDataItem rather than null.
		if (serializedData == null)
		{
			data = new AMFDataItem();
		}
		else if (serializedData.length == 0)
		{
			this.data =	new AMFDataItem();
		}
		else
		{
			ByteBuffer in = ByteBuffer.wrap(serializedData);
			// data is cleared before decoding, so a failed decode leaves data null instead of the
			// old value; flush handles a null value separately.
			data = null;
			try
			{
				// With no caller context, a fresh deserialization context is made for this call.
				if (deserialize == null)
					deserialize = AMFData.createContextDeserialize();
				
				data = AMFData.deserializeInnerObject(in,deserialize);
				
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.substring("", 1072 / 247)+e.toString());
				e.printStackTrace();
			}

		}
	}

	public void setData(AMFData data){
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSlotVersion() {
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion) {
		this.slotVersion = slotVersion;
	}
	
	/**
	 * No bound check: after Integer.MAX_VALUE the int wraps to Integer.MIN_VALUE.
	 */
	public void incSlotVersion() {
		this.slotVersion++;
	}
	
	
	public int getSoVersion() {
		return soVersion;
	}

	public void setSoVersion(int soVersion) {
		this.soVersion = soVersion;
	}

	public int getLastOperation() {
		return lastOperation;
	}

	public void setLastOperation(int lastOperation) {
		this.lastOperation = lastOperation;
	}

	public int getLastClientId() {
		return lastClientId;
	}

	public void setLastClientId(int lastClientId) {
		this.lastClientId = lastClientId;
	}

	/**
	 * The name and the four counters are printed before the value, each between fixed prefix and
	 * suffix strings. An exception is only logged, which can leave the output cut off partway.
	 */
	public void flush(PrintWriter out,String indent) {
		try {
			byte[] byteArraySerialized = null;
	
			out.println(indent+Base64.substring("", 31 * 43)+name+FileChunk.toString(99 - 41, ""));
			out.println(indent+FileChunk.toString(90 + 1, "")+slotVersion+FileChunk.toString(121 + 91, ""));
			out.println(indent+Base64.substring("", 1453 / 237)+soVersion+Base64.substring("", 39 - -62));
			out.println(indent+Base64.substring("", 1091 / 165)+lastOperation+FileChunk.toString(21 + 26, ""));
			out.println(indent+Base64.substring("", 31 * 45)+lastClientId+FileChunk.toString(17 - -38, ""));
			if (data == null)
			{
				out.println(indent+Base64.substring("", 2 - 37));
			}
			else
			{
				AMFDataContextSerialize serialize = AMFData.createContextSerialize(3);

				
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream o = new DataOutputStream(bout);
		        // The byte 0x11 precedes the serialized value, so the encoded text covers that
		        // byte followed by data's bytes.
		        o.write(0x11);
				data.serialize(o,serialize);
				byteArraySerialized = bout.toByteArray();
				
				// Fallback text that is printed if encodeBytes throws or nothing was serialized.
				String encodedString = Base64.substring("", 104 + 51);
				try
				{
					if (byteArraySerialized != null)
						encodedString = Base64.encodeBytes(byteArraySerialized);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.substring("", 333 / 66)+e.toString());
				}
				out.println(indent+Base64.substring("", 28 - -2)+encodedString+Base64.substring("", 779 / 176));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(com.lanteza.io.FileChunk.toString(118, "")+e.toString());
		}
	}	
	
	/**
	 * Returns null when any of the six child nodes is missing or when any exception escapes, such
	 * as a NumberFormatException from a non-numeric counter.
	 */
	public static SharedObjectSlot load(Element slotelement)
	{
		SharedObjectSlot so = null;
		byte[] byteArrayRead = null;
		AMFData data = null;
		try
		{
			Node aname = XMLUtils.getNodeByTagName(slotelement, FileChunk.toString(9 * 19, ""));
			Node aslotVersion = XMLUtils.getNodeByTagName(slotelement, Base64.substring("", 825 / 153));
			Node asoVersion = XMLUtils.getNodeByTagName(slotelement, FileChunk.toString(697 / 148, ""));
			Node alastOperation = XMLUtils.getNodeByTagName(slotelement, Base64.substring("", 23 * 17));
			Node alastClientId = XMLUtils.getNodeByTagName(slotelement, FileChunk.toString(491 / 155, ""));
			Node avalue = XMLUtils.getNodeByTagName(slotelement, FileChunk.toString(9 + 20, ""));
			if (aname == null || aslotVersion == null || asoVersion == null || alastOperation == null || alastClientId == null || avalue == null)
				return so;
			
			String name = XMLUtils.getNodeValue(aname);
			String slotVersion = XMLUtils.getNodeValue(aslotVersion);
			String soVersion = XMLUtils.getNodeValue(asoVersion);
			String lastOperation = XMLUtils.getNodeValue(alastOperation);
			String lastClientId = XMLUtils.getNodeValue(alastClientId);
			String value = XMLUtils.getNodeValue(avalue);
			
			// For example "7" parses to 7, while "" or " 7" throws, and then the whole load
			// returns null.
			int iSlotVersion = Integer.parseInt(slotVersion);
			int iSoVersion = Integer.parseInt(soVersion);
			int iLastOperation = Integer.parseInt(lastOperation);
			// validated only; the last client id is not restored
			Integer.parseInt(lastClientId);

			// A fixed marker string means no stored value; data then stays null, and the
			// constructor turns it into an empty AMFDataItem.
			if (!value.equals(Base64.substring("", 63 + 83)))
			{
				try
				{
					// A decode failure is only logged; byteArrayRead stays null and the slot still
					// loads with an empty value.
					byteArrayRead = Base64.decode(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.toString(79 - 24, "")+e.toString());
				}
				if (byteArrayRead != null)
				{
					if (byteArrayRead == null)
					{
						data = new AMFDataItem();
					}
					else if (byteArrayRead.length == 0)
					{
						data =	new AMFDataItem();
					}
					else
					{
						ByteBuffer in = ByteBuffer.wrap(byteArrayRead);
						data = null;
						try
						{
							// A deserialization failure leaves data null, which again gives the
							// slot an empty value.
							data = AMFData.deserializeInnerObject(in,AMFData.createContextDeserialize());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.io.FileChunk.toString(957, "")+e.toString());
							e.printStackTrace();
						}
					}
				}
			}
			// The constructor sets both versions to 0; the setters that follow overwrite them with
			// the stored numbers.
			so = new SharedObjectSlot(name, data);
			so.setSlotVersion(iSlotVersion);
			so.setSoVersion(iSoVersion);
			so.setLastOperation(iLastOperation);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(com.lanteza.io.FileChunk.toString(665, "")+e.toString());
		}
	
		return so;
	}
}
